/*
 * Validates and guards an import-template form whose tree grid "treeentryentity" lists import
 * rows, one per entry or property. Before a save, it sets the enabled flag to 1 on records not
 * loaded from the database. It then checks that at least one row is marked "isimport" and that
 * each sub-entry with an imported field has a parent entry with an imported field; a failing check
 * cancels the save and shows its message. Row moves are cancelled when they touch entry rows or
 * match-id rows; toolbar moves also re-sort the cached tree and rebuild the grid. Most checks read
 * the cached tree view for the entity named by "bizobject_Id".
 */
package kd.bos.form.plugin.importentry;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeTogetherMoveEntryRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.importentry.model.ImportTreeRowInfo;
import kd.bos.form.plugin.importentry.model.ImportTreeRowTypeEnum;
import kd.bos.form.plugin.importentry.model.ImportTreeRowView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.utils.ImportPluginUtils;

public class ImportEntryTemplateVerifySavePlugin extends ImportEntryTemplateCreatePlugin {

    private static final Log log = LogFactory.getLog(ImportEntryTemplateVerifySavePlugin.class);

    private static final String OPERATEKEY_SAVE = "save";
    private static final String TREEENTRYTABLENAME = "t_bas_importentry_tree";

    /**
     * Set by beforeDoOperation on every operation, as the inverse of "loaded from database", and
     * read by afterDoOperation to undo the forced enable value when a save of a new record fails.
     */
    private boolean isNewAdd = true;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        boolean isFormDB = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        isNewAdd = !isFormDB;
        boolean isChange = this.getModel().getDataChanged();
        Object enable = this.getModel().getValue("enable");
        // The enable/disable guard runs only for records loaded from the database that hold
        // unsaved changes; new records and unchanged ones pass straight through.
        if (isFormDB && isChange) {
            switch (operateKey) {
                case "enable":
                    // The save-first tip and cancel apply only when the stored value is "0"; if it
                    // already holds "1", the enable operation is not blocked here.
                    if (enable.equals("0")) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前有更改内容未保存，请保存后再启用。", "ImportTemplatePlugin_100", "bos-import"));
                        args.setCancel(true);
                    }
                    break;
                case "disable":
                    if (enable.equals("1")) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前有更改内容未保存，请保存后再禁用。", "ImportTemplatePlugin_101", "bos-import"));
                        args.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        }

        // The enable/disable guard above runs for every operation key, but the defaults and checks
        // below run only for save.
        if (!StringUtils.equals(OPERATEKEY_SAVE, formOperate.getOperateKey()))
            return;

        // A new record is saved as enabled; afterDoOperation blanks this value again if the save
        // does not succeed.
        if(!isFormDB){
            this.getModel().setValue("enable",1);
        }

