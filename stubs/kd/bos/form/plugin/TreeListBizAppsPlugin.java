// Stand-in for the host platform's class kd.bos.form.plugin.TreeListBizAppsPlugin.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * List plug-in with a left tree of clouds, apps and business objects.
 */
public class TreeListBizAppsPlugin extends AbstractListPlugin {

	private static final String ENTITYOBJECT = "bos_entityobject";

	public ITreeModel getTreeModel() {
		return ((IListView) getView()).getTreeListView().getTreeModel();
	}

	public void initializeTree(EventObject e) {
	}

	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
	}

	public void treeNodeClick(TreeNodeEvent evt) {
	}

	/**
	 * App nodes under a cloud node. The stand-in keeps no app catalogue, so there are none.
	 */
	protected List<TreeNode> getAppNodesBy(String cloudNodeId) {
		return new ArrayList<>();
	}

	protected boolean isTopNode(String nodeId) {
		TreeNode root = getTreeModel().getRoot();
		return root != null && root.getId().equals(nodeId);
	}

	/**
	 * Ids of the business objects of the apps under a cloud; with no app catalogue there are
	 * none.
	 */
	protected List<String> getBillIdInCloud(String cloudNodeId) {
		return new ArrayList<>();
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
