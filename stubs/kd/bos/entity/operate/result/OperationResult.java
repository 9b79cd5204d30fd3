// Stand-in for the host platform's class kd.bos.entity.operate.result.OperationResult.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * The result of an operation: success flag, message, the pk ids of the bills that went through,
 * and the errors per bill (operation errors and validation failures).
 */
public class OperationResult {

	private boolean success = true;
	private String message;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<IOperateInfo> allErrorInfo = new ArrayList<>();
	private final ValidateResultCollection validateResult = new ValidateResultCollection();
	private boolean cancelWriteLog;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<IOperateInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	/**
	 * The operation errors followed by every validation failure.
	 */
	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
		for (ValidateResult result : validateResult.getValidateErrors()) {
			all.addAll(result.getAllErrorInfo());
		}
		return all;
	}

	public void setCancelWriteLog(boolean cancelWriteLog) {
		this.cancelWriteLog = cancelWriteLog;
	}
}
