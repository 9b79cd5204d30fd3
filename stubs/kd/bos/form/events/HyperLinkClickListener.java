// Stand-in for the host platform's class kd.bos.form.events.HyperLinkClickListener.
package kd.bos.form.events;

/**
 * Listens for hyperlink clicks on a grid.
 */
public interface HyperLinkClickListener {

	void hyperLinkClick(HyperLinkClickEvent e);
}
