/*
 * Drives the final preview step of a multi-sheet import wizard, shown when tab tabpageap3 is
 * selected. On entering the tab it sets toolbar visibility, rebuilds the result grid's columns
 * from a serialized column description in the page cache, and fills rows from a cached JSON
 * preview tree of head, entry and sub-entry rows. getEntityType registers those dynamic columns on
 * a cloned entity type, reading the same page-cache key that the grid build uses. Toolbar clicks
 * either start the import, or save a scheme through the form chain, depending on how the form was
 * opened. Starting the import first turns the per-node field mappings and row settings into a
 * linked list of mapping rules with buildMappingRule.
 */
package kd.bos.mulimport.stepplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.resolve.model.MulDynamicColElement;
import kd.bos.mulimport.resolve.model.MulDynamicColEntryElement;
import kd.bos.mulimport.resolve.model.MulFieldInfo;
import kd.bos.mulimport.resolve.model.MulFieldMappingCacheVo;
import kd.bos.mulimport.resolve.model.MulFieldTypeEnum;
import kd.bos.mulimport.resolve.model.MulImportCollectModel;
import kd.bos.mulimport.resolve.model.MulImportCollectTypeEnum;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportPropColMapping;
import kd.bos.mulimport.resolve.model.MulImportResolveTypeEnum;
import kd.bos.mulimport.resolve.model.MulImportTypeEnum;
import kd.bos.mulimport.resolve.model.MulNodeDetailVo;
import kd.bos.mulimport.resolve.model.MulOneFieldMappingVo;
import kd.bos.mulimport.resolve.model.MulPreviewRowData;
import kd.bos.mulimport.schemeplugin.model.SchemeOpenTypeEnum;
import kd.bos.mulimport.stepplugin.util.MulImportStepPluginUtil;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * 批量导入第四步插件.
 */
public class MulImportStepFourPlugin extends MulImportStepThreePlugin {

    private static final Log log = LogFactory.getLog(MulImportStepFourPlugin.class);

    private static final String FILENAME = "filename";

    private static final String FORMNAMES = "formnames";

    private static final String FORMNAMESLABEL = "formnameslabel";

    private static final String TOTALNUMBER = "totalnumber";

    private static final String IMPORT_MULTI_PROGRESS = "bos_multi_import_progress";

    /**
     * Page-cache key for the preview tree that getRowDataModel parses as JSON into
     * MulPreviewRowData.
     */
    public static final String CACHE_KEY_SHOW_DATA = "cache_key_show_data";

    /**
     * Key of the result entry grid; it is used both as the entity name passed to registerEntryProp
     * and as the model entry that is cleared and refilled.
     */
    private String ENTRY_ID = "import_result_entry";

