/*
 * Helpers for the multi-entity import step pages: they read sheet names, sheet header rows and the
 * entity tree from the page cache, turn them into combo items, save each tree node's field mapping
 * back into the cache, and open the import progress form. Sheet and header lists are stored as
 * JSON strings, and each combo item value is the string form of the entry's position in its list,
 * so a selected value maps back to a sheet name or column. Header data is read from the "_copy"
 * key when that key is non-blank, and from the base key otherwise. A node's field mapping is saved
 * under a key ending in the node id and read back by getCurrentNodeCacheInfo. Starting an import
 * is refused while the cached scheduled task is still running; otherwise the status keys are
 * cleared before the progress form opens.
 */
package kd.bos.mulimport.stepplugin.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.resolve.model.MulFieldInfo;
import kd.bos.mulimport.resolve.model.MulFieldMappingCacheVo;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportResolveTypeEnum;
import kd.bos.mulimport.resolve.model.MulNodeDetailVo;
import kd.bos.mulimport.resolve.model.MulNodeFieldMap;
import kd.bos.mulimport.resolve.model.MulOneFieldMappingVo;
import kd.bos.mulimport.resolve.model.MulSheetVo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.CollectionUtils;

public class MulImportStepPluginUtil {

    private static final Log log = LogFactory.getLog(MulImportStepPluginUtil.class);
    private static final String BOS_IMPORT = "bos-import";
    private static final String BOS_POPCOMBO = "bos_popcombo";
    private static final String BOS_POPCOMBO_MAXSELECT = "maxselect";
    private static final String IMPORT_MULTI_PROGRESS = "bos_multi_import_progress";
    /**
     * Of these page cache keys, removeCache clears every one except CACHE_KEY_IMPORT_RESULT_PK, so
     * a new run starts without the previous run's status, progress, error file or flags.
     */
    private static final String CACHE_KEY_PROGRESS = "Cache_Multi_Import_Progress";
    private static final String CACHE_KEY_IMPORT_RESULT_PK = "import_result_pk";
    private static final String CACHE_KEY_IMPORTSTATUS = "cache_key_importStatus";
    private static final String CACHE_KEY_HASIGNORESHEETNAME = "cache_key_hasIgnoreSheetName";
    private static final String CACHE_KEY_ErrorFile_Url = "cache_key_errorfile_url";
    private static final String CACHE_KEY_STATUS = "Cache_Multi_Import_Status";
    private static final String START_KEY = "CHECK_MUL_IMPORT_START_KEY";
    private static final String FINISHED_KEY = "CHECK_MUL_IMPORT_FINISHED_KEY";
    private static final String FAIL_KEY = "CHECK_MUL_IMPORT_FAIL_KEY";
    private static final String CACHE_KEY_MULTI_IMPORT_ENTITY_STATUS = "CACHE_MULTI_IMPORT_ENTITY_STATUS";
    private static final String CACHE_KEY_CHOOSE_FIRST_IMPORT = "chooseFirstImport";
    /**
     * Page cache key holding the scheduled task id that executeImport queries before it allows
     * another run; removeCache leaves it in place.
     */
    public static final String CACHEKEY_MUL_TASKID = "mul_import_taskid";

    /**
     * 创建sheet下拉框
     */
    public static void createSheetChooseCombo(IFormView formView, String comboName, List<ComboItem> comboItems) {
        // Replaces any existing items of the named combo with the given list.
        ComboEdit comboEdit = formView.getControl(comboName);
        comboEdit.setComboItems(comboItems);
    }

    public static List<ComboItem> getSheetComboItem(IFormView iFormView) {
        // Sheet names are cached as a JSON string array, and each item's value is the sheet's
        // position in that array, with blank names skipped.
        List<String> sheetList = SerializationUtils
                .fromJsonStringToList(iFormView.getPageCache().get("mul_import_sheet_name"), String.class);
        return getComboItemByList(sheetList);
    }

    public static String getSheetNameByValue(IFormView iFormView, int value) {
        // value is a position in the cached sheet list, as getComboItemByList produces, so it maps
        // straight back to the name; a value outside the list makes List.get throw.
        List<String> sheetList = SerializationUtils
                .fromJsonStringToList(iFormView.getPageCache().get("mul_import_sheet_name"), String.class);
        return sheetList.get(value);
    }