        String bizObjectId = (String) this.getModel().getValue("bizobject_Id");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(bizObjectId);
        ImportTreeRowInfo importTreeRowInfo = getCacheOfImportTreeRowInfo(entityType, false);
        // The checks run on a view converted from the cached tree info, so they read row positions
        // from that view and "isimport" values from the model.
        verfy(args, entityType, treeRowFactory.convertInfoToView(importTreeRowInfo));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if(StringUtils.equals(OPERATEKEY_SAVE, afterDoOperationEventArgs.getOperateKey())){
            OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
            // A null result counts as a failure, so a new record then has its enable value
            // cleared.
            if(opResult!= null && opResult.isSuccess()){
                // After a successful save, the stored import data kept in the page cache is
                // dropped.
                this.getPageCache().remove("PAGECACHE_KEY_IMPORTSTOREDATA");
                return;
            }
            if(isNewAdd){
                // 保存失败且是新增状态则启用为空白数据
                this.getModel().setValue("enable","");
            }
        }
    }

    /**
     * Runs the two checks in order and stops at the first exception. Any exception, not only
     * KDBizException, is logged, cancels the operation with its message as the cancel text, and is
     * shown as an error.
     */
    private void verfy(BeforeDoOperationEventArgs args, MainEntityType entityType, ImportTreeRowView importTreeRowView) {
        try {
            verifyHasAnyImport(entityType, importTreeRowView);
            verifyHasEntryPropAtSubEntry(entityType, importTreeRowView);
        } catch (Exception e) {
            // 校验失败捕获异常,取消操作
            log.error(e);
            args.setCancel(true);
            args.setCancelMessage(e.getMessage());
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    private void verifyHasAnyImport(MainEntityType entityType, ImportTreeRowView importTreeRowView) {
        // 至少有一个导入字段
        List<ImportTreeRowView.RowView> isImport = importTreeRowView.getTreeRowInfosAtRow().values().stream().filter(val -> {
            Object value = this.getModel().getValue("isimport", val.getRow());
            // Only true counts as checked; null counts as not imported.
            return Boolean.TRUE.equals(value);
        }).collect(Collectors.toList());

        // An empty match means no row is marked for import, which blocks the save.
        if (isImport.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("至少需要开启一个字段的“是否导入”属性。", "ImportTemplatePlugin_23", "bos-import")));
        }
    }

    /**
     * Groups the imported sub-entry property rows by entity number, then checks each group's
     * parent entry. For example, two imported rows of one sub-entry form a single group and
     * trigger one parent check.
     */
    private void verifyHasEntryPropAtSubEntry(MainEntityType mainEntityType, ImportTreeRowView importTreeRowView) {
        Map<String, List<ImportTreeRowView.RowView>> importEntryTreeRowInfosAtEntityNumber = importTreeRowView.getTreeRowInfosAtRow().values().stream()
                .filter(val -> val.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.SUBENTITY_PROPERTY)
                .filter(val -> {
                    Object value = this.getModel().getValue("isimport", val.getRow());
                    return Boolean.TRUE.equals(value);
                }).collect(Collectors.groupingBy(ImportTreeRowView.RowView::getEntityNumber));

        // With no imported sub-entry rows there is no parent requirement, so the check ends here.
        if (CollectionUtils.isEmpty(importEntryTreeRowInfosAtEntityNumber.keySet())) {
            return;
        }

        for (Map.Entry<String, List<ImportTreeRowView.RowView>> entry : importEntryTreeRowInfosAtEntityNumber.entrySet()) {
            // All rows in a group share one entity number, so the first row is enough to resolve
            // the sub-entry type and its parent.
            Optional<ImportTreeRowView.RowView> first = entry.getValue().stream().findFirst();
            if (first.isPresent()) {
                ImportTreeRowView.RowView rowView = first.get();
                EntityType subEntryType = rowView.getEntityType(mainEntityType);
                IDataEntityType entryType = subEntryType.getParent();
                this.verifyHasEntryProp(importTreeRowView, entryType);
            }
        }
    }

    /**
     * Passes when any entry-level property row, whose entity number equals the parent entry's
     * name, is marked for import; otherwise it throws.
     */
    private void verifyHasEntryProp(ImportTreeRowView importTreeRowView, IDataEntityType entryType) {
        // 子单据体下的字段导入了,校验父单据体有导入一个字段
        Optional<ImportTreeRowView.RowView> enableIsImportTreeRowInfo = importTreeRowView.getTreeRowInfosAtRow().values().stream()
                .filter(val -> val.getTreeRowTypeEnum() == ImportTreeRowTypeEnum.ENTITY_PROPERTY)
                .filter(val -> val.getEntityNumber().equals(entryType.getName()))
                .filter(val -> {
                    Object value = this.getModel().getValue("isimport", val.getRow());
                    return Boolean.TRUE.equals(value);
                }).findAny();

        if (!enableIsImportTreeRowInfo.isPresent()) {
            // The placeholders take the parent entry's display name, its name, and the inherited
            // RES_IF_IMPORT text, in that order.
            throw new KDBizException(String.format(ResManager.loadKDString("单据体“%1$s(%2$s)”下存在子单据体开启了某字段的属性，则父单据体必须至少开启一个字段的“%3$s”属性。", "ImportTemplatePlugin_10", "bos-import"),
                    entryType.getDisplayName(), entryType.getName(), RES_IF_IMPORT));
        }
    }

    /**
     * Screens the toolbar move items before they run. Per the inline comments, "advconbaritemap"
     * moves up and "advconbaritemap1" moves down.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        TreeEntryGrid treeEntryGrid = this.getView().getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();

        // Either move item with no selected grid row is cancelled before any other check runs.
        if((evt.getItemKey().equals("advconbaritemap") || evt.getItemKey().equals("advconbaritemap1")) && selectRows.length == 0){
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ImportLogDeleteFileListPlugin_5", "bos-import"));
            return;
        }

        //快捷菜单上下移动字段校验，禁止移动单据体数据
        boolean isEntryEntity,
                isWithEntryEntity;
        switch (evt.getItemKey()) {
            // 上移
            case "advconbaritemap":
                // getRowViews returns null when the current row is 0, and isEntryEntity then
                // reports false.
                ImportTreeRowView rowViews = getRowViews();
                isEntryEntity = isEntryEntity(rowViews);
                if (isEntryEntity) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据体不能上下移动。", "ImportTemplatePlugin_26", "bos-import"));
                }
                if(isRowIdOrPid()){
                    this.getView().showTipNotification(ResManager.loadKDString("匹配id属性不能上下移动。", "ImportEntryTemplatePlugin_16", "bos-import"));
                }
                if(isDownIdOrPidRow()){
                    this.getView().showTipNotification(ResManager.loadKDString("移动其他属性不能改变匹配id属性的位置。", "ImportEntryTemplatePlugin_17", "bos-import"));
                }
                // Each failing check shows its own tip, so several tips can appear for one click;
                // the cancel combines all three results.
                evt.setCancel(isRowIdOrPid() || isDownIdOrPidRow() || isEntryEntity);
                break;
            // 下移
            case "advconbaritemap1":
                ImportTreeRowView rowViews1 = getRowViews();
                isEntryEntity = isEntryEntity(rowViews1);
                // Step 1 checks the row just after the last selected row. The up case has no
                // matching crossing check.
                isWithEntryEntity = isWithEntryEntity(rowViews1, 1);
                if (isEntryEntity) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据体不能上下移动。", "ImportTemplatePlugin_26", "bos-import"));
                }
                if (isWithEntryEntity) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能跨单据体移动属性。", "ImportTemplatePlugin_27", "bos-import"));
                }
                if(isRowIdOrPid()){
                    this.getView().showTipNotification(ResManager.loadKDString("匹配id属性不能上下移动。", "ImportEntryTemplatePlugin_16", "bos-import"));
                }
                evt.setCancel(isRowIdOrPid() || isEntryEntity || isWithEntryEntity);
                break;
            default:
                break;
        }
    }

    /**
     * 是否为单据体
     */
    private boolean isEntryEntity(ImportTreeRowView rowViews) {
        // Uses the model's current row index, not the grid selection, so only the focused row is
        // judged.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        if (rowViews == null || rowViews.getTreeRowInfosAtRow().size() == 0) {
            return false;
        }
        // A row with an empty property number is taken to be an entry row rather than a property
        // row.
        String propertyNumber = rowViews.getTreeRowInfosAtRow().get(entryCurrentRowIndex).getPropertyNumber();
        // 单据体行
        return StringUtils.isEmpty(propertyNumber);
    }

    private ImportTreeRowView getRowViews() {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        // Row 0 yields no view at all, so both entry checks treat it as a plain property row.
        if (entryCurrentRowIndex == 0) {
            return null;
        }
        String entityId = (String) this.getModel().getValue("bizobject_Id");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        ImportTreeRowInfo importTreeRowInfo = getCacheOfImportTreeRowInfo(dataEntityType, false);
        ImportTreeRowView importTreeRowView = treeRowFactory.convertInfoToView(importTreeRowInfo);
        return importTreeRowView;
    }

    /**
     * 判断上下移动的是否跨单据体
     *
     * @param step 相对最后一个选中行的偏移行数
     */
    private boolean isWithEntryEntity(ImportTreeRowView rowViews, int step) {
        TreeEntryGrid treeEntryGrid = this.getView().getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        // For example, with rows 3 and 4 selected and step 1, row 5 is the row examined.
        int entryNextRowIndex = selectRows[selectRows.length - 1] + step;

        if (entryNextRowIndex == 0) {
            return false;
        }

        if (rowViews == null || rowViews.getTreeRowInfosAtRow().size() == 0) {
            return false;
        }

        ImportTreeRowView.RowView rowView = rowViews.getTreeRowInfosAtRow().get(entryNextRowIndex);
        // An index past the last mapped row gives null, which counts as not crossing an entry.
        if(rowView == null){
            return false;
        }
        String propertyNumber = rowView.getPropertyNumber();

        // 下一行是单据体行则返回true
        return StringUtils.isEmpty(propertyNumber);
    }

    /**
     * 当前点击行属性是否为匹配id属性
     */
    private boolean isRowIdOrPid() {
        IDataModel model = this.getModel();
        String entityNumber = (String) model.getValue("entitynumber", model.getEntryCurrentRowIndex("treeentryentity"));
        // The match-id rule is "id" exactly, or an ending of ".id", ".pid" or ".$matchid$". The
        // same rule appears in three other methods, so a change must be made in all four.
        return "id".equals(entityNumber) || entityNumber.endsWith(".id")
                || entityNumber.endsWith(".pid")
                || entityNumber.endsWith(".$matchid$");
    }

    /**
     * 下一行属性是否为匹配id属性
     * 例如上移时下一行(上一行)是匹配子单据体id属性,则返回true
     */
    private boolean isDownIdOrPidRow() {
        IDataModel model = this.getModel();
        int currentRowIndex = model.getEntryCurrentRowIndex("treeentryentity");
        // Checks the row above the current one, for example row 4 when row 5 is current; row 0 has
        // no row above and passes.
        if (currentRowIndex > 0) {
            String entityNumber = (String) model.getValue("entitynumber", currentRowIndex - 1);
            return "id".equals(entityNumber) || entityNumber.endsWith(".id")
                    || entityNumber.endsWith(".pid")
                    || entityNumber.endsWith(".$matchid$");
        }
        return false;
    }


    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        // After an up move the grid is rebuilt, and then the moved rows are reselected one row
        // higher.
        reSort();
        focusMoveRow(e.getRowIndexs(), -1);
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryDown(e);
        reSort();
        // Same as afterMoveEntryUp, but the selection shifts one row lower.
        focusMoveRow(e.getRowIndexs(), 1);
    }

    /**
     * 上下移动后选中移动行
     *
     * @param rowIndexs 当前选中行集合
     * @param step      变化行数
     */
    private void focusMoveRow(int[] rowIndexs, int step) {
        // Shifts each index by step. For example, rows {3, 4} moved up become {2, 3}, and row 3,
        // the last one, gets both focus and the selection anchor.
        TreeEntryGrid grid = (TreeEntryGrid) this.getControl("treeentryentity");
        int[] selectRows = new int[rowIndexs.length];
        for (int i = 0; i < rowIndexs.length; i++) {
            selectRows[i] = rowIndexs[i] + step;
        }
        grid.focus(selectRows[rowIndexs.length - 1], selectRows[rowIndexs.length - 1]);
        grid.selectRows(selectRows, selectRows[rowIndexs.length - 1]);
    }

    /**
     * Inside beginInit/endInit, reorders the cached tree info to match the model's stored data. It
     * then refreshes the cache, clears and recreates the grid rows, and restores key and import
     * settings.
     */
    private void reSort() {
        // 排序
        // 刷新缓存
        // 重新创建列表
        this.getModel().beginInit();
        String entityId = (String) this.getModel().getValue("bizobject_Id");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        ImportTreeRowInfo importTreeRowInfo = getCacheOfImportTreeRowInfo(dataEntityType, false);

        // The stored data must be read before the grid rows are deleted below, because the restore
        // steps depend on it.
        Optional<Map<String, Map<String, Object>>> storeDatas = loadDataEntiyFromModel();

        importTreeRowInfo.comparatorTreeRowInfo(storeDatas.get());
        super.refreshCacheOfImportEntryTreeInfo(importTreeRowInfo);

        super.functionWhenInitModel(v -> this.getModel().deleteEntryData("treeentryentity"));

        ImportTreeRowView importTreeRowView = treeRowFactory.convertInfoToView(importTreeRowInfo);
        super.createEntryRow(dataEntityType, importTreeRowView);
        super.restoreTreeRowPkIdInfosFromStore(importTreeRowView, storeDatas.get());
        super.restoreTreeRowImportInfosFromStore(importTreeRowView, storeDatas.get());
        this.getModel().endInit();
        // Marking the data changed makes the enable/disable guard in beforeDoOperation require a
        // save after any move.
        this.getModel().setDataChanged(true);
        this.getView().updateView("treeentryentity");
    }

    @Override
    public void beforeTogetherMoveEntryRow(BeforeTogetherMoveEntryRowEventArgs e) {
        int[] fromIndex = e.getFormIndexs();
        int toIndex = e.getToIndex();
        // True when the target index equals the last source row.
        boolean notChange = (fromIndex[fromIndex.length -1] == toIndex);
        // A target equal to the first source row is also treated as an upward move.
        boolean isUpMove = ( fromIndex[0] >= toIndex );
        boolean containsEntryEntity = containsEntryEntity(fromIndex);
        if(containsEntryEntity){
            this.getView().showTipNotification(ResManager.loadKDString("单据体不能上下移动。", "ImportTemplatePlugin_26", "bos-import"));
            e.setCancel(true);
            return ;
        }
        // This overload shows its own tip, so no tip is needed here.
        if(isRowIdOrPid(fromIndex)){
            e.setCancel(true);
            return ;
        }
        if (isUpMove) {
            // For an upward move, the row checked is the one after the target. For example, moving
            // row 5 to index 3 checks row 4.
            toIndex += 1;
            if(isDownIdOrPidRow(toIndex, notChange) || ImportPluginUtils.notAllowMoveEntryUp(this.getView(), e.getEntryProp().getName(),fromIndex)){
                e.setCancel(true);
                return ;
            }
        }else{
            if(ImportPluginUtils.notAllowMoveEntryDown(this.getView(), e.getEntryProp().getName(),fromIndex)){
                e.setCancel(true);
                return ;
            }
        }
        // This compares the target after the upward increment. For example, moving row 4 to 3
        // gives a target of 4, which equals the last source row, so the downward rule also
        // applies.
        if(0 != toIndex && toIndex == fromIndex[fromIndex.length -1] ){
            if(ImportPluginUtils.notAllowMoveEntryDown(this.getView(), e.getEntryProp().getName(), fromIndex)){
                e.setCancel(true);
                return ;
            }
        }
        super.beforeTogetherMoveEntryRow(e);
    }

    /**
     * 批量移动或点击上下移动时校验
     * 当前点击行属性是否为匹配id属性
     */
    private boolean isRowIdOrPid(int[] rowsIndex) {
        IDataModel model = this.getModel();
        String entityNumber = "";
        for (int index : rowsIndex) {
            // String.valueOf turns a null value into "null", which matches none of the match-id
            // endings.
            entityNumber = String.valueOf(model.getValue("entitynumber", index));
            if ("id".equals(entityNumber) || entityNumber.endsWith(".id")
                    || entityNumber.endsWith(".pid")
                    || entityNumber.endsWith(".$matchid$")) {
                this.getView().showTipNotification(ResManager.loadKDString("匹配id属性不能上下移动。", "ImportEntryTemplatePlugin_16", "bos-import"));
                return true;
            }
        }
        return false;
    }

    /**
     * 批量下移或点击上下移动时校验
     * 当前选中行集合是否包含单据体
     */
    private boolean containsEntryEntity(int[] fromRows) {
        // Rebuilds the tree view from the cache on each call, and returns true at the first
        // selected row that has an empty property number.
        String entityId = (String) this.getModel().getValue("bizobject_Id");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        ImportTreeRowInfo importTreeRowInfo = getCacheOfImportTreeRowInfo(dataEntityType, false);
        ImportTreeRowView importTreeRowView = treeRowFactory.convertInfoToView(importTreeRowInfo);
        for (int entryCurrentRowIndex : fromRows) {
            // An empty view counts as containing no entry rows.
            if (importTreeRowView == null || importTreeRowView.getTreeRowInfosAtRow().size() == 0) {
                return false;
            }
            String propertyNumber = importTreeRowView.getTreeRowInfosAtRow().get(entryCurrentRowIndex).getPropertyNumber();
            if (StringUtils.isEmpty(propertyNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 移动后的下一行属性是否为匹配id属性
     * 向上移动时下一行(选中行的上一行)是匹配子单据体id属性,则返回true
     */
    private boolean isDownIdOrPidRow(int toIndex, boolean notChange){
        // When the move leaves the last source row in place, the match-id check is skipped. A null
        // entity number never counts as a match-id row.
        String entityNumber = (String) this.getModel().getValue("entitynumber", toIndex);
        if(notChange){
            return false;
        }
        if(null != entityNumber && ("id".equals(entityNumber) || entityNumber.endsWith(".id")
                || entityNumber.endsWith(".pid")
                || entityNumber.endsWith(".$matchid$"))) {
            this.getView().showTipNotification(ResManager.loadKDString("移动其他属性不能改变匹配id属性的位置。", "ImportEntryTemplatePlugin_17", "bos-import"));
            return true;
        }
        return false;
    }

}