    /**
     * Any failure while building the preview is logged and shown as a tip, so a bad cache entry
     * leaves the tab usable instead of failing the event.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        super.tabSelected(tabSelectEvent);
        String tabKey = tabSelectEvent.getTabKey();
        if ("tabpageap3".equals(tabKey)) {
            // 处理按钮的显示
            buttonVisibleSetting();
            // 从pagecache中拼接数据结构
            try {
                buildShowData();
            } catch (Exception e) {
                log.info("kd.bos.mulimport.resolve.stepplugin.MulImportStepFourPlugin.tabSelected", e);
                this.getView().showTipNotification(ResManager.loadKDString("构建预览数据异常。", "MulImportStepPlugin_33", "bos-import"));
            }
        }
    }

    /**
     * The bariteimport key starts the import whichever tab is current; the scheme buttons are
     * handled only on tabpageap3.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("bariteimport".equals(key)) {
            MulImportStepPluginUtil.executeImport(this.buildMappingRule(), this.getView());
        }
        String tabKey = getCurrentTab();
        if (StringUtils.equals("tabpageap3", tabKey)) {
            // previous() does not return early; the same key then falls through to the scheme
            // handlers, where no branch matches it.
            if ("bariteprev".equals(key)) {
                previous();
            }
            // 找到当前是否有创建的方案
            String schemeSaveId = this.getView().getPageCache().get("mul_import_scheme_new_create_id");
            // 是否从方案进入，是：true，否：false
            boolean isFromScheme = this.getView().getFormShowParameter().getCustomParam("schemeOpenType") instanceof Integer;
            // 是否已经创建过方案
            boolean hasCreate = StringUtils.isNotBlank(schemeSaveId);
            // An Integer schemeOpenType parameter means the form was opened from a scheme.
            // Otherwise the scheme choice recorded in the page cache decides how the save keys
            // behave.
            if (isFromScheme) {
                dealFromScheme(key, hasCreate);
            } else {
                dealFromImport(key, hasCreate);
            }
        }
    }

    /**
     * When the scheme-save dialog returns a Map whose executeImport entry is Boolean true, the
     * import runs with freshly built rules. Any other return value only reaches the parent
     * handler.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (StringUtils.equals("show_scheme_save", actionId) && StringUtils.isNotBlank(returnData) && returnData instanceof Map
                && ((Map) returnData).get("executeImport") instanceof Boolean && (Boolean) ((Map) returnData).get("executeImport")) {
            MulImportStepPluginUtil.executeImport(this.buildMappingRule(), this.getView());
        }
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * Order matters: rows are cleared before the columns are rebuilt, and the rows are filled
     * before the labels are set, because the row count shown comes from the fill.
     */
    private void buildShowData() {
        // 1.清除单据体数据
        clearEntryData();
        // 2.拼接单据体结构
        buildHead();
        // 3.拼接单据体数据
        int totalNumber = buildShowEntry();
        // 4.页面显示信息设置
        settingPage(totalNumber);
    }

    /**
     * The original entity type is cloned before entry properties are registered, so the added
     * preview columns change only this form's copy.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("cloneFailed", ex.getMessage()), new Object[0]);
        }

        // If the page cache holds a serialized column element, its items go through
        // cacheEntryElement before registration; a blank entry skips that step.
        String elements = getPageCache().get("entry_element");
        if (StringUtils.isNotBlank(elements)) {
            MulDynamicColEntryElement entryElement = (MulDynamicColEntryElement) SerializationUtils.deSerializeFromBase64(elements);
            List<MulDynamicColElement> elementList = entryElement.getItems();
            if (CollectionUtils.isNotEmpty(elementList)) {
                cacheEntryElement(elementList, getView());
            }
        }

        // getEntryElement reads the page cache again. With no cached element it returns an empty
        // element, so no extra columns are registered.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(ENTRY_ID);
        (getEntryElement()).registerEntryProp(entryType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Builds the grid columns from the cached element. setDataChanged(false) then keeps this
     * rebuild from marking the form as modified.
     */
    private void buildHead() {
        MulDynamicColEntryElement entryElement = getEntryElement();
        entryElement.build(getView());
        getModel().setDataChanged(false);
    }

    private void clearEntryData() {
        IDataModel model = getModel();
        // The delete runs between beginInit and endInit, so clearing the preview is handled as
        // model initialization and not as a user edit.
        model.beginInit();
        model.deleteEntryData(ENTRY_ID);
        model.endInit();
    }

    /**
     * A null cache entry gives a fresh element keyed to ENTRY_ID with an empty item list.
     * Otherwise the Base64-serialized element is decoded, and each call yields a new object.
     */
    private MulDynamicColEntryElement getEntryElement() {
        String elements = getPageCache().get("entry_element");

        if (elements == null) {
            List<MulDynamicColElement> elementList = new ArrayList();
            MulDynamicColEntryElement entryElement = new MulDynamicColEntryElement(ENTRY_ID);
            entryElement.setItems(elementList);
            return entryElement;
        }
        return (MulDynamicColEntryElement) SerializationUtils.deSerializeFromBase64(elements);
    }

    /**
     * A missing cache entry gives a new MulPreviewRowData instead of null, so buildShowEntry can
     * read it without a null check.
     */
    private MulPreviewRowData getRowDataModel() {
        String rowDataStr = getPageCache().get("cache_key_show_data");
        if (rowDataStr == null) {
            return new MulPreviewRowData();
        }
        return SerializationUtils.fromJsonString(rowDataStr, MulPreviewRowData.class);
    }

