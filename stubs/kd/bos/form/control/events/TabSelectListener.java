// Stand-in for the host platform's class kd.bos.form.control.events.TabSelectListener.
package kd.bos.form.control.events;

/**
 * Listens for tab selection.
 */
public interface TabSelectListener {

	void tabSelected(TabSelectEvent evt);
}