    /**
     * 根据excel抬头创建字段对应界面
     *
     * @param view
     * @param comboControlName
     * @param currentNode
     */
    public static void createMulPageComboByExcelHead(IFormView view, String comboControlName, String currentNode) {
        // cache的内容
        String cache = view.getPageCache().get("mul_import_sheet_head_copy");
        // A non-blank edited copy of the headers takes precedence over the original parsed
        // headers.
        if (StringUtils.isBlank(cache)) {
            cache = view.getPageCache().get("mul_import_sheet_head");
        }
        if (StringUtils.isNotEmpty(cache)) {
            // Node ids are numeric strings; a non-numeric id makes parseInt throw
            // NumberFormatException.
            int nodeId = Integer.parseInt(currentNode);
            // 转换成对象
            List<MulSheetVo> mulSheetVos = SerializationUtils.fromJsonStringToList(cache, MulSheetVo.class);
            if (CollectionUtils.isNotEmpty(mulSheetVos) || mulSheetVos.size() <= nodeId) {
                final int currentId = nodeId;
                // The sheet is matched by an entityRow equal to the node id, not by list position;
                // when none matches, the combo is left as it was.
                MulSheetVo currentSheetVo = mulSheetVos.stream().filter(item -> item.getEntityRow() == currentId)
                        .findFirst().orElse(null);
                if (null != currentSheetVo) {
                    List<String> sheetHeads = currentSheetVo.getHeadCells();
                    // Only the Excel column combo renames duplicate headers, and it does so in
                    // place on the freshly deserialized list, so the cached JSON string is not
                    // changed.
                    if (comboControlName.equals("excelfield")) {
                        // 处理重名的列
                        resetHeadName(sheetHeads);
                    }
                    ComboEdit comboEdit = view.getControl(comboControlName);
                    List<ComboItem> comboItemList = getComboItemByList(sheetHeads);
                    comboEdit.setComboItems(comboItemList);
                }
            } else {
                log.error("get sheet info error and cache is :" + cache);
            }
        } else {
            log.error("get cache mul_import_sheet_head is empty");
        }
    }

    /**
     * Counts how often each header text occurs, then appends the localized column template, filled
     * with the column letter, to every non-blank header that occurs more than once, so the labels
     * become distinct. Example: [Name, Code, Name] gives Name with column A, Code unchanged, Name
     * with column C. Blank duplicates and headers that occur once are left as they are.
     */
    private static void resetHeadName(List<String> sheetHeads) {
        // 查询重名的字段,对重名的字段做处理
        List<String> repeatList =
                sheetHeads.stream().collect(Collectors.toMap(e -> e, e -> 1, Integer::sum)).entrySet().stream()
                        .filter(e -> e.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(repeatList)) {
            String message =
                    ResManager.loadKDString("（Excel的%s列）", "MulImportStepPlugin_25", BOS_IMPORT);
            for (int i = 0; i < sheetHeads.size(); i++) {
                String sheet = sheetHeads.get(i);
                if (repeatList.contains(sheet) && !StringUtils.isBlank(sheet)) {
                    // i is zero-based, while getColumnReference expects a one-based column number.
                    String columnReference = getColumnReference(i + 1);
                    sheetHeads.set(i, sheet + String.format(message, columnReference));
                }
            }
        }
    }

    /**
     * 获取对应下拉列表对应的excel的列名
     *
     * @param columnNumber 列数（从1开始）
     * @return excel列名
     */
    private static String getColumnReference(int columnNumber) {
        // Converts a one-based column number to bijective base-26 letters, inserting each new
        // letter at the front; 65 is the code of A. Example 28: (28-1)%26 = 1 gives B, then
        // (28-1-1)/26 = 1, and (1-1)%26 = 0 gives A, so the result is AB. 26 gives Z alone, and
        // zero or a negative number gives an empty string.
        StringBuilder reference = new StringBuilder();
        while (columnNumber > 0) {
            int modulo = (columnNumber - 1) % 26;
            reference.insert(0, (char) (modulo + 65));
            columnNumber = (columnNumber - modulo - 1) / 26;
        }
        return reference.toString();
    }

