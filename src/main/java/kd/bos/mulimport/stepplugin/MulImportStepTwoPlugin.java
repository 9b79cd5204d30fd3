/*
 * Drives the mapping step of a multi-entity Excel import. It builds a tree grid with one row per
 * bill head, entry and sub-entry of each chosen entity, and lets the user set each row's sheet,
 * import mode, start row and column, and unique replace field. It checks the rows before the
 * wizard moves on. Rows share state through the page cache: the node list under
 * "mul_import_mulTreeNodeMapping", sheet heads under "mul_import_sheet_head" with a trimmed copy,
 * per-row import-mode options under "key", and the scheme node map. On first tab entry the rows
 * and node list are built, then scheme values are filled, then sheet heads are read. Later edits
 * keep each child's import mode consistent with its parent.
 */
package kd.bos.mulimport.stepplugin;

import com.alibaba.excel.support.ExcelTypeEnum;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.FieldPos;
import kd.bos.entity.validate.ValidPromtType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AddressField;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BillTypeField;
import kd.bos.metadata.entity.businessfield.CityField;
import kd.bos.metadata.entity.businessfield.CreaterField;
import kd.bos.metadata.entity.businessfield.CurrencyField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.GroupField;
import kd.bos.metadata.entity.businessfield.ItemClassField;
import kd.bos.metadata.entity.businessfield.MobBasedataField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.NameField;
import kd.bos.metadata.entity.businessfield.PeriodField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.entity.businessfield.UnitField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RichTextField;
import kd.bos.metadata.entity.commonfield.SignatureField;
import kd.bos.metadata.entity.commonfield.StepperField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.mulimport.resolve.model.MulImportResolveTypeEnum;
import kd.bos.mulimport.resolve.model.MulNodeDetailVo;
import kd.bos.mulimport.resolve.model.MulSheetVo;
import kd.bos.mulimport.stepplugin.util.MulImportStepPluginUtil;
import kd.bos.util.CollectionUtils;

/**
 * Description:多单表映射
 */
public class MulImportStepTwoPlugin extends MulImportStepOnePlugin {
    private static final Log log = LogFactory.getLog(MulImportStepTwoPlugin.class);
    /**
     * Entry field keys for the first Excel row and column of data. Both are 1-based:
     * fillPartialFieldsInfo sets them to 1 by default, and changeStartCol blanks the first
     * (startcolumn - 1) head cells.
     */
    public static final String STARTROW = "startrow";
    public static final String STARTCOLUMN = "startcolumn";
    private static final String FIELD_IMPORTPROP = "importprop";
    private static final String EXPORTPROPNAME = "exportpropname";
    private static final String TREEENTRYENTITY = "treeentryentity";
    public static final String FILED_IMPORTTYPECHOOSE = "importtypechoose";
    public static final String FILED_IMPORTENTITY = "importentity";
    /**
     * Holds the same grid key as TREEENTRYENTITY, and the two constants are used for the same grid
     * throughout.
     */
    private static final String ENTRY_ENTITY = "treeentryentity";
    private static final String FILTER = "filter";
    private static final String SORT = "sort";
    /**
     * Sheet names already auto-matched to a row while the tree is being built. initTabPageParam
     * resets it before each build, so a sheet is auto-assigned to at most one entity row per
     * build.
     */
    private List<String> autoMappingSheetList;


    /**
     * Registers the package-data listener so that the options of the two dynamic combo columns are
     * supplied row by row when the grid is rendered, not fixed once for the whole column.
     */
    @Override
    public void initialize() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(TREEENTRYENTITY);
        entryGrid.addPackageDataListener(this::handlePackageDataEvent);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Marks both combo columns as dynamic-option editors on the client. This lets the per-row
        // lists set in handlePackageDataEvent take effect for each cell.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(TREEENTRYENTITY, "setColEditorProp", "datareplacevalueshow", "isDynamicOption", true);
        clientViewProxy.invokeControlMethod(TREEENTRYENTITY, "setColEditorProp", "importtypechoose", "isDynamicOption", true);

