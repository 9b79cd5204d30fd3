// Stand-in for the host platform's class kd.bos.form.control.events.BeforeItemClickEvent.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Sent before an item click is handled. A plug-in may cancel it.
 */
public class BeforeItemClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String itemKey;
	private boolean cancel;

	public BeforeItemClickEvent(Object source, String itemKey) {
		super(source);
		this.itemKey = itemKey;
	}

	public String getItemKey() {
		return itemKey;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
