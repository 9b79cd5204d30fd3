// Stand-in for the host platform's class kd.bos.entity.datamodel.ITreeModel.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

/**
 * The model of the tree beside a tree list: its root and the current node.
 */
public interface ITreeModel {

	TreeNode createRootNode();

	TreeNode getRoot();

	void setRoot(TreeNode root);

	Object getCurrentNodeId();

	void setCurrentNodeId(Object nodeId);

	void setNodeClickExpand(boolean nodeClickExpand);
}
