// Stand-in for the host platform's class kd.bos.bill.events.ConvertPkEvent.
package kd.bos.bill.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * Sent before a web API operation reads the pk of an incoming bill; a plug-in may hand in the pk.
 */
public class ConvertPkEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String operationNumber;
	private final Map<String, Object> dataObject;
	private Object pk;

	public ConvertPkEvent(IFormView view, String operationNumber, Map<String, Object> dataObject) {
		super(view);
		this.operationNumber = operationNumber;
		this.dataObject = dataObject;
	}

	public String getOperationNumber() {
		return operationNumber;
	}

	/**
	 * The incoming bill data.
	 */
	public Map<String, Object> getDataObject() {
		return dataObject;
	}

	public Object getPK() {
		return pk;
	}

	public void setPK(Object pk) {
		this.pk = pk;
	}
}
