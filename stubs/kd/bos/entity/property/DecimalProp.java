// Stand-in for the host platform's class kd.bos.entity.property.DecimalProp.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A decimal field with precision, scale and an optional value range.
 */
public class DecimalProp extends FieldProp {

	private int precision = 23;
	private int scale = 10;
	private RoundingMode roundingMode = RoundingMode.HALF_UP;
	private BigDecimal min;
	private BigDecimal max;
	private boolean inclMin = true;
	private boolean inclMax = true;
	private String controlPropName;

	public DecimalProp() {
		setPropertyType(BigDecimal.class);
		setDefaultValue(BigDecimal.ZERO);
		setDbType(java.sql.Types.DECIMAL);
	}

	/** Turns a percent text such as "12.5%" into its number text "0.125"; other text is returned as is. */
	public static String percentToDoubleString(String value) {
		if (value == null) {
			return null;
		}
		String text = value.trim();
		if (!text.endsWith("%")) {
			return value;
		}
		try {
			BigDecimal number = new BigDecimal(text.substring(0, text.length() - 1).trim());
			return number.movePointLeft(2).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return value;
		}
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public RoundingMode getRoundingMode() {
		return roundingMode;
	}

	public void setRoundingMode(RoundingMode roundingMode) {
		this.roundingMode = roundingMode;
	}

	public BigDecimal getMin() {
		return min;
	}

	public void setMin(BigDecimal min) {
		this.min = min;
	}

	public BigDecimal getMax() {
		return max;
	}

	public void setMax(BigDecimal max) {
		this.max = max;
	}

	public boolean isInclMin() {
		return inclMin;
	}

	public void setInclMin(boolean inclMin) {
		this.inclMin = inclMin;
	}

	public boolean isInclMax() {
		return inclMax;
	}

	public void setInclMax(boolean inclMax) {
		this.inclMax = inclMax;
	}

	/** The range as text, such as "[0,100)"; an open end is left empty. */
	public String getDataScope() {
		StringBuilder sb = new StringBuilder();
		sb.append(inclMin ? '[' : '(');
		if (min != null) {
			sb.append(min.toPlainString());
		}
		sb.append(',');
		if (max != null) {
			sb.append(max.toPlainString());
		}
		sb.append(inclMax ? ']' : ')');
		return sb.toString();
	}

	/** The name of the field (a currency or unit) whose precision controls this field's scale, or null. */
	public String getControlPropName() {
		return controlPropName;
	}

	public void setControlPropName(String controlPropName) {
		this.controlPropName = controlPropName;
	}
}
