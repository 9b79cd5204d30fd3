/*
 * Provides the import-log tree list, where a cloud/app tree filters logs by source object and two
 * buttons delete either the stored import files or the log records together with their files.
 * initializeTree and getAppNodesBy build the tree through TreeNodeFilter, and buildTreeListFilter
 * turns the clicked node into a QFilter on sourceobj. The delete entry points act only when the
 * view was opened from the log menu. A click checks the system switch, the permission and the
 * selection size, then shows a confirmation whose callback id sends the answer to the file-only or
 * the file-and-data path. Both paths reload the selected logs through getLogDynS, which checks
 * permission again.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.util.DeleteImpExtFileUtil;
import kd.bos.form.util.LogPath;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.svc.util.ImportLogDeleteFileUtil;
import kd.bos.svc.util.TreeNodeFilter;

public class ImportLogDeleteFileTreeListPlugin extends TreeListBizAppsPlugin {
    private static final String BOS_IMPORT = "bos-import";
    private static final String IS_FROM_LOG_MENU = "isfromlogmenu";
    private static final String BT_DELETE_DATA = "deletedata";
    private static final String BT_DELETE_FILE = "deletefile";
    private static final String IS_DELETED = "isdeleted";
    private static final String FORM_ID = "bos_importlog";
    /**
     * Permission item passed with FORM_ID to every delete permission check in this class.
     */
    private static final String DELETE_PERM_ITEM = "4715e1f1000000ac";
    /**
     * Log field that holds the source business object; tree node filters compare it with bill ids
     * or with a node id.
     */
    private static final String BIZOBJECT = "sourceobj";
    private static final Log log = LogFactory.getLog(ImportLogDeleteFileTreeListPlugin.class);


    @Override
    public void initialize() {
        super.initialize();
        // The standard new, edit and delete buttons are hidden, so deletion only goes through the
        // deletefile and deletedata items handled below.
        getView().setVisible(Boolean.FALSE, new String[]{"btnnew",
                "btnedit", "btndel"});

    }

    @Override
    public void initializeTree(EventObject e) {
        ITreeModel treeModel = this.getTreeModel();
        // Only the root is built here, current, opened and filled with cloud nodes; app nodes are
        // supplied separately through getAppNodesBy.
        TreeNode root = treeModel.createRootNode();
        treeModel.setRoot(root);
        treeModel.setCurrentNodeId(root.getId());
        root.setIsOpened(true);
        root.setChildren(new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_CLOUD).getCloudNodes());
    }


    @Override
    protected List<TreeNode> getAppNodesBy(String cloudNodeId) {
        // The parent's app nodes for this cloud are narrowed by an ONLY_APP TreeNodeFilter before
        // they are shown.
        List<TreeNode> treeNodes = super.getAppNodesBy(cloudNodeId);
        return new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_APP).filterAppTreeNode(treeNodes);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        TreeNodeFilter treeNodeFilter = new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_APP);
        // Limits the list to logs whose source object's business app passes the ONLY_APP filter;
        // when getAppFilter returns null no restriction is added.
        QFilter appFilter = treeNodeFilter.getAppFilter("sourceobj.bizappid.id");
        if (appFilter != null) {
            e.addCustomQFilter(appFilter);
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String nodeId = e.getNodeId().toString();
        TreeNode root = this.getTreeModel().getRoot();
        //通过节点Id找到树节点
        TreeNode node = root.getTreeNode(nodeId, 20);
        // A node that is not found gives null here, and getFilter then returns a null filter.
        QFilter filter = getFilter(node);
        e.addQFilter(filter);
        // The event is cancelled after the filter is added, so the default node filtering does not
        // apply on top of it.
        e.setCancel(true);
    }


    /**
     * Maps a node to a filter on sourceobj: null for a missing or top node, an "in" filter over
     * every bill id under a cloud or app node, and an equality filter for any other node, whose id
     * is used as the source object id. A node with data "app" and id X becomes sourceobj in
     * getBillIdInApp(X).
     */
    private QFilter getFilter(TreeNode node) {
        if (node == null) {
            return null;
        }
        String nodeId = node.getId();
        if (this.isTopNode(nodeId)) {
            return null;
        } else {
            switch ((String) node.getData()) {
                case "cloud":
                    return new QFilter(BIZOBJECT, "in", getBillIdInCloud(nodeId));
                case "app":
                    return new QFilter(BIZOBJECT, "in", getBillIdInApp(nodeId));
                default:
                    return new QFilter(BIZOBJECT, "=", nodeId);
            }
        }
    }


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Each entry point returns early unless the view came from the log menu, so this plugin
        // does nothing when the list is shown any other way.
        if (!ImportLogDeleteFileUtil.isFromLogMenu(getView().getFormShowParameter())) {
            return;
        }
        super.beforeShowBill(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The opened bill form receives the log-menu flag and bos_importlog as its parent entity.
        e.getParameter().getCustomParams().put(IS_FROM_LOG_MENU, formShowParameter.getCustomParam(IS_FROM_LOG_MENU));
        e.getParameter().getCustomParams().put("ParentEntityId", FORM_ID);
    }


    @Override
    public void registerListener(EventObject e) {
        if (!ImportLogDeleteFileUtil.isFromLogMenu(getView().getFormShowParameter())) {
            return;
        }
        super.registerListener(e);
        // Click listeners for the two delete items are registered only in the log-menu case.
        addItemClickListeners(BT_DELETE_FILE, BT_DELETE_DATA);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!ImportLogDeleteFileUtil.isFromLogMenu(getView().getFormShowParameter())) {
            return;
        }
        String itemKey = evt.getItemKey();
        // The item key picks the path; each path ends in a confirmation whose callback id equals
        // that key, which confirmCallBack uses to route the answer.
        switch (itemKey) {
            case BT_DELETE_FILE:
                this.toDeleteFile();
                break;
            case BT_DELETE_DATA:
                this.toDeleteFileAndData();
                break;
            default:
                break;
        }
    }

    private void toDeleteFileAndData() {
        // When isCanDeleteFile is false the click is only logged at debug level and the user sees
        // no message.
        if (!ImportLogDeleteFileUtil.isCanDeleteFile()) {
            log.debug("系统不允许删除文件");
            return;
        }
        // Permission is checked before any selection work, and a refusal shows the util's error
        // message.
        boolean hasDeletePermission = ImportLogDeleteFileUtil.checkDeletePermission(getView().getFormShowParameter().getAppId(), FORM_ID, DELETE_PERM_ITEM);
        if (!hasDeletePermission) {
            String msg = ImportLogDeleteFileUtil.getNoDeletePermissionMsg(FORM_ID);
            getView().showErrorNotification(msg);
            return;
        }
        BillList billList = this.getBillList();
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // validateSelectCount returns true when the action must stop, after it has already shown a
        // tip.
        if (validateSelectCount(selectedRows)) {
            return;
        }
        String confirmMsg = ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", "ImportLogDeleteFileListPlugin_11", BOS_IMPORT);
        confirmMsg = String.format(confirmMsg, selectedRows.size());
        // The selected-row count goes into the message, so 3 selected rows ask about 3 records;
        // the answer comes back to confirmCallBack under the deletedata id.
        this.getView().showConfirm(String.format(confirmMsg, selectedRows.size()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BT_DELETE_DATA, this));
    }

    private void toDeleteFile() {
        if (!ImportLogDeleteFileUtil.isCanDeleteFile()) {
            log.debug("系统不允许删除文件");
            return;
        }
        boolean hasDeletePermission = ImportLogDeleteFileUtil.checkDeletePermission(getView().getFormShowParameter().getAppId(), FORM_ID, DELETE_PERM_ITEM);
        if (!hasDeletePermission) {
            String msg = ImportLogDeleteFileUtil.getNoDeletePermissionMsg(FORM_ID);
            getView().showErrorNotification(msg);
            return;
        }
        BillList billList = this.getBillList();
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (validateSelectCount(selectedRows)) {
            return;
        }
        String confirmMsg = ResManager.loadKDString("删除选中的%s条记录中的文件后将无法恢复，确定要删除该记录吗？", "ImportLogDeleteFileListPlugin_7", BOS_IMPORT);
        // Same checks as the file-and-data path, but the answer comes back under the deletefile
        // id.
        this.getView().showConfirm(String.format(confirmMsg, selectedRows.size()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BT_DELETE_FILE, this));
    }

    /**
     * Returns true, meaning stop, for an empty selection or more than 1000 rows, with a tip for
     * each; exactly 1000 rows still pass.
     */
    private boolean validateSelectCount(ListSelectedRowCollection selectedRows) {
        if (CollectionUtils.isEmpty(selectedRows)) {
            String tipMsg = ResManager.loadKDString("请选择要执行的数据。", "ImportLogDeleteFileListPlugin_5", BOS_IMPORT);
            this.getView().showTipNotification(tipMsg);
            return true;
        }
        if (selectedRows.size() > 1000) {
            String msg = ResManager.loadKDString("操作失败，超过1000行限制。", "ImportLogDeleteFileListPlugin_6", BOS_IMPORT);
            this.getView().showTipNotification(msg);
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (!ImportLogDeleteFileUtil.isFromLogMenu(getView().getFormShowParameter())) {
            return;
        }
        // super runs first so parent callbacks still see the event, then the callback id chooses
        // the delete path.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case BT_DELETE_FILE:
                confirmDeleteFile(messageBoxClosedEvent);
                break;
            case BT_DELETE_DATA:
                confirmDeleteFileAndData(messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }

    private void confirmDeleteFileAndData(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Any answer other than Yes, including Cancel, ends without deleting.
        if (result != MessageBoxResult.Yes) {
            return;
        }
        deleteSelectFileAndData();
        // The list is reloaded and its selection cleared after the delete.
        getBillList().refreshData();
        getBillList().clearSelection();

    }

    private void confirmDeleteFile(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (result != MessageBoxResult.Yes) {
            return;
        }
        // getLogDynS returns null on missing permission or when no log loads, which
        // deleteSelectFile treats as nothing to do.
        Map<Object, DynamicObject> logObjMap = getLogDynS();
        deleteSelectFile(logObjMap);
    }

    private void deleteSelectFile(Map<Object, DynamicObject> logObjMap) {
        if (logObjMap == null) {
            return;
        }
        List<DynamicObject> needUpdateLogDynS = new ArrayList<>(16);
        // Collects the file paths of the loaded logs and fills needUpdateLogDynS with the logs to
        // update afterwards; an empty path list is reported as files already deleted.
        List<LogPath> logPaths = DeleteImpExtFileUtil.collectPathsAndNeedUpdateLogS(logObjMap.values().toArray(new DynamicObject[0]), needUpdateLogDynS, true);
        if (CollectionUtils.isEmpty(logPaths)) {
            String msg = ResManager.loadKDString("文件已删除。", "ImportLogPlugin_6", BOS_IMPORT);
            this.getView().showTipNotification(msg, 3000);
            return;
        }
        if (!CollectionUtils.isEmpty(logPaths)) {
            //获取appId
            String formId = FORM_ID;
            String bizAppId = ImportLogDeleteFileUtil.getBizAppId(getView().getFormShowParameter().getAppId(), formId);
            // Files are removed from the file server with the operation title and a per-record
            // message for the bos_importlog form and its business app; the returned set holds the
            // keys whose deletion failed.
            Set<Object> failDeletePks = DeleteImpExtFileUtil.deleteFileInFileServer(logPaths, true, ResManager.loadKDString("删除文件", "ImportLogDeleteFileListPlugin_15", BOS_IMPORT), ResManager.loadKDString("编号%s，删除文件成功。", "ImportLogDeleteFileListPlugin_16", BOS_IMPORT), formId, bizAppId);
            //更新表记录
            DeleteImpExtFileUtil.updateDeletedLogS(needUpdateLogDynS, failDeletePks);
            // The success tip is shown with a 3000 duration after updateDeletedLogS has run.
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ImportLogDeleteFileListPlugin_12", BOS_IMPORT), 3000);
        }
    }


    /**
     * Checks delete permission again, then loads the selected logs by primary key from cache;
     * returns null after an error notification when permission is missing, and null without a
     * message when nothing loads.
     */
    private Map<Object, DynamicObject> getLogDynS() {
        //校验权限
        boolean hasPermission = ImportLogDeleteFileUtil.checkDeletePermission(getView().getFormShowParameter().getAppId(), FORM_ID, DELETE_PERM_ITEM);
        if (!hasPermission) {
            String msg = ImportLogDeleteFileUtil.getNoDeletePermissionMsg(FORM_ID);
            getView().showErrorNotification(msg);
            return null;
        }
        //加载选中行的导入日志
        BillList billList = this.getBillList();
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Primary keys of the selected rows are the ids loaded as bos_importlog objects.
        Object[] pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        Map<Object, DynamicObject> logObjMap = BusinessDataServiceHelper.loadFromCache(pkIds, FORM_ID);
        if (CollectionUtils.isEmpty(logObjMap)) {
            return null;
        }
        return logObjMap;
    }


    /**
     * Deletes the log records first, then their files in one batch without per-file messages, then
     * writes one operation log per deleted log. The file paths are read from the objects loaded
     * before the delete, so removing the records first does not lose them.
     */
    private void deleteSelectFileAndData() {
        //获取选中的导入日志
        Map<Object, DynamicObject> logObjMap = getLogDynS();
        if (logObjMap == null) {
            return;
        }
        // The bos_importlog metadata tells DeleteServiceHelper which entity the keys belong to.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(FORM_ID);
        //删除导入日志数据。
        DeleteServiceHelper.delete(dataEntityType, logObjMap.keySet().toArray());
        //删附件
        List<LogPath> logPaths = DeleteImpExtFileUtil.collectPathsAndNeedUpdateLogS(logObjMap.values().toArray(new DynamicObject[0]), new ArrayList<>(), true);
        if (!CollectionUtils.isEmpty(logPaths)) {
            //批量删除导入结果文件。
            DeleteImpExtFileUtil.deleteFileInFileServer(logPaths, false, null, null, null, null);
        }
        //记录操作日志。
        //获取appId
        String formId = FORM_ID;
        String bizAppId = ImportLogDeleteFileUtil.getBizAppId(getView().getFormShowParameter().getAppId(), formId);
        for (DynamicObject logObj : logObjMap.values()) {
            // Each log's billno fills the %s of the message, giving one entry per deleted log.
            ImportLogDeleteFileUtil.createAppLog(formId, bizAppId, new MultiLangEnumBridge("删除", "ImportLogDeleteFileListPlugin_13", BOS_IMPORT), new MultiLangEnumBridge("编号%s，删除导入结果和导入文件成功。", "ImportLogDeleteFileListPlugin_17", BOS_IMPORT), new String[]{String.valueOf(logObj.get("billno"))});
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ImportLogDeleteFileListPlugin_12", BOS_IMPORT), 3000);
    }

    private BillList getBillList() {
        // billlistap is the list control whose selection every delete action reads.
        return this.getControl("billlistap");
    }

}
