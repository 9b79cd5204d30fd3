/*
 * Drives the field-mapping tab of a multi-sheet import wizard. It draws a tree of entity nodes
 * grouped by main entity and builds, for the selected node, an entry of importable fields. It
 * matches those fields to sheet header columns and lets the user pick relation columns that link
 * parent and child nodes. Per-node state lives in the page cache: the tree JSON, the node list and
 * each node's mapping cache, kept through MulImportStepPluginUtil. A saved scheme can refill
 * mappings while the node's sheet, start row and start column are unchanged. Building the tree
 * clicks every node once so each node has cached data; going to the next step validates relation
 * fields and then resolves preview data, and schemes are saved from the same caches.
 */
package kd.bos.mulimport.stepplugin;

import com.alibaba.excel.support.ExcelTypeEnum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GeoPointProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.SignatureProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.SuffixIcon;
import kd.bos.entity.tree.SuffixIconProps;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodePartialVariables;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.id.ID;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.context.MulImportPreviewContext;
import kd.bos.mulimport.resolve.model.MulDynamicColElement;
import kd.bos.mulimport.resolve.model.MulDynamicColEntryElement;
import kd.bos.mulimport.resolve.model.MulDynamicColTextElement;
import kd.bos.mulimport.resolve.model.MulFieldInfo;
import kd.bos.mulimport.resolve.model.MulFieldMappingCacheVo;
import kd.bos.mulimport.resolve.model.MulFieldTypeEnum;
import kd.bos.mulimport.resolve.model.MulImportCollectTypeEnum;
import kd.bos.mulimport.resolve.model.MulImportPropConvertSeq;
import kd.bos.mulimport.resolve.model.MulImportResolveTypeEnum;
import kd.bos.mulimport.resolve.model.MulNodeDetailVo;
import kd.bos.mulimport.resolve.model.MulNodeFieldMap;
import kd.bos.mulimport.resolve.model.MulOneFieldMappingVo;
import kd.bos.mulimport.resolve.model.PreviewResolveParam;
import kd.bos.mulimport.resolve.service.MulImportPreviewResolveService;
import kd.bos.mulimport.stepplugin.util.MulImportSearch;
import kd.bos.mulimport.stepplugin.util.MulImportStepPluginUtil;
import kd.bos.mulimport.stepplugin.util.SearchResult;
import kd.bos.mulimport.stepplugin.util.proxy.StrSimilarityProxy;
import kd.bos.mulimport.stepplugin.util.proxy.StrSimilarityResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 单据多sheet导入订制导入界面表单插件
 *
 */
public class MulImportStepThreePlugin extends MulImportStepTwoPlugin implements TreeNodeClickListener, SearchEnterListener, TreeNodeQueryListener {

    private static final Log log = LogFactory.getLog(MulImportStepThreePlugin.class);

    /**
     * Results of nodeLevel, telling which relation fields a node needs. NOT_NODE needs none.
     * HAS_NEXT needs only the lower one (a head with lower nodes). HAS_ALL needs both (an entry
     * with a sub-entry). HAS_PREV needs only the upper one (an entry without sub-entries, or any
     * sub-entry). showOrHiddenRelationField, propertyChanged and initTreeSetIcon all branch on
     * these same four values.
     */
    private static final int NOT_NODE = 0;
    private static final int HAS_NEXT = 1;
    private static final int HAS_ALL = 2;
    private static final int HAS_PREV = 3;

    /**
     * Scheme loaded by initSchemeNodeMap each time the mapping tab is selected. When it is null,
     * no stored mappings or relation columns are reused.
     */
    private DynamicObject currentSchemeDyn;

    /**
     * Maps a node id, as a string, to a scheme entry id read from the page cache.
     * getCurrentNodeInfoFromScheme uses it to find the node's row in the scheme's setentryentity
     * collection.
     */
    private Map<String, Long> schemeNodeMap;

    /**
     * Preview state, replaced by init before every preview build. buildHeadFields appends to its
     * head field list, and cacheCustomEntryElement serialises that same list.
     */
    MulImportPreviewContext previewContext;
    private final String ENTRY_ID = "import_result_entry";
    private final String EXCEL_FIELD = "excelfield";
    private final String IS_MAPPING = "ismapping";

    /**
     * Foreground colours that setFieldColor gives the ismapping cell: COLOR_GREEN for mapped rows
     * and COLOR_RED for unmapped ones.
     */
    private final String COLOR_GREEN = "#1BA854";
    private final String COLOR_RED = "#999999";

    /**
     * Name of the start-column field in a scheme entry. The form's own column is named
     * startcolumn, so schemeNotChanged compares the two under different keys.
     */
    private static final String SCHEME_STARTCOLUMN = "startcol";

    /**
     * Scheme data is reloaded before the tree is built because building the tree clicks each node,
     * and those clicks read currentSchemeDyn and schemeNodeMap to refill mappings and icons.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        super.tabSelected(tabSelectEvent);
        // Only the mapping tab key triggers the rebuild; every other tab is left to the parent
        // step.
        String tabKey = tabSelectEvent.getTabKey();
        if ("tabpageap2".equals(tabKey)) {
            initSchemeNodeMap();
            fieldMappingPageBuildTree();
        }
    }

    /**
     * Also called directly by fieldMappingPageBuildTree with a synthetic event. The order matters:
     * the shown node's edits are copied into its cache before the entry is cleared, otherwise
     * switching nodes would lose them. The new node id is then cached so propertyChanged can find
     * it, and the entry is rebuilt from cache, scheme or auto-matching.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 标记本次属性变更的来源，处理完成后移除
        getView().getPageCache().put("mul_import_propertyChanged_source", "tabSelected");
        // 缓存字段映射页面已变更数据至当前页面缓存校验数据(树框切换前，先读取当前表单内对应数据，然后放置到缓存)
        MulImportStepPluginUtil.cacheBeforeTreeInfo(getView(), getModel());

        // beginInit/endInit wraps the delete so removing rows does not fire change events for rows
        // that are being thrown away.
        getModel().beginInit();
        // 清除字段映射分录
        getModel().deleteEntryData("fieldmapppingentry");
        // initialize end, trigger the events
        getModel().endInit();

        String nodeId = (String) evt.getNodeId();
        // 将本次选择的树节点存入缓存中
        getView().getPageCache().put("currentNodeId", nodeId);
        // Relation combos are shown according to nodeLevel. A head with lower nodes shows only the
        // lower combo, a sub-entry only the upper one, and an entry with sub-entries shows both.
        showOrHiddenRelationField(nodeId);
        buildOneNodeEntry(nodeId, true);
        // updateView pushes the rebuilt entry and relation values to the client. setLock from the
        // parent step is then applied to the rebuilt view.
        getView().updateView();
        super.setLock();
        getView().getPageCache().remove("mul_import_propertyChanged_source");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // super.itemClick runs for every key first; next and previous are acted on here only while
        // the mapping tab is current.
        super.itemClick(evt);
        String key = evt.getItemKey();
        String tabKey = getCurrentTab();
        if (StringUtils.equals("tabpageap2", tabKey)) {
            if ("baritenext".equals(key)) {
                next();
            } else if ("bariteprev".equals(key)) {
                previous();
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before itemClick, so cancelling the event here stops next() from running.
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if ("baritenext".equals(key) || "bariteprev".equals(key)) {
            String currentTab = getCurrentTab();
            // 读取前端控件值缓存
            if ("tabpageap2".equals(currentTab)) {
                // Both buttons first store the visible node's entry into its cache, since
                // checkData and the preview build read only cached data.
                MulImportStepPluginUtil.cacheCurrentTreeInfo(null, getView(), getModel(), null);

                if ("baritenext".equals(key)) {
                    // checkData returns true only when relation fields are missing. Unmapped
                    // fields alone raise a tip but still let the wizard advance, with step 2
                    // marked finished.
                    if (this.checkData()) {
                        evt.setCancel(true);
                        // 设置流程条上的校验状态（错误）
                        setWizardStatus(2, "error");
                        return;
                    } else {
                        // 设置流程条上的校验状态（无错误）
                        setWizardStatus(2, "finish");
                        setWizardStatus(3, "");
                    }

                    // A failure while building preview data is logged and shown as a tip, but the
                    // click is not cancelled, so the wizard still moves on.
                    try {
                        // 【字段映射结束】缓存预览数据
                        this.cacheCustomEntryElement();
                    } catch (Exception e) {
                        log.info("kd.bos.mulimport.resolve.stepplugin.MulImportStepThreePlugin.beforeItemClick", e);
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("构建预览数据异常。", "MulImportStepPlugin_33", "bos-import"));
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changedName = e.getProperty().getName();
        // Choosing or clearing a sheet column on a mapping row keeps the ismapping flag and its
        // colour in step. A non-blank column gives 1 and COLOR_GREEN; a blank one gives 0 and
        // COLOR_RED. Only the first change record is read.
        if (EXCEL_FIELD.equals(changedName)) {
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            if (StringUtils.isNotBlank(newValue)) {
                getModel().setValue("ismapping", 1, changeData.getRowIndex());
                setFieldColor(changeData.getRowIndex(), IS_MAPPING, COLOR_GREEN);
            } else {
                getModel().setValue("ismapping", 0, changeData.getRowIndex());
                setFieldColor(changeData.getRowIndex(), IS_MAPPING, COLOR_RED);
            }
        } else if ("withsuperrelation".equals(changedName) || "withlowerrelation".equals(changedName)) {
            // A relation combo change refreshes the current node's tree icon. The node id comes
            // from the page cache because the event does not carry it.
            String currentNodeId = getView().getPageCache().get("currentNodeId");
            if (StringUtils.isBlank(currentNodeId)) {
                log.error("get current node id is empty");
                return;
            }
            int nodeLevel = nodeLevel(Integer.parseInt(currentNodeId));
            Object lowerField = getModel().getValue("withlowerrelation");
            Object superField = getModel().getValue("withsuperrelation");
            // A blank value or -1 counts as unset. The icon is shown when any relation the node
            // needs is unset; for example, an entry with a sub-entry (level 2) with the upper
            // field set but the lower field unset still shows it.
            boolean lowerEmpty = StringUtils.isBlank(lowerField) || StringUtils.equals("-1", lowerField.toString());
            boolean superEmpty = StringUtils.isBlank(superField) || StringUtils.equals("-1", superField.toString());
            // 1：只有下级节点；2：同时有上级和下级节点；3：只有上级节点
            if (nodeLevel == 1) {
                setIconForTree(currentNodeId, lowerEmpty);
            } else if (nodeLevel == 2) {
                setIconForTree(currentNodeId, lowerEmpty || superEmpty);
            } else if (nodeLevel == 3) {
                setIconForTree(currentNodeId, superEmpty);
            } else {
                setIconForTree(currentNodeId, false);
            }
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // Blank text shows the no-result tip without touching the cached search state.
        String searchText = evt.getText();
        if (StringUtils.isBlank(searchText)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("未搜索到相关结果。", "MulImportStepPlugin_11", "bos-import"));
            return;
        }
        TreeView tree = this.getView().getControl("entitychoosetree");
        // The search object is kept in the page cache between calls, so pressing Enter again with
        // the same text continues from the last hit. On first use it is seeded from the tree JSON
        // cached by fieldMappingPageBuildTree.
        MulImportSearch mulImportSearch = new MulImportSearch();
        String searchUtilJson = this.getPageCache().get("searchUtil");
        if (searchUtilJson != null) {
            mulImportSearch = SerializationUtils.fromJsonString(searchUtilJson, MulImportSearch.class);
        } else {
            List<TreeNode> roots =
                    SerializationUtils.fromJsonStringToList(this.getPageCache().get("mul_import_tree_cache"), TreeNode.class);
            mulImportSearch.setRoots(roots);
        }

        SearchResult searchResult = mulImportSearch.search(searchText);
        // State is re-cached before the result is handled, so the next search sees the advanced
        // position even when this one found nothing.
        this.getPageCache().put("searchUtil", SerializationUtils.toJsonString(mulImportSearch));
        if (searchResult.isSuccess()) {

            TreeNode searchedNode = searchResult.getData();
            tree.focusNode(searchedNode);
            // Clicking the found node through the tree control fires treeNodeClick, which rebuilds
            // the mapping entry for it.
            tree.treeNodeClick(searchedNode.getParentid(), searchedNode.getId());
        } else {
            // Error code 1 is treated as nothing found and code 0 as the search having been
            // completed. After code 0 the text is cleared from the search object so the next Enter
            // with it starts over from the top.
            if (searchResult.getErrorCode() == 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("未搜索到相关结果。", "MulImportStepPlugin_12", "bos-import"));
                return;
            } else if (searchResult.getErrorCode() == 0) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("已经完成搜索。", "MulImportStepPlugin_13", "bos-import"));
                // 完成搜索之后将此次搜索从缓存中清除
                mulImportSearch.clear(searchText);
                this.getPageCache().put("searchUtil", SerializationUtils.toJsonString(mulImportSearch));
            }
        }
    }

    /**
     * Both search-list methods defer to the interface defaults.
     */
    public List<String> getSearchList(SearchEnterEvent evt) {
        return SearchEnterListener.super.getSearchList(evt);
    }

