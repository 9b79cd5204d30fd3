// Stand-in for the host platform's class kd.bos.form.control.Toolbar.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;

/**
 * A toolbar; its items are clicked by key, and it may take file uploads.
 */
public class Toolbar extends Container {

	private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
	private final List<UploadListener> uploadListeners = new ArrayList<>();

	public void addItemClickListener(ItemClickListener listener) {
		itemClickListeners.add(listener);
	}

	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}
}
