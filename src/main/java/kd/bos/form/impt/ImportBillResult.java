/*
 * Immutable success flag and message, made by createSuccess with a null message or by createError,
 * and copied into a new OperationResult on request.
 */
package kd.bos.form.impt;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 导入单据结果
 *
 * 
 */
public class ImportBillResult {
	
	private final boolean success;
	
	private final String message;
	
	private ImportBillResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public OperationResult convertToOperationResult() {
		OperationResult result = new OperationResult();
		result.setSuccess(this.isSuccess());
		result.setMessage(this.getMessage());
		return result;
	}


	public static ImportBillResult createSuccess() {
		return new ImportBillResult(true, null);
	}

	public static ImportBillResult createError(String message) {
		return new ImportBillResult(false, message);
	}
	
	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
