// Stand-in for the host platform's class kd.bos.form.control.events.ItemClickEvent.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * A click on an item of a toolbar or menu.
 */
public class ItemClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String itemKey;

	public ItemClickEvent(Object source, String itemKey) {
		super(source);
		this.itemKey = itemKey;
	}

	public String getItemKey() {
		return itemKey;
	}
}
