// Stand-in for the host platform's class kd.bos.form.events.ClosedCallBackEvent.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Sent to the close callback when a child form closes: the action id and the data the child
 * returned.
 */
public class ClosedCallBackEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String actionId;
	private final Object returnData;

	public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
		super(source);
		this.actionId = actionId;
		this.returnData = returnData;
	}

	public String getActionId() {
		return actionId;
	}

	public Object getReturnData() {
		return returnData;
	}
}
