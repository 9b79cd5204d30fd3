// Stand-in for the host platform's class kd.bos.entity.property.TextProp.
package kd.bos.entity.property;

/**
 * A text field with a length range.
 */
public class TextProp extends FieldProp {

	private int minLenth;
	private int maxLenth = 255;

	public TextProp() {
		setPropertyType(String.class);
		setDbType(java.sql.Types.VARCHAR);
	}

	public int getMinLenth() {
		return minLenth;
	}

	public void setMinLenth(int minLenth) {
		this.minLenth = minLenth;
	}

	public int getMaxLenth() {
		return maxLenth;
	}

	public void setMaxLenth(int maxLenth) {
		this.maxLenth = maxLenth;
	}

	/** True when the text is empty or its length lies in the range; a max of 0 or less has no limit. */
	public boolean checkScope(String value) {
		if (value == null || value.isEmpty()) {
			return true;
		}
		int len = value.length();
		return len >= minLenth && (maxLenth <= 0 || len <= maxLenth);
	}
}
