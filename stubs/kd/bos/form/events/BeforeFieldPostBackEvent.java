// Stand-in for the host platform's class kd.bos.form.events.BeforeFieldPostBackEvent.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Sent before a field value entered on the client is taken into the model; the source is the
 * field's control. A plug-in may cancel it.
 */
public class BeforeFieldPostBackEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Object value;
	private final int rowIndex;
	private boolean cancel;

	public BeforeFieldPostBackEvent(Object source, Object value, int rowIndex) {
		super(source);
		this.value = value;
		this.rowIndex = rowIndex;
	}

	public Object getValue() {
		return value;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
