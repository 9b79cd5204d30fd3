/*
 * Runs a multi-sheet Excel import as a scheduled task and records its outcome. execute
 * deserializes the mapping rules from the task parameters and builds one MulImportContext that the
 * collect and convert services share. It then runs collect, loadBaseData, loadUpdateDataSource and
 * convert in that order, and the services learn which sheets to handle from the rule list held in
 * the context. Afterwards it saves a bos_multi_import_result bill with one tree row per rule and
 * per-row failure sub-rows, and builds an error file. It also writes per-entity counts, ignored
 * sheet names, the error file URL and the bill's key into the starting view's page cache.
 */
package kd.bos.mulimport.resolve.service;

import com.alibaba.excel.support.ExcelTypeEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.background.MulImportProgress;
import kd.bos.mulimport.background.MulImportProgressImpl;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.model.MulBuildEntryResult;
import kd.bos.mulimport.resolve.model.MulEntityImportingInfo;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportResolveTypeEnum;
import kd.bos.mulimport.resolve.model.MulImportTypeEnum;
import kd.bos.mulimport.result.model.MulEntityImportResult;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.schedule.executor.AbstractTask;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The scheduler calls execute with a parameter map; setTaskId has to be called before execute,
 * otherwise getMulImportProgress yields null and no progress object is created.
 */
public class MulImportService extends AbstractTask {

    /**
     * Field of each sub-entry row that holds that data row's joined failure messages.
     */
    public final static String FAILREASON = "failreason_tag";
    private static final Log log = LogFactory.getLog(MulImportService.class);


    /**
     * Page cache key under which createImportResult stores the primary key of the saved result
     * bill.
     */
    private static final String CACHE_KEY_IMPORT_RESULT_PK = "import_result_pk";

    /**
     * 实体名称
     **/

    private static final String OBJ_NAME = "objname";
    /**
     * 业务状态
     **/
    private static final String BILLSTATUS = "billstatus";
    /**
     * 合计数量
     **/
    private final static String TOTAL = "total";
    /**
     * 总失败数
     **/
    private final static String FAILED = "failed";
    /**
     * 导入状态
     **/
    private final static String IMPORTSTATUS = "importstatus";
    /**
     * 创建时间
     **/
    private final static String CREATETIME = "createtime";
    /**
     * 结束时间
     **/
    private static final String ENDTIME = "modifytime";
    /**
     * 使用时间
     **/
    private final static String USETIME = "usetime";
    /**
     * 合约失败数量
     **/

    private static final String CONTRACTFAILEDNUM = "contractfailednum";
    /**
     * 单据编号
     **/
    private final static String BILLNO = "billno";

    /**
     * 创建人
     **/
    private final static String CREATOR = "creator";

    /**
     * Entity number of the result bill that createImportResultDetail instantiates and saves.
     */
    private final static String BOS_MULTI_IMPORT_RESULT = "bos_multi_import_result";
    /**
     * 名称
     **/
    private static final String NAME = "name";

    private static final String SEQ = "seq";

    private static final String DATASHEET_NAME = "datasheetname";
    /**
     * 导入类型
     **/
    private static final String IMPORT_TYPE = "importtype";
    /**
     * 解析规则字段
     **/
    private static final String DATA_REPLACE_RULE_FIELD = "datareplacerulefield";
    /**
     * 合计数量
     **/
    private static final String ENTRY_TOTAL = "entrytotal";

    private static final String FAILED_NUMBER = "failednumber";
    /**
     * Tree entry of the result bill, with one row per mapping rule, linked to its parent row
     * through pid and id.
     */
    private static final String TREE_ENTRY_ID = "multi_import_result_tree";

    private static final String PID = "pid";
    private static final String ID = "id";

    /**
     * Child collection of each tree row, holding one row per data row that has error messages.
     */
    public static final String SUB_ENTRY = "multi_import_res_subtree";

    private MulImportContext mulImportContext;

    private MulImportConvertService convertService;