    /**
     * 查找与实体名称相同的sheet名称，找不到时返回空串
     *
     * @param iFormView
     * @param entityName
     * @return
     */
    public static String matchSheetName(IFormView iFormView, String entityName) {
        List<String> sheetList = SerializationUtils
                .fromJsonStringToList(iFormView.getPageCache().get("mul_import_sheet_name"), String.class);
        // Uses an exact, case-sensitive match; the first equal name wins, and no match yields an
        // empty string rather than null.
        return sheetList.stream().filter(item -> item.equals(entityName)).findFirst().orElse("");
    }

    /**
     * 获取当前sheet所有的列
     *
     * @param iFormView
     * @param nodeId
     * @return
     */
    public static List<String> getHeadColumn(IFormView iFormView, String nodeId) {
        // cache的内容
        String cache = iFormView.getPageCache().get("mul_import_sheet_head_copy");
        if (StringUtils.isBlank(cache)) {
            cache = iFormView.getPageCache().get("mul_import_sheet_head");
        }
        List<MulSheetVo> mulSheetVos = SerializationUtils.fromJsonStringToList(cache, MulSheetVo.class);
        // entityRow is compared as a string with nodeId; when nothing matches, a new MulSheetVo is
        // used, so the result is whatever its default headCells value is.
        MulSheetVo currentSheet = mulSheetVos.stream().filter(item -> String.valueOf(item.getEntityRow()).equals(nodeId))
                .findFirst().orElseGet(MulSheetVo::new);
        return currentSheet.getHeadCells();
    }

    /**
     * 根据集合创建下拉集合
     *
     * @param values
     * @return
     */
    private static List<ComboItem> getComboItemByList(List<String> values) {
        List<ComboItem> comboItemList =  new ArrayList<>();
        // A blank entry gets no item but still uses up its index, so item values stay equal to
        // positions in the list: [A, blank, C] gives values 0 and 2.
        for (int i = 0; i < values.size(); i++) {
            if (!StringUtils.isBlank(values.get(i))){
                comboItemList.add(new ComboItem(new LocaleString(values.get(i)), String.valueOf(i)));
            }
        }
        return comboItemList;
    }

    public static int getSheetComboIndexByName(IFormView iFormView, String currentSheetName) {
        List<String> sheetList = SerializationUtils
                .fromJsonStringToList(iFormView.getPageCache().get("mul_import_sheet_name"), String.class);
        // Returns the first position whose name equals currentSheetName, or -1 when there is none;
        // this is the same value the sheet combo items carry.
        return IntStream.range(0, sheetList.size()).filter(i -> currentSheetName.equals(sheetList.get(i))).findFirst()
                .orElse(-1);
    }

    /**
     * 获取选择字段的FormShowParameter
     *
     * @return
     */
    public static FormShowParameter getShowParameter() {
        // The property picker opens as a modal with maxselect set to 1, which limits the user to a
        // single choice.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("选择属性", "ImportTemplatePlugin_5", BOS_IMPORT));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(BOS_POPCOMBO);
        showParameter.setCustomParam(BOS_POPCOMBO_MAXSELECT, 1);
        return showParameter;
    }

    /**
     * 获取界面缓存的树信息
     *
     * @param pageCache
     * @return
     */
    public static List<MulNodeDetailVo> getTreeNodeVoFromPageCache(IPageCache pageCache) {
        // Reads the reset tree mapping; a blank cache entry yields a new empty list rather than
        // null.
        String pageCacheStr = pageCache.get("mul_import_mulTreeNodeMapping_reset");
        if (StringUtils.isNotBlank(pageCacheStr)) {
            return SerializationUtils.fromJsonStringToList(pageCacheStr, MulNodeDetailVo.class);
        } else {
            return new ArrayList<>();
        }
    }

