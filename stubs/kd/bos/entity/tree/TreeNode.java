// Stand-in for the host platform's class kd.bos.entity.tree.TreeNode.
package kd.bos.entity.tree;

import java.util.List;

/**
 * A node of a tree control: id, text, parent id, a data value and child nodes. A plain bean,
 * so it can be cached as JSON.
 */
public class TreeNode {

	private String id;
	private String parentid;
	private String text;
	private Object data;
	private boolean isOpened;
	private List<TreeNode> children;
	private SuffixIconProps suffixIconProps;

	public TreeNode() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public boolean getIsOpened() {
		return isOpened;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	/** The child nodes, or null when there are none. */
	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public SuffixIconProps getSuffixIconProps() {
		return suffixIconProps;
	}

	public void setSuffixIconProps(SuffixIconProps suffixIconProps) {
		this.suffixIconProps = suffixIconProps;
	}

	/** The node with this id among this node and its descendants down to depth levels (1: this node only); null if none. */
	public TreeNode getTreeNode(String nodeId, int depth) {
		if (nodeId == null || depth < 1) {
			return null;
		}
		if (nodeId.equals(id)) {
			return this;
		}
		if (children != null) {
			for (TreeNode child : children) {
				TreeNode found = child.getTreeNode(nodeId, depth - 1);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Adds to the list, in tree order, this node and its descendants down to depth levels
	 * (1: this node only) whose text contains the given text; nodes already in the list are
	 * not added again.
	 */
	public void getTreeNodeListByText(List<TreeNode> nodes, String searchText, int depth) {
		if (depth < 1) {
			return;
		}
		if (text != null && searchText != null && text.contains(searchText) && !nodes.contains(this)) {
			nodes.add(this);
		}
		if (children != null) {
			for (TreeNode child : children) {
				child.getTreeNodeListByText(nodes, searchText, depth - 1);
			}
		}
	}
}
