// Stand-in for the host platform's class kd.bos.entity.validate.ValidationErrorInfo.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * A failed validation of one bill (or one of its entry rows).
 */
public class ValidationErrorInfo extends OperateErrorInfo {

	public ValidationErrorInfo(String entityKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
			String title, String message, ErrorLevel level) {
		super(errorCode, level, pkValue);
		setPosition(entityKey, dataEntityIndex, rowIndex);
		setTitle(title);
		setMessage(message);
	}
}