    @Override
    public List<Object> getComPlexSearchList(SearchEnterEvent evt) {
        return SearchEnterListener.super.getComPlexSearchList(evt);
    }

    /**
     * Left empty because fieldMappingPageBuildTree adds every node together with its children at
     * once.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // MAPPING_FIELD_SHOW returns the chosen property names, which are stored on the entry's
        // current row only when that row has a form field number. show_scheme_save returns the
        // name and description typed in the save form and always creates a new scheme.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("MAPPING_FIELD_SHOW".equals(actionId)) {
            List<String> retData = (List<String>) closedCallBackEvent.getReturnData();
            if (retData != null) {
                // 判断是哪个字段用的，是从哪行来的
                int currentIndex = getModel().getEntryCurrentRowIndex("fieldmapppingentry");
                Object fieldNumber = getModel().getValue("formfield", currentIndex);
                if (!ObjectUtils.isEmpty(fieldNumber)) {
                    setMappingFieldProps(fieldNumber.toString(), retData, currentIndex);
                }
            }
        } else if (StringUtils.equals("show_scheme_save", actionId) && StringUtils.isNotBlank(closedCallBackEvent.getReturnData())) {
            // name and describe are read with toString, so the save form's returned map must hold
            // both keys.
            Map<String, Object> retData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            String name = retData.get("name").toString();
            String describe = retData.get("describe").toString();
            saveMulImportScheme(name, describe, false);
        }
    }

    /**
     * 构造一个单独节点的分录
     *
     * @param nodeId 分录id
     */
    private void buildOneNodeEntry(String nodeId, boolean isClick) {
        // 存储本次的节点信息
        this.getView().getPageCache().put("mul_import_last_tree_node_id", nodeId);
        // 获取当前选择的节点的信息
        MulNodeDetailVo nodeInfo = getChooseNodeInfo(nodeId);
        // 获取当前选择的实体编码
        String mainEntityNumber = nodeInfo.getMainTypeName();
        // 获取当前选择的主实体元数据实体
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
        // 获取其下属所有元数据类型
        Map<String, EntityType> entityTypeMap = mainType.getAllEntities();
        // 再次通过之前记录的实体名称获取所在实体（entity、basedata、org等）
        EntityType entityType = entityTypeMap.get(nodeInfo.getNodeNumber());
        // 获取其所有字段集合
        Map<String, IDataEntityProperty> allFields = entityType.getFields();
        // 获取字段属性（名称、编码、exportable等属性）
        List<MulFieldInfo> fieldInfo = covertFiled2FieldInfo(mainEntityNumber, allFields, isClick);
        // 缓存所有字段信息，给字段选择页使用
        this.getView().getPageCache().put("mul_import_allFields4CurrentNode", SerializationUtils.toJsonString(new MulNodeFieldMap(nodeId, fieldInfo)));
        // Rows are created before filling because fillValue2Entry and doMatchField write each
        // value at the field's rowIndex, which runs from 0 to size-1 in the order
        // covertFiled2FieldInfo produced. The field list is also cached under
        // mul_import_allFields4CurrentNode for the field chooser.
        if (fieldInfo.size() > 0) {
            getModel().batchCreateNewEntryRow("fieldmapppingentry", fieldInfo.size());
        }
        // Filling inside beginInit/endInit keeps setValue from firing propertyChanged for each
        // cell, so fillValue2Entry sets ismapping and colours itself. Writing the entry back to
        // the node cache afterwards means nodes never opened by hand still have data for checkData
        // and saving.
        getModel().beginInit();

        // 填充字段映射相关信息
        fillValue2Entry(nodeInfo, fieldInfo, nodeId);
        // initialize end, trigger the events
        getModel().endInit();
        // 每次构造完成，更新缓存
        MulImportStepPluginUtil.cacheCurrentTreeInfo(nodeId, getView(), getModel(), fieldInfo);
    }

    /**
     * @param entityItems entityItems
     * @return Set
     * @description 过滤需要展示的字段
     */
    private Set<String> getShowFields(List<EntityItem<?>> entityItems) {
        // Collects the keys of metadata items that are fields with a non-blank field name and
        // marked importable. covertFiled2FieldInfo keeps only properties whose name is in this
        // set. Non-field items, and an empty or null list, contribute nothing.
        Set<String> itemSet = new HashSet<>(16);
        if (CollectionUtils.isEmpty(entityItems)) {
            return itemSet;
        }

        entityItems.forEach(item -> {
            if (item instanceof Field) {
                Field field = (Field) item;
                if (StringUtils.isNotBlank(field.getFieldName()) && field.getFeatures().isImportable()) {
                    itemSet.add(item.getKey());
                }
            }
        });
        return itemSet;
    }

    /**
     * 填充字段映射部分页面
     *
     * @param nodeInfo    当前节点信息
     * @param fieldInfo   当前节点下字段信息
     * @param nodeId      当前节点id
     */
    private void fillValue2Entry(MulNodeDetailVo nodeInfo, List<MulFieldInfo> fieldInfo, String nodeId) {
        // 先从缓存中读取信息
        MulFieldMappingCacheVo mulFieldMappingCacheVo = MulImportStepPluginUtil.getCurrentNodeCacheInfo(getView(), nodeId);
        // The data sheet comes from the node's cache when that cache holds a sheet. Otherwise it
        // comes from the detailsheetchoose column of the earlier step's entry, whose row index is
        // the node's row id. Cached relation fields are set here already and set again below once
        // their combos have options.
        Object currentNodeExcelSheet = null;
        if (null != mulFieldMappingCacheVo && StringUtils.isNotBlank(mulFieldMappingCacheVo.getCurDataSheetIndex())) {
            currentNodeExcelSheet = mulFieldMappingCacheVo.getCurDataSheetIndex();
            getModel().setValue("withlowerrelation", mulFieldMappingCacheVo.getLowerRelationField());
            getModel().setValue("withsuperrelation", mulFieldMappingCacheVo.getSuperRelationField());
        } else {
            currentNodeExcelSheet = getModel().getValue("detailsheetchoose", nodeInfo.getRowId());
        }

        // sheetName stays empty when no sheet is chosen, and that disables auto-matching further
        // down.
        String sheetName = "";
        // 此处将schemeNodeMap, currentSchemeDyn 中保存的信息提前提取出来，在后续多次使用。
        DynamicObject schemeObject = getCurrentNodeInfoFromScheme(nodeId);
        // 如果上次选择了数据所在的sheet页，将相关信息及可选下拉框内的值进行填充。
        if (StringUtils.isNotBlank(currentNodeExcelSheet)) {
            // The sheet value is a string index. After it is parsed, the relation and excel field
            // combos are rebuilt from that sheet's header, so the values set next are among the
            // options.
            int currentSheet = Integer.parseInt(currentNodeExcelSheet.toString());
            getModel().setValue("entitysheetrelation", currentNodeExcelSheet);
            sheetName = MulImportStepPluginUtil.getSheetNameByValue(getView(), currentSheet);
            getModel().setValue("entitysheetrelationshow", sheetName);
            MulImportStepPluginUtil.createMulPageComboByExcelHead(getView(), "withlowerrelation", nodeId);
            MulImportStepPluginUtil.createMulPageComboByExcelHead(getView(), "withsuperrelation", nodeId);
            MulImportStepPluginUtil.createMulPageComboByExcelHead(getView(), EXCEL_FIELD, nodeId);
            // 如果之前保存过方案，且方案中sheet页和开始行、起始列均未发生改变，直接保存上次选择的关联字段的值
            if (null == mulFieldMappingCacheVo) {
                // 判断是否需要对关联字段进行赋值
                if (schemeNotChanged(schemeObject, Integer.parseInt(nodeId))) {
                    // With no cache, the scheme's relation columns are reused only while the
                    // node's sheet, start row and start column match the scheme. Otherwise any
                    // earlier value is cleared, so a column index taken from a different layout is
                    // not kept.
                    getModel().setValue("withlowerrelation", schemeObject.getInt("lowerconcatefield"));
                    getModel().setValue("withsuperrelation", schemeObject.getInt("superconcatefield"));
                }else{
                    getModel().setValue("withlowerrelation", null);
                    getModel().setValue("withsuperrelation", null);
                }
            } else {
                getModel().setValue("withlowerrelation", mulFieldMappingCacheVo.getLowerRelationField());
                getModel().setValue("withsuperrelation", mulFieldMappingCacheVo.getSuperRelationField());
            }
        } else {
            // 如果本次没有选择数据所在的sheet页，清空此行的所有关联行数据
            // 未保存过方案，且本次未选择导入sheet页，则将所有下拉框内容清空
            MulImportStepPluginUtil.createSheetChooseCombo(getView(), EXCEL_FIELD, new ArrayList<>());
            // With no sheet, all three combos get empty option lists, so no stale column from
            // another sheet can be picked.
            MulImportStepPluginUtil.createSheetChooseCombo(getView(), "withlowerrelation", new ArrayList<>());
            MulImportStepPluginUtil.createSheetChooseCombo(getView(), "withsuperrelation", new ArrayList<>());
            getModel().setValue("entitysheetrelation", null);
            getModel().setValue("entitysheetrelationshow", "");
            getModel().setValue("withlowerrelation", null);
            getModel().setValue("withsuperrelation", null);
        }

        // Counts fields the auto-match could not place. It feeds the tip label at the end and
        // stays 0 when no sheet is chosen or needAutoMatch is false.
        int notMappingCount = 0;
        // 记录上一个已设置映射说明的特殊字段，避免同一字段重复设置映射说明
        String currentSpecialField = "";
        // 已选择导入sheet页且需要自动匹配时，根据表头自动匹配字段
        if (StringUtils.isNotBlank(sheetName) && needAutoMatch()) {
            // 获取sheet页的表头列
            List<String> headCells = MulImportStepPluginUtil.getHeadColumn(getView(), nodeId);
            // 记录已经匹配过的下标，避免重复匹配
            Set<Integer> hasMatched = new HashSet<>();
            // doMatchField removes entries from the list it gets, so it receives a copy and
            // fieldInfo stays whole for the loop below. Because that loop runs after matching,
            // values from the cache or an unchanged scheme overwrite auto-matched columns on the
            // same rows.
            List<MulFieldInfo> mulFieldInfos = new ArrayList<>(fieldInfo);
            notMappingCount = doMatchField(mulFieldInfos, headCells, hasMatched, notMappingCount);
        }

        // Computed once for all rows. It is true only when a scheme entry exists for this node and
        // its sheet, start row and start column are unchanged.
        boolean schemeNotChange = schemeNotChanged(schemeObject,Integer.parseInt(nodeId));

        for (MulFieldInfo mulFieldInfo : fieldInfo) {
            int i = mulFieldInfo.getRowIndex();
            String fieldNumber = mulFieldInfo.getNumber();
            String fieldName = mulFieldInfo.getShowName();
            MulFieldTypeEnum mulFieldTypeEnum = mulFieldInfo.getFieldType();
            // The show name carries the '*' must-input prefix, while formfield holds the plain
            // number that the cache and the scheme match on.
            this.getModel().setValue("formfieldshow", fieldName, i);
            this.getModel().setValue("formfield", fieldNumber, i);
            // setMappingDesc returns the group key it last described, and that key is passed back
            // in. This way only the first row of a base data, multi-language, large text or date
            // range group gets a description.
            if (null != mulFieldTypeEnum) {
                currentSpecialField = this.setMappingDesc(mulFieldTypeEnum, fieldNumber, mulFieldInfo.getRealName(), currentSpecialField, i, mulFieldInfo.getRelationFieldName());
            }
            // Cached mappings are reused only when they were cached for the same sheet. A row's
            // cached value is fetched by the field's row index, so this relies on the cache list
            // being in the same order as fieldInfo.
            if (null != mulFieldMappingCacheVo && mulFieldMappingCacheVo.getCurDataSheetIndex().equals(currentNodeExcelSheet)) {
                MulOneFieldMappingVo mulOneFieldMappingVo = mulFieldMappingCacheVo.getOneFieldMappingVos().get(i);
                boolean mapping = StringUtils.isNotBlank(mulOneFieldMappingVo.getExcelField());
                getModel().setValue(IS_MAPPING, mapping ? 1 : 0, i);
                if (mapping) {
                    setFieldColor(i, IS_MAPPING, COLOR_GREEN);
                } else {
                    setFieldColor(i, IS_MAPPING, COLOR_RED);
                }
                getModel().setValue(EXCEL_FIELD, mulOneFieldMappingVo.getExcelField(), i);
            } else {
                // 从方案中去读取有关本次导入的字段填充保存的信息，并且方案中导入的sheet页保持不变时，才配置
                if (schemeNotChange) {
                    // Scheme rows are matched by field number, not by position, so added or
                    // removed fields do not shift mappings. An excelfield of -1 marks a field
                    // saved as unmapped and leaves the cell empty, while its ismapping flag is
                    // still copied.
                    DynamicObjectCollection schemeSubEntryCol = schemeObject.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject schemeSubEntry : schemeSubEntryCol) {
                        if (fieldNumber.equals(schemeSubEntry.getString("entityfieldnumber"))) {
                            getModel().setValue(IS_MAPPING, schemeSubEntry.getInt("ismapping"), i);
                            boolean isMapping = schemeSubEntry.getInt("ismapping") == 1;
                            if (isMapping){
                                setFieldColor(i, IS_MAPPING, COLOR_GREEN);
                            }else{
                                setFieldColor(i, IS_MAPPING, COLOR_RED);
                            }
                            String excelField = schemeSubEntry.getString("excelfield");
                            if (!"-1".equals(excelField)) {
                                getModel().setValue(EXCEL_FIELD,excelField , i);
                            }
                        }
                    }
                }
            }
        }