    /**
     * Toolbar layout is shared by every mode: next and cancel are always hidden and previous is
     * always shown. The scheme mode decides which of import, savescheme1 and savescheme2 appear.
     */
    private void buttonVisibleSetting(){
        // 是否从方案进入，是：true，否：false
        boolean isFromScheme = this.getView().getFormShowParameter().getCustomParam("schemeOpenType") instanceof Integer;
        getView().setVisible(false,"baritenext");
        getView().setVisible(false,"baritecancel");
        getView().setVisible(true,"bariteprev");
        // NEW and COPY show only savescheme2, OPEN shows only savescheme1, IMPORT and the
        // non-scheme path show only the import button. Any other scheme type leaves those three as
        // they were.
        if(isFromScheme){
            int schemeType = (int)this.getView().getFormShowParameter().getCustomParam("schemeOpenType");
            if(schemeType == SchemeOpenTypeEnum.NEW.getType() || schemeType == SchemeOpenTypeEnum.COPY.getType()){
                getView().setVisible(false,"bariteimport","savescheme1");
                getView().setVisible(true,"savescheme2");
            }else if(schemeType == SchemeOpenTypeEnum.OPEN.getType()){
                getView().setVisible(false,"savescheme2", "bariteimport");
                getView().setVisible(true,"savescheme1");
            }else if(schemeType == SchemeOpenTypeEnum.IMPORT.getType()){
                getView().setVisible(true,"bariteimport");
                getView().setVisible(false,"savescheme1","savescheme2");
            }
        }else{
            getView().setVisible(true,"bariteimport");
            getView().setVisible(false,"savescheme1","savescheme2");
        }
    }

    /**
     * 设置页面显示内容
     */
    private void settingPage(int totalNumber){
        // 拿到数据源名称
        String fileName = this.getView().getPageCache().get(FILENAME);
        // 拿到表（主数据）名称，从树信息中拿
        List<String> bills = new ArrayList<>(8);

        // Nodes are grouped by main type name in a LinkedHashMap, so the labels list forms in the
        // order they first appear in the cached tree, not in the first-import order used by
        // buildMappingRule.
        List<MulNodeDetailVo> mulTreeNodeVos = MulImportStepPluginUtil.getTreeNodeVoFromPageCache(this.getView().getPageCache());
        Map<String, List<MulNodeDetailVo>> nodeMap = mulTreeNodeVos.stream().collect(Collectors.groupingBy(MulNodeDetailVo::getMainTypeName, LinkedHashMap::new, Collectors.toList()));
        String name;
        for (String billNumber : nodeMap.keySet()) {
            // Each group key is used as an entity number to look up metadata, and its display name
            // is what appears in the labels.
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(billNumber);
            name = mainType.getDisplayName().toString();
            bills.add(name);
        }
        // Joins the display names with "、", for example two forms shown as "A、B". The separator is
        // added only while another name follows.
        StringBuilder sb = new StringBuilder();
        Iterator iterator = bills.iterator();
        while (iterator.hasNext()) {
            String bill = (String) iterator.next();
            sb.append(bill);
            if(iterator.hasNext()){
                sb.append("、");
            }
        }

        // The first form's display name goes to formnameslabel; this needs at least one node in
        // the cached tree.
        String billName = bills.get(0);

        Label billNameLabel = (Label) this.getControl(FORMNAMESLABEL);
        Label totalNumberLabel = (Label) this.getControl(TOTALNUMBER);
        Label fileNameLabel = (Label) this.getControl(FILENAME);
        Label formNamesLabel = (Label) this.getControl(FORMNAMES);
        billNameLabel.setText(billName);      // 生成的单据类型
        totalNumberLabel.setText(String.valueOf(totalNumber));    // 总数
        fileNameLabel.setText(fileName);      // 文件名字
        formNamesLabel.setText(sb.toString()); // 全部导入的单据名称
    }