    private MulImportCollectService collectService;
    /**
     * Page cache keys written for the result display; chooseFirstImport is set only when the
     * first-import branch of execute runs.
     */
    private String CACHE_KEY_IMPORTSTATUS = "cache_key_importStatus";
    private String CACHE_KEY_HASIGNORESHEETNAME = "cache_key_hasIgnoreSheetName";
    private String CACHE_KEY_ErrorFile_Url = "cache_key_errorfile_url";
    private String CACHE_KEY_CHOOSE_FIRST_IMPORT = "chooseFirstImport";
    /**
     * Stays blank unless setTaskId is called, and a blank value stops getMulImportProgress from
     * creating a progress object.
     */
    private String taskId = "";
    private MulImportProgress importProgress;

    /**
     * Set to true at the start of execute; getMulImportProgress only builds a progress object when
     * this is true.
     */
    private Boolean isFromTask = Boolean.FALSE;

    private static final String BOS_IMPORT = "bos-import";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Has to be set before buildContext, because buildContext reads the progress object
        // through getMulImportProgress.
        isFromTask = Boolean.TRUE;
        // Start time in milliseconds, saved as createtime and used to work out usetime.
        long startTime = new Date().getTime();
        // String.valueOf turns a missing entry into the text "null", whereas schemeNumber stays a
        // real null when absent.
        String path = String.valueOf(map.get("mul_import_file_path"));
        String importStartPageId = String.valueOf(map.get("importStartPageId"));
        String billNo = String.valueOf(map.get("importResultBillNo"));
        String schemeNumber = map.get("schemeNumber") == null ? null : map.get("schemeNumber").toString();
        // Marks this thread as a request thread and looks up the view of the import start page,
        // whose page cache supplies the file name and receives the results.
        SessionManager sm = SessionManager.getCurrent();
        sm.setRequestThread(true);
        IFormView view = sm.getView(importStartPageId);
        try {
            List<MulImportDataMappingRule> rules = (List<MulImportDataMappingRule>) SerializationUtils.deSerializeFromBase64((String) map.get("MulImportDataMappingRulesStr"));
            List<MulImportDataMappingRule> firstRuleList = new ArrayList<>();
            List<MulImportDataMappingRule> ruleList = new ArrayList<>();

            // 初始化上下文
            buildContext(schemeNumber, path, view, rules);
            // Runs only when rules exist, more than one HEAD rule is present and the first rule is
            // flagged for first import. Example: rules [A head, A entry, B head] with A first give
            // firstRuleList [A head, A entry] and ruleList [B head], so A is fully collected and
            // converted before B.
            if (CollectionUtils.isNotEmpty(rules) && rules.stream().filter(i -> i.getMulImportResolveTypeEnum() == MulImportResolveTypeEnum.HEAD).count() > 1
                    && rules.get(0).getFirstImport()) {
                view.getPageCache().put(CACHE_KEY_CHOOSE_FIRST_IMPORT, "true");
                // 先单独处理与第一个规则同一主实体的规则，再处理剩余的其他规则
                MulImportDataMappingRule mainRule = rules.get(0);
                String firstRuleMainEntityNumber = mainRule.getMainEntityNumber();
                for (MulImportDataMappingRule rule : rules) {
                    // Grouping is by main entity number, so the first rule itself also lands in
                    // firstRuleList.
                    if (StringUtils.equals(rule.getMainEntityNumber(), firstRuleMainEntityNumber)){
                        firstRuleList.add(rule);
                        continue;
                    }
                    ruleList.add(rule);
                }
                // 收集sheet的数据
                mulImportContext.setMulImportDataMappingRuleList(firstRuleList);
                // collect reads the rule list from the context, so the list set just above decides
                // which sheets this pass handles.
                collectService.collect();

                // 收集基础资料
                collectService.loadBaseData();

                // 收集更新数据源
                collectService.loadUpdateDataSource();

                // 处理数据
                convertService.convert();

                // 切换为剩余的规则
                mulImportContext.setMulImportDataMappingRuleList(ruleList);
            }

            // 收集sheet的数据
            collectService.collect();

            // 收集基础资料
            collectService.loadBaseData();

            // 收集更新数据源
            collectService.loadUpdateDataSource();

            // 处理数据
            convertService.convert();

            // 更新结果
            createImportResult(startTime, billNo, rules, view);

        } catch (Throwable e) {
            // Any failure is logged and reported to the progress as "error" before it is rethrown;
            // the context can still be null if buildContext itself failed.
            log.error(ResManager.loadKDString("导入异常。", "BatchImportPlugin_14", BOS_IMPORT), e);
            if (mulImportContext != null) {
                mulImportContext.feedbackProgress("error");
            }
            throw e;
        } finally {
            // Deletes the Excel file after success or failure, as long as the convert service was
            // created.
            if (convertService != null) {
                convertService.deleteExcel();
            }
        }
    }

    private void createImportResult(long startTime, String billNo, List<MulImportDataMappingRule> rules, IFormView view) {
        // Puts the full rule list back, because after the first-import branch the context holds
        // only the remaining rules.
        mulImportContext.setMulImportDataMappingRuleList(rules);
        // The bill is saved before the error file is built, so its key is ready for the page
        // cache.
        String pkId = createImportResultDetail(startTime, billNo, rules, view);

        //生成错误文件
        MulErrorFileCreateService errorFileCreateService = new MulErrorFileCreateService(mulImportContext, mulImportContext.getEntityImportResult());
        errorFileCreateService.creatErrorFile();
        //按实体记录导入结果信息
        List<MulEntityImportingInfo> importStatusModels = new ArrayList<>(8);
        List<String> hasIgnoreSheetName = new ArrayList<>(8);
        int index = 0;
        for (Map.Entry<String, MulEntityImportResult> importResultEntry : mulImportContext.getEntityImportResult().entrySet()) {
            MulEntityImportResult importResult = importResultEntry.getValue();
            EntityType entityType = importResult.getEntityType();
            String entityName = importResult.getEntityName();
            //有效
            int total = importResult.getTotalRowsIndex().size();
            //转换成功数 成功
            int covertDataSize = importResult.getCovertRows().size();
            //忽略
            int ignore = total - covertDataSize;
            //无效
            int failed = importResult.getFailed();
            //成功
            int success = importResult.getSuccessRows().size();
            if (ignore > 0) {
                hasIgnoreSheetName.add(importResult.getDataSheetName());
            }
            // Entry-type results still add ignored sheet names but get no status model, and index
            // advances only for the ones that are kept.
            if (entityType instanceof EntryType) {
                continue;
            }
            importStatusModels.add(new MulEntityImportingInfo(covertDataSize, entityType.getName(), entityName,
                    total, success, failed, index++));
        }
        //将实体的导入状态存入缓存
        IPageCache pageCache = view.getPageCache();
        // Stored as JSON strings; the result page reads these keys from the same page cache.
        pageCache.put(CACHE_KEY_IMPORTSTATUS, SerializationUtils.toJsonString(importStatusModels));
        pageCache.put(CACHE_KEY_HASIGNORESHEETNAME, SerializationUtils.toJsonString(hasIgnoreSheetName));
        pageCache.put(CACHE_KEY_ErrorFile_Url, mulImportContext.getErrorFileUrl());
        pageCache.put(CACHE_KEY_IMPORT_RESULT_PK, pkId);
        // Finish is reported only after the cache has been filled.
        mulImportContext.feedbackProgress("finish");

    }

    private void buildContext(String schemeNumber, String path, IFormView view, List<MulImportDataMappingRule> dataMappingRuleList) {
        // The file type is fixed to XLSX.
        mulImportContext = new MulImportContext(path, ExcelTypeEnum.XLSX, view, dataMappingRuleList);
        mulImportContext.setExcelTypeEnum(ExcelTypeEnum.XLSX);
        mulImportContext.setFileUrl(path);
        mulImportContext.setFileName((String) view.getPageCache().get("filename"));
        mulImportContext.setSchemeNumber(schemeNumber);
        mulImportContext.setImportProgress(getMulImportProgress());
        // Both services receive the same context instance, so data collected by one is visible to
        // the other.
        convertService = new MulImportConvertService(mulImportContext, true);
        collectService = new MulImportCollectService(mulImportContext);
    }

    private String createImportResultDetail(long startTime, String billNo, List<MulImportDataMappingRule> dataMappingRuleList, IFormView view) {
        // usetime is taken from this value, while modifytime gets a fresh, slightly later
        // timestamp.
        long endTime = new Date().getTime();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(BOS_MULTI_IMPORT_RESULT);
        DynamicObject dyn = (DynamicObject) entityType.createInstance();
        dyn.set(BILLNO, billNo);
        dyn.set(CREATOR, RequestContext.get().getCurrUserId());
        dyn.set(CREATETIME, startTime);
        dyn.set(ENDTIME, new Date().getTime());
        // Rounded to whole seconds: 1499 ms gives 1 and 1500 ms gives 2.
        dyn.set(USETIME, convertLongToSeconds(endTime - startTime));
        dyn.set(OBJ_NAME, genBusinessNumber(dataMappingRuleList));
        // A new bill always starts with import status "1" and bill status "A".
        dyn.set(IMPORTSTATUS, "1");
        dyn.set(BILLSTATUS, "A");
        // buildEntry adds the tree rows and sums the totals, which the header fields then take.
        MulBuildEntryResult result = buildEntry(dyn, dataMappingRuleList);
        dyn.set(TOTAL, result.getTotal());
        dyn.set(FAILED, result.getFailed());
        // save returns the saved objects, and the primary key of the first one is returned as
        // text.
        dyn = (DynamicObject) BusinessDataWriter.save(entityType, new Object[]{dyn})[0];
        return String.valueOf(dyn.getPkValue());
    }

    private String genBusinessNumber(List<MulImportDataMappingRule> dataMappingRuleList) {
        // LinkedHashSet keeps first-seen order and drops repeats: rules for A, A, B give
        // ["A","B"].
        Set<String> billNumber = new LinkedHashSet<>(8);
        for (MulImportDataMappingRule rule : dataMappingRuleList) {
            billNumber.add(rule.getMainEntityNumber());
        }
        return SerializationUtils.toJsonString(billNumber);
    }

    /**
     * Adds tree rows in rule order and sums the indexed and failed counts across rules. Each rule
     * must have a result under its unique entity key in the context.
     */
    private MulBuildEntryResult buildEntry(DynamicObject dyn, List<MulImportDataMappingRule> dataMappingRuleList) {
        MulBuildEntryResult result = new MulBuildEntryResult();
        DynamicObjectCollection treeEntryEntity = (DynamicObjectCollection) dyn.get(TREE_ENTRY_ID);
        long lastId = 0;
        long lastRootId = 0;
        long lastEntryId = 0;
        String lastEntityNumber = "";
        int seq = 1;
        for (MulImportDataMappingRule rule : dataMappingRuleList) {
            String entityName = rule.getEntityType().getDisplayName().getLocaleValue();
            String entityNumber = rule.getCurrentEntityNumber();
            entityName = entityName + "（" + entityNumber + "）";
            String dataSheetName = rule.getDataSheetName();
            MulImportTypeEnum importType = rule.getImportType();
            String dataReplaceRuleField = rule.getDataReplaceRuleField();
            // A blank replace field is stored as an empty string; otherwise the field key is
            // swapped for its localized display name.
            dataReplaceRuleField = StringUtils.isBlank(dataReplaceRuleField) ? "" : rule.getEntityType().getProperty(dataReplaceRuleField).getDisplayName().getLocaleValue();
            MulEntityImportResult entityImportResult = mulImportContext.getEntityImportResult().get(rule.getCurrentUniqueEntityKey());
            int total = entityImportResult.getTotalRowsIndex().size();
            result.addTotal(total);
            int failed = entityImportResult.getFailed();
            result.addFailed(failed);
            DynamicObject entryRowData = new DynamicObject(treeEntryEntity.getDynamicObjectType());
            entryRowData.set(NAME, genEntityJson(rule.getMainEntityNumber(), rule.getCurrentEntityNumber()));
            entryRowData.set(SEQ, seq++);
            entryRowData.set(DATASHEET_NAME, dataSheetName);
            entryRowData.set(IMPORT_TYPE, importType.getType());
            entryRowData.set(DATA_REPLACE_RULE_FIELD, dataReplaceRuleField);
            entryRowData.set(ENTRY_TOTAL, total);
            entryRowData.set(FAILED_NUMBER, failed);
            // Stores the ignored count, meaning indexed rows minus converted rows.
            entryRowData.set(CONTRACTFAILEDNUM, total - entityImportResult.getCovertRows().size());
            createResultSubEntry(entryRowData, entityImportResult.getRowErrorInfos());
            EntityType entityType = rule.getEntityType();
            // Ids are generated one at a time because the parent links below need each row's id
            // before the next row is built.
            long[] curArr = ORM.create().genLongIds(treeEntryEntity.getDynamicObjectType(), 1);
            long curId = curArr[0];
            entryRowData.set(ID, curId);
            lastId = curId;
            lastEntityNumber = entityName;
            // When the parent's name differs from lastEntityNumber, a sub-entry row points to the
            // latest entry row and an entry row to the latest root row. Example: [head H, entry E,
            // sub-entry S] make H a root, set E's pid to H's id and S's pid to E's id. Parents
            // must therefore come before their children in the rule list.
            if (entityType instanceof SubEntryType) {
                if (entityType.getParent().getName().equals(lastEntityNumber)) {
                    entryRowData.set(PID, lastId);
                } else {
                    entryRowData.set(PID, lastEntryId);
                }
            } else if (entityType instanceof EntryType) {
                if (entityType.getParent().getName().equals(lastEntityNumber)) {
                    entryRowData.set(PID, lastId);
                } else {
                    entryRowData.set(PID, lastRootId);
                }
                lastEntryId = curId;
            } else {
                lastRootId = curId;
            }
            treeEntryEntity.add(entryRowData);
        }
        return result;
    }

    private String genEntityJson(String mainEntityNumber, String currentEntityNumber) {
        Map<String, String> entryMap = new HashMap<>();
        entryMap.put("mainEntityNumber", mainEntityNumber);
        entryMap.put("entityNumber", currentEntityNumber);
        return SerializationUtils.toJsonString(entryMap);
    }

    /**
     * Adds one sub-row for each data row index in the map, numbering the rows from 1 in map order.
     */
    private void createResultSubEntry(DynamicObject entryRowData, Map<Integer, List<String>> entityResultInfo) {
        DynamicObjectCollection subEntry = (DynamicObjectCollection) entryRowData.get(SUB_ENTRY);
        int seq = 1;
        for (Map.Entry<Integer, List<String>> resultEntry : entityResultInfo.entrySet()) {
            DynamicObject subRow = subEntry.addNew();
            Integer dataRowIndex = resultEntry.getKey();
            List<String> resultInfo = resultEntry.getValue();
            StringBuilder sb = new StringBuilder();
            for (String info : resultInfo) {
                // Each message ends with CRLF, so ["a","b"] becomes "a\r\nb\r\n".
                sb.append(info).append("\r\n");
            }
            subRow.set("row", dataRowIndex);
            subRow.set(FAILREASON, sb);
            subRow.set(SEQ, seq++);
        }
    }

    private int convertLongToSeconds(long timeInMillis) {
        double seconds = (double) timeInMillis / 1000.0;
        return (int) Math.round(seconds);
    }

    public void setTaskId(String id) {
        this.taskId = id;
    }

    /**
     * Creates the progress object lazily, once, and only for task runs with a non-blank task id;
     * otherwise it returns null, and the context gets a null progress.
     */
    private MulImportProgress getMulImportProgress() {
        if (importProgress == null && isFromTask && StringUtils.isNotBlank(taskId)) {
            importProgress = new MulImportProgressImpl(taskId);
        }
        return importProgress;
    }
}
