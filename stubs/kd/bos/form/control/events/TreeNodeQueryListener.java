// Stand-in for the host platform's class kd.bos.form.control.events.TreeNodeQueryListener.
package kd.bos.form.control.events;

/**
 * Listens for queries of the children of a tree node.
 */
public interface TreeNodeQueryListener {

	void queryTreeNodeChildren(TreeNodeEvent evt);
}