    /**
     * 设置单据体显示内容
     *
     * @return 预览的行数
     */
    private int buildShowEntry(){
        // One DynamicObject is filled column by column and added as a row, then replaced by a
        // fresh object. The head cells go only into the first row built, so later rows carry only
        // their own entry and sub-entry cells.
        MulPreviewRowData rowDataModel = getRowDataModel();
        DynamicObjectCollection showEntryCollection = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ID);
        DynamicObject showDataDym = new DynamicObject(showEntryCollection.getDynamicObjectType());
        List<String> headCellDatas = rowDataModel.getShowData();
        int headSize = headCellDatas.size();
        // With no head cells nothing is added and 0 is returned, even if the cached tree holds
        // entry rows.
        if(headSize == 0){
            return 0;
        }
        // Cells are written from property index 2, leaving the first two properties of the row
        // type unset.
        int curIndex = 2;
        for (String headCellData : headCellDatas) {
            showDataDym.set(curIndex++, headCellData);
        }
        // Each entry row's cells continue right after the head cells. For example, with 3 head
        // cells they occupy indexes 2 to 4, and the entry cells start at index 5.
        List<MulPreviewRowData> entryRows = rowDataModel.getContactShowData();
        for (MulPreviewRowData entryRow : entryRows) {
            List<String> entryCellDatas = entryRow.getShowData();
            curIndex = 2 + headSize;
            for (String entryCellData : entryCellDatas) {
                showDataDym.set(curIndex++, entryCellData);
            }
            List<MulPreviewRowData> subEntryRows = entryRow.getContactShowData();
            for (MulPreviewRowData subEntryRow : subEntryRows) {
                List<String> showDatas = subEntryRow.getShowData();
                // Sub-entry cells start after both head and entry cells. With 3 head cells and 2
                // entry cells they start at index 2+3+2 = 7, and each sub-entry row adds one grid
                // row.
                curIndex = 2 + headSize + entryCellDatas.size();
                for (String showData : showDatas) {
                    showDataDym.set(curIndex++, showData);
                }
                showEntryCollection.add(showDataDym);
                showDataDym = new DynamicObject(showEntryCollection.getDynamicObjectType());
            }
            // 单头单分录
            if(subEntryRows.size() == 0){
                showEntryCollection.add(showDataDym);
            }
            // A fresh object after each entry keeps cells of one entry group from leaking into the
            // next group's rows.
            showDataDym = new DynamicObject(showEntryCollection.getDynamicObjectType());
        }
        // 单头
        if(entryRows.size() == 0){
            showEntryCollection.add(showDataDym);
        }
        this.getView().updateView(ENTRY_ID);
        // The returned count is the number of rows now in the entry collection, which settingPage
        // shows as the total.
        return showEntryCollection.size();
    }

    /**
     * Builds one rule per tree node that has a selected data sheet, in first-import order. Entry
     * and sub-entry rules are also appended to the contact rules of earlier rules whose sheet
     * matches their parent's sheet.
     */
    private List<MulImportDataMappingRule> buildMappingRule(){
        IFormView view = this.getView();
        List<MulImportDataMappingRule> mulImportDataMappingRuleList = new ArrayList<>();
        List<MulNodeDetailVo> mulTreeNodeVos = MulImportStepPluginUtil.getTreeNodeVoFromPageCache(view.getPageCache());
        IDataModel model = view.getModel();
        // 排序，首个导入的单据排在最前
        Map<String, List<MulNodeDetailVo>> nodeMap = getOrderNodeMap(model, mulTreeNodeVos);
        String firstRuleForm = null;
        for (Map.Entry<String, List<MulNodeDetailVo>> entryNodeVoEntry : nodeMap.entrySet()) {
            for (MulNodeDetailVo entryNode : entryNodeVoEntry.getValue()) {
                // Maps an Excel column index to its property mapping. The BidiMap also supports
                // reverse lookup from a mapping back to its column.
                BidiMap<Integer, MulImportPropColMapping> excelCol2PropInfoMap = new DualHashBidiMap<>();
                // The node's row id is the key for its cached field mapping and header columns,
                // and the row index of its settings in the model.
                int currentNodeSeq = entryNode.getRowId();
                MulFieldMappingCacheVo mulFieldMappingCacheVo = MulImportStepPluginUtil.getCurrentNodeCacheInfo(view, String.valueOf(currentNodeSeq));
                List<MulImportCollectModel> importCollectModels = new ArrayList<>();
                // A node with no cached mapping, or with no current data sheet index, produces no
                // rule at all.
                if(null == mulFieldMappingCacheVo || StringUtils.isEmpty(mulFieldMappingCacheVo.getCurDataSheetIndex())){
                    // 没有选择映射关系的单据跳过
                    continue;
                }
                int currentSheetIndex = Integer.parseInt(mulFieldMappingCacheVo.getCurDataSheetIndex());
                String currentSheetName = MulImportStepPluginUtil.getSheetNameByValue(view, currentSheetIndex);
                int lowerRelationField = mulFieldMappingCacheVo.getLowerRelationField();
                int superRelationField = mulFieldMappingCacheVo.getSuperRelationField();
                List<MulOneFieldMappingVo> fields = mulFieldMappingCacheVo.getOneFieldMappingVos();
                List<String> headColumn = MulImportStepPluginUtil.getHeadColumn(view, String.valueOf(currentNodeSeq));
                if(CollectionUtils.isNotEmpty(fields) && CollectionUtils.isNotEmpty(headColumn)){
                    for (MulOneFieldMappingVo field : fields) {
                        // A field with a blank Excel column is left unmapped. Otherwise the column
                        // string is an index into headColumn, which supplies that column's header
                        // text.
                        if(StringUtils.isBlank(field.getExcelField())){
                            continue;
                        }
                        int excelCol = Integer.parseInt(field.getExcelField());
                        MulFieldInfo fieldInfo =  field.getFieldInfo();
                        MulImportPropColMapping mulImportPropColMapping = new MulImportPropColMapping(fieldInfo.getNumber(), excelCol, headColumn.get(excelCol), fieldInfo.getPropSeq());
                        // Base-data fields also get a collect model for their column, with the
                        // collect type chosen from the field's type.
                        if(MulFieldTypeEnum.BASE_DATA == fieldInfo.getFieldType()){
                            MulImportCollectModel collectModel = new MulImportCollectModel(MulImportCollectTypeEnum.getValue(fieldInfo.getType()), excelCol);
                            importCollectModels.add(collectModel);
                        }
                        // For base-data and multilingual-text fields, the number is split on "."
                        // into property and match property; for example "org.number" becomes "org"
                        // and "number". The code relies on exactly two parts being present.
                        if(MulFieldTypeEnum.BASE_DATA == fieldInfo.getFieldType() || MulFieldTypeEnum.MUL_LANG_TEXT == fieldInfo.getFieldType() ){
                            String[] splitNumber = StringUtils.split(fieldInfo.getNumber(), ".");
                            // 这里都是两部分
                            mulImportPropColMapping.setPropNumber(splitNumber[0]);
                            mulImportPropColMapping.setMatchProp(splitNumber[1]);
                        }
                        excelCol2PropInfoMap.put(excelCol, mulImportPropColMapping);
                    }
                }
                // 父数据的特有的
                int parentSheetIndex = -1;
                String parentDataSheetName = "";
                // Only entry and sub-entry nodes look up their parent's mapping by parent row id.
                // Their parent sheet index and name start as -1 and "", and stay so when the
                // parent has no cached mapping.
                if(entryNode.getNodeType() == MulImportResolveTypeEnum.ENTRY.getType() || entryNode.getNodeType() == MulImportResolveTypeEnum.SUB_ENTRY.getType()){
                    MulFieldMappingCacheVo parentMappingCacheVo = MulImportStepPluginUtil.getCurrentNodeCacheInfo(view, String.valueOf(entryNode.getParentRowId()));
                    if(null != parentMappingCacheVo){
                        parentSheetIndex = Integer.parseInt(parentMappingCacheVo.getCurDataSheetIndex());
                        parentDataSheetName = parentMappingCacheVo.getCurDataSheetName();
                    }
                }
                // 四个参数
                int startRow = -1;
                int startCol = -1;
                int importType = -1;
                String dataReplaceValue = "";
                // 取页面字段值.
                Object startRowObj = model.getValue("startrow", currentNodeSeq);
                Object startColObj = model.getValue("startcolumn", currentNodeSeq);
                Object importTypeObj = model.getValue("importtypechoose", currentNodeSeq);
                Object dataReplaceValueObj = model.getValue("datareplacevalue", currentNodeSeq);
                if (!ObjectUtils.isEmpty(startRowObj)) {
                    startRow = Integer.parseInt(startRowObj.toString());
                }
                if (!ObjectUtils.isEmpty(startColObj)) {
                    startCol = Integer.parseInt(startColObj.toString());
                }
                if (!ObjectUtils.isEmpty(importTypeObj)) {
                    importType = Integer.parseInt(importTypeObj.toString());
                }
                if (!ObjectUtils.isEmpty(dataReplaceValueObj)) {
                    dataReplaceValue = dataReplaceValueObj.toString();
                }
                MulImportDataMappingRule rule = MulImportDataMappingRule.createMulImportDataMappingRule(entryNodeVoEntry.getKey(),
                        entryNode.getNodeNumber(), parentSheetIndex, parentDataSheetName, currentSheetIndex, currentSheetName,
                        startRow, startCol, importCollectModels, superRelationField, lowerRelationField,
                        new ArrayList<>(),
                        excelCol2PropInfoMap,
                        MulImportTypeEnum.getValue(importType),
                        dataReplaceValue);
                // A child is linked only to rules already in the list, so the link depends on
                // parent nodes coming earlier in the tree order. The match is by data sheet name
                // against the parent sheet name.
                if(entryNode.getNodeType() == MulImportResolveTypeEnum.ENTRY.getType() || entryNode.getNodeType() == MulImportResolveTypeEnum.SUB_ENTRY.getType()){
                    for (MulImportDataMappingRule ruleTmp : mulImportDataMappingRuleList) {
                        // 注意子分录用的是分录名称.
                        if(StringUtils.equals(ruleTmp.getDataSheetName(), rule.getParentDataSheetName())){
                            ruleTmp.getContactRules().add(rule);
                        }
                    }
                }
                mulImportDataMappingRuleList.add(rule);
                // Records the form key of the first rule actually built. Skipped nodes can make it
                // differ from the first key in the ordered map.
                if(firstRuleForm == null){
                    firstRuleForm = entryNodeVoEntry.getKey();
                }
            }
        }
        // 初始数据是否是从第一个导入
        Object firstImportFormObj = model.getValue("firstimportsheetcombo");
        // The first rule is flagged as first import only when the chosen first-import form owns
        // that first rule. If every node of the chosen form was skipped, no rule is flagged.
        if(StringUtils.isNotBlank(firstImportFormObj) && firstImportFormObj.toString().equals(firstRuleForm)){
            MulImportDataMappingRule rule = mulImportDataMappingRuleList.get(0);
            rule.setFirstImport(true);
        }
        return mulImportDataMappingRuleList;
    }

    /**
     * hasCreate is true when the page cache already holds an id for a scheme created in this
     * session. In NEW mode that means later saves update it instead of opening the save form
     * again.
     */
    private void dealFromScheme(String key, boolean hasCreate){
        int schemeType = (int)this.getView().getFormShowParameter().getCustomParam("schemeOpenType");
        if(schemeType == SchemeOpenTypeEnum.NEW.getType()){
            if ("savescheme2".equals(key)) {
                // 保存方案
                if (hasCreate) {
                    this.saveMulImportScheme(null, null,true);
                } else {
                    this.showSaveSchemeForm(false);
                }
            } else if ("importandsave2".equals(key)) {
                // 保存方案并执行
                if (hasCreate) {
                    updateSchemeAndExecuteImport();
                } else {
                    this.showSaveSchemeForm(true);
                }
            }
        }else if(schemeType == SchemeOpenTypeEnum.COPY.getType()){
            // COPY mode always opens the save form for a plain save; only save-and-import reuses a
            // scheme already created.
            if ("savescheme2".equals(key)) {
                // 保存方案
                this.showSaveSchemeForm(false);
            } else if ("importandsave2".equals(key)) {
                // 保存方案并执行
                if (hasCreate) {
                    updateSchemeAndExecuteImport();
                } else {
                    this.showSaveSchemeForm(true);
                }
            }
        }else if(schemeType == SchemeOpenTypeEnum.OPEN.getType()){
            if ("savescheme1".equals(key)) {
                // 保存方案
                this.saveMulImportScheme(null, null,true);
            } else if ("savenewscheme1".equals(key)) {
                this.showSaveSchemeForm(false);
            } else if ("importandsave1".equals(key)) {
                // 保存方案并执行
                updateSchemeAndExecuteImport();
            }
        }else if(schemeType == SchemeOpenTypeEnum.IMPORT.getType()) {
            if ("savescheme".equals(key)) {
                // 保存方案
                this.saveMulImportScheme(null, null,true);
            } else if ("savenewscheme".equals(key)) {
                this.showSaveSchemeForm(false);
            } else if ("importandsave".equals(key)) {
                // 保存方案并执行
                updateSchemeAndExecuteImport();
            }
        }
    }

    /**
     * A blank mul_import_choose_scheme entry ignores every key. The value is parsed as an int and
     * compared with the CHOOSE and NOT_CHOOSE types.
     */
    private void dealFromImport(String key, boolean hasCreate){
        String importType = this.getView().getPageCache().get("mul_import_choose_scheme");
        if(StringUtils.isNotBlank(importType)) {
            if (SchemeOpenTypeEnum.CHOOSE.getType() == Integer.parseInt(importType)) {
                if ("savescheme".equals(key)) {
                    // 保存方案
                    this.saveMulImportScheme(null, null,true);
                } else if ("savenewscheme".equals(key)) {
                    this.showSaveSchemeForm(false);
                } else if ("importandsave".equals(key)) {
                    // 保存方案并执行
                    updateSchemeAndExecuteImport();
                }
            } else if (SchemeOpenTypeEnum.NOT_CHOOSE.getType() == Integer.parseInt(importType)) {
                if ("savescheme".equals(key)) {
                    // 保存方案
                    if (hasCreate) {
                        this.saveMulImportScheme(null, null,true);
                    } else {
                        this.showSaveSchemeForm(false);
                    }
                } else if ("savenewscheme".equals(key)) {
                    this.showSaveSchemeForm(false);
                } else if ("importandsave".equals(key)) {
                    // 保存方案并执行
                    if (hasCreate) {
                        updateSchemeAndExecuteImport();
                    } else {
                        this.showSaveSchemeForm(true);
                    }
                }
            }
        }
    }

    /**
     * The scheme is saved before the rules are built and the import runs, so the stored scheme
     * holds the same mappings the import uses.
     */
    private void updateSchemeAndExecuteImport(){
        // 保存方案并执行
        this.saveMulImportScheme(null, null,true);
        // 执行批量导入
        MulImportStepPluginUtil.executeImport(this.buildMappingRule(), this.getView());
    }

    /**
     * Returns nodes grouped by main type name with the chosen first-import form moved to the front
     * and the others kept in tree order. For example, groups A, B, C with B chosen give B, A, C.
     */
    private Map<String, List<MulNodeDetailVo>> getOrderNodeMap(IDataModel model, List<MulNodeDetailVo> mulTreeNodeVos){
        Map<String, List<MulNodeDetailVo>> nodeMap = mulTreeNodeVos.stream().collect(Collectors.groupingBy(MulNodeDetailVo::getMainTypeName, LinkedHashMap::new, Collectors.toList()));
        Object firstImportFormObj = model.getValue("firstimportsheetcombo");
        Map<String, List<MulNodeDetailVo>> nodeMapOrder = new LinkedHashMap<>(nodeMap.size());
        // With no first-import choice, the plain grouping is returned as is.
        if(StringUtils.isNotBlank(firstImportFormObj)){
            String firstImportForm = firstImportFormObj.toString();
            List<MulNodeDetailVo> firstImportList = nodeMap.get(firstImportForm);
            // A chosen form that has no nodes is not added; the rest of the groups keep their
            // order.
            if(CollectionUtils.isNotEmpty(firstImportList)){
                nodeMapOrder.put(firstImportForm, firstImportList);
            }
            for (Map.Entry<String, List<MulNodeDetailVo>> entry : nodeMap.entrySet()) {
                if(entry.getKey().equals(firstImportForm)){
                    continue;
                }
                nodeMapOrder.put(entry.getKey(), entry.getValue());
            }
        }else{
            return nodeMap;
        }
        return nodeMapOrder;
    }

}
