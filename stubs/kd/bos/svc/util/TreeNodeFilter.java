// Stand-in for the host platform's class kd.bos.svc.util.TreeNodeFilter.
package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/**
 * Filters the cloud and app nodes of a log tree to those the user may see. The stand-in has
 * no clouds and lets every app through.
 */
public class TreeNodeFilter {
	public enum FilterTypeEnum {
		ONLY_CLOUD, ONLY_APP
	}

	private final FilterTypeEnum filterType;

	public TreeNodeFilter(FilterTypeEnum filterType) {
		this.filterType = filterType;
	}

	public List<TreeNode> getCloudNodes() {
		return new ArrayList<>();
	}

	public List<TreeNode> filterAppTreeNode(List<TreeNode> appNodes) {
		return appNodes;
	}

	/** The filter on the app field limiting to the visible apps, or null for no limit. */
	public QFilter getAppFilter(String appField) {
		return null;
	}
}
