package kd.bos.form.operate.imptapi;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;

/**
 * Converter of a decimal field. The value is parsed, then checked against the field's range and
 * against its integer digits and scale; it is set only when all checks pass, otherwise one error
 * is recorded for the row. It converts after base data, so the currency or unit that controls the
 * scale of an amount or quantity is already set.
 */
class ApiDecimalPropConverter extends ApiPropConverter {

	private static final String BOS_IMPORT = "bos-import";

	@Override
	public int getConvertSeq() {
		return ApiPropConvertSeq.DecimalProp.getValue();
	}

	private DecimalProp getDecimalProp() {
		return (DecimalProp) getProp();
	}

	@Override
	protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object value) {
		// Null clears the field in modify mode.
		if (value == null) {
			super.execSetValue(rowMapper, activeRow, null);
			return;
		}
		BigDecimal numberValue = toBigDecimal(value);
		// Every failed check returns without setting, so the field keeps the value it had.
		if (numberValue == null) {
			getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(
					ResManager.loadKDString("数值字段“%1$s”格式不正确：%2$s", "ApiDecimalPropConverter_0", BOS_IMPORT), getDisplayName(), value));
			return;
		}
		if (!checkScope(numberValue)) {
			getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(
					ResManager.loadKDString("“%1$s”值为“%2$s”，不符合数值范围为“%3$s”的要求。", "ApiDecimalPropConverter_1", BOS_IMPORT),
					getDisplayName(), value, getDecimalProp().getDataScope()));
			return;
		}
		if (!checkPrecision(rowMapper, activeRow, numberValue)) {
			return;
		}
		super.execSetValue(rowMapper, activeRow, numberValue);
	}

	/**
	 * Null when the value is no number.
	 */
	private BigDecimal toBigDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		try {
			// Trimmed so " 12.5 " parses; an empty or blank string throws and counts as no number.
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A null min or max leaves that side open; the incl flags choose closed or open bounds.
	 */
	private boolean checkScope(BigDecimal numberValue) {
		DecimalProp property = getDecimalProp();
		if (property.getMin() != null) {
			int compare = numberValue.compareTo(property.getMin());
			// With inclMin the min itself is allowed, e.g. min 0 accepts 0; without it 0 is
			// rejected. The max side works the same way.
			if (property.isInclMin() ? compare < 0 : compare <= 0) {
				return false;
			}
		}
		if (property.getMax() != null) {
			int compare = numberValue.compareTo(property.getMax());
			return property.isInclMax() ? compare <= 0 : compare < 0;
		}
		return true;
	}

	/**
	 * Integer digits may not exceed precision minus scale (0 is always allowed). Extra decimals are
	 * accepted only when dropping them loses nothing, e.g. 1.50 for scale 1. The scale of an amount
	 * or quantity with a control field is read from the currency or unit in that field.
	 */
	private boolean checkPrecision(RowMapper rowMapper, DynamicObject activeRow, BigDecimal value) {
		DecimalProp property = getDecimalProp();
		int intDigits = property.getPrecision() - property.getScale();
		// precision() - scale() counts the integer digits: 123.45 gives 5 - 2 = 3. With precision
		// 10 and scale 2 at most 8 are allowed. Zero is exempt, since a zero such as 0E+5 would
		// count 1 - (-5) = 6 digits.
		if (value.precision() - value.scale() > intDigits && value.compareTo(BigDecimal.ZERO) != 0) {
			addPrecisionError(rowMapper, value, intDigits, property.getScale());
			return false;
		}
		int scale = getControlScale(rowMapper, activeRow);
		if (value.scale() > scale) {
			// Rounded with the field's own mode; a changed value means a digit would be lost. For
			// scale 2, 1.230 becomes 1.23 and passes, 1.235 fails.
			BigDecimal scaled = value.setScale(scale, property.getRoundingMode());
			if (scaled.compareTo(value) != 0) {
				// The message widens the integer digits by what a lower control scale frees:
				// precision 10, scale 4, control scale 2 reports 6 + 4 - 2 = 8 integer and 2
				// decimal digits.
				addPrecisionError(rowMapper, value, intDigits + property.getScale() - scale, scale);
				return false;
			}
		}
		return true;
	}

	private void addPrecisionError(RowMapper rowMapper, BigDecimal value, int intDigits, int scale) {
		getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(
				ResManager.loadKDString("“%1$s”值为“%2$s”，整数部分不能大于%3$s位，小数部分不能大于%4$s位。", "ApiDecimalPropConverter_2", BOS_IMPORT),
				getDisplayName(), value.toPlainString(), intDigits, scale));
	}

	private int getControlScale(RowMapper rowMapper, DynamicObject activeRow) {
		DecimalProp property = getDecimalProp();
		int scale = property.getScale();
		// 只有数量和金额受控制字段的精度影响
		if (!(property instanceof AmountProp) && !(property instanceof QtyProp)) {
			return scale;
		}
		String controlPropName = property.getControlPropName();
		if (StringUtils.isBlank(controlPropName) || !(getControlProp(controlPropName) instanceof BasedataProp)) {
			return scale;
		}
		Object controlValue = getControlValue(controlPropName, rowMapper, activeRow);
		if (controlValue instanceof DynamicObject) {
			// The currency's or unit's precision is used in place of the field's own scale,
			// whether it is larger or smaller.
			return ((DynamicObject) controlValue).getInt(getPrecisionPropName());
		}
		return scale;
	}

	/**
	 * The control field in the field's own entity, or in one of the two levels above it.
	 */
	private IDataEntityProperty getControlProp(String controlPropName) {
		IDataEntityType entityType = getProp().getParent();
		// Level 0 is the field's own entity, then at most two parents; it stops early at the root.
		for (int level = 0; level < 3 && entityType != null; level++) {
			IDataEntityProperty controlProp = entityType.getProperties().get(controlPropName);
			if (controlProp != null) {
				return controlProp;
			}
			entityType = entityType.getParent();
		}
		return null;
	}

	/**
	 * The control value in the current row, else in the rows it belongs to, else on the bill.
	 */
	private Object getControlValue(String controlPropName, RowMapper rowMapper, DynamicObject activeRow) {
		if (activeRow.getDataEntityType().getProperties().containsKey(controlPropName)) {
			return activeRow.get(controlPropName);
		}
		// Walks up from the current row through its parent rows; the first target object that has
		// the field wins.
		for (RowMapper row = rowMapper; row != null; row = row.getParent()) {
			DynamicObject targetObj = row.getTargetObj();
			if (targetObj != null && targetObj.getDataEntityType().getProperties().containsKey(controlPropName)) {
				return targetObj.get(controlPropName);
			}
		}
		DynamicObject bill = getContext().getModel().getDataEntity();
		if (bill != null && bill.getDataEntityType().getProperties().containsKey(controlPropName)) {
			return bill.get(controlPropName);
		}
		return null;
	}

	/**
	 * Field of the currency or unit that holds the scale.
	 */
	private String getPrecisionPropName() {
		DecimalProp property = getDecimalProp();
		// Checked in this order, so a price gets the price precision before the amount test is
		// reached.
		if (property instanceof PriceProp) {
			return "priceprecision";
		}
		if (property instanceof AmountProp) {
			return "amtprecision";
		}
		return "precision";
	}

	private String getDisplayName() {
		LocaleString displayName = getProp().getDisplayName();
		// Falls back to the property name when no display name is set.
		return displayName == null || StringUtils.isBlank(displayName.toString()) ? getProp().getName() : displayName.toString();
	}
}
