// Stand-in for the host platform's class kd.bos.svc.util.TreeNodeFilter.
package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Filters the cloud and app nodes of a log tree to those the user may see. The user may see
 * every cloud and app here.
 */
public class TreeNodeFilter {
	public enum FilterTypeEnum {
		ONLY_CLOUD, ONLY_APP
	}

	private final FilterTypeEnum filterType;

	public TreeNodeFilter(FilterTypeEnum filterType) {
		this.filterType = filterType;
	}

	/** A node per cloud of bos_devportal_bizcloud (data "cloud"); none without that entity. */
	public List<TreeNode> getCloudNodes() {
		List<TreeNode> nodes = new ArrayList<>();
		if (EntityMetadataCache.getDataEntityType("bos_devportal_bizcloud") == null) {
			return nodes;
		}
		for (DynamicObject cloud : BusinessDataServiceHelper.load("bos_devportal_bizcloud", "id,name", new QFilter[0])) {
			TreeNode node = new TreeNode();
			node.setId(cloud.getString("id"));
			node.setText(cloud.getString("name"));
			node.setData("cloud");
			nodes.add(node);
		}
		return nodes;
	}

	public List<TreeNode> filterAppTreeNode(List<TreeNode> appNodes) {
		return appNodes;
	}

	/** The filter on the app field limiting to the visible apps, or null for no limit. */
	public QFilter getAppFilter(String appField) {
		return null;
	}
}
