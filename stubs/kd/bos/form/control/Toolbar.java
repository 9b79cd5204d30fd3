// Stand-in for the host platform's class kd.bos.form.control.Toolbar.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;

/**
 * A toolbar; its items are clicked by key, and it may take file uploads.
 */
public class Toolbar extends Container {

	private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

	public void addItemClickListener(ItemClickListener listener) {
		itemClickListeners.add(listener);
	}

	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}

	/** A click by the user on an item: beforeItemClick, then itemClick unless one cancelled it. */
	public void itemClick(String itemKey) {
		itemClick(itemKey, new ArrayList<>());
	}

	/** A click on an item, heard also by the given listeners of that item. */
	public void itemClick(String itemKey, List<ItemClickListener> itemListeners) {
		List<ItemClickListener> listeners = new ArrayList<>(itemClickListeners);
		for (ItemClickListener listener : itemListeners) {
			// a listener of the toolbar and of the item hears the click once
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
		BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
		for (ItemClickListener listener : listeners) {
			listener.beforeItemClick(before);
		}
		if (before.isCancel()) {
			return;
		}
		ItemClickEvent evt = new ItemClickEvent(this, itemKey);
		for (ItemClickListener listener : listeners) {
			listener.itemClick(evt);
		}
	}
}
