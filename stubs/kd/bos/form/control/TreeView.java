// Stand-in for the host platform's class kd.bos.form.control.TreeView.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodePartialVariables;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * A tree control: its root nodes, the focused node and its listeners.
 */
public class TreeView extends Control {

	private final List<TreeNode> nodes = new ArrayList<>();
	private TreeNode focusNode;
	private boolean rootVisible;
	private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
	private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		clickListeners.add(listener);
	}

	public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
		queryListeners.add(listener);
	}

	public void setRootVisible(boolean rootVisible) {
		this.rootVisible = rootVisible;
	}

	public void addNode(TreeNode node) {
		nodes.add(node);
	}

	public void deleteAllNodes() {
		nodes.clear();
		focusNode = null;
	}

	public void focusNode(TreeNode node) {
		this.focusNode = node;
	}

	/** Changes display properties of nodes; only the client shows them. */
	public void updateNodeProps(List<TreeNodePartialVariables> variables) {
	}

	/** Clicks the node: the click listeners get a tree node event for it. */
	public void treeNodeClick(Object parentNodeId, Object nodeId) {
		TreeNodeEvent evt = new TreeNodeEvent(this, parentNodeId, nodeId);
		for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
			listener.treeNodeClick(evt);
		}
	}
}
