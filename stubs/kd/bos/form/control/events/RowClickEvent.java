// Stand-in for the host platform's class kd.bos.form.control.events.RowClickEvent.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * A click on a grid row.
 */
public class RowClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int row;

	public RowClickEvent(Object source, int row) {
		super(source);
		this.row = row;
	}

	public int getRow() {
		return row;
	}
}
