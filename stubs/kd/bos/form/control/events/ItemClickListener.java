// Stand-in for the host platform's class kd.bos.form.control.events.ItemClickListener.
package kd.bos.form.control.events;

/**
 * Listener of toolbar and menu item clicks.
 */
public interface ItemClickListener {

	void beforeItemClick(BeforeItemClickEvent evt);

	void itemClick(ItemClickEvent evt);
}