        EntryGrid grid = (EntryGrid) this.getView().getControl(TREEENTRYENTITY);
        // 数据替换规则的唯一值、导入方式字段不允许筛选及排序
        grid.setColumnProperty("datareplacevalueshow", SORT, false);
        grid.setColumnProperty("datareplacevalueshow", FILTER, false);
        grid.setColumnProperty("importtypechoose", SORT, false);
        grid.setColumnProperty("importtypechoose", FILTER, false);
    }

    /**
     * Called for each packaged grid cell, and acts only on combo editors. The replace-value column
     * gets the field list of that row's entity. The import-mode column gets the options cached for
     * that row by updateImportTypeChooseItemCache. If a row has no cached options, the list is
     * left unchanged.
     */
    private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
        Object ctl = packageDataEvent.getSource();
        int rowIndex = packageDataEvent.getRowIndex();
        if (!(ctl instanceof ComboEdit)) {
            return;
        }
        String fieldKey = ((ComboEdit) ctl).getKey();
        //数据替换规则的唯一值
        if ("datareplacevalueshow".equals(fieldKey)) {
            packageDataEvent.setComboList(getAllFieldsByRowId(rowIndex));
        }
        //导入方式
        if ("importtypechoose".equals(fieldKey)) {
            List<ComboItem> importTypeChooseItems = getImportTypeChooseItemFromCache(rowIndex);
            if (null==importTypeChooseItems || importTypeChooseItems.size() == 0) {
                return;
            }
            // The identity map only changes the element type from ComboItem to Object, which is
            // the list type passed to setComboList.
            List<Object> collect = importTypeChooseItems.stream().map(importType -> importType)
                    .collect(Collectors.toList());
            packageDataEvent.setComboList(collect);
        }
    }


    /**
     * Acts only while the mapping tab is current. After moving forward, the node list is cut down
     * to the rows that have a sheet and stored under a separate key, for use by later steps.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.equals("tabpageap1", getCurrentTab())) {
            //下一步
            if ("baritenext".equals(key)) {
                this.next();
                //缓存表体中被选中的主实体数据
                reCacheMulNodeDetail();
                //上一步
            } else if ("bariteprev".equals(key)) {
                this.previous();
            }
        }
    }

    /**
     * 处理校验逻辑
     *
     * @param evt evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Validation runs only for the next button on the mapping tab. An error message cancels
        // the click and marks wizard step 1 as error. Otherwise step 1 is marked finished and step
        // 2's status is cleared.
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if ("baritenext".equals(key)) {
            Tab tab = (Tab) this.getView().getControl("guidecontent");
            String currentTab = tab.getCurrentTab();
            if ("tabpageap1".equals(currentTab)) {
                String message = checkData();
                if (StringUtils.isNotBlank(message)) {
                    getView().showErrorNotification(message);
                    evt.setCancel(true);
                    this.setWizardStatus(1, "error");
                } else {
                    this.setWizardStatus(1, "finish");
                    this.setWizardStatus(2, "");
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        super.confirmCallBack(closedEvent);
        if (StringUtils.equals("mul_confirm_import_type", closedEvent.getCallBackId()) && closedEvent.getResult() == MessageBoxResult.Yes) {
            this.next();
        }
    }

    /**
     * Both wizard tabs show only the previous and next buttons.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        super.tabSelected(tabSelectEvent);
        String tabKey = tabSelectEvent.getTabKey();

        if ("tabpageap1".equals(tabKey) || "tabpageap2".equals(tabKey)) {
            this.getView().setVisible(false, "bariteimport");
            this.getView().setVisible(false, "savescheme1");
            this.getView().setVisible(false, "baritecancel");
            this.getView().setVisible(false, "savescheme2");
            this.getView().setVisible(true, "baritenext");
            this.getView().setVisible(true, "bariteprev");
            //初始化
            if (StringUtils.isBlank(this.getView().getPageCache().get("mul_import_set_flag"))) {
                // The order here matters. initTabPageParam writes the node list and the set flag.
                // The combo and scheme steps read that list. fillValueByScheme assigns sheets
                // before initExcelHeadOfAllSheet reads them, and changeStartCol trims the head
                // cache that was just written. Because the flag is set during the first pass,
                // later tab switches skip this block.
                initTabPageParam();
                setFirstImportEntityCombo();
                fillValueByScheme();
                initExcelHeadOfAllSheet();
                changeStartCol();
            }
        }
    }

    /**
     * Rejects a sheet already taken by another row. updateView redraws the grid and cancelling
     * drops the posted value, so the row keeps its earlier sheet.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        if (e.getSource() instanceof FieldEdit) {
            FieldEdit fieldEdit = (FieldEdit) e.getSource();
            // 对应的Sheet页签不能重复选择
            if (StringUtils.equalsIgnoreCase(fieldEdit.getKey(), "detailsheetchoose")) {
                boolean hasChoose = checkSheetHasChoose((String) e.getValue(), e.getRowIndex());
                if (hasChoose) {
                    this.getView().showTipNotification(ResManager.loadKDString("该页签已被选择。","MulImportStepPlugin_38","bos-import",new Object[0]));
                    this.getView().updateView();
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!StringUtils.equals("tabpageap1", this.getCurrentTab())) {
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        String changedName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // 对应Sheet页变化
        if ("detailsheetchoose".equals(changedName)) {
            int currentIndex = changeData.getRowIndex();
            // 如果没有选择SHEET,则只清除导入方式的值,当前节点改动不对后续节点进行处理
            if (ObjectUtils.isEmpty(newValue)) {
                this.getModel().setValue(FILED_IMPORTTYPECHOOSE, "", currentIndex);
                return;
            }

            // For a non-head row, the node list is indexed directly by the row number and by its
            // parentRowId. If the parent row has a sheet and import mode "0", this row is forced
            // to "0" too. Example: an entry under a head that is set to add-new becomes add-new
            // once its sheet is picked.
            String mulNodeDetailVosStr = pageCache.get("mul_import_mulTreeNodeMapping");
            if (StringUtils.isNotBlank(mulNodeDetailVosStr)) {
                List<MulNodeDetailVo> mulNodeDetailVos = SerializationUtils.fromJsonStringToList(mulNodeDetailVosStr, MulNodeDetailVo.class);
                MulNodeDetailVo mulNodeDetailVo = mulNodeDetailVos.get(currentIndex);
                int nodeType = mulNodeDetailVo.getNodeType();
                //若是单据头则可以忽略
                if (nodeType != MulImportResolveTypeEnum.HEAD.getType()) {
                    int parentRowId = mulNodeDetailVo.getParentRowId();
                    MulNodeDetailVo parentMulNodeDetailVo = mulNodeDetailVos.get(parentRowId);
                    int rowId = parentMulNodeDetailVo.getRowId();
                    String sheetName = String.valueOf(this.getModel().getValue("detailsheetchoose", rowId));
                    String importType = String.valueOf(this.getModel().getValue(FILED_IMPORTTYPECHOOSE, rowId));
                    //如果父节点的导入方式是“添加新的数据”，当前节点也只能添加新的数据
                    if (StringUtils.isNotBlank(sheetName) && importType.equals("0")) {
                        this.getModel().setValue(FILED_IMPORTTYPECHOOSE, "0", currentIndex);
                    }
                }
            }

            // When the sheet really changes, this row's field-mapping cache is dropped. If a start
            // row is already known, the sheet head is read again and trimmed by start column. The
            // auto-match flag is then reset to match everything.
            if (ObjectUtils.isEmpty(newValue) || !newValue.equals(changeData.getOldValue())) {
                // 清除字段相关缓存
                this.getView().getPageCache().remove("mul_import_mul_field_mapping_" + currentIndex);

                DynamicObjectCollection entryCollection = getModel().getEntryEntity(ENTRY_ENTITY);
                // Guards against a change event for a row index beyond the grid's current row
                // count.
                if (entryCollection.size() <= currentIndex) {
                    return;
                }
                String startRowStr = this.getModel().getEntryEntity(ENTRY_ENTITY).get(currentIndex).getString(STARTROW);
                if (StringUtils.isNotBlank(startRowStr)) {
                    //  缓存Excel表头
                    cacheExcelHead(currentIndex, Integer.parseInt(startRowStr));
                    changeStartCol();
                }
                // 自动匹配项置为全部自动匹配
                this.getView().getPageCache().put("all_mul_import_auto_match", "1");
            }

        } else if (FILED_IMPORTTYPECHOOSE.equals(changedName)) {
            //刷新当前界面
            this.getModel().beginInit();
            // Descendants are found through the node hierarchy, or, when that yields none, through
            // the sub-entries of an entry row. See findSubNodeIds.
            int currentIndex = changeData.getRowIndex();
            List<Integer> lowerNodeIds = findSubNodeIds(currentIndex);
            //添加新的数据：子节点只能添加新的数据
            if ("0".equals(newValue)) {
                // Add-new ("0") spreads down the tree. The current row's replace value is cleared.
                // Each descendant is offered only "0", loses its replace value, and is set to "0"
                // if it has a sheet. Example: head set to 0 with entry rows 1 (has a sheet) and 2
                // (no sheet): row 1 becomes 0, and row 2 stays blank but can only choose 0.
                setEmpty4ReplaceValue(currentIndex);
                for (int lowerNodeId : lowerNodeIds) {
                    updateImportTypeChooseItemCache(lowerNodeId, getOnlyNewImportTypeChooseItem());
                    //将子节点的数据替换规则的唯一值清空
                    setEmpty4ReplaceValue(lowerNodeId);
                    Object sheetChoose = this.getView().getModel().getValue("detailsheetchoose", lowerNodeId);
                    if (ObjectUtils.isEmpty(sheetChoose)) {
                        continue;
                    }
                    this.getModel().setValue(FILED_IMPORTTYPECHOOSE, "0", lowerNodeId);
                }
                getView().updateView("treeentryentity");
                setLock();
                //更新已有数据、更新已有数据并添加新的数据
            } else if ("1".equals(newValue) || "2".equals(newValue)) {
                // Update modes ("1", "2") free the descendants. Each gets the full three options,
                // is made editable again, and has its import mode blanked so the user must choose
                // again.
                for (int lowerNodeId : lowerNodeIds) {
                    updateImportTypeChooseItemCache(lowerNodeId, getAllImportTypeChooseItem());
                    this.getView().setEnable(true, lowerNodeId, FILED_IMPORTTYPECHOOSE);
                    this.getModel().setValue(FILED_IMPORTTYPECHOOSE, "", lowerNodeId);
                }
                getView().updateView("treeentryentity");
                setLock();
            } else {
                //呈现请选择
                if (ObjectUtils.isEmpty(newValue)) {
                    // A cleared mode blanks the replace value and the import mode of this row and
                    // every descendant. The full option list comes back only when this row is an
                    // entry or sub-entry whose parent's mode is not "0". Under an add-new parent,
                    // the restricted lists are kept.
                    setEmpty4ReplaceValue(currentIndex);
                    //后代也做相同的操作
                    boolean isUpdateCombo = false;
                    for (int lowerNodeId : lowerNodeIds) {
                        setEmpty4ReplaceValue(lowerNodeId);
                        this.getModel().setValue(FILED_IMPORTTYPECHOOSE, "", lowerNodeId);
                    }
                    String mulNodeDetailVosStr = pageCache.get("mul_import_mulTreeNodeMapping");
                    if (StringUtils.isNotBlank(mulNodeDetailVosStr)) {
                        List<MulNodeDetailVo> mulNodeDetailVos = SerializationUtils.fromJsonStringToList(mulNodeDetailVosStr, MulNodeDetailVo.class);
                        MulNodeDetailVo mulNodeDetailVo = mulNodeDetailVos.get(currentIndex);
                        int nodeType = mulNodeDetailVo.getNodeType();

                        if (nodeType == MulImportResolveTypeEnum.ENTRY.getType()) {
                            int parentRowId = mulNodeDetailVo.getParentRowId();
                            String parentImportType = String.valueOf(this.getModel().getValue(FILED_IMPORTTYPECHOOSE, parentRowId));
                            //父节点的导入方式不是“添加新的数据”
                            if (!StringUtils.equals(parentImportType, "0")) {
                                isUpdateCombo = true;
                            }
                        }
                        if (nodeType == MulImportResolveTypeEnum.SUB_ENTRY.getType()) {
                            // For a sub-entry node, parentRowId points to its entry row, so the
                            // entry's mode decides whether the options are widened.
                            int entryRowId = mulNodeDetailVo.getParentRowId();
                            String entryImportType = String.valueOf(this.getModel().getValue(FILED_IMPORTTYPECHOOSE, entryRowId));
                            if (!StringUtils.equals(entryImportType, "0")) {
                                isUpdateCombo = true;
                            }
                        }
                    }
                    // The widened lists apply to this row and all its descendants together, and
                    // then the grid is redrawn and the replace-value locks are recomputed.
                    if (isUpdateCombo) {
                        updateImportTypeChooseItemCache(currentIndex, getAllImportTypeChooseItem());
                        for (int lowerNodeId : lowerNodeIds) {
                            updateImportTypeChooseItemCache(lowerNodeId, getAllImportTypeChooseItem());
                        }
                    }
                    getView().updateView("treeentryentity");
                    setLock();
                }
            }
            this.getModel().endInit();

        } else if (STARTROW.equals(changedName) && StringUtils.isNotBlank(changeData.getOldValue())) {
            // Runs only when the old start row was not blank, so filling in a first value does not
            // trigger a head read. The new value is parsed as an int, and the sheet head for this
            // row is read again from that row.
            int currentIndex = changeData.getRowIndex();
            Object newData = changeData.getNewValue();

            int startRow = Integer.parseInt(newData.toString());
            cacheExcelHead(currentIndex, startRow);
            String startColStr = this.getModel().getEntryEntity(ENTRY_ENTITY).get(currentIndex).getString(STARTCOLUMN);
            if (StringUtils.isNotBlank(startColStr)) {
                changeStartCol();
            }
            // 自动匹配项置为全部自动匹配
            this.getView().getPageCache().put("all_mul_import_auto_match", "1");
        } else if (STARTCOLUMN.equals(changedName) && StringUtils.isNotBlank(changeData.getOldValue())) {
            // A start-column change does not need a new read of the sheet. Only the trimmed copy
            // is rebuilt. All per-row field-mapping caches and the last tree node id are dropped
            // because column positions have moved.
            changeStartCol();
            getView().getPageCache().remove("mul_import_last_tree_node_id");
            clearPageCache("mul_import_mul_field_mapping_");
            // 自动匹配项置为全部自动匹配
            this.getView().getPageCache().put("all_mul_import_auto_match", "1");
        } else if ("datareplacevalueshow".equals(changedName)) {
            // Copies the displayed choice into the stored replace-value field so both hold the
            // same field key.
            int rowIndex = changeData.getRowIndex();
            String selectValue = String.valueOf(newValue);
            this.getModel().setValue("datareplacevalue", selectValue, rowIndex);
        }
    }

    //导入方式为“添加新的数据”的行锁定数据替换规则的唯一值，其余行可编辑
    protected void setLock() {
        // Applies the lock rule to every row each time, so rows whose mode was changed indirectly,
        // through a parent, are also updated.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
            String importType = String.valueOf(this.getModel().getValue(FILED_IMPORTTYPECHOOSE, rowIndex));
            if (StringUtils.equals(importType, "0")) {
                getView().setEnable(false, rowIndex, "datareplacevalueshow");
            } else {
                getView().setEnable(true, rowIndex, "datareplacevalueshow");
            }
        }


    }

    /**
     * 找到所有潜在子节点
     *
     * @param currentIndex 当前节点RowId
     * @return 潜在子节点RowId
     */
    private List<Integer> findSubNodeIds(int currentIndex) {
        // If the node hierarchy lookup returns nothing, the row is treated as an entry and its
        // sub-entries are returned instead. The result can be empty when neither lookup finds a
        // child.
        List<Integer> lowerNodeIds = MulImportStepPluginUtil.getLowerNodeIdByCurrentId(currentIndex, this.getView().getPageCache(), true, true);
        if (CollectionUtils.isEmpty(lowerNodeIds)) {
            return MulImportStepPluginUtil.getSubEntryIdByEntryId(currentIndex, this.getView().getPageCache(), true);
        }
        return lowerNodeIds;
    }

    /**
     * 将nodeId节点的右侧两个下拉框都清空
     *
     * @param nodeId 当前节点
     */
    private void setEmpty4ReplaceValue(int nodeId) {
        // Both the visible combo and the stored value are cleared, so no stale field key is left
        // behind in the hidden field.
        this.getModel().setValue("datareplacevalueshow", "", nodeId);
        this.getModel().setValue("datareplacevalue", "", nodeId);
    }


    /**
     * 缓存某个Sheet页的Excel表头内容
     *
     * @param currentIndex 行号
     * @param startRow     Excel头部内容的起始行
     */
    private void cacheExcelHead(int currentIndex, int startRow) {
        // Leaves the cache unchanged when the row index is out of range or the row has no sheet.
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRY_ENTITY);
        if (dynamicObjects.size() <= currentIndex) {
            return;
        }

        String sheetHeadCache = this.getView().getPageCache().get("mul_import_sheet_head");

        String changedSheetStr = dynamicObjects.get(currentIndex).getString("detailsheetchoose");

        if (StringUtils.isBlank(changedSheetStr)) {
            return;
        }
        //当前变动行的实体对应Sheet页
        int changedSheet = Integer.parseInt(changedSheetStr);

        String path = this.getView().getPageCache().get("mul_import_file_path");
        // Any change to a sheet's head makes the per-row field mappings and the remembered tree
        // node id stale, so they are cleared before the new head is read.
        this.getView().getPageCache().remove("mul_import_last_tree_node_id");
        clearPageCache("mul_import_mul_field_mapping_");
        // Sets up the conversion service with the uploaded file path before resolveHead reads from
        // it.
        buildContext(path);
        List<MulSheetVo> mulSheetVos;
        //若缓存为空则初始化新的
        if (StringUtils.isNotBlank(sheetHeadCache)) {
            mulSheetVos = SerializationUtils.fromJsonStringToList(sheetHeadCache, MulSheetVo.class);

            // There is at most one cached head per entity row. Example: if the cache has heads for
            // rows 0 and 3 and row 3 changes, the entry at list position 1 is replaced. A change
            // on row 5 adds a third entry.
            MulSheetVo existVo = mulSheetVos.stream().filter(sheetVo -> sheetVo.getEntityRow() == currentIndex).findFirst().orElse(null);
            //已存在当前行的表头则替换，否则追加
            if (null == existVo) {
                mulSheetVos.add(resolveHead(changedSheet, startRow, currentIndex));
            } else {
                int existVoIndex = IntStream.range(0, mulSheetVos.size()).filter(i -> currentIndex == mulSheetVos.get(i).getEntityRow()).findFirst().orElse(-1);
                mulSheetVos.set(existVoIndex, resolveHead(changedSheet, startRow, currentIndex));
            }
        } else {
            mulSheetVos = new ArrayList<>();
            mulSheetVos.add(resolveHead(changedSheet, startRow, currentIndex));
        }
        this.getView().getPageCache().put("mul_import_sheet_head", SerializationUtils.toJsonString(mulSheetVos));
    }

    private MulSheetVo resolveHead(int sheetNo, int startRow, int currentIndex) {
        // Reads the head of sheet sheetNo starting at startRow, flattens it into cell texts, and
        // pairs it with the sheet's name. That name is found by sheetNo in the cached sheet-name
        // list, so sheetNo must be a valid index in that list.
        List<Map<Integer, String>> headInfo = convertService.readExcelSheetGetHead(ExcelTypeEnum.XLSX, sheetNo, startRow, 0);
        List<String> cells = getHeadCells(headInfo);
        String sheetNameCache = this.getView().getPageCache().get("mul_import_sheet_name");
        List<String> sheetNames = SerializationUtils.fromJsonStringToList(sheetNameCache, String.class);
        return new MulSheetVo(sheetNo, currentIndex, sheetNames.get(sheetNo), cells);
    }


    /**
     * 按起始列隐藏表头，比如起始列修改为3，则开始处的两格就不显示在Excel的映射关联界面了
     *
     */
    private void changeStartCol() {
        // The head is matched to each row by the row's position in the grid. Example: startcolumn
        // 3 sets cells 0 and 1 to null. With startcolumn 5 and only two cells, the min limit nulls
        // just those two. The result goes to the copy key and the full head cache is kept, so
        // lowering the start column brings the columns back.
        String sheetHeadCache = this.getView().getPageCache().get("mul_import_sheet_head");
        if (StringUtils.isBlank(sheetHeadCache)) {
            return;
        }

        List<MulSheetVo> mulSheetVos = SerializationUtils.fromJsonStringToList(sheetHeadCache, MulSheetVo.class);
        DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        int currentRow = 0;
        for (DynamicObject entry : treeEntryEntity) {
            int currentStartCol = entry.getInt(STARTCOLUMN);

            if (currentStartCol > 1) {
                for (MulSheetVo sheetVo : mulSheetVos) {
                    if (null == sheetVo.getHeadCells()) {
                        continue;
                    }

                    if (sheetVo.getEntityRow() == currentRow) {
                        int minCol = Math.min(currentStartCol - 1, sheetVo.getHeadCells().size());

                        for (int j = 0; j < minCol; j++) {
                            sheetVo.getHeadCells().set(j, null);
                        }
                    }
                }
            }
            currentRow += 1;
        }
        getView().getPageCache().put("mul_import_sheet_head_copy", SerializationUtils.toJsonString(mulSheetVos));
    }

    /**
     * 初始化树形信息页面
     */
    private void initTabPageParam() {

        // 赋值
        MulImportStepPluginUtil.createSheetChooseCombo(getView(), "detailsheetchoose", MulImportStepPluginUtil.getSheetComboItem(getView()));

        // 构造树形节点数据 只有当用户选择相关多单据时才会存在
        List<String> numberList = getMulBaseDataNumbers();

        //重新按照用户最新的选择生成字段树
        this.getModel().beginInit();
        // Deletes the existing rows so the tree is rebuilt from the user's latest entity selection
        // and not added on top of earlier rows.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        this.getModel().endInit();

        // 填充树形控件
        List<MulNodeDetailVo> mulNodeDetailVos = new ArrayList<>(numberList.size());
        autoMappingSheetList = new ArrayList<>(10);

        // Each selected entity number adds its head row, entry rows and nodes to the shared list.
        // The whole list is then cached in one write.
        for (String number : numberList) {
            buildBillTree(number, mulNodeDetailVos);
        }
        this.getView().getPageCache().put("mul_import_mulTreeNodeMapping", SerializationUtils.toJsonString(mulNodeDetailVos));
        // Writing the set flag stops tabSelected from running the initialization again on later
        // tab switches.
        this.getView().getPageCache().put("mul_import_set_flag", "1");
        getView().updateView(ENTRY_ENTITY);
        TreeEntryGrid grid = this.getControl("treeentryentity");

        grid.setCollapse(false);
    }

    private void fillValueByScheme() {
        // 从方案节点表中查询信息,用户赋值
        DynamicObject dynamicObjectScheme = this.getSchemeInfo();
        // 判断是否存在方案
        if (null == dynamicObjectScheme) {
            return;
        }
        // Matches grid rows to saved scheme rows by entity number and main entity number. Each
        // match copies the saved settings into the row and records row index to saved row id. If
        // several saved rows match, the last one wins in both.
        DynamicObjectCollection savedCollection = dynamicObjectScheme.getDynamicObjectCollection("setentryentity");
        DynamicObjectCollection entryEntityCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);

        Map<String, Long> schemeNodeMap = new HashMap<>(entryEntityCollection.size());

        this.getModel().beginInit();
        String firstImportForm = dynamicObjectScheme.getString("firstimportform");
        if (StringUtils.isNotBlank(firstImportForm)) {
            this.getModel().setValue("firstimportsheetcombo", firstImportForm);
        }

        for (int i = 0; i < entryEntityCollection.size(); i++) {
            DynamicObject rowObj = entryEntityCollection.get(i);
            for (DynamicObject saveDyn : savedCollection) {

                if (StringUtils.equals(rowObj.getString("entitynumber"), saveDyn.getString("entitynumber"))
                        && StringUtils.equals(rowObj.getString("mainnumber"), saveDyn.getString("mainnumber"))) {
                    setValueForScheme(saveDyn, i);
                    schemeNodeMap.put(String.valueOf(i), saveDyn.getLong("id"));
                }
            }
        }
        // Runs after all scheme values are set, so each head's saved import mode decides which
        // options its child rows get.
        setImportChoose();
        this.getModel().endInit();
        getView().updateView(ENTRY_ENTITY);

        getView().updateView("firstimportsheetcombo");
        setLock();
        // The map from row index to scheme row id is cached as JSON, with row indexes as string
        // keys.
        this.getView().getPageCache().put("mul_import_scheme_node_map", SerializationUtils.toJsonString(schemeNodeMap));
    }

    private void setImportChoose() {
        // Walks the node list in order. Each entity's head node comes before its entries, because
        // buildFieldTreeRow adds the head first. So headImportType always holds the mode of the
        // current entity's head. Non-head nodes under a head set to "0" get only the add-new
        // option. Other nodes keep the options they had.
        String mulNodeDetailVosStr = this.getPageCache().get("mul_import_mulTreeNodeMapping");
        String headImportType = "";
        if (StringUtils.isNotBlank(mulNodeDetailVosStr)) {
            List<MulNodeDetailVo> mulNodeDetailVos = SerializationUtils.fromJsonStringToList(mulNodeDetailVosStr, MulNodeDetailVo.class);
            for (MulNodeDetailVo mulNodeDetailVo : mulNodeDetailVos) {
                //RowId是行号
                int nodeType = mulNodeDetailVo.getNodeType();
                int currentRowId = mulNodeDetailVo.getRowId();
                if (nodeType == MulImportResolveTypeEnum.HEAD.getType()) {
                    headImportType = String.valueOf(this.getModel().getValue(FILED_IMPORTTYPECHOOSE, currentRowId));
                }else{
                    //表头的导入方式为“添加新的数据”时，其子节点只能添加新的数据
                    if (!StringUtils.equals("0",headImportType)){
                        continue;
                    }

                    updateImportTypeChooseItemCache(currentRowId, getOnlyNewImportTypeChooseItem());
                }
            }
            getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * 根据方案，设置每个实体的默认值
     *
     * @param saveDyn 方案中保存的节点设置
     * @param row 行号
     */
    private void setValueForScheme(DynamicObject saveDyn, int row) {
        // The sheet, import mode and stored replace value are set directly. The displayed replace
        // value is set only if the saved name is one of the field options the row now has.
        this.getModel().setValue("detailsheetchoose", saveDyn.get("detailsheet"), row);
        this.getModel().setValue(FILED_IMPORTTYPECHOOSE, saveDyn.get("importtype"), row);
        this.getModel().setValue("datareplacevalue", saveDyn.get("datareplacenumber"), row);

        String datareplacename = String.valueOf(saveDyn.get("datareplacename"));
        List<Object> allFieldsByRowId = getAllFieldsByRowId(row);
        List<ComboItem> combos = allFieldsByRowId.stream().map(obj -> (ComboItem) obj).filter(combo -> StringUtils.equals(datareplacename, combo.getValue())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(combos)) {
            this.getModel().setValue("datareplacevalueshow", datareplacename, row);
        }
        this.getModel().setValue(STARTROW, saveDyn.get("startrow"), row);
        this.getModel().setValue(STARTCOLUMN, saveDyn.get("startcol"), row);
    }

    /**
     * Returns the number of each entity picked in the multi-basedata field, read through that
     * entity type's number property. The list is empty when the field does not hold a
     * multi-basedata collection.
     */
    private List<String> getMulBaseDataNumbers() {
        List<String> numberList = new ArrayList<>(10);
        Object chooseBaseData = this.getModel().getValue("mulbasedatafield");
        if (chooseBaseData instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) chooseBaseData;
            for (DynamicObject object : mulBasedataDynamicObjectCollection) {
                DynamicObject baseData = object.getDynamicObject("fbasedataid");
                BasedataEntityType dataEntityType = (BasedataEntityType) baseData.getDataEntityType();
                String numberProperty = dataEntityType.getNumberProperty();
                Object number = baseData.get(numberProperty);
                numberList.add(String.valueOf(number));
            }
        }
        return numberList;
    }

    /**
     * Returns an empty list when no tree node has this row id. Otherwise it gets the options from
     * getFieldItem, which uses a cache or builds them. The cache key combines the main entity and
     * the node number.
     */
    private List<Object> getAllFieldsByRowId(int currentRow) {
        // 将该实体能选的项存入缓存中
        List<Object> comboItemList = new ArrayList<>();
        MulNodeDetailVo mulNodeDetailVo = getCurrentTreeNode(currentRow);
        if (null != mulNodeDetailVo) {
            // 获取缓存,如果没有,则重新组装
            String comboItemCacheKey = "mul_import_replaceValueForm_" + mulNodeDetailVo.getMainTypeName() + "_" + mulNodeDetailVo.getNodeNumber();
            //所有显示字段
            comboItemList = getFieldItem(comboItemCacheKey, mulNodeDetailVo.getMainTypeName(), mulNodeDetailVo.getNodeNumber());
            getPageCache().put(comboItemCacheKey, SerializationUtils.toJsonString(comboItemList));
            return comboItemList;
        } else {
            return comboItemList;
        }
    }

    /**
     * Linear search of the cached node list by row id. It returns null when no node matches.
     */
    private MulNodeDetailVo getCurrentTreeNode(int currentRow) {
        List<MulNodeDetailVo> mulNodeDetailVos = MulImportStepPluginUtil.getAllTreeNodeVoFromPageCache(this.getView().getPageCache());
        for (MulNodeDetailVo detailVo : mulNodeDetailVos) {
            if (detailVo.getRowId() == currentRow) {
                return detailVo;
            }
        }
        return null;
    }

    /**
     * Returns cached options when present. Otherwise it reads the main entity's runtime metadata
     * to find which field keys may be shown. It then builds options from the fields of the entity
     * (head or entry) whose name equals entityNumber. The result is empty if no entity matches.
     */
    private List<Object> getFieldItem(String comboItemCacheKey, String mainEntityNumber, String entityNumber) {
        String comboItemCache = this.getPageCache().get(comboItemCacheKey);
        if (StringUtils.isNotBlank(comboItemCache)) {
            return SerializationUtils.fromJsonStringToList(comboItemCache, ComboItem.class);
        }

        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityNumber, MetaCategory.Entity), MetaCategory.Entity);

        List<EntityItem<?>> entityItems = entityMetadata.getItems();

        Set<String> itemSet = getShowFields(entityItems);

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntityNumber);

        List<Object> fieldItem = new ArrayList<>();
        Map<String, EntityType> entityTypeMap = mainType.getAllEntities();
        for (Map.Entry<String, EntityType> entityTypeEntry : entityTypeMap.entrySet()) {
            EntityType entityType = entityTypeEntry.getValue();
            if (entityType.getName().equals(entityNumber)) {
                Map<String, IDataEntityProperty> allProperties = entityType.getFields();
                fieldItem = createFieldChooseItems(itemSet, allProperties);
            }
        }
        return fieldItem;
    }

    /**
     * Each option shows the property's display name, and its value is the property name. Only
     * properties whose name is in the allowed set are included.
     */
    private List<Object> createFieldChooseItems(Set<String> itemSet, Map<String, IDataEntityProperty> allProperties) {
        List<Object> comboItemList = new ArrayList<>(allProperties.size());
        for (Map.Entry<String, IDataEntityProperty> entry : allProperties.entrySet()) {
            IDataEntityProperty property = entry.getValue();
            if (itemSet.contains(property.getName())) {
                comboItemList.add(new ComboItem(property.getDisplayName(), property.getName()));
            }

        }
        return comboItemList;
    }

    /**
     * Option list for rows under an add-new parent. It holds only value "0".
     */
    private List<ComboItem> getOnlyNewImportTypeChooseItem() {
        List<ComboItem> comboItemList = new ArrayList<>(3);
        comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("添加新的数据", "BOS_IMPORT_24", "bos-import", new Object[0])), "0"));
        return comboItemList;
    }

    /**
     * Full option list. Values "0", "1" and "2" are the ones tested in propertyChanged and
     * checkData.
     */
    private List<ComboItem> getAllImportTypeChooseItem() {
        List<ComboItem> comboItemList = new ArrayList<>(3);
        comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("添加新的数据", "BOS_IMPORT_24", "bos-import", new Object[0])), "0"));
        comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("更新已有数据", "BOS_IMPORT_25", "bos-import", new Object[0])), "1"));
        comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("更新已有数据并添加新的数据", "BOS_IMPORT_26", "bos-import", new Object[0])), "2"));
        return comboItemList;
    }

    /**
     * 管理Combo的选择
     * @param rowIndex 行号
     * @param importTypeCombos 导入模式选择框的选择情况
     */
    private void updateImportTypeChooseItemCache(int rowIndex,List<ComboItem> importTypeCombos){
        // All rows share one Base64-serialized map under a single page cache key. Each call reads
        // the whole map, sets this row's list (replacing any earlier one), and writes the map
        // back.
        IPageCache pageCache = getView().getPageCache();
        String cacheStr = pageCache.get("key");
        if (StringUtils.isBlank(cacheStr)){
            Map<Integer,List<ComboItem>> rowImportType = new HashMap<>();
            rowImportType.put(rowIndex,importTypeCombos);
            pageCache.put("key",SerializationUtils.serializeToBase64(rowImportType));
        } else {
            Map<Integer,List<ComboItem>> rowImportType = (Map<Integer,List<ComboItem>>) SerializationUtils.deSerializeFromBase64(cacheStr);
            rowImportType.put(rowIndex,importTypeCombos);
            pageCache.put("key",SerializationUtils.serializeToBase64(rowImportType));
        }
    }

    /**
     * 在缓存中查询指定行的导入方式选项
     * @param rowIndex 行号
     * @return 导入方式选项，无缓存时为null
     */
    private List<ComboItem> getImportTypeChooseItemFromCache(int rowIndex){
        // Returns null when nothing has been cached yet. Otherwise it returns the list stored for
        // this row, or null if the row has no list.
        IPageCache pageCache = getView().getPageCache();
        String cacheStr = pageCache.get("key");
        if (StringUtils.isBlank(cacheStr)){
            return null;
        }
        Map<Integer,List<ComboItem>> rowImportType = (Map<Integer,List<ComboItem>>) SerializationUtils.deSerializeFromBase64(cacheStr);
        return rowImportType.get(rowIndex);
    }


    /**
     * 获取单据对象的字段树
     *
     * @param number 单据编码
     * @param mulNodeDetailVos 字段树数据
     */
    private void buildBillTree(String number, List<MulNodeDetailVo> mulNodeDetailVos) {
        //多表继承场景需要区分主子表
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
        // For a QueryEntityType, its main entity and each joined entity become separate trees,
        // each with its own head row. Any other type produces a single tree.
        List<MainEntityType> entityTypes = new ArrayList<>();
        if (mainType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType) mainType;
            entityTypes.add(queryType.getMainEntityType());
            entityTypes.addAll(queryType.getAllJoinEntityType());
        } else {
            entityTypes.add(mainType);
        }
        for (MainEntityType mainEntityType : entityTypes) {
            buildFieldTreeRow(mainEntityType, mulNodeDetailVos);
        }
    }

    /**
     * Sets default values for a new grid row: start row and column 1, and all three import modes.
     * If auto-matching is enabled, a sheet found by entity name is assigned, but only if no
     * earlier row in this build has claimed it. The field, export-name and replace-value columns
     * are then disabled for the row.
     */
    private void fillPartialFieldsInfo(IDataModel model, String entityName, String entityNumber, int row, String mainNumber) {
        model.beginInit();
        model.setValue(FILED_IMPORTENTITY, entityName, row);
        model.setValue("entitynumber", entityNumber, row);
        model.setValue("mainnumber", mainNumber, row);
        model.setValue(STARTROW, 1, row);
        model.setValue(STARTCOLUMN, 1, row);
        updateImportTypeChooseItemCache(row,getAllImportTypeChooseItem());
        //按实体名自动匹配Sheet页
        if (needAutoMatch()) {
            String matchSheetName = MulImportStepPluginUtil.matchSheetName(this.getView(), entityName);
            if (StringUtils.isNotBlank(matchSheetName) && !autoMappingSheetList.contains(matchSheetName)) {
                autoMappingSheetList.add(matchSheetName);
                int value = MulImportStepPluginUtil.getSheetComboIndexByName(this.getView(), matchSheetName);
                model.setValue("detailsheetchoose", value, row);
            }
        }
        model.endInit();
        this.getView().setEnable(false, row, new String[]{FIELD_IMPORTPROP, EXPORTPROPNAME, "datareplacevalueshow"});
    }

    /**
     * Adds the head row for one entity. Its node stores its own row as the parent row id. All of
     * that entity's entry nodes are collected in a separate list so that parent lookups stay
     * within this entity.
     */
    private void buildFieldTreeRow(MainEntityType mainType, List<MulNodeDetailVo> treeMappingInfo) {

        //每个实体在树形分录中占一行
        List<MulNodeDetailVo> oneEntityTree = new ArrayList<>();
        IDataModel model = this.getModel();
        model.beginInit();
        int currentRow = model.createNewEntryRow(TREEENTRYENTITY);
        model.endInit();
        oneEntityTree.add(new MulNodeDetailVo(currentRow, mainType.getName(), currentRow, mainType.getDisplayName().toString(), MulImportResolveTypeEnum.HEAD.getType(), mainType.getName()));

        fillPartialFieldsInfo(model, mainType.getDisplayName().toString(), mainType.getName(), currentRow, mainType.getName());

        // 处理表体数据
        buildEntryTreeRowNew(currentRow, model, mainType, oneEntityTree);
        treeMappingInfo.addAll(oneEntityTree);
    }

    private void buildEntryTreeRowNew(int rootRow, IDataModel model, MainEntityType mainType, List<MulNodeDetailVo> treeMappingInfo) {
        // The single-element array holds the most recently inserted row index across calls to
        // entityBuild.
        int[] row = {-1};
        Set<Map.Entry<String, EntityType>> entryMap = mainType.getAllEntities().entrySet();
        for (Map.Entry<String, EntityType> entry : entryMap) {
            entityBuild(rootRow, model, mainType, row, entry, treeMappingInfo);
        }
    }

    /**
     * Skips link, name-version and tree entry types, and entities with no parent. The parent row
     * is found by name among this entity's nodes collected so far, so a child is placed correctly
     * only if its parent was processed before it. The new row is an ENTRY when its parent is the
     * head row, and a SUB_ENTRY otherwise.
     */
    private void entityBuild(int rootRow, IDataModel model, MainEntityType mainType, int[] row, Map.Entry<String, EntityType> entry, List<MulNodeDetailVo> treeMappingInfo) {
        EntityType entityType = entry.getValue();
        //忽略，仅取“子实体”和“子实体的孙实体”
        if (entityType instanceof LinkEntryType || entityType instanceof NameVersionEntryType || entityType instanceof TreeEntryType) {
            return;
        }
        IDataEntityType parentType = entityType.getParent();
        if (null == parentType) {
            return;
        }
        String entityNodeId = entityType.getName();
        String entityNodeName = "";
        if (entityType.getDisplayName() != null) {
            entityNodeName = entityType.getDisplayName().toString();
        }
        //找到父ID
        int pRow = treeMappingInfo.stream().filter(item -> item.getNodeNumber().equals(parentType.getName())).findFirst().orElseGet(MulNodeDetailVo::new).getRowId();
        model.beginInit();
        row[0] = model.insertEntryRow(TREEENTRYENTITY, pRow);
        model.endInit();
        boolean isEntry = pRow == rootRow;
        int nodeType = (isEntry) ? MulImportResolveTypeEnum.ENTRY.getType() : MulImportResolveTypeEnum.SUB_ENTRY.getType();
        treeMappingInfo.add(new MulNodeDetailVo(row[0], entityNodeId, pRow, entityNodeName, nodeType, mainType.getName()));
        fillPartialFieldsInfo(model, entityNodeName, entityNodeId, row[0], mainType.getName());

    }

    /**
     * 校验数据录入情况
     *
     * @return String 提示消息
     */
    private String checkData() {
        // Only one message is returned, in this order. First, every row without a sheet. Second, a
        // row without a sheet that has a child with a sheet. Third, missing fields on rows.
        // Example: if the only head has no sheet and no entry has one, the first message names
        // that head, and the other problems are not shown.
        boolean rowCheck = false;
        List<FieldPos> cellStyle = new ArrayList<>();
        List<FieldPos> headCellStyle = new ArrayList<>();
        List<FieldPos> parentCellStyle = new ArrayList<>();
        List<String> unFillSheetEntity = new ArrayList<>();
        StringBuilder parentEntityName = new StringBuilder();
        StringBuilder mulRowTipsBuilder = new StringBuilder();
        DynamicObjectCollection rowObjs = this.getModel().getEntryEntity(ENTRY_ENTITY);
        int notChooseSheetCount = 0;
        for (int rowIndex = 0; rowIndex < rowObjs.size(); rowIndex++) {
            StringBuilder showMsgFileds = new StringBuilder();
            DynamicObject rowObj = rowObjs.get(rowIndex);
            long curPid = rowObj.getLong("pid");
            String sheetName = rowObj.getString("detailsheetchoose");
            String importType = rowObj.getString(FILED_IMPORTTYPECHOOSE);
            String entityName = rowObj.getString(FILED_IMPORTENTITY);

            //导入方式为更新时，必须选择数据替换规则的唯一值
            if (StringUtils.isNotBlank(importType) && !StringUtils.equals("0", importType) && StringUtils.isBlank(rowObj.getString("datareplacevalueshow"))) {
                cellStyle.add(genFieldPos(rowIndex, "datareplacevalueshow"));
                showMsgFileds.append(ResManager.loadKDString("“数据替换规则的唯一值”", "MulImportStepPlugin_7", "bos-import")).append("；");
            }
            if (StringUtils.isNotBlank(sheetName)) {
                if (StringUtils.isBlank(importType)) {
                    cellStyle.add(genFieldPos(rowIndex, FILED_IMPORTTYPECHOOSE));
                    showMsgFileds.append(ResManager.loadKDString("“导入方式”", "MulImportStepPlugin_6", "bos-import")).append("；");
                }
                // A start row or column of zero is treated as missing.
                if (rowObj.getInt(STARTROW) == 0) {
                    cellStyle.add(genFieldPos(rowIndex, STARTROW));
                    showMsgFileds.append(ResManager.loadKDString("“导入数据的起始行”", "MulImportStepPlugin_8", "bos-import")).append("；");
                }
                if (rowObj.getInt(STARTCOLUMN) == 0) {
                    cellStyle.add(genFieldPos(rowIndex, STARTCOLUMN));
                    showMsgFileds.append(ResManager.loadKDString("“导入数据的起始列”", "MulImportStepPlugin_9", "bos-import")).append("；");
                }
                // 若当前节点的sheet未选择而子节点已选择,则当前节点的sheet也需要校验
            } else {
                notChooseSheetCount++;
                // Only rows with pid 0 are named in the message shown when no row has a sheet, and
                // only these rows' cells are highlighted then.
                if (curPid == 0) {
                    unFillSheetEntity.add(entityName);
                    headCellStyle.add(genFieldPos(rowIndex, "detailsheetchoose"));
                    if (StringUtils.isBlank(importType)) {
                        headCellStyle.add(genFieldPos(rowIndex, FILED_IMPORTTYPECHOOSE));
                    }
                }
                List<Integer> lowerNodeIds = MulImportStepPluginUtil.getLowerNodeIdByCurrentId(rowIndex, this.getView().getPageCache(), true, true);
                if (CollectionUtils.isEmpty(lowerNodeIds)) {
                    lowerNodeIds = MulImportStepPluginUtil.getSubEntryIdByEntryId(rowIndex, this.getView().getPageCache(), true);
                }
                if (CollectionUtils.isNotEmpty(lowerNodeIds)) {
                    // Stops at the first child that has a sheet, so each parent is named only once
                    // in the message.
                    for (int lowerNodeId : lowerNodeIds) {
                        DynamicObject subRowObj = rowObjs.get(lowerNodeId);
                        if (StringUtils.isNotBlank(subRowObj.getString("detailsheetchoose"))) {
                            FieldPos fieldPos = new FieldPos(ENTRY_ENTITY, rowIndex, "detailsheetchoose", "", ValidPromtType.NOT_NULL.getType());
                            parentCellStyle.add(fieldPos);
                            parentEntityName.append(entityName).append("、");
                            break;
                        }
                    }
                }
            }
            if (StringUtils.isNotBlank(showMsgFileds)) {
                rowCheck = true;
                // The trailing separator is removed before formatting. Example: missing import
                // mode and start row give one line for that entity listing both fields, ending in
                // a line break.
                String oneEntityTips = String.format(ResManager.loadKDString("请选择“%1$s”的%2$s。", "MulImportStepPlugin_5", "bos-import"), entityName, showMsgFileds.deleteCharAt(showMsgFileds.length() - 1));
                mulRowTipsBuilder.append(oneEntityTips).append("\r\n");
            }
        }

        // Every row lacks a sheet. The final "or" joiner is cut off when the entity names are
        // joined.
        if (notChooseSheetCount == rowObjs.size()) {
            this.getView().showFormValidMsg(headCellStyle);
            StringBuilder unFillSheetEntityStr = new StringBuilder();
            for (String entityName : unFillSheetEntity) {
                unFillSheetEntityStr.append("“").append(entityName).append("”").append(ResManager.loadKDString("或", "BOS_IMPORT_10", "bos-import"));
            }
            return String.format(ResManager.loadKDString("请选择%s的“对应的Excel工作表页签”和“导入方式”。", "MulImportStepPlugin_23", "bos-import"), unFillSheetEntityStr.deleteCharAt(unFillSheetEntityStr.length() - 1));
        }
        if (StringUtils.isNotBlank(parentEntityName)) {
            this.getView().showFormValidMsg(parentCellStyle);
            return String.format(ResManager.loadKDString("请选择“%s”的“对应的Excel工作表页签”", "MulImportStepPlugin_24", "bos-import"), parentEntityName.deleteCharAt(parentEntityName.length() - 1));
        }

        if (rowCheck) {
            this.getView().showFormValidMsg(cellStyle);
            return mulRowTipsBuilder.toString();
        }

        return "";
    }

    /**
     * Marks one cell of the tree grid with a not-null prompt.
     */
    private FieldPos genFieldPos(int rowIndex, String fieldKey) {
        return new FieldPos(ENTRY_ENTITY, rowIndex, fieldKey, "", ValidPromtType.NOT_NULL.getType());
    }

    private void reCacheMulNodeDetail() {
        // 将表体中选择的单据信息封装到缓存中
        List<MulNodeDetailVo> mulNodeDetailVos = MulImportStepPluginUtil.getAllTreeNodeVoFromPageCache(this.getView().getPageCache());
        if (CollectionUtils.isNotEmpty(mulNodeDetailVos)) {
            DynamicObjectCollection dynCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
            List<MulNodeDetailVo> rePutNodeVos = new ArrayList<>();
            int id = 0;
            for (DynamicObject dynamicObject : dynCollection) {
                int rowId = id++;
                if (StringUtils.isNotBlank(dynamicObject.getString("detailsheetchoose"))) {
                    mulNodeDetailVos.stream().filter(detailVo -> detailVo.getRowId() == rowId).findFirst().ifPresent(rePutNodeVos::add);
                }
            }
            this.getView().getPageCache().put("mul_import_mulTreeNodeMapping_reset", SerializationUtils.toJsonString(rePutNodeVos));
        }
    }

    private void initExcelHeadOfAllSheet() {
        // Collects sheet number to start row for every row that has a sheet other than -1. The
        // heads of those sheets are then read in one batch call.
        DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);

        Map<Integer, Integer> sheetInfoMap = new HashMap<>();
        for (DynamicObject entry : treeEntryEntity) {
            Object sheetNoObj = entry.get("detailsheetchoose");
            if (StringUtils.isBlank(sheetNoObj)) {
                continue;
            }
            int sheetNo = entry.getInt("detailsheetchoose");
            if (sheetNo != -1) {
                sheetInfoMap.put(sheetNo, entry.getInt(STARTROW));
            }
        }

        String path = this.getView().getPageCache().get("mul_import_file_path");
        String sheetNameCache = this.getView().getPageCache().get("mul_import_sheet_name");
        List<String> sheetNames = SerializationUtils.fromJsonStringToList(sheetNameCache, String.class);

        buildContext(path);
        //页签号：头部内容
        Map<Integer, Map<Integer, String>> sheetHeadInfo = convertService.getBatchSheetHead(sheetInfoMap);
        List<MulSheetVo> mulSheetVos = new ArrayList<>(treeEntryEntity.size());

        // Each grid row gets an entry at its own position. The cells are empty when the batch
        // returned no head for the row's sheet number. The sheet name is looked up by that number,
        // so it must be a valid index in the sheet-name list.
        for (int i = 0; i < treeEntryEntity.size(); i++) {
            int sheetNo = treeEntryEntity.get(i).getInt("detailsheetchoose");
            List<String> cells = new ArrayList<>();

            if (null != sheetHeadInfo.get(sheetNo)) {
                cells = new ArrayList<>(sheetHeadInfo.get(sheetNo).values());
            }
            //页签号、实体所在行号、Sheet页名称、表头
            mulSheetVos.add(new MulSheetVo(sheetNo, i, sheetNames.get(sheetNo), cells));
        }
        // 缓存表头
        this.getView().getPageCache().put("mul_import_sheet_head", SerializationUtils.toJsonString(mulSheetVos));
    }

    /**
     * 设置第一个要导入的实体
     */
    private void setFirstImportEntityCombo() {
        // Only head nodes are offered as the first entity to import. Each option's value is the
        // node number, and its text is the node name.
        List<MulNodeDetailVo> mulNodeDetailVos = MulImportStepPluginUtil.getAllTreeNodeVoFromPageCache(this.getView().getPageCache());
        List<ComboItem> itemList = new ArrayList<>(mulNodeDetailVos.size());
        for (MulNodeDetailVo mulNodeDetailVo : mulNodeDetailVos) {
            if (mulNodeDetailVo.getNodeType() == MulImportResolveTypeEnum.HEAD.getType()) {
                itemList.add(new ComboItem(new LocaleString(mulNodeDetailVo.getNodeName()), mulNodeDetailVo.getNodeNumber()));
            }
        }
        MulImportStepPluginUtil.createSheetChooseCombo(getView(), "firstimportsheetcombo", itemList);
    }

    /**
     * 对应的Sheet页不能重复选择
     *
     * @param chooseValue 当前选择的Sheet页
     * @param currentSheet 当前选择所在的行
     * @return 是否重复
     */
    private boolean checkSheetHasChoose(String chooseValue,int currentSheet){
        // Compares the chosen sheet value with every other row's sheet. Rows with no sheet are
        // ignored, and the row being edited is skipped, so choosing its own sheet again is
        // allowed.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i=0 ; i<dynamicObjects.size(); i++){
            if (i!=currentSheet){
                String sheet = dynamicObjects.get(i).getString("detailsheetchoose");
                if (StringUtils.isNotBlank(sheet) && sheet.equals(chooseValue)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the keys of fields that can be chosen as the unique replace field. The && chain
     * binds tighter than ||, so a field passes when it has a field name, is importable and is none
     * of the excluded types. A field also passes whenever its class name is in the fixed list,
     * whatever its name or importable flag.
     */
    private Set<String> getShowFields(List<EntityItem<?>> entityItems) {
        Set<String> itemSet = new HashSet<>(16);
        if (CollectionUtils.isEmpty(entityItems)) {
            return itemSet;
        }

        entityItems.forEach(item -> {
            boolean valid = item instanceof Field;
            if (valid) {
                Field f = (Field) item;
                if (StringUtils.isNotBlank(f.getFieldName()) && f.getFeatures().isImportable() && !(f instanceof CheckBoxField) && !(f instanceof DateTimeField) && !(f instanceof RadioField) && !(f instanceof ModifierField) && !(f instanceof CreaterField) && !(f instanceof PictureField) && !(f instanceof UserAvatarField) && !(f instanceof IconField) && !(f instanceof AttachmentCountField) && !(f instanceof AttachmentField) && !(f instanceof PrintCountField) && !(f instanceof FlexField) && !(f instanceof RefBillField) && !(f instanceof SignatureField) && !(f instanceof RichTextField) && !(f instanceof GeoPointField) && !(f instanceof ComboField) && !(f instanceof QtyField) && !(f instanceof AddressField) && !(f instanceof ItemClassField) && !(f instanceof StepperField) && !(f instanceof GroupField) && !(f instanceof PeriodField) && !(f instanceof BillTypeField) && !(f instanceof UnitField) && !(f instanceof MobBasedataField) && !(f instanceof AssistantField) && !(f instanceof CityField) && !(f instanceof NameField) && !(f instanceof CurrencyField) && !(f instanceof AdminDivisionField) && !(f instanceof AmountField) && !(f instanceof DateRangeField) && !(f instanceof TimeRangeField) || f.getClass().getName().equals("kd.bos.newdevportal.domaindefine.sample.Field.Mybasedatafield") ||
                        f.getClass().getName().equals("kd.bos.ext.fi.metadata.field.AccountField") || StringUtils.equals(f.getClass().getName(), "kd.bos.ext.metadata.entity.businessfield.NameSegBasedataField") || StringUtils.equals(f.getClass().getName(), "kd.bos.ext.bd.metadata.field.SupplierField") || StringUtils.equals(f.getClass().getName(), "kd.bos.ext.bd.metadata.field.ProdcutLineField") || StringUtils.equals(f.getClass().getName(), "kd.bos.ext.bd.metadata.field.CustomerField") || StringUtils.equals(f.getClass().getName(), "kd.bos.ext.bd.metadata.field.CostCenterField")) {
                    itemSet.add(item.getKey());
                }
            }
        });
        return itemSet;
    }

}
