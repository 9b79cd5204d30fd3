// Stand-in for the host platform's class kd.bos.form.plugin.TreeListBizAppsPlugin.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * List plug-in with a left tree of clouds, apps and business objects.
 */
public class TreeListBizAppsPlugin extends AbstractListPlugin {

	private static final String ENTITYOBJECT = "bos_entityobject";
	private static final String APPS = "bos_devportal_bizapp";

	public ITreeModel getTreeModel() {
		return ((IListView) getView()).getTreeListView().getTreeModel();
	}

	public void initializeTree(EventObject e) {
	}

	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
	}

	/** A clicked cloud node shows its app nodes (getAppNodesBy) as children. */
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNode root = getTreeModel().getRoot();
		TreeNode node = root == null ? null : root.getTreeNode(String.valueOf(evt.getNodeId()), 20);
		if (node != null && "cloud".equals(node.getData())) {
			node.setChildren(getAppNodesBy(node.getId()));
			node.setIsOpened(true);
		}
	}

	/** App nodes (data "app") of the apps of bos_devportal_bizapp in the cloud. */
	protected List<TreeNode> getAppNodesBy(String cloudNodeId) {
		List<TreeNode> nodes = new ArrayList<>();
		for (DynamicObject app : BusinessDataServiceHelper.load(APPS, "id,name", new QFilter[] { new QFilter("bizcloud", "=", cloudNodeId) })) {
			TreeNode node = new TreeNode();
			node.setId(app.getString("id"));
			node.setParentid(cloudNodeId);
			node.setText(app.getString("name"));
			node.setData("app");
			nodes.add(node);
		}
		return nodes;
	}

	protected boolean isTopNode(String nodeId) {
		TreeNode root = getTreeModel().getRoot();
		return root != null && root.getId().equals(nodeId);
	}

	/**
	 * Ids of the business objects of the apps under a cloud.
	 */
	protected List<String> getBillIdInCloud(String cloudNodeId) {
		List<String> ids = new ArrayList<>();
		for (TreeNode app : getAppNodesBy(cloudNodeId)) {
			ids.addAll(getBillIdInApp(app.getId()));
		}
		return ids;
	}

	/**
	 * Ids of the business objects of an app.
	 */
	protected List<String> getBillIdInApp(String appNodeId) {
		List<String> ids = new ArrayList<>();
		QFilter filter = new QFilter("bizappid", "=", appNodeId);
		try (DataSet ds = ORM.create().queryDataSet(ENTITYOBJECT, ENTITYOBJECT, "id", new QFilter[] { filter }, null)) {
			for (Row row : ds) {
				ids.add(row.getString("id"));
			}
		}
		return ids;
	}
}
