// Stand-in for the host platform's class kd.bos.form.control.TreeEntryGrid.
package kd.bos.form.control;

/**
 * The grid of a tree entry, whose rows can be collapsed.
 */
public class TreeEntryGrid extends EntryGrid {

	private boolean collapse;

	public void setCollapse(boolean collapse) {
		this.collapse = collapse;
	}
}
