// Stand-in for the host platform's class kd.bos.mvc.list.TreeListView.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.orm.query.QFilter;

/**
 * The tree part of a tree list: the tree control "treeview", its model, and the list filter of
 * the node the user clicked last.
 */
public class TreeListView implements ITreeListView, TreeNodeClickListener {

	private final AbstractListView listView;
	private final TreeModel treeModel = new TreeModel();
	private final List<QFilter> nodeFilters = new ArrayList<>();

	TreeListView(AbstractListView listView) {
		this.listView = listView;
		getTreeView().addTreeNodeClickListener(this);
	}

	@Override
	public TreeView getTreeView() {
		return listView.getControl("treeview");
	}

	@Override
	public ITreeModel getTreeModel() {
		return treeModel;
	}

	/** Shows the list's rows again, under the current node's filter. */
	@Override
	public void refresh() {
		listView.refresh();
	}

	/** The list filters of the current node. */
	List<QFilter> getNodeFilters() {
		return nodeFilters;
	}

	/** A node clicked by the user becomes current; the list then shows the rows under it. */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		treeModel.setCurrentNodeId(evt.getNodeId());
		nodeFilters.clear();
		nodeFilters.addAll(listView.treeNodeClicked(evt));
		refresh();
	}

	/**
	 * The model of the tree: its root and current node.
	 */
	static class TreeModel implements ITreeModel {

		private TreeNode root;
		private Object currentNodeId;
		private boolean nodeClickExpand;

		/** A new root node, with id "root". */
		@Override
		public TreeNode createRootNode() {
			TreeNode node = new TreeNode();
			node.setId("root");
			node.setChildren(new ArrayList<>());
			return node;
		}

		@Override
		public TreeNode getRoot() {
			return root;
		}

		@Override
		public void setRoot(TreeNode root) {
			this.root = root;
		}

		@Override
		public Object getCurrentNodeId() {
			return currentNodeId;
		}

		@Override
		public void setCurrentNodeId(Object nodeId) {
			this.currentNodeId = nodeId;
		}

		@Override
		public void setNodeClickExpand(boolean nodeClickExpand) {
			this.nodeClickExpand = nodeClickExpand;
		}
	}
}
