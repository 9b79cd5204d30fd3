// Stand-in for the host platform's class kd.bos.form.control.events.RowClickEventListener.
package kd.bos.form.control.events;

/**
 * Listens for row clicks on a grid.
 */
public interface RowClickEventListener {

	default void entryRowClick(RowClickEvent evt) {
	}
}