    public static List<MulNodeDetailVo> getAllTreeNodeVoFromPageCache(IPageCache pageCache) {
        // Reads the full tree mapping key instead; callers reach it by passing
        // containsNotMappingSheet as true.
        String pageCacheStr = pageCache.get("mul_import_mulTreeNodeMapping");
        if (StringUtils.isNotBlank(pageCacheStr)) {
            return SerializationUtils.fromJsonStringToList(pageCacheStr, MulNodeDetailVo.class);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 根据当前节点获取关联的子数据id
     *
     * @param currentIndex    当前节点id
     * @param pageCache       页面缓存
     * @param containsSubEntry 是否包含子分录
     * @param containsNotMappingSheet
     * @return
     */
    public static List<Integer> getLowerNodeIdByCurrentId(int currentIndex, IPageCache pageCache, boolean containsSubEntry, boolean containsNotMappingSheet) {
        // The flag chooses the full node list over the reset one; the rest of the method is the
        // same for both.
        List<MulNodeDetailVo> mulTreeNodeVos;
        if (containsNotMappingSheet){
            mulTreeNodeVos = getAllTreeNodeVoFromPageCache(pageCache);
        }else {
            mulTreeNodeVos = getTreeNodeVoFromPageCache(pageCache);
        }
        List<Integer> lowerNodeIds = new ArrayList<>();
        final MulNodeDetailVo mulNodeDetailVo =
                mulTreeNodeVos.stream().filter(item -> item.getRowId() == currentIndex).findFirst().orElse(null);
        if (null == mulNodeDetailVo) {
            return lowerNodeIds;
        }
        if (mulNodeDetailVo.getNodeType() == MulImportResolveTypeEnum.HEAD.getType()) { // 如果是父实体节点
            for (MulNodeDetailVo currentNode : mulTreeNodeVos) {
                // Matching is by mainTypeName, skipping any node whose rowId equals its own
                // parentRowId; parentRowId is not compared with currentIndex here, so every entry
                // and sub-entry of the same main type qualifies.
                if (currentNode.getMainTypeName().equals(mulNodeDetailVo.getMainTypeName())
                        && currentNode.getRowId() != currentNode.getParentRowId()) {
                    if (containsSubEntry) {
                        lowerNodeIds.add(currentNode.getRowId());
                    } else { // 不包含子分录，需要过滤掉子分录对应的节点
                        if (currentNode.getNodeType() == MulImportResolveTypeEnum.ENTRY.getType()) {
                            lowerNodeIds.add(currentNode.getRowId());
                        }
                    }
                }
            }
        }
        return lowerNodeIds;
    }

    /**
     * 根据分录id获取子分录id
     *
     * @param currentIndex
     * @param pageCache
     * @return
     */
    public static List<Integer> getSubEntryIdByEntryId(int currentIndex, IPageCache pageCache, boolean containsNotMappingSheet) {
        List<MulNodeDetailVo> mulTreeNodeVos;
        if (containsNotMappingSheet){
            mulTreeNodeVos = getAllTreeNodeVoFromPageCache(pageCache);
        }else {
            mulTreeNodeVos = getTreeNodeVoFromPageCache(pageCache);
        }
        List<Integer> lowerNodeIds = new ArrayList<>();
        final MulNodeDetailVo mulNodeDetailVo =
                mulTreeNodeVos.stream().filter(item -> item.getRowId() == currentIndex).findFirst().orElse(null);
        if (null == mulNodeDetailVo) {
            return lowerNodeIds;
        }
        // Only an entry node can own sub-entries here; head or sub-entry ids yield an empty list.
        if (mulNodeDetailVo.getNodeType() == MulImportResolveTypeEnum.ENTRY.getType()) {
            for (MulNodeDetailVo currentNode : mulTreeNodeVos) {
                // A sub-entry must share the main type name and name this entry as its direct
                // parent.
                if (currentNode.getMainTypeName().equals(mulNodeDetailVo.getMainTypeName())
                        && currentNode.getRowId() != currentNode.getParentRowId()
                        && currentNode.getParentRowId() == currentIndex) {
                    if (currentNode.getNodeType() == MulImportResolveTypeEnum.SUB_ENTRY.getType()) {
                        lowerNodeIds.add(currentNode.getRowId());
                    }
                }
            }
        }
        return lowerNodeIds;
    }

    /**
     * 是否首次点击树节点事件
     *
     * @param iFormView
     * @return
     */
    public static boolean notFirstClickNode(IFormView iFormView) {
        // Any non-empty last-node id in the page cache means a tree node was clicked earlier.
        String lastNodeId = iFormView.getPageCache().get("mul_import_last_tree_node_id");
        return StringUtils.isNotEmpty(lastNodeId);
    }

    /**
     * 获取当前节点的对应缓存信息
     *
     * @param iFormView
     * @return
     */
    public static MulFieldMappingCacheVo getCurrentNodeCacheInfo(IFormView iFormView, String nodeId) {
        // Returns what cacheTreeInfo stored for this node, or null when nothing has been saved
        // yet.
        String cache = iFormView.getPageCache().get("mul_import_mul_field_mapping_" + nodeId);
        if (StringUtils.isNotEmpty(cache)) {
            return SerializationUtils.fromJsonString(cache, MulFieldMappingCacheVo.class);
        }
        return null;
    }

    /**
     * 保存上一次点击的树结构的缓存信息
     *
     * @param iFormView
     */
    public static void cacheBeforeTreeInfo(IFormView iFormView, final IDataModel iDataModel) {
        // Saves the mapping of the node whose id the last-node key holds at call time, using the
        // field list cached for that node.
        if (notFirstClickNode(iFormView)) { // 非首次点击树节点
            String cache = iFormView.getPageCache().get("mul_import_allFields4CurrentNode");
            if (StringUtils.isNotEmpty(cache)) {
                MulNodeFieldMap mulNodeFieldMap = SerializationUtils.fromJsonString(cache, MulNodeFieldMap.class);
                List<MulFieldInfo> fieldInfos = mulNodeFieldMap.getMulFieldInfoList();
                String lastNodeId = iFormView.getPageCache().get("mul_import_last_tree_node_id");
                if (StringUtils.isNotEmpty(lastNodeId) && CollectionUtils.isNotEmpty(fieldInfos)) {
                    // 判断是否有选择sheet
                    Object currentChooseSheet = iDataModel.getValue("detailsheetchoose", Integer.parseInt(lastNodeId));
                    if (!ObjectUtils.isEmpty(currentChooseSheet)) { // 有对应的sheet关联关系，可以做映射关系缓存
                        cacheTreeInfo(lastNodeId, iFormView, iDataModel, fieldInfos);
                    }
                }
            }
        }
    }

    /**
     * 缓存当前点击的树信息
     *
     * @param iFormView 当前页面容器
     * @param fieldInfos 当前字段信息
     * @param model 当前数据模型
     * @param currentNode 当前节点Id，为空时取上次点击树结构的节点Id
     */
    public static void cacheCurrentTreeInfo(String currentNode, IFormView iFormView, final IDataModel model, List<MulFieldInfo> fieldInfos) {
        // Falls back to the last clicked node id and to the cached field list, so callers may pass
        // an empty node id or an empty field list.
        if (StringUtils.isEmpty(currentNode)) {
            currentNode = iFormView.getPageCache().get("mul_import_last_tree_node_id");
        }
        if (CollectionUtils.isEmpty(fieldInfos)) {
            MulNodeFieldMap mulNodeFieldMap = SerializationUtils.fromJsonString(iFormView.getPageCache().get("mul_import_allFields4CurrentNode"), MulNodeFieldMap.class);
            fieldInfos = mulNodeFieldMap.getMulFieldInfoList();
        }
        if (StringUtils.isNotEmpty(currentNode) && CollectionUtils.isNotEmpty(fieldInfos)) {
            cacheTreeInfo(currentNode, iFormView, model, fieldInfos);
        }
    }

    /**
     * 缓存树信息到界面
     *
     * @param nodeId
     * @param iFormView
     * @param model 当前数据模型
     * @param fieldInfos
     */
    private static void cacheTreeInfo(String nodeId, IFormView iFormView, final IDataModel model, List<MulFieldInfo> fieldInfos) {
        // 获取字段映射分录
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("fieldmapppingentry");
        // Row i of the field mapping entry is paired with fieldInfos.get(i), so nothing is cached
        // unless both lists have the same length.
        if (CollectionUtils.isNotEmpty(fieldInfos) && dynamicObjects.size() == fieldInfos.size()) {
            Object currentSheetIndex = model.getValue("entitysheetrelation");
            Object currentSheetName = model.getValue("entitysheetrelationshow");
            // Empty sheet index and name become empty strings, and an empty relation column
            // becomes -1 below, so the cached object gets a value in each of these slots.
            String currentSheetIndexStr = ObjectUtils.isEmpty(currentSheetIndex) ? "" : String.valueOf(currentSheetIndex);
            String currentSheetNameStr = ObjectUtils.isEmpty(currentSheetName) ? "" : String.valueOf(currentSheetName);
            Object lowerRelationField = model.getValue("withlowerrelation");
            int lowerRelationFieldCol = ObjectUtils.isEmpty(lowerRelationField) ? -1 : Integer.parseInt(lowerRelationField.toString());
            Object superRelationField = model.getValue("withsuperrelation");
            int superRelationFieldCol = ObjectUtils.isEmpty(superRelationField) ? -1 : Integer.parseInt(superRelationField.toString());
            MulFieldMappingCacheVo fieldMappingCacheVo = new MulFieldMappingCacheVo(currentSheetIndexStr, currentSheetNameStr, nodeId, lowerRelationFieldCol, superRelationFieldCol);
            List<MulOneFieldMappingVo> fieldMappingVos = new ArrayList<>(dynamicObjects.size());
            for (int i = 0; i < dynamicObjects.size(); i++) {
                final DynamicObject dynamicObject = dynamicObjects.get(i);
                MulOneFieldMappingVo oneFieldMappingVo = new MulOneFieldMappingVo();
                // ismapping is read as a string, and only "1" counts as mapped.
                oneFieldMappingVo.setMapping("1".equals(dynamicObject.getString("ismapping")));
                oneFieldMappingVo.setExcelField(dynamicObject.getString("excelfield"));
                oneFieldMappingVo.setFieldInfo(fieldInfos.get(i));
                fieldMappingVos.add(oneFieldMappingVo);
            }
            fieldMappingCacheVo.setOneFieldMappingVos(fieldMappingVos);
            // 缓存当前节点映射关系的数据
            iFormView.getPageCache().put("mul_import_mul_field_mapping_" + nodeId, SerializationUtils.toJsonString(fieldMappingCacheVo));
        }
    }

    /**
     * 根据树container从缓存中获取实际实体名称
     *
     * @param pageCache
     * @param dynamicObjectCollection
     * @return
     */
    public static Map<Integer, String> getEntityNameByTreeIdFromCache(IPageCache pageCache, DynamicObjectCollection dynamicObjectCollection) {
        // Builds dotted entity paths keyed by row index: a head node keeps its importentity name,
        // and any other node prefixes the path of its parentRowId. Example: row 0 head order, row
        // 1 lines with parent 0, row 2 details with parent 1 gives order, order.lines and
        // order.lines.details. This needs each parent to come before its children and parentRowId
        // to equal a row index.
        Map<Integer, String> names = new LinkedHashMap<>();
        int size = dynamicObjectCollection.size();
        // 获取未重置的树节点数据
        List<MulNodeDetailVo> mulTreeNodeVos = getAllTreeNodeVoFromPageCache(pageCache);
        // Rows and cached nodes are paired by position, so fewer cached nodes than rows yields an
        // empty map.
        if (mulTreeNodeVos.size() < size) {
            return names;
        }
        for (int i = 0; i < size; i++) {
            MulNodeDetailVo mulNodeDetailVo = mulTreeNodeVos.get(i);
            String currentName = dynamicObjectCollection.get(i).getString("importentity");
            if (mulNodeDetailVo.getNodeType() == MulImportResolveTypeEnum.HEAD.getType()) { // 如果当前节点是父实体
                names.put(i, currentName);
            } else { // 子实体或子分录
                names.put(i, names.get(mulNodeDetailVo.getParentRowId()) + "." + currentName);
            }
        }
        return names;
    }

    public static void executeImport(List<MulImportDataMappingRule> rules, IFormView view) {
        // 如果当前任务还没结束，则提示等待，而不开始下一次导入
        String taskId = view.getPageCache().get(CACHEKEY_MUL_TASKID);
        // The previous task is looked up by its cached id; a missing task, a blank status or an
        // end status lets the new run proceed.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if ((taskInfo != null) && (!(StringUtils.isBlank(taskInfo.getStatus()))) &&
                (!(TaskStatusConstant.isEnd(taskInfo.getStatus())))) {
            view.showTipNotification(ResManager.loadKDString("请等待当前导入完成，再进行导入。", "BOS_IMPORT_31",
                    BOS_IMPORT, new Object[0]));
            return;
        }

        // 清除可能存在上一次的执行结果，重置数据
        removeCache(view);

        // 导入名称
        Set<String> mainEntityNames = rules.stream()
                .filter(rule -> rule.getMulImportResolveTypeEnum() == MulImportResolveTypeEnum.HEAD)
                .map(rule -> rule.getEntityType().getDisplayName().getLocaleValue())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Head rules supply the names shown by the progress form; the LinkedHashSet drops repeated
        // display names and keeps rule order.
        executeImport(rules, view, mainEntityNames);
    }

    /**
     * 判断导入任务是否已开始
     */
    public static boolean isStart(IFormView view) {
        // Reports true once START_KEY holds a non-blank value; removeCache clears it, so it reads
        // false right after a new run has been set up.
        return StringUtils.isNotBlank(view.getPageCache().get(START_KEY));
    }

    /**
     * 清除导入相关的缓存
     */
    public static void removeCache(IFormView view) {
        // Removes each per-run key so that a new run shows no results from the last one; the task
        // id and result pk keys are kept.
        IPageCache pageCache = view.getPageCache();
        pageCache.remove(CACHE_KEY_IMPORTSTATUS);
        pageCache.remove(CACHE_KEY_HASIGNORESHEETNAME);
        pageCache.remove(CACHE_KEY_ErrorFile_Url);
        pageCache.remove(CACHE_KEY_PROGRESS);
        pageCache.remove(CACHE_KEY_STATUS);
        pageCache.remove(CACHE_KEY_MULTI_IMPORT_ENTITY_STATUS);
        pageCache.remove(FAIL_KEY);
        pageCache.remove(FINISHED_KEY);
        pageCache.remove(START_KEY);
        pageCache.remove(CACHE_KEY_CHOOSE_FIRST_IMPORT);
        log.info("removeCache success");
    }

    /**
     * 导入执行流程
     */
    public static void executeImport(List<MulImportDataMappingRule> rules, IFormView view, Set<String> mainEntityNames) {
        // The progress form is given the main entity names as JSON, this page's id as both start
        // page and parent, and the rules serialized to Base64.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(IMPORT_MULTI_PROGRESS);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("importNames", SerializationUtils.toJsonString(mainEntityNames));
        showParameter.setCustomParam("importStartPageId", view.getPageId());
        showParameter.setCustomParam("MulImportDataMappingRulesStr", SerializationUtils.serializeToBase64(rules));
        showParameter.setParentPageId(view.getPageId());
        // The close callback and schemeNumber copied here are the ones this page was itself opened
        // with, so they pass on to the progress form.
        FormShowParameter showParam = view.getFormShowParameter();
        // 把父页面的信息传递下去
        showParameter.setCloseCallBack(showParam.getCloseCallBack());
        showParameter.setCustomParam("schemeNumber", showParam.getCustomParam("schemeNumber"));
        view.showForm(showParameter);
    }

    /**
     * 查询隐藏的业务实体
     */
    public static Set<String> queryHideEntity() {
        HashSet<String> hideEntitySet = new HashSet<>();
        // Loads every hidden-entity record from cache with no filter, reading only id and
        // entitynumber.
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(
                "bos_multi_hided_entity",
                "id,entitynumber",
                null
        );

        for (Map.Entry<Object, DynamicObject> entry : objs.entrySet()) {
            DynamicObject value = entry.getValue();
            // Only entity numbers are kept, and duplicates collapse into one entry.
            hideEntitySet.add(value.getString("entitynumber"));
        }

        return hideEntitySet;
    }

    /**
     * 优化当前进度百分比
     *
     * @param isFirstImport  是否首次导入
     * @param rate           导入进度百分比
     */
    public static double reCalculateRate(boolean isFirstImport, double rate) {
        // 40 splits the bar: a first import stays within 0 to 40, and later calls stay within 40
        // to 99. Examples: first import with 55 gives 40 and with 30 gives 30; otherwise 20 gives
        // 40, 70 gives 70 and 120 gives 99. The first-import branch returns before resetRate is
        // called.
        if (isFirstImport) {
            // 导入进度不能超过安全阀值
            if (rate > 40) {
                return 40;
            }

            return rate;
        } else {
            // 导入进度不能低于安全阀值
            if (rate < 40) {
                return 40;
            }

        }

        return resetRate(rate);
    }

    /**
     * 优化当前进度百分比
     *
     * @param rate           导入进度百分比
     */
    public static double resetRate(double rate) {
        // 导入进度不能超过99
        if (rate > 99) {
            // Only the upper bound is enforced, so negative or small rates pass through unchanged.
            return 99;
        }
        return rate;
    }
}