        Label mappingTipLabel = this.getControl("mappingtips");
        // For example, with 3 unmatched fields on a node, the tip names the node and 3. Otherwise
        // the label is cleared so a previous node's tip does not linger.
        if (notMappingCount > 0) {
            String tipLabel = String.format(ResManager.loadKDString("%1$s存在%2$s个字段无法自动映射，未映射字段将无法导入，若需导入该字段，请手动建立字段映射关系（暂不支持导入弹性域字段）。", "MulImportStepPlugin_10", "bos-import"),
                    nodeInfo.getNodeName(), notMappingCount);
            mappingTipLabel.setText(tipLabel);
        } else {
            mappingTipLabel.setText("");
        }
    }

    /**
     * Greedy matching. Each call scores every remaining field against header cells not yet in
     * hasMatched, commits the single best-scoring pair, records its column and recurses on the
     * rest. Fields with no candidate are coloured unmapped, counted and dropped, so they are never
     * retried. For example, with fields A, B and C, if B scores highest on column 2, B gets 2 and
     * the next call scores A and C against the other columns. Recursion ends when the list empties
     * or no field has a candidate.
     */
    private int doMatchField(List<MulFieldInfo> mulFieldInfos, List<String> headCells, Set<Integer> hasMatched, int notMappingCount) {
        if (CollectionUtils.isEmpty(mulFieldInfos)) {
            return notMappingCount;
        }
        List<StrSimilarityResult> matchFieldResults = new ArrayList<>();
        for (int i = 0; i < mulFieldInfos.size(); i++) {
            MulFieldInfo mulFieldInfo = mulFieldInfos.get(i);
            String fieldName = mulFieldInfo.getName();
            StrSimilarityResult matchFieldResult = StrSimilarityProxy.getSimilaritiesWord(fieldName, headCells, hasMatched);
            if (matchFieldResult == null) {
                setFieldColor(mulFieldInfo.getRowIndex(), IS_MAPPING, COLOR_RED);
                notMappingCount++;
                // Removing at i and stepping i back keeps the loop from skipping the element that
                // moved into slot i.
                mulFieldInfos.remove(i);
                i--;
            } else {
                matchFieldResult.setFieldInfo(mulFieldInfo);
                matchFieldResults.add(matchFieldResult);
            }
        }
        log.debug(" fillIndex --- " + matchFieldResults);
        // Only the highest score is committed per call, so a field whose best column is taken by a
        // better match is rescored against the remaining columns on the next call.
        Optional<StrSimilarityResult> mostSimilar = matchFieldResults.stream().max(Comparator.comparing(StrSimilarityResult::getScore));
        if (!mostSimilar.isPresent()) {
            log.debug("kd.bos.mulimport.stepplugin.MulImportStepThreePlugin.doMatchField --- ，return");
            return notMappingCount;
        }
        StrSimilarityResult matchResult = mostSimilar.get();
        log.debug(" fillIndex --- " + matchResult);
        MulFieldInfo fieldInfo = matchResult.getFieldInfo();
        int rowIndex = fieldInfo.getRowIndex();
        int fillIndex = matchResult.getFillIndex();
        // The column joins hasMatched before recursing so no later field can claim it. The value
        // stored in excelfield is that column's index.
        hasMatched.add(fillIndex);
        mulFieldInfos.remove(fieldInfo);
        this.getModel().setValue(EXCEL_FIELD, fillIndex, rowIndex);
        this.getModel().setValue(IS_MAPPING, 1, rowIndex);
        setFieldColor(rowIndex, IS_MAPPING, COLOR_GREEN);
        return doMatchField(mulFieldInfos, headCells, hasMatched, notMappingCount);
    }

    /**
     * 字段映射页构造树
     */
    private void fieldMappingPageBuildTree() {
        // Nodes are grouped by main entity in their cached order, and the first node of each group
        // becomes the root. Children whose parent is the root are attached, and their own children
        // are attached one level deeper through getSubTreeNodeList, so the tree holds at most
        // three levels. A node gets the suffix icon when initTreeSetIcon reports a missing
        // relation field.
        TreeView tree = this.getView().getControl("entitychoosetree");
        tree.deleteAllNodes();
        boolean isFirstRoot = true;
        List<MulNodeDetailVo> mulTreeNodeVos = MulImportStepPluginUtil.getTreeNodeVoFromPageCache(this.getView().getPageCache());
        List<TreeNode> rootList = new ArrayList<>(mulTreeNodeVos.size());
        // 根据根节点分类
        Map<String, List<MulNodeDetailVo>> nodeMap =
                mulTreeNodeVos.stream().collect(Collectors.groupingBy(MulNodeDetailVo::getMainTypeName, LinkedHashMap::new, Collectors.toList()));

        // 构造每个大根节点
        for (Map.Entry<String, List<MulNodeDetailVo>> detailVoEntry : nodeMap.entrySet()) {
            boolean isRoot = true;
            TreeNode root = new TreeNode();
            List<TreeNode> treeNodeList = new ArrayList<>();
            for (MulNodeDetailVo detailVo : detailVoEntry.getValue()) {

                // The root check relies on each group's first cached node being its root entity.
                if (isRoot) {
                    // 构造根节点属性
                    String nodeId = String.valueOf(detailVo.getRowId());
                    boolean setIcon = initTreeSetIcon(nodeId);
                    root.setId(nodeId);
                    root.setText(detailVo.getNodeName());
                    root.setData(detailVo.getNodeNumber());
                    root.setParentid("");
                    root.setIsOpened(true);
                    if (setIcon) {
                        root.setSuffixIconProps(getSuffixIconProps());
                    }
                    isRoot = false;
                } else {
                    // 构造子节点属性
                    TreeNode node = buildOneNode(detailVo);
                    // 过滤上级节点同根节点id的节点，再次过滤的时候就不再对跟节点进行处理了
                    if (String.valueOf(detailVo.getParentRowId()).equals(root.getId())) {
                        List<TreeNode> treeNodes = getSubTreeNodeList(detailVoEntry.getValue(), detailVo.getRowId());
                        if (CollectionUtils.isNotEmpty(treeNodes)) {
                            node.setIsOpened(true);
                            node.setChildren(treeNodes);
                        }

                        treeNodeList.add(node);
                    }

                }
                // 根节点不为空时补充节点信息属性
                if (CollectionUtils.isNotEmpty(treeNodeList)) {
                    root.setChildren(treeNodeList);
                }
            }
            tree.addNode(root);

            // Only the first root gets focus, matching the node that ends up displayed after the
            // clicks below.
            if (isFirstRoot) {
                tree.focusNode(root);
                isFirstRoot = false;
            }
            // 存储每个大根节点Map信息
            rootList.add(root);
        }
        // 将树cache住
        this.getView().getPageCache().put("mul_import_tree_cache", SerializationUtils.toJsonString(rootList));

        // 倒序模拟点击每个节点，构造各节点的字段映射信息
        for (int i = mulTreeNodeVos.size() - 1; i >= 0; i--) {
            // Clicking runs in reverse, so the last click lands on the first node, which is the
            // first root focused above. Each click also builds and caches that node's entry, so
            // every node has mapping data before the user opens it.
            TreeNodeEvent treeNodeEvent = new TreeNodeEvent("is_manual");
            treeNodeEvent.setNodeId(String.valueOf(mulTreeNodeVos.get(i).getRowId()));
            treeNodeClick(treeNodeEvent);
        }

    }

    /**
     * 获取指定id的子节点
     *
     * @param detailVos  所有节点树节点集合
     * @param parentId 父级id
     * @return 子节点list
     */
    private List<TreeNode> getSubTreeNodeList(List<MulNodeDetailVo> detailVos, int parentId) {
        // Returns direct children only. buildOneNode attaches no children, so grandchildren of the
        // given id are not included.
        List<MulNodeDetailVo> mulNodeDetailVos =
                detailVos.stream().filter(item -> item.getParentRowId() == parentId).collect(Collectors.toList());
        List<TreeNode> treeNodeList = new ArrayList<>(mulNodeDetailVos.size());
        for (MulNodeDetailVo mulNodeDetailVo : mulNodeDetailVos) {
            TreeNode node = buildOneNode(mulNodeDetailVo);
            treeNodeList.add(node);
        }
        return treeNodeList;
    }

    /**
     * 生成子节点的属性
     *
     * @param mulNodeDetailVo 节点信息
     * @return 树节点
     */
    private TreeNode buildOneNode(MulNodeDetailVo mulNodeDetailVo) {
        // The parent id is stored as a string so it compares directly with the string node ids
        // used by the tree and findNodeById.
        TreeNode node = new TreeNode();
        String nodeId = String.valueOf(mulNodeDetailVo.getRowId());
        node.setId(nodeId);
        node.setText(mulNodeDetailVo.getNodeName());
        node.setData(mulNodeDetailVo.getNodeNumber());
        node.setParentid(String.valueOf(mulNodeDetailVo.getParentRowId()));
        boolean setIcon = initTreeSetIcon(nodeId);
        if (setIcon) {
            node.setSuffixIconProps(getSuffixIconProps());
        }
        return node;
    }

    /**
     * 从缓存中拿到单节点数据信息
     *
     * @param nodeId 节点id
     * @return 节点信息
     */
    private MulNodeDetailVo getChooseNodeInfo(String nodeId) {
        // Linear scan of the cached node list, comparing ids as strings. An unknown id yields an
        // empty MulNodeDetailVo rather than null.
        List<MulNodeDetailVo> mulNodeDetailVos = MulImportStepPluginUtil.getTreeNodeVoFromPageCache(this.getView().getPageCache());
        for (MulNodeDetailVo detailVo : mulNodeDetailVos) {
            if (StringUtils.equals(nodeId, String.valueOf(detailVo.getRowId()))) {
                return detailVo;
            }
        }
        return new MulNodeDetailVo();
    }

    /**
     * 缓存所有导入字段信息，供字段选择页选择导入字段, 分开普通字段与多语言、长文本、位置、基础资料字段
     *
     * @param allFields 所有类型字段
     * @return 取交集后的字段信息
     */
    private List<MulFieldInfo> covertFiled2FieldInfo(String mainEntityNumber, Map<String, IDataEntityProperty> allFields, boolean isClick) {

        // Runtime metadata of the main entity supplies the importable field keys. Fields of the
        // selected entity outside that set, and the types excluded below, get no row. Composite
        // types expand into several rows, and each collector returns how many it added so rowIndex
        // stays consecutive. For example, a base data field at index 3 with id, number and name
        // takes rows 3, 4 and 5, and the next field starts at 6. When isClick is false, no row is
        // marked must-input.
        EntityMetadata entityMetadata =
                (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityNumber, MetaCategory.Entity), MetaCategory.Entity);

        // 通过实体元数据读取所有字段
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        // 过滤需要展示的字段
        Set<String> itemSet = getShowFields(entityItems);
        List<MulFieldInfo> filedShowList = new ArrayList<>(10);
        int rowIndex = 0;
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            IDataEntityProperty property = entry.getValue();
            // 过滤字段技术不支持的数据字段，如: 弹性域字段和附件字段/图片字段,还有单据关联字段
            if (!(property instanceof FlexProp) && !(property instanceof AttachmentProp) && !(property instanceof PictureProp) && !(property instanceof RefBillProp)
                    && !(property instanceof SignatureProp) && !(property instanceof PrintCountProp) && !(property instanceof AttachmentCountProp)) {
                // 过滤不展示的字段
                if (itemSet.contains(property.getName())) {
                    if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                        rowIndex+= collectBaseDataPropFields(property, filedShowList, rowIndex, isClick);
                    } else if (property instanceof MuliLangTextProp) {
                        rowIndex+= collectMulLangTextPropFields(property, filedShowList, rowIndex, isClick);
                    } else if (property instanceof LargeTextProp) {
                        rowIndex+= collectLargeTextPropFields(property, filedShowList, rowIndex, isClick);
                    } else if (property instanceof GeoPointProp) {
                        rowIndex+= collectGeoPointPropFields(property, filedShowList, rowIndex, isClick);
                    } else {
                        // Plain fields take one row. Only FieldProp instances can be must-input
                        // here; other property kinds are never starred.
                        boolean isMustInput = isClick && property instanceof FieldProp && ((FieldProp) property).isMustInput();
                        MulFieldInfo mulFieldInfo = buildMulFieldInfo(property, isMustInput, rowIndex++);
                        filedShowList.add(mulFieldInfo);
                    }
                }
            }
        }
        return filedShowList;
    }

    /**
     * Adds the location field itself, then its _lo, _la and _ad companions found among the sibling
     * properties, skipping any that do not exist. All rows share the parent's must-input flag, and
     * the return value is 1 to 4.
     */
    private int collectGeoPointPropFields(IDataEntityProperty property, List<MulFieldInfo> filedShowList, int rowIndex, boolean isClick) {
        DataEntityPropertyCollection properties = property.getParent().getProperties();
        IDataEntityProperty propLo = properties.get(property.getName()+"_lo");
        IDataEntityProperty propLa = properties.get(property.getName()+"_la");
        IDataEntityProperty propAd = properties.get(property.getName()+"_ad");
        boolean isMustInput = isClick && ((GeoPointProp)property).isMustInput();
        int total = 0;
        filedShowList.add(buildMulFieldInfo(property, isMustInput, rowIndex+total++));
        if (propLo != null) {
            filedShowList.add(buildMulFieldInfo(propLo, isMustInput, rowIndex+total++));
        }
        if (propLa != null) {
            filedShowList.add(buildMulFieldInfo(propLa, isMustInput, rowIndex+total++));
        }
        if (propAd != null) {
            filedShowList.add(buildMulFieldInfo(propAd, isMustInput, rowIndex+total++));
        }
        return total;
    }

    /**
     * The display name falls back to the property name when none is set. Time and date-time fields
     * are typed DATE. A date-time field with a related range field becomes DATE_RANGE and records
     * that field's name, which setMappingDesc uses to pair the two rows.
     */
    private MulFieldInfo buildMulFieldInfo(IDataEntityProperty property, boolean isMustInput, int rowIndex) {
        MulFieldInfo mulFieldInfo = new MulFieldInfo();
        String displayName = null == property.getDisplayName() ? property.getName() : property.getDisplayName().toString();
        if (property instanceof DateTimeProp || property instanceof TimeProp) {
            mulFieldInfo.setFieldType(MulFieldTypeEnum.DATE);
            // 如果是日期字段且存在关联日期字段
            if (property instanceof DateTimeProp && StringUtils.isNotBlank(((DateTimeProp) property).getRelateDateTimeRange())) {
                mulFieldInfo.setFieldType(MulFieldTypeEnum.DATE_RANGE);
                mulFieldInfo.setRealName(displayName);
                mulFieldInfo.setRelationFieldName(((DateTimeProp) property).getRelateDateTimeRange());
            }
        }

        // 小数类型
        if (property instanceof DecimalProp) {
            mulFieldInfo.setPropSeq(MulImportPropConvertSeq.DECIMAL);
        }
        mulFieldInfo.setMustInput(isMustInput);
        mulFieldInfo.setNumber(property.getName());
        mulFieldInfo.setName(displayName);
        String fieldShow = displayName + "(" + mulFieldInfo.getNumber() + ")";
        // For example, a must-input field shows as '*Amount(amount)' and an optional one as
        // 'Amount(amount)'.
        mulFieldInfo.setShowName(isMustInput ? "*" + fieldShow : fieldShow);
        // 设置行号
        mulFieldInfo.setRowIndex(rowIndex);
        return mulFieldInfo;
    }

    /**
     * Emits two rows: the text field and its _tag companion at rowIndex + 1, both with the same
     * must-input flag, so it always returns 2. The tag row's label is read from the sibling
     * property named with the _tag suffix.
     */
    private int collectLargeTextPropFields(IDataEntityProperty property, List<MulFieldInfo> filedShowList, int rowIndex, boolean isClick) {
        LargeTextProp largeTextProp = (LargeTextProp) property;
        boolean isMustInput = largeTextProp.isMustInput() && isClick;
        // 长文本类型
        MulFieldInfo mulFieldInfo = new MulFieldInfo();
        mulFieldInfo.setFieldType(MulFieldTypeEnum.LARGE_TEXT);
        mulFieldInfo.setMustInput(isMustInput);
        mulFieldInfo.setNumber(property.getName());
        String displayName = null == property.getDisplayName() ? property.getName() : property.getDisplayName().toString();
        mulFieldInfo.setName(displayName);
        mulFieldInfo.setRealName(displayName);
        String fieldShow = mulFieldInfo.getName() + "(" + mulFieldInfo.getNumber() + ")";
        mulFieldInfo.setShowName(isMustInput ? "*" + fieldShow : fieldShow);
        // 设置行号
        mulFieldInfo.setRowIndex(rowIndex);
        filedShowList.add(mulFieldInfo);
        // 附加对应的_tag字段
        MulFieldInfo tagFieldInfo = new MulFieldInfo();
        tagFieldInfo.setMustInput(isMustInput);
        tagFieldInfo.setNumber(property.getName() + "_tag");
        String tagDisplayName = property.getParent().getProperties().get(tagFieldInfo.getNumber()).getDisplayName()
                .getLocaleValue();
        tagFieldInfo.setName(tagDisplayName);
        String tagFieldShow = tagFieldInfo.getName() + "(" + tagFieldInfo.getNumber() + ")";
        tagFieldInfo.setShowName(isMustInput ? "*" + tagFieldShow : tagFieldShow);
        // 设置行号
        tagFieldInfo.setRowIndex(rowIndex + 1);
        filedShowList.add(tagFieldInfo);

        return 2;
    }

    /**
     * One row per enabled language, numbered as field, a dot, then the language number. The
     * comparator puts the current request language first and treats all others as equal. List.sort
     * is stable, so the rest keep the service's order; for example, languages A, B and C with B
     * current give B, A, C. Returns the number of languages.
     */
    private int collectMulLangTextPropFields(IDataEntityProperty property, List<MulFieldInfo> filedShowList, int rowIndex, boolean isClick) {
        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> multiLangEnabledLang = service.getMultiLangEnabledLang();
        String curLangTag = RequestContext.getOrCreate().getLang().name();
        // 多语言类型
        MuliLangTextProp muliLangTextProp = (MuliLangTextProp) property;
        List<MulFieldInfo> mulLangeFields = new ArrayList<>();
        int total =0;
        // 前端展示排序，当前语言排在最前
        multiLangEnabledLang.sort((lang1, lang2) -> {
            String langNumber1 = lang1.getNumber();
            String langNumber2 = lang2.getNumber();
            if (langNumber1.equals(curLangTag) && !langNumber2.equals(curLangTag)) {
                return -1;
            } else if (!langNumber1.equals(curLangTag) && langNumber2.equals(curLangTag)) {
                return 1;
            } else {
                return 0;
            }
        });

        for (EnabledLang enabledLang : multiLangEnabledLang) {
            mulLangeFields.add(buildMulLangeFiledInfo(property, enabledLang, rowIndex+total++, muliLangTextProp.isMustInput() && isClick));
        }
        filedShowList.addAll(mulLangeFields);
        return total;
    }

    /**
     * realName keeps the plain field display name for the grouped mapping description, while name
     * appends the language name after a dot.
     */
    private MulFieldInfo buildMulLangeFiledInfo(IDataEntityProperty property, EnabledLang langeTag, int rowIndex, boolean isMustInput) {
        MulFieldInfo mulFieldInfo = new MulFieldInfo();
        mulFieldInfo.setFieldType(MulFieldTypeEnum.MUL_LANG_TEXT);
        mulFieldInfo.setMustInput(isMustInput);
        mulFieldInfo.setNumber(property.getName() + "." + langeTag.getNumber());
        String displayName = null == property.getDisplayName() ? property.getName() : property.getDisplayName().toString();
        mulFieldInfo.setRealName(displayName);
        mulFieldInfo.setName(displayName + "." + langeTag.getName());
        String fieldShow = mulFieldInfo.getName() + "(" + mulFieldInfo.getNumber() + ")";
        mulFieldInfo.setShowName(isMustInput ? "*" + fieldShow : fieldShow);
        // 设置行号
        mulFieldInfo.setRowIndex(rowIndex);
        return mulFieldInfo;
    }

    /**
     * Handles single and multi-select base data alike. It reads the must-input flag and the
     * referenced entity type, then adds rows for the primary key, the number property and the name
     * property in that order, skipping any the type lacks. Returns how many rows it added, from 0
     * to 3.
     */
    private int collectBaseDataPropFields(IDataEntityProperty property, List<MulFieldInfo> filedShowList, int rowIndex, boolean isClick) {
        // 基础资料类型
        boolean mustInput = false;
        BasedataEntityType entityType = null;
        if (property instanceof MulBasedataProp) {
            MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
            mustInput = mulBasedataProp.isMustInput();
            entityType = (BasedataEntityType) mulBasedataProp.getComplexType();

        } else {
            BasedataProp basedataProp = (BasedataProp) property;
            mustInput = basedataProp.isMustInput();
            entityType = (BasedataEntityType) basedataProp.getComplexType();
        }

        int total = 0;
        String number = entityType.getNumberProperty();
        String name = entityType.getNameProperty();

        // 依次添加内码、编码、名称字段
        ISimpleProperty primaryProp = entityType.getPrimaryKey();
        if (primaryProp != null) {
            filedShowList.add(buildBaseDataMulFieldInfo(property, primaryProp, isClick && mustInput, rowIndex + total++));
        }
        IDataEntityProperty numberProp = entityType.findProperty(number);
        if (numberProp != null) {
            filedShowList.add(buildBaseDataMulFieldInfo(property, numberProp, isClick && mustInput, rowIndex + total++));
        }
        IDataEntityProperty nameProp = entityType.findProperty(name);
        if (nameProp != null) {
            filedShowList.add(buildBaseDataMulFieldInfo(property, nameProp, isClick && mustInput, rowIndex + total++));
        }
        return total;
    }

    /**
     * The number is 'parent.child', for example 'org.number'. A child named id gets the localised
     * internal-code label. name is 'ParentName.ChildName', and realName is the parent display
     * name, which setMappingDesc shows. The collect type and conversion sequence are taken from
     * the parent property.
     */
    private MulFieldInfo buildBaseDataMulFieldInfo(IDataEntityProperty parentProp, IDataEntityProperty property,
        boolean isMustInput, int rowIndex) {
        MulFieldInfo mulFieldInfo = new MulFieldInfo();
        mulFieldInfo.setFieldType(MulFieldTypeEnum.BASE_DATA);
        mulFieldInfo.setMustInput(isMustInput);
        mulFieldInfo.setNumber(parentProp.getName() + "." + property.getName());
        String displayName =
            null == property.getDisplayName() ? property.getName() : property.getDisplayName().toString();
        if (StringUtils.equals("id", property.getName())) {
            displayName = ResManager.loadKDString("内码", "MulImportStepThreePlugin_0", "bos-import");
        }
        String parentDisplayName = null == parentProp.getDisplayName() ? parentProp.getName() : parentProp.getDisplayName().toString();
        displayName = parentDisplayName + "." + displayName;
        mulFieldInfo.setName(displayName);
        mulFieldInfo.setRealName(parentDisplayName);
        String pkFieldShow = displayName + "(" + mulFieldInfo.getNumber() + ")";
        mulFieldInfo.setShowName(isMustInput ? "*" + pkFieldShow : pkFieldShow);
        // 设置行号
        mulFieldInfo.setRowIndex(rowIndex);
        setBaseDataType(parentProp, mulFieldInfo);
        setBaseDateConvertSeq(parentProp, mulFieldInfo);
        return mulFieldInfo;
    }

    /**
     * The first matching check wins, so main org is tested before org, and both before generic
     * base data. If none matches, the sequence is left unchanged.
     */
    private void setBaseDateConvertSeq(IDataEntityProperty property, MulFieldInfo mulFieldInfo) {
        if (property instanceof MainOrgProp) {
            mulFieldInfo.setPropSeq(MulImportPropConvertSeq.MAIN_ORG);
            return;
        }

        if (property instanceof OrgProp) {
            mulFieldInfo.setPropSeq(MulImportPropConvertSeq.ORG);
            return;
        }

        if (property instanceof BillTypeProp) {
            mulFieldInfo.setPropSeq(MulImportPropConvertSeq.BILL_TYPE);
            return;
        }

        if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
            mulFieldInfo.setPropSeq(MulImportPropConvertSeq.BASE_DATA);
        }
    }

    /**
     * Main org and org get their own collect types. Other base data is split by
     * BaseDataServiceHelper.checkBaseDataCtrl on the referenced entity id into controlled and
     * common base data. Any other property leaves the type unset.
     */
    private void setBaseDataType(IDataEntityProperty property, MulFieldInfo mulFieldInfo) {
        if (property instanceof MainOrgProp) {
            mulFieldInfo.setType(MulImportCollectTypeEnum.MAIN_ORG.getType());
            return;
        }

        if (property instanceof OrgProp) {
            mulFieldInfo.setType(MulImportCollectTypeEnum.COMMON_ORG.getType());
            return;
        }

        if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
            String baseDataEntityId = ((IBasedataField) property).getBaseEntityId();
            // 判断是否为管控型基础资料
            if (BaseDataServiceHelper.checkBaseDataCtrl(baseDataEntityId)) {
                mulFieldInfo.setType(MulImportCollectTypeEnum.CTRL_BASE_DATA.getType());
            } else {
                mulFieldInfo.setType(MulImportCollectTypeEnum.COMMON_BASE_DATA.getType());
            }
        }
    }

    /**
     * 获取字段选择已保存数据
     *
     * @param propName 字段编码
     * @return 已保存的数据
     */
    private List<ComboItem> getMappingFieldProps(String propName) {
        // Reads back what cacheRefProps stored for the property; returns null when nothing was
        // cached under that name.
        String refPropStr = getPageCache().get("mul_import_mappingField_" + propName);
        if (refPropStr == null) {
            return null;
        }
        return SerializationUtils.fromJsonStringToList(refPropStr, ComboItem.class);
    }

    /**
     * 基础资料、Item、弹性域的属性均存放到缓存中，缓存键为mul_import_mappingField_+属性名
     *
     * @param fldProperty 属性
     */
    private List<ComboItem> cacheRefProps(IDataEntityProperty fldProperty) {
        // For base data properties, every property of the referenced type that is a field handle
        // and not an attachment becomes a combo item, with the label falling back to the property
        // name. The name property is also put into the returned display list. Item class and flex
        // properties get fixed name and number items instead. The full item list is cached under
        // mul_import_mappingField_ plus the property name.
        List<ComboItem> dispComboList = new ArrayList<>();
        ComboItem dispCombo = null;
        List<ComboItem> refItems = new ArrayList<>();
        if (!(fldProperty instanceof ItemClassProp) && !(fldProperty instanceof FlexProp)) {
            BasedataEntityType type = (BasedataEntityType) ((IBasedataField) fldProperty).getComplexType();
            for (IDataEntityProperty refProp : type.getProperties()) {
                if (refProp instanceof AttachmentProp) {
                    continue;
                }
                if (refProp instanceof IFieldHandle) {
                    LocaleString disp = refProp.getDisplayName();
                    ComboItem temp = new ComboItem(
                            StringUtils.isNotBlank(disp) ? disp : new LocaleString(refProp.getName()), refProp.getName());
                    String nameProperty = type.getNameProperty();
                    type.getNumberProperty();
                    if (refProp.getName().equals(nameProperty)) {
                        dispCombo = temp;
                        dispComboList.add(dispCombo);
                    }
                    refItems.add(temp);
                    // For a material field whose type has masteridType 2, the master-id property
                    // is expanded into its own sub-properties through handleMaterielProp.
                    if (fldProperty instanceof MaterielProp && type.getMasteridType() == 2
                            && StringUtils.equals(type.getMasteridPropName(), refProp.getName()))
                        refItems.addAll(handleMaterielProp(refProp));
                }
            }
        } else {
            refItems.add(new ComboItem(
                    new LocaleString(
                            ResManager.loadKDString("名称", "ImportTemplatePlugin_14", "bos-import")),
                    "name"));
            refItems.add(new ComboItem(
                    new LocaleString(
                            ResManager.loadKDString("编码", "ImportTemplatePlugin_15", "bos-import")),
                    "number"));
            dispCombo = new ComboItem(
                    new LocaleString(
                            ResManager.loadKDString("名称", "ImportTemplatePlugin_14", "bos-import")),
                    "name");
            dispComboList.add(dispCombo);
        }
        getPageCache().put("mul_import_mappingField_" + fldProperty.getName(), SerializationUtils.toJsonString(refItems));
        return dispComboList;
    }

    /**
     * Lists the exportable, non-attachment field properties of the referenced type. Values are
     * 'prop.child'. Labels are 'Display.ChildDisplay' when both display names are non-blank, and
     * otherwise the same as the value.
     */
    private List<ComboItem> handleMaterielProp(IDataEntityProperty materielProp) {
        BasedataEntityType type = (BasedataEntityType) ((IBasedataField) materielProp).getComplexType();
        List<ComboItem> materielItems = new ArrayList<>();
        String materielName = materielProp.getName();
        LocaleString displayName = materielProp.getDisplayName();
        for (IDataEntityProperty refProp : type.getProperties()) {
            if (refProp instanceof AttachmentProp || !(refProp instanceof IFieldHandle) || !((IFieldHandle) refProp).isExportable())
                continue;
            LocaleString name = refProp.getDisplayName();
            String appendName = materielName + "." + refProp.getName();
            if (StringUtils.isNotBlank(displayName) && StringUtils.isNotBlank(name))
                appendName = displayName + "." + name;
            ComboItem temp = new ComboItem(new LocaleString(appendName), materielName + "." + refProp.getName());
            materielItems.add(temp);
        }
        return materielItems;
    }

    /**
     * 设置字段选择的值给页面
     *
     * @param propName  字段编码
     * @param exportProps 字段选择选中的值
     */
    private void setMappingFieldProps(String propName, List<String> exportProps, int i) {
        // Stores the chosen names comma-joined on row i; for example, [number, name] gives
        // 'number,name', and null clears the cell.
        getModel().setValue("mappingfield", exportProps == null ? null : String.join(",", exportProps), i);
    }

    /**
     * Level NOT_NODE, which also covers an id missing from the cache, hides both combos.
     */
    private void showOrHiddenRelationField(String nodeId) {
        int nodeLevel = nodeLevel(Integer.parseInt(nodeId));
        if (nodeLevel == 1) {
            this.getView().setVisible(true, new String[]{"withlowerrelation"});
            this.getView().setVisible(false, new String[]{"withsuperrelation"});
        } else if (nodeLevel == 2) {
            this.getView().setVisible(true, new String[]{"withlowerrelation"});
            this.getView().setVisible(true, new String[]{"withsuperrelation"});
        } else if (nodeLevel == 3) {
            this.getView().setVisible(false, new String[]{"withlowerrelation"});
            this.getView().setVisible(true, new String[]{"withsuperrelation"});
        } else {
            this.getView().setVisible(false, new String[]{"withlowerrelation"});
            this.getView().setVisible(false, new String[]{"withsuperrelation"});
        }
    }

    /**
     * Looks the node up in the cached node list by row id. An entry node is HAS_ALL when some
     * sub-entry names it as parent, and HAS_PREV otherwise. A sub-entry is always HAS_PREV. A head
     * is HAS_NEXT when MulImportStepPluginUtil finds lower nodes, and NOT_NODE otherwise. Unknown
     * ids and other node types give NOT_NODE.
     */
    private int nodeLevel(int currentNodeId) {
        List<MulNodeDetailVo> treeNodeVos = MulImportStepPluginUtil.getTreeNodeVoFromPageCache(this.getView().getPageCache());
        for (MulNodeDetailVo detailVo : treeNodeVos) {
            if (detailVo.getRowId() == currentNodeId) {
                if (detailVo.getNodeType() == MulImportResolveTypeEnum.ENTRY.getType()) {
                    if (hasNextLevelNode(currentNodeId)) {
                        return HAS_ALL;
                    }
                    return HAS_PREV;
                } else if (detailVo.getNodeType() == MulImportResolveTypeEnum.SUB_ENTRY.getType()) {
                    return HAS_PREV;
                } else if (detailVo.getNodeType() == MulImportResolveTypeEnum.HEAD.getType()) {
                    List<Integer> lowNodes = MulImportStepPluginUtil.getLowerNodeIdByCurrentId(currentNodeId, this.getView().getPageCache(), false, false);
                    if (CollectionUtils.isNotEmpty(lowNodes)) {
                        return HAS_NEXT;
                    }
                    return NOT_NODE;
                }
            }
        }
        return NOT_NODE;
    }

    /**
     * True when any sub-entry node in the cache has this id as its parent; other node types are
     * not counted.
     */
    private boolean hasNextLevelNode(int currentNodeId) {
        List<MulNodeDetailVo> treeNodeVos = MulImportStepPluginUtil.getTreeNodeVoFromPageCache(this.getView().getPageCache());
        for (MulNodeDetailVo detailVo : treeNodeVos) {
            if (detailVo.getNodeType() == MulImportResolveTypeEnum.SUB_ENTRY.getType() && detailVo.getParentRowId() == currentNodeId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a single cell style to the mapping grid; the field key and row locate the cell whose
     * text colour changes.
     */
    private void setFieldColor(int row, String fieldNumber, String color) {
        AbstractGrid grid = this.getView().getControl("fieldmapppingentry");
        List<CellStyle> csList = new ArrayList<CellStyle>();
        CellStyle cs = new CellStyle();
        cs.setForeColor(color);
        cs.setFieldKey(fieldNumber);
        cs.setRow(row);
        csList.add(cs);

        grid.setCellStyle(csList);
    }

    /**
     * Only nodes with cached, non-empty mappings are checked. Missing relation fields build an
     * error list with one line per node. Nodes with a sheet and any unmapped field are joined with
     * '、' into a tip; for example, nodes A and B give 'A、B' once the trailing separator is
     * removed. When relations are missing, both texts go into one error notice; unmapped fields
     * alone only raise a tip. Returns true only for missing relation fields.
     */
    private boolean checkData() {
        List<MulNodeDetailVo> mulTreeNodeVos = MulImportStepPluginUtil.getTreeNodeVoFromPageCache(this.getView().getPageCache());
        // 校验关联字段和字段映射关系是否配置
        StringBuilder checkRelationBuilder = new StringBuilder();
        StringBuilder checkMappingBuilder = new StringBuilder();
        boolean notPass = false;
        String notMappingTips = ResManager.loadKDString("“%s”存在字段未映射，会导致未映射字段无法导入，若无需导入该映射字段，可忽略该提示。", "MulImportStepPlugin_14", "bos-import");
        for (MulNodeDetailVo detailVo : mulTreeNodeVos) {
            int rowId = detailVo.getRowId();
            String entityName = detailVo.getNodeName();
            MulFieldMappingCacheVo mappingCacheVo =
                    MulImportStepPluginUtil.getCurrentNodeCacheInfo(this.getView(), String.valueOf(rowId));

            if (null != mappingCacheVo && CollectionUtils.isNotEmpty(mappingCacheVo.getOneFieldMappingVos())) {
                String emptyField = checkRelationField(detailVo.getNodeType(), mappingCacheVo, rowId);
                if (StringUtils.isNotBlank(emptyField)) {
                    String tips = ResManager.loadKDString("请选择“%1$s”的%2$s。", "MulImportStepPlugin_5", "bos-import");
                    checkRelationBuilder.append(String.format(tips, entityName, emptyField)).append(System.getProperty("line.separator"));
                }
                if (StringUtils.isNotBlank(mappingCacheVo.getCurDataSheetIndex())) {
                    boolean checkMapping = checkAllFieldMapping(mappingCacheVo);
                    if (!checkMapping) {
                        checkMappingBuilder.append(entityName).append("、");
                    }
                }
            }
        }
        if (StringUtils.isNotBlank(checkRelationBuilder)) {
            notPass = true;
        }
        if (StringUtils.isNotBlank(checkMappingBuilder)) {
            // deleteCharAt drops the final '、' that was appended after the last name.
            notMappingTips = String.format(notMappingTips, checkMappingBuilder.deleteCharAt(checkMappingBuilder.length() - 1));
        }
        if (notPass && StringUtils.isNotBlank(checkMappingBuilder)) {
            this.getView().showErrorNotification(checkRelationBuilder.append(notMappingTips).toString());
        } else if (notPass) {
            this.getView().showErrorNotification(checkRelationBuilder.toString());
        } else if (StringUtils.isNotBlank(checkMappingBuilder)) {
            this.getView().showTipNotification(notMappingTips);
        }
        return notPass;
    }

    /**
     * 判断关联字段是否未配置
     *
     * @param mappingCacheVo vo
     * @return 未配置的关联字段提示，已配置时为空字符串
     */
    private String checkRelationField(int nodeType, MulFieldMappingCacheVo mappingCacheVo, int currentIndex) {
        // A value of -1 means a relation column was never chosen, and nodes without a sheet need
        // nothing. A head needs its lower field only when a lower node has a sheet. An entry
        // always needs its upper field, and also the lower one when a sub-entry has a sheet; with
        // both unset and such a sub-entry, both labels are returned joined by '；'. A sub-entry
        // needs its upper field. Returns '' when nothing is missing.
        String lowerTips = ResManager.loadKDString("“与下级实体的关联字段”", "MulImportStepPlugin_15", "bos-import");
        String superTips = ResManager.loadKDString("“与上级实体的关联字段”", "MulImportStepPlugin_16", "bos-import");
        if (MulImportResolveTypeEnum.HEAD.getType() == nodeType && StringUtils.isNotBlank(mappingCacheVo.getCurDataSheetIndex())) {
            List<Integer> entryIds = MulImportStepPluginUtil.getLowerNodeIdByCurrentId(currentIndex, this.getView().getPageCache(), false, false);
            // 无下级行，无需根据上级实体重复数据关联下级实体字段进行校验
            if (mappingCacheVo.getLowerRelationField() == -1 && CollectionUtils.isNotEmpty(entryIds) && lowerNodeChooseIndex(entryIds)) {
                return lowerTips;
            }
        } else if (MulImportResolveTypeEnum.ENTRY.getType() == nodeType
                && StringUtils.isNotBlank(mappingCacheVo.getCurDataSheetIndex())) {
            List<Integer> subEntryId = MulImportStepPluginUtil.getSubEntryIdByEntryId(currentIndex, this.getView().getPageCache(), false);
            if (mappingCacheVo.getLowerRelationField() == -1 && mappingCacheVo.getSuperRelationField() == -1) {
                // 有下级实体，进行字段判断。无下级无需提示下级字段。
                if (CollectionUtils.isNotEmpty(subEntryId) && lowerNodeChooseIndex(subEntryId)) {
                    return superTips + "；" + lowerTips;
                } else {
                    return superTips;
                }
            } else if (mappingCacheVo.getSuperRelationField() == -1) {
                return superTips;
            } else if (mappingCacheVo.getLowerRelationField() == -1 && CollectionUtils.isNotEmpty(subEntryId) && lowerNodeChooseIndex(subEntryId)) {
                // 无下级实体，无需判断关联下级实体字段
                return lowerTips;
            }
        } else if (MulImportResolveTypeEnum.SUB_ENTRY.getType() == nodeType
                && StringUtils.isNotBlank(mappingCacheVo.getCurDataSheetIndex())
                && mappingCacheVo.getSuperRelationField() == -1) {
            return superTips;
        }
        return "";
    }

    /**
     * True as soon as one of the ids has a cached sheet choice; an empty list or uncached ids give
     * false.
     */
    private boolean lowerNodeChooseIndex(List<Integer> ids) {
        for (int id : ids) {
            MulFieldMappingCacheVo subEntryCache =
                    MulImportStepPluginUtil.getCurrentNodeCacheInfo(this.getView(), String.valueOf(id));
            if (null != subEntryCache && StringUtils.isNotBlank(subEntryCache.getCurDataSheetIndex())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断页面上实体的所有字段是否完全映射
     *
     * @param mappingCacheVo vo
     * @return 是 字段已全部映射
     */
    private boolean checkAllFieldMapping(MulFieldMappingCacheVo mappingCacheVo) {
        // Returns false on the first unmapped field; an empty list counts as fully mapped.
        List<MulOneFieldMappingVo> oneFieldMappingVos = mappingCacheVo.getOneFieldMappingVos();
        for (MulOneFieldMappingVo oneFieldMappingVo : oneFieldMappingVos) {
            if (!oneFieldMappingVo.isMapping()) {
                return false;
            }
        }
        return true;
    }

    /**
     * init supplies fresh contexts, so each call rebuilds preview data from scratch. Nodes are
     * grouped by main entity and visited in cached order. Within a group, a node is used only if
     * it is cached, has a sheet, and its parent is the last node used, which starts at 0. For
     * example, with head 1 (parent 0), entry 2 (parent 1), sub-entry 3 (parent 2) and entry 4
     * (parent 1), nodes 1, 2 and 3 are used and 4 is not, because the last one used is 3. A
     * skipped node also stops its descendants.
     */
    private void cacheCustomEntryElement() {
        init();

        MulImportPreviewResolveService previewService = new MulImportPreviewResolveService(mulImportContext, previewContext);
        List<MulNodeDetailVo> mulTreeNodeVos = MulImportStepPluginUtil.getTreeNodeVoFromPageCache(this.getView().getPageCache());
        // 根据实体名称分类
        Map<String, List<MulNodeDetailVo>> nodeMap =
                mulTreeNodeVos.stream().collect(Collectors.groupingBy(MulNodeDetailVo::getMainTypeName, LinkedHashMap::new, Collectors.toList()));
        // 构造每个实体的预览数据
        String currentSheetName = null;
        int currentSheetIndex = -1;
        List<PreviewResolveParam> previewResolveParams = new ArrayList<>();
        for (Map.Entry<String, List<MulNodeDetailVo>> entryNodeVoEntry : nodeMap.entrySet()) {
            // 标志位
            int lastResolveRowId = 0;
            for (MulNodeDetailVo entryNode : entryNodeVoEntry.getValue()) {
                int currentNodeSeq = entryNode.getRowId();
                MulFieldMappingCacheVo mulFieldMappingCacheVo =
                        MulImportStepPluginUtil.getCurrentNodeCacheInfo(this.getView(), String.valueOf(currentNodeSeq));
                // 拿到当前行数据，判断当前行能否使用
                if (mulFieldMappingCacheVo == null) {
                    continue;
                }
                // 判断导入的sheet页是否为空
                String curDataSheetIndex = mulFieldMappingCacheVo.getCurDataSheetIndex();
                if (StringUtils.isBlank(curDataSheetIndex)) {
                    continue;
                }
                // 判断此次是否为连续行
                int parentRowId = entryNode.getParentRowId();
                if (parentRowId != lastResolveRowId) {
                    continue;
                }
                // 记录本次解析的节点
                lastResolveRowId = entryNode.getRowId();
                currentSheetIndex = Integer.parseInt(mulFieldMappingCacheVo.getCurDataSheetIndex());
                currentSheetName = MulImportStepPluginUtil.getSheetNameByValue(this.getView(), currentSheetIndex);
                int subContactFieldCol = mulFieldMappingCacheVo.getLowerRelationField();
                int parentContactFieldCol = mulFieldMappingCacheVo.getSuperRelationField();
                // 读取设定的起始行
                int startRow = -1;
                // The start row comes from the earlier step's entry at the node's row id; a blank
                // value gives -1.
                Object startRowObj = this.getView().getModel().getValue("startrow", currentNodeSeq);
                if (!ObjectUtils.isEmpty(startRowObj)) {
                    startRow = Integer.parseInt(startRowObj.toString());
                }
                List<Integer> colIndexs = buildHeadFields(mulFieldMappingCacheVo);
                // 表示本次可以参与构造预览数据
                previewResolveParams.add(new PreviewResolveParam(colIndexs, entryNode.getNodeType(), currentSheetIndex,
                        currentSheetName, startRow, parentContactFieldCol, subContactFieldCol));
            }
        }
        // 解析并缓存预览数据
        previewService.cacheShowData(previewResolveParams);
        // Preview columns gathered by buildHeadFields across all used nodes are cached once, after
        // resolving.
        List<MulDynamicColElement> headFields = previewContext.getHeadFields();
        cacheEntryElement(headFields, mulImportContext.getView());
    }

    /**
     * Only mapped fields count. For each one, a text column keyed by the field number with dots
     * replaced by underscores is appended to the shared preview head list; for example,
     * 'org.number' becomes 'org_number'. The mapped sheet column index is added to the returned
     * list in the same order, so it lines up with the columns this call appended.
     */
    private List<Integer> buildHeadFields(MulFieldMappingCacheVo mulFieldMappingCacheVo) {
        List<Integer> colIndexs = new ArrayList<>(8);
        // 预览区进行展示的表头
        List<MulOneFieldMappingVo> fields = mulFieldMappingCacheVo.getOneFieldMappingVos();
        List<MulDynamicColElement> headFields = previewContext.getHeadFields();
        for (MulOneFieldMappingVo field : fields) {
            // 未进行字段映射，预览界面不进行展示
            if (StringUtils.isBlank(field.getExcelField())) {
                continue;
            }
            // 落地字段编码
            MulFieldInfo fieldInfo = field.getFieldInfo();
            String fieldNumber = fieldInfo.getNumber();
            fieldNumber = fieldNumber.replace(".", "_");
            headFields.add(new MulDynamicColTextElement(fieldNumber, fieldInfo.getName()));
            colIndexs.add(Integer.parseInt(field.getExcelField()));
        }
        return colIndexs;
    }

    /**
     * Reads the uploaded file path cached under mul_import_file_path and opens it as an XLSX
     * context for the inherited mulImportContext, named with the cached filename. previewContext
     * is recreated empty.
     */
    protected void init() {
        String path = this.getPageCache().get("mul_import_file_path");
        mulImportContext = new MulImportContext(path, ExcelTypeEnum.XLSX, this.getView(), null);
        mulImportContext.setFileName(this.getView().getPageCache().get("filename"));
        previewContext = new MulImportPreviewContext();
    }

    /**
     * The head column list is wrapped as the import_result_entry element and stored
     * Base64-serialised under entry_element.
     */
    protected void cacheEntryElement(List<MulDynamicColElement> elementList, IFormView view) {
        // entry id
        MulDynamicColEntryElement entryElement = new MulDynamicColEntryElement(ENTRY_ID);
        entryElement.setItems(elementList);
        IPageCache pageCache = view.getPageCache();
        pageCache.put("entry_element", SerializationUtils.serializeToBase64(entryElement));
    }

    /**
     * Nothing happens when no tree nodes are cached. An update loads the scheme by, in turn, the
     * id in schemeParam (or the newly created id when that id is blank), the chosen scheme id, or
     * the newly created id, and it logs and stops when none exists. A new scheme gets a coded
     * number, status A, the current user and the enable flag.
     */
    protected void saveMulImportScheme(String schemeName, String schemeDesc, boolean isUpdate) {
        // 如果为保存方案，则取缓存中所有节点信息
        List<MulNodeDetailVo> mulTreeNodeVos = MulImportStepPluginUtil.getTreeNodeVoFromPageCache(this.getView().getPageCache());
        if (CollectionUtils.isEmpty(mulTreeNodeVos)) {
            return;
        }
        DynamicObject mainDynamicObject = null;
        if (isUpdate) {
            Map<String, Object> schemeParam = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("schemeParam");
            if (MapUtils.isNotEmpty(schemeParam)) {
                Object id = schemeParam.get("id");
                if (StringUtils.isBlank(id)) {
                    id = getView().getPageCache().get("mul_import_scheme_new_create_id");
                }
                mainDynamicObject = BusinessDataServiceHelper.loadSingle(id, "bos_multi_import_scheme");
            } else if (StringUtils.isNotBlank(getView().getPageCache().get("mul_import_choose_scheme_id"))) {
                String id = getView().getPageCache().get("mul_import_choose_scheme_id");
                mainDynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(id), "bos_multi_import_scheme");
            } else {
                if (StringUtils.isNotBlank(getView().getPageCache().get("mul_import_scheme_new_create_id"))) {
                    String id = getView().getPageCache().get("mul_import_scheme_new_create_id");
                    mainDynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(id), "bos_multi_import_scheme");
                } else {
                    log.error("update scheme get scheme param is empty");
                    return;
                }
            }

        } else {
            mainDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_multi_import_scheme", false, OperateOption.create());
            String number = getNumber(false, mainDynamicObject);
            mainDynamicObject.set("number", number);
            mainDynamicObject.set("name", schemeName);
            mainDynamicObject.set("schemedesc", schemeDesc);
            mainDynamicObject.set("status", "A");
            mainDynamicObject.set("creator", RequestContext.get().getCurrUserId());
            mainDynamicObject.set("enable", "1");
        }
        // These header values are written on both paths. mul_import_scheme_save is set to 1 in the
        // page cache once a save starts.
        mainDynamicObject.set("firstimportform", getModel().getValue("firstimportsheetcombo"));

        // 将基础资料多选控件的值转换为id数组
        this.resetMulBaseData();
        mainDynamicObject.set("mulbasedatafield", getModel().getValue("mulbasedatafield"));
        mainDynamicObject.set("filepath", getView().getPageCache().get("mul_import_file_path"));
        getView().getPageCache().put("mul_import_scheme_save", "1");
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        // Only the first attachment's name and size are recorded.
        if (CollectionUtils.isNotEmpty(attachmentPanel.getAttachmentData())) {
            Map<String, Object> attachInfo = (Map<String, Object>) attachmentPanel.getAttachmentData().get(0);
            mainDynamicObject.set("filename", attachInfo.get("name"));
            mainDynamicObject.set("filesize", attachInfo.get("size"));
        }
        DynamicObjectCollection entryDynamicObjects = mainDynamicObject.getDynamicObjectCollection("setentryentity");
        // An update empties the node entries first, so the saved scheme holds exactly the current
        // nodes.
        if (isUpdate) {
            entryDynamicObjects.clear();
        }
        // Nodes without a cache entry are not saved. Per-node settings come from the earlier
        // step's entry at the node id stored in the cache. An unchosen sheet is saved as -1, which
        // schemeNotChanged later compares against.
        for (MulNodeDetailVo mulNodeDetailVo : mulTreeNodeVos) {
            MulFieldMappingCacheVo cacheVo =
                    MulImportStepPluginUtil.getCurrentNodeCacheInfo(this.getView(), String.valueOf(mulNodeDetailVo.getRowId()));
            if (null == cacheVo) {
                continue;
            }
            DynamicObject entryDynamicObject = new DynamicObject(entryDynamicObjects.getDynamicObjectType());
            entryDynamicObject.set("mainnumber", mulNodeDetailVo.getMainTypeName());
            entryDynamicObject.set("entitynumber", mulNodeDetailVo.getNodeNumber());
            entryDynamicObject.set("detailsheet",
                    StringUtils.isNotBlank(cacheVo.getCurDataSheetIndex()) ? cacheVo.getCurDataSheetIndex() : -1);
            if (StringUtils.isNotBlank(cacheVo.getCurrentNode())) {
                int nodeId = Integer.parseInt(cacheVo.getCurrentNode());
                entryDynamicObject.set("importtype", getModel().getValue("importtypechoose", nodeId));
                entryDynamicObject.set("datareplacenumber", getModel().getValue("datareplacevalue", nodeId));
                entryDynamicObject.set("datareplacename", getModel().getValue("datareplacevalueshow", nodeId));
                entryDynamicObject.set("startrow", getModel().getValue("startrow", nodeId));
                entryDynamicObject.set("startcol", getModel().getValue("startcolumn", nodeId));
            } else {
                log.error("step three get node id from cache is empty");
            }

            entryDynamicObject.set("lowerconcatefield", cacheVo.getLowerRelationField());
            entryDynamicObject.set("superconcatefield", cacheVo.getSuperRelationField());
            entryDynamicObject.set("nodeid", mulNodeDetailVo.getRowId());
            entryDynamicObject.set("pnodeid", mulNodeDetailVo.getParentRowId());
            entryDynamicObject.set("nodetype", mulNodeDetailVo.getNodeType());
            entryDynamicObject.set("sheetname", cacheVo.getCurDataSheetName());
            entryDynamicObjects.add(entryDynamicObject);
            // Header names are fetched so each mapping can store the header text of its column
            // next to the index.
            List<String> headColumn = MulImportStepPluginUtil.getHeadColumn(this.getView(), String.valueOf(mulNodeDetailVo.getRowId()));
            DynamicObjectCollection subEntryDynamicObjects = entryDynamicObject.getDynamicObjectCollection("subentryentity");
            List<MulOneFieldMappingVo> mulOneFieldMappingVos = cacheVo.getOneFieldMappingVos();
            for (MulOneFieldMappingVo oneFieldMappingVo : mulOneFieldMappingVos) {
                String excelFiled = oneFieldMappingVo.getExcelField();
                DynamicObject subEntryDynamicObject = new DynamicObject(subEntryDynamicObjects.getDynamicObjectType());
                subEntryDynamicObject.set("entityfieldnumber", oneFieldMappingVo.getFieldInfo().getNumber());
                subEntryDynamicObject.set("entityfieldname", oneFieldMappingVo.getFieldInfo().getName());
                subEntryDynamicObject.set("ismapping", oneFieldMappingVo.isMapping() ? 1 : 0);
                // Unmapped fields are stored with excelfield -1, the value fillValue2Entry skips
                // when restoring. The header name is stored only when the index falls inside the
                // header list; for example, column 5 with 4 headers stores none.
                subEntryDynamicObject.set("excelfield", StringUtils.isNotBlank(excelFiled) ? excelFiled : -1);
                if (StringUtils.isNotBlank(excelFiled) && CollectionUtils.isNotEmpty(headColumn) && headColumn.size() > Integer.parseInt(excelFiled)) {
                    subEntryDynamicObject.set("excelfieldname", headColumn.get(Integer.parseInt(excelFiled)));
                }
                subEntryDynamicObject.set("basedatatype", oneFieldMappingVo.getFieldInfo().getType());
                if (null != oneFieldMappingVo.getFieldInfo().getFieldType()) {
                    subEntryDynamicObject.set("fieldtype", oneFieldMappingVo.getFieldInfo().getFieldType().getType());
                }
                subEntryDynamicObject.set("propseq", oneFieldMappingVo.getFieldInfo().getPropSeq().getSeq());
                subEntryDynamicObjects.add(subEntryDynamicObject);
            }
        }
        // On a first save, the new primary key is cached so later updates in this page load that
        // same scheme.
        Object[] result = SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
        if (!isUpdate && null != result && result[0] instanceof DynamicObject) {
            getView().getPageCache().put("mul_import_scheme_new_create_id", ((DynamicObject) result[0]).getPkValue().toString());
        }
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MulImportSchemePlugin_3", "bos-import"));
    }

    /**
     * Replaces the multi-select base data value with an array of fbasedataid_id strings, one per
     * selected row, so the value can be stored on the scheme. Values of any other type are left
     * unchanged.
     */
    private void resetMulBaseData() {
        Object importDynColObj = getModel().getValue("mulbasedatafield");
        // 判断类型为基础资料多选控件
        if (importDynColObj instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataDynamicObjectCollection importDynCol = (MulBasedataDynamicObjectCollection) importDynColObj;
            String[] importDynIds = new String[importDynCol.size()];
            // 取多选控件中字段ID值
            for (int i = 0; i < importDynCol.size(); i++) {
                DynamicObject importDyn = (DynamicObject) importDynCol.get(i);
                importDynIds[i] = importDyn.getString("fbasedataid_id");
            }
            // 赋值给多选框
            getModel().setValue("mulbasedatafield", importDynIds);
        }
    }

    /**
     * Looks up the scheme code rule for the current org. isRead selects
     * CodeRuleServiceHelper.readNumber, which is used to show a number in the save form; otherwise
     * getNumber is used for the scheme being created.
     */
    private String getNumber(boolean isRead, DynamicObject dynamicObject) {
        CodeRuleInfo codeRuleInfo =
                CodeRuleServiceHelper.getCodeRule("bos_multi_import_scheme", dynamicObject, String.valueOf(RequestContext.get().getOrgId()));
        if (isRead) {
            return CodeRuleServiceHelper.readNumber(codeRuleInfo, dynamicObject);
        }
        return CodeRuleServiceHelper.getNumber(codeRuleInfo, dynamicObject);
    }

    /**
     * Opens the save form modally, passing a number read from the code rule and the executeImport
     * flag. The form's close is routed to closedCallBack as show_scheme_save, which saves a new
     * scheme.
     */
    protected void showSaveSchemeForm(boolean executeImport) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_multi_import_scheme", true, OperateOption.create());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("bos_mulimport_scheme_save");
        showParameter.setCustomParam("number", getNumber(true, dynamicObject));
        showParameter.setCustomParam("executeImport", executeImport);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "show_scheme_save"));
        this.getView().showForm(showParameter);

    }

    // 缓存方案中的所有节点信息 id/key 并获取本次选择的方案
    private void initSchemeNodeMap() {
        // Loads the node-to-scheme-entry map only when it is cached; otherwise a map from an
        // earlier call stays in place. currentSchemeDyn is refreshed from getSchemeInfo on every
        // call.
        String mapCache = this.getView().getPageCache().get("mul_import_scheme_node_map");
        if (StringUtils.isNotBlank(mapCache)) {
            this.schemeNodeMap = SerializationUtils.fromJsonString(mapCache, Map.class);
        }
        this.currentSchemeDyn = getSchemeInfo();
    }

    /**
     * 自动匹配导入方案中方案内容
     *
     * @param nodeId 当前选择的节点ID
     * @return 方案
     */
    private DynamicObject getCurrentNodeInfoFromScheme(String nodeId) {
        // Finds the scheme entry whose id equals the one mapped to this node id. Returns null when
        // there is no scheme, no map, no mapping for the node or no matching entry.
        if (null != this.currentSchemeDyn && null != this.schemeNodeMap) {
            DynamicObjectCollection entryCollection = this.currentSchemeDyn.getDynamicObjectCollection("setentryentity");
            for (DynamicObject dynamicObject : entryCollection) {
                if (null != schemeNodeMap.get(nodeId) && dynamicObject.getLong("id") == schemeNodeMap.get(nodeId)) {
                    return dynamicObject;
                }
            }
        }
        return null;
    }

    /**
     * Writes a mapping hint into mapdesc only for field types 1, 3, 4 and 5; other types return ''
     * and reset the group key. For types 1, 3 and 4 the key is the number before the first dot, so
     * rows 'org.id', 'org.number' and 'org.name' get one hint, on the first row. For type 5, the
     * related field is returned and the next row's number is compared to it: start row s related
     * to e writes the hint and returns e, then row e sees e and skips.
     */
    private String setMappingDesc(MulFieldTypeEnum mulFieldTypeEnum, String fieldNumber, String fieldName,
        String lastSpecialField, int currentNode, String relationField) {
        String currentSpecialField;
        int fieldType = mulFieldTypeEnum.getType();
        if (fieldType != 1 && fieldType != 3 && fieldType != 4 && fieldType != 5) {
            return "";
        }
        String message;
        if (fieldType == 1) {

            String[] fieldNumbers = fieldNumber.split("\\.");
            currentSpecialField = fieldNumbers[0];
            if (lastSpecialField.equals(currentSpecialField)) {
                return lastSpecialField;
            }
            message = ResManager.loadKDString("若需导入%1$s，%2$s.内码、%3$s.编码和%4$s.名称需至少映射一个。", "MulImportStepPlugin_19", "bos-import");
            message = String.format(message, fieldName, fieldName, fieldName, fieldName);
        } else if (fieldType == 3) {
            String[] fieldNumbers = fieldNumber.split("\\.");
            currentSpecialField = fieldNumbers[0];
            if (lastSpecialField.equals(currentSpecialField)) {
                return lastSpecialField;
            }
            message = ResManager.loadKDString("若需导入%1$s，%2$s需至少映射一种语言。", "MulImportStepPlugin_20", "bos-import");
            message = String.format(message, fieldName, fieldName);
        } else if (fieldType == 4) {
            String[] fieldNumbers = fieldNumber.split("\\.");
            currentSpecialField = fieldNumbers[0];
            if (lastSpecialField.equals(currentSpecialField)) {
                return lastSpecialField;
            }
            message = ResManager.loadKDString("若需导入%1$s，%2$s和%3$s_详情需至少映射一个。", "MulImportStepPlugin_21", "bos-import");
            message = String.format(message, fieldName, fieldName, fieldName);
        } else{
            currentSpecialField = relationField;
            if (lastSpecialField.equals(fieldNumber)) {
                return lastSpecialField;
            }
            // Text after the last dot of the real name is dropped for the hint; for example,
            // 'Period.start' gives 'Period'.
            String fieldNameDeal = fieldName.substring(0, fieldName.lastIndexOf("."));
            message = ResManager.loadKDString("若需导入%1$s，%2$s.开始和%3$s.结束需都要映射。", "MulImportStepPlugin_22", "bos-import");
            message = String.format(message, fieldNameDeal, fieldNameDeal, fieldNameDeal);

        }

        // The hint is written only on the group's first row, the one that passed the checks above.
        this.getModel().setValue("mapdesc", message, currentNode);
        return currentSpecialField;

    }

    /**
     * Compares the earlier step's start row, start column and sheet choice at the node's row with
     * the scheme entry. The sheet is compared as text against the stored int, so '2' matches 2. A
     * null scheme or any null value counts as changed.
     */
    private boolean schemeNotChanged(DynamicObject schemeObject, int nodeId) {
        if (null == schemeObject) {
            return false;
        }

        Object startRow = getModel().getValue("startrow", nodeId);
        Object startCol = getModel().getValue("startcolumn", nodeId);
        Object sheet = getModel().getValue("detailsheetchoose", nodeId);

        return null != startRow && startRow.equals(schemeObject.get("startrow")) && null != startCol
                && startCol.equals(schemeObject.get(SCHEME_STARTCOLUMN)) && null != sheet
                && sheet.equals(String.valueOf(schemeObject.getInt("detailsheet")));
    }

    /**
     * Finds the node in the cached tree JSON to confirm it exists, then sends a partial update
     * that sets either the suffix icon or an empty icon list. An unknown node changes nothing.
     */
    private void setIconForTree(String nodeId, boolean addIcon) {
        String treeNodeInfo = this.getView().getPageCache().get("mul_import_tree_cache");
        List<TreeNode> roots = SerializationUtils.fromJsonStringToList(treeNodeInfo, TreeNode.class);
        TreeNode currentNode = findNodeById(nodeId, roots);
        if (null != currentNode) {
            TreeView treeView = this.getView().getControl("entitychoosetree");
            List<TreeNodePartialVariables> nodeVariables = new ArrayList<>(1);
            TreeNodePartialVariables treeNodePartialVariables = new TreeNodePartialVariables();
            if (addIcon) {
                treeNodePartialVariables.setSuffixIconProps(getSuffixIconProps());
            } else {
                treeNodePartialVariables.setSuffixIconProps(getEmptySuffixIconProps());
            }
            treeNodePartialVariables.setId(currentNode.getId());
            nodeVariables.add(treeNodePartialVariables);

            treeView.updateNodeProps(nodeVariables);

        }
    }

    /**
     * Checks every node of a level before descending, then recurses into each child list in turn.
     * Returns the first match, or null.
     */
    private TreeNode findNodeById(String nodeId, List<TreeNode> roots) {
        TreeNode findNode = null;
        findNode = roots.stream().filter(node -> node.getId().equals(nodeId)).findFirst().orElse(null);

        if (null != findNode) {
            return findNode;
        } else {
            for (TreeNode treeNode : roots) {
                if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                    TreeNode subNode = findNodeById(nodeId, treeNode.getChildren());
                    if (null != subNode) {
                        return subNode;
                    }
                }
            }
            return null;
        }
    }

    /**
     * A new icon id is generated on every call, so each node gets its own icon object.
     */
    private SuffixIconProps getSuffixIconProps() {
        SuffixIconProps suffixIconProps = new SuffixIconProps();
        SuffixIcon suffixIcon = new SuffixIcon();
        suffixIcon.setColor("#FF991C");
        suffixIcon.setId(ID.genStringId());
        suffixIcon.setName("kdfont-jinggao");
        List<SuffixIcon> suffixIcons = new ArrayList<>(1);
        suffixIcons.add(suffixIcon);
        suffixIconProps.setSuffixIcons(suffixIcons);
        suffixIconProps.setSuffixIconShowType(1);
        return suffixIconProps;
    }

    /**
     * Empty icon list with the same show type, used to remove a node's icon.
     */
    private SuffixIconProps getEmptySuffixIconProps() {
        SuffixIconProps suffixIconProps = new SuffixIconProps();
        List<SuffixIcon> suffixIcons = new ArrayList<>();
        suffixIconProps.setSuffixIcons(suffixIcons);
        suffixIconProps.setSuffixIconShowType(1);
        return suffixIconProps;
    }

    /**
     * Decides whether a node starts with the suffix icon, that is, whether it lacks a relation
     * field it needs. A node cache wins, and the fields needed per nodeLevel are checked for -1.
     * Otherwise a scheme entry whose nodeid matches is checked the same way, and a scheme without
     * such an entry shows the icon. With neither, every node except level NOT_NODE shows it, since
     * nothing has been chosen yet.
     */
    private boolean initTreeSetIcon(String nodeId) {
        MulFieldMappingCacheVo mulFieldMappingCacheVo = MulImportStepPluginUtil.getCurrentNodeCacheInfo(this.getView(), nodeId);
        int nodeLevel = nodeLevel(Integer.parseInt(nodeId));
        DynamicObject schemeInfo = this.getSchemeInfo();
        // 先从缓存中捞数据，有缓存信息icon根据缓存信息进行设定
        if (null != mulFieldMappingCacheVo) {
            if (nodeLevel == HAS_NEXT) {
                return mulFieldMappingCacheVo.getLowerRelationField() == -1;
            } else if (nodeLevel == HAS_ALL) {
                return mulFieldMappingCacheVo.getLowerRelationField() == -1 || mulFieldMappingCacheVo.getSuperRelationField() == -1;
            } else if (nodeLevel == HAS_PREV) {
                return mulFieldMappingCacheVo.getSuperRelationField() == -1;
            } else {
                return false;
            }
        }
        // 缓存信息为null，从方案中匹配当前信息的下拉框数据
        if (null != schemeInfo) {
            DynamicObjectCollection schemeEntityCol = schemeInfo.getDynamicObjectCollection("setentryentity");
            for (DynamicObject schemeEntity : schemeEntityCol) {
                // Scheme entries are matched here by their stored nodeid as text, not through
                // schemeNodeMap.
                if (nodeId.equals(schemeEntity.getString("nodeid"))) {
                    int lowerField = schemeEntity.getInt("lowerconcatefield");
                    int superField = schemeEntity.getInt("superconcatefield");
                    if (nodeLevel == HAS_NEXT) {
                        return lowerField == -1;
                    } else if (nodeLevel == HAS_ALL) {
                        return lowerField == -1 || superField == -1;
                    } else if (nodeLevel == HAS_PREV) {
                        return superField == -1;
                    } else {
                        return false;
                    }
                }
            }
            // 方案中未找到当前节点时显示提示图标
            return true;
        }
        return nodeLevel != NOT_NODE;
    }
}
