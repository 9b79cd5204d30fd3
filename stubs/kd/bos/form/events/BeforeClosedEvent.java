// Stand-in for the host platform's class kd.bos.form.events.BeforeClosedEvent.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Sent to plug-ins before a page closes. A plug-in may cancel the close or skip the check for
 * unsaved changes.
 */
public class BeforeClosedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private boolean cancel;
	private boolean checkDataChange = true;

	public BeforeClosedEvent(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public void setCheckDataChange(boolean checkDataChange) {
		this.checkDataChange = checkDataChange;
	}
}
