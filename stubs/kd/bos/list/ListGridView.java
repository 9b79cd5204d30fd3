// Stand-in for the host platform's class kd.bos.list.ListGridView.
package kd.bos.list;

import kd.bos.form.control.Control;

/**
 * The grid of a bill list.
 */
public class ListGridView extends Control {

	private boolean showSelCheckbox = true;

	public void setShowSelCheckbox(boolean showSelCheckbox) {
		this.showSelCheckbox = showSelCheckbox;
	}
}
