// Stand-in for the host platform's class kd.bos.entity.operate.result.OperateErrorInfo.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * An error of an operation, tied to a bill (pk value and index in the operated array) and, for
 * entry errors, to the entity key and row.
 */
public class OperateErrorInfo implements IOperateInfo {

	private String errorCode;
	private ErrorLevel level;
	private Object pkValue;
	private String title;
	private String message;
	private String entityKey;
	private int rowIndex;
	private int subRowIndex;
	private int dataEntityIndex;

	public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
		this.errorCode = errorCode;
		this.level = level;
		this.pkValue = pkValue;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public Object getPkValue() {
		return pkValue;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getSubRowIndex() {
		return subRowIndex;
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	protected void setPosition(String entityKey, int dataEntityIndex, int rowIndex) {
		this.entityKey = entityKey;
		this.dataEntityIndex = dataEntityIndex;
		this.rowIndex = rowIndex;
	}

	protected void setTitle(String title) {
		this.title = title;
	}
}
