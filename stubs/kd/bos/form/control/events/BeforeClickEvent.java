// Stand-in for the host platform's class kd.bos.form.control.events.BeforeClickEvent.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Sent before a click on a control is handled; the source is the control. A plug-in may cancel it.
 */
public class BeforeClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private boolean cancel;

	public BeforeClickEvent(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
