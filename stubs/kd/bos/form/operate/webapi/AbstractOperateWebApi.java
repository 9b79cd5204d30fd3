// Stand-in for the host platform's class kd.bos.form.operate.webapi.AbstractOperateWebApi.
package kd.bos.form.operate.webapi;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * A web API operation on the bills of a form: initialized with the form id and the request
 * data, then executed.
 */
public abstract class AbstractOperateWebApi {

	protected String formId;
	protected Map<String, Object> requestData;
	private String operationNumber;

	public void initialize(String formId, Map<String, Object> requestData) {
		this.formId = formId;
		this.requestData = requestData;
	}

	public abstract ApiResult execute();

	/**
	 * Lets go of the request held since initialize.
	 */
	public void clear() {
		this.formId = null;
		this.requestData = null;
	}

	public String getOperationNumber() {
		return this.operationNumber;
	}

	public void setOperationNumber(String operationNumber) {
		this.operationNumber = operationNumber;
	}
}
