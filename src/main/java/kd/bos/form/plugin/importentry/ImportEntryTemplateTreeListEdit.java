/*
 * Drives the import-template list, a tree of cloud, app and business-object nodes beside a list of
 * templates. The list shows only templates whose "bizobject" has import enabled. Clicking a node
 * narrows the list to that cloud, app or single object. The clicked node's id and data are kept in
 * the page cache. Opening a bill passes the selected object along only when a business-object node
 * is current.
 */
package kd.bos.form.plugin.importentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.TreeListBizAppsPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.svc.util.TreeNodeFilter;

/**
 * 导入模板列表
 **/
public class ImportEntryTemplateTreeListEdit extends TreeListBizAppsPlugin {
    private static final String BIZOBJECT = "bizobject";
    private static final String ENTITYOBJECT = "bos_entityobject";
    private static final String NUMBER = "number";
    private static final String TREEPARENTID = "tree_parent_id";
    @Override
    public void initialize() {
        super.initialize();
        getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btnedit", "btndel"});
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Two custom filters are added. The app filter applies only when TreeNodeFilter returns
        // one; the import-enabled filter is always added.
        super.setFilter(e);
        TreeNodeFilter treeNodeFilter = new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_APP);
        QFilter appFilter = treeNodeFilter.getAppFilter((BIZOBJECT + ".bizappid" + "." + "id"));
        if (appFilter != null) {
            e.addCustomQFilter(appFilter);
        }
        QFilter qFilter = new QFilter(BIZOBJECT, "in", getBillNumbers());
        //只加载开启导入的业务对象
        e.addCustomQFilter(qFilter);
    }

    /**
     * Builds only the root and the cloud level here. App nodes are supplied per cloud through
     * getAppNodesBy.
     */
    public void initializeTree(EventObject e) {
        // ↓区域：初始化模型，设置根，设置树是否展开↓
        ITreeModel treeModel = getTreeModel();
        TreeNode root = treeModel.createRootNode();
        treeModel.setRoot(root);
        treeModel.setCurrentNodeId(root.getId());
        root.setIsOpened(true);
        // ↓区域：加载所有云节点到第二层↓
        List<TreeNode> cloudNodes = new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_CLOUD).getCloudNodes();
        root.setChildren(cloudNodes);
        // ↓区域：新增设为不可用，编辑和删除设为可用↓
        getView().setEnable(false, "btnnew");
        getView().setEnable(true, "btnedit", "btndel");
    }

    @Override
    protected List<TreeNode> getAppNodesBy(String cloudNodeId) {
        // 选择应用时，应用树的过滤
        List<TreeNode> appTreeNodes = super.getAppNodesBy(cloudNodeId);
        TreeNodeFilter treeNodeFilter = new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_APP);
        List<TreeNode> filterTreeNodes = treeNodeFilter.filterAppTreeNode(appTreeNodes);
        return filterTreeNodes;
    }

    /**
     * 树节点【点击事件】的数据过滤
     *
     * @param e 事件参数
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String nodeId = e.getNodeId().toString();
        TreeNode root = getTreeModel().getRoot();
        // Searches the tree for the clicked id to a depth of 20.
        TreeNode node = root.getTreeNode(nodeId, 20);
        QFilter filter = getFilter(node);
        e.addQFilter(filter);
        // Cancels the event after adding the filter built here, so the node's filter is the one
        // applied.
        e.setCancel(true);
    }

    /**
     * 获取list 单据列表数据过滤条件.
     *
     * @param node 树节点
     * @return QFilter
     */
    private QFilter getFilter(TreeNode node) {
        if (node == null) {
            return null;
        }
        String nodeId = node.getId();
        // The root and top nodes return null, so no narrowing filter is built for them.
        if (isTopNode(nodeId)) {
            return null;
        }
        String nodeType = (String) node.getData();
        // Node data holds the node type. "cloud" and "app" expand to the bills under that node;
        // any other type means the node id is itself a business object id.
        switch (nodeType) {
            case "cloud":
                return new QFilter(BIZOBJECT, "in", getBillIdInCloud(nodeId));
            case "app":
                return new QFilter(BIZOBJECT, "in", getBillIdInApp(nodeId));
            default:
                return new QFilter(BIZOBJECT, "=", nodeId);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter param = e.getParameter();
        String nodeId = getTreeModel().getCurrentNodeId().toString();
        String rootId = getTreeModel().getRoot().getId();
        // Ids containing "cloud_" or "app_", or equal to the root id, mark non-object nodes. These
        // return without setting "bizobject", so the new bill gets no preset object.
        if (nodeId.contains("cloud_") || nodeId.contains("app_") || rootId.equals(nodeId)) {
            return;
        } else {
            param.setCustomParam(TREEPARENTID, null);
        }
        // Only for a business-object node is tree_parent_id cleared and the node id passed as
        // "bizobject".
        param.setCustomParam(BIZOBJECT, nodeId);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treenodeevent) {
        getTreeModel().setNodeClickExpand(false);
        String nodeid = treenodeevent.getNodeId().toString();
        // 点击事件点击的就是选中的节点，所以作为参数传递给list插件
        getPageCache().put("nodeId", nodeid);
        // 判断节点类型
        TreeNode root = getTreeModel().getRoot();
        // The lookup here is limited to depth 10, compared with 20 in buildTreeListFilter.
        TreeNode node = root.getTreeNode(nodeid, 10);
        if (node != null && node.getData() != null) {
            String orderType = (String) node.getData();
            // 点击非叶子节点或应用、云节点时，清除业务对象标识
            if (node.getChildren() != null || "app".equals(orderType) || "cloud".equals(orderType)) {
                orderType = null;
            }
            getPageCache().put("_IMPORTTEMPLATETREELIST_BIZOBJID_", orderType);
        }
        // Both cache entries are written before super handles the click, so they are in place when
        // the base class runs.
        super.treeNodeClick(treenodeevent);
    }

    /**
     * 获取所有开启导入的业务对象
     * @return 业务对象编码列表
     */
    private List<String> getBillNumbers(){
        String selectProperties = NUMBER;
        String orderBy = "bizappid asc";
        // Only base and bill form models that are not templates and have import enabled qualify,
        // ordered by app. For example, an enabled bill form model counts, but a template copy of
        // it does not.
        QFilter qFilter1 = new QFilter("modeltype", "in", Arrays.asList(new String[]{"BaseFormModel", "BillFormModel"}));
        QFilter qFilter2 = new QFilter("istemplate", "=", Boolean.FALSE);
        QFilter qFilter3 = new QFilter("enableimport", "=", Boolean.TRUE);
        List<String> numbers = new ArrayList<>(16);
        // try-with-resources closes the DataSet after all rows are read, even if reading fails.
        try (DataSet ds = ORM.create().queryDataSet(ENTITYOBJECT, ENTITYOBJECT, selectProperties, new QFilter[]{qFilter1, qFilter2, qFilter3}, orderBy)) {
            for (Row row : ds) {
                String number = row.getString(NUMBER);
                numbers.add(number);
            }
        }
        // When nothing matches, the result is an empty list.
        return numbers;
    }
}
