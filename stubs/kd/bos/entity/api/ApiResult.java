// Stand-in for the host platform's class kd.bos.entity.api.ApiResult.
package kd.bos.entity.api;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answer of a web API call: success flag, message and data.
 */
public class ApiResult {

	private boolean success;
	private String message;
	private Object data;

	public static ApiResult success(Object data) {
		ApiResult result = new ApiResult();
		result.setSuccess(true);
		result.setData(data);
		return result;
	}

	public static ApiResult fail(String message) {
		ApiResult result = new ApiResult();
		result.setSuccess(false);
		result.setMessage(message);
		return result;
	}

	/**
	 * A failed result for an exception; its stack trace is added to the message when asked for.
	 */
	public static ApiResult ex(Throwable e, boolean showStackTrace) {
		String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
		if (showStackTrace) {
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			message = message + "\n" + writer;
		}
		return fail(message);
	}

	public static Map<String, Object> toMap(ApiResult result) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("success", result.getSuccess());
		map.put("message", result.getMessage());
		map.put("data", result.getData());
		return map;
	}

	public boolean getSuccess() {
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

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
