// Stand-in for the host platform's class kd.bos.form.events.BeforeDoOperationEventArgs.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Sent to plug-ins before an operation runs; the source is the operation. A plug-in may cancel it.
 */
public class BeforeDoOperationEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private boolean cancel;
	private String cancelMessage;

	public BeforeDoOperationEventArgs(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}
}
