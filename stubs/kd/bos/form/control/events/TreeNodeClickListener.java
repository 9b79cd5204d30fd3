// Stand-in for the host platform's class kd.bos.form.control.events.TreeNodeClickListener.
package kd.bos.form.control.events;

/**
 * Listens for tree node clicks.
 */
public interface TreeNodeClickListener {

	void treeNodeClick(TreeNodeEvent evt);
}
