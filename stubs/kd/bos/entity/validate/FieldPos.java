// Stand-in for the host platform's class kd.bos.entity.validate.FieldPos.
package kd.bos.entity.validate;

/**
 * A cell position on a form (entry key, row, field) with a prompt for it.
 */
public class FieldPos {

	private final String entryKey;
	private final int row;
	private final String fieldKey;
	private final String message;
	private final int promtType;

	public FieldPos(String entryKey, int row, String fieldKey, String message, int promtType) {
		this.entryKey = entryKey;
		this.row = row;
		this.fieldKey = fieldKey;
		this.message = message;
		this.promtType = promtType;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public String getMessage() {
		return message;
	}
}
