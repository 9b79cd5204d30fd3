/*
 * Runs one of two jobs of a spreadsheet import on a worker thread. One job parses the uploaded
 * files into per-file queues of bill data; the other drains those queues and saves the bills.
 * call() installs the request and operation context, dispatches on the action string, and clears
 * the request context afterwards. The "resolveExcel" path lets an import plugin parse the files,
 * or falls back to resolve(), which feeds each file's queue and marks the file complete on
 * failure. The "importData" path reads each file's queue in batches and lets plugins veto or
 * import each bill; the rest go to the save web API, and per-row outcomes, totals and progress go
 * to that file's ImportLogger. The two paths share state only through ImportConfig: its queues
 * keyed by file path, its completion flags and its URL-to-logger map.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.IImportServicePlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * An instance holds one action name and does that action on each call(); call() returns null or
 * throws. The save API it looks up is cached on the instance, so it is reused across every batch
 * and file of one importData run.
 */
public class ImportDataTask implements Callable<Object> {

    private static final Log log = LogFactory.getLog(ImportDataTask.class);
    private static final String BOS_IMPORT = "bos-import";
    /**
     * Key inside a base-data reference object whose value, "number" or "name", says which key of
     * that same object holds the referenced bill's identifier; read by checkIfRefPrevData.
     */
    private static final String KEY_IMPORTPROP = "importprop";
    private static final String KEY_NUMBER = "number";
    //缓存键规则
    private static final String IMPORT_NUMBER_FORMAT = "IMPORT_%s_%s";

    /**
     * Builds the key from form id and page id and keeps at most its first 50 characters; for
     * example, form "f1" and page "p9" give "IMPORT_f1_p9", 12 characters, kept whole.
     */
    public static String getCacheKey(String formId, String pageid) {
        String cacheKey = String.format(IMPORT_NUMBER_FORMAT, formId, pageid);
        return cacheKey.substring(0, Math.min(cacheKey.length(), 50));
    }

    private final RequestContext ctx;
    private final ImportConfig conf;
    private final String action;
    /**
     * Built lazily by getSaveWebApi, then re-initialised with each batch's data pack before
     * execute().
     */
    private AbstractOperateWebApi saveWebApi = null;

    public ImportDataTask(RequestContext ctx, ImportConfig conf, String action) {
        this.conf = conf;
        this.action = action;
        this.ctx = ctx;
    }

    @Override
    public Object call() {
        try {
            // copyAndSet puts a copy of the caller's context on this worker thread; the outer
            // finally sets it back to null so the thread does not keep it after this call.
            RequestContext.copyAndSet(ctx);
            OperationContext oc = new OperationContext();
            oc.setAppId(conf.getAppId());
            // The form id is set only when an entity type is configured; the app id and op key are
            // always set.
            if (conf.getEntityType() != null) {
                oc.setFormId(conf.getEntityType().getName());
            }
            oc.setOpKey("importdata");
            OperationContext.set(oc);
            // Any other action string matches no case, so the call does nothing and returns null.
            switch (this.action) {
                case "resolveExcel":
                    log.debug(conf.getPageId() + "。。。导入线程开始解析数据。。。");
                    resolveExcel();
                    log.debug(conf.getPageId() + "。。。导入线程开始解析数据。。。结束");
                    break;
                case "importData":
                    log.debug(conf.getPageId() + "。。。导入线程开始导入数据。。。");
                    // The latch is counted down once every file has been processed, also when
                    // importData fails, so the scheduled task never waits forever.
                    try {
                        importData();
                    } finally {
                        // Only tasks started from a scheduled job carry a latch; for others
                        // nothing is counted down.
                        if (conf.getFromTask()) {
                            conf.getCountDownLatch().countDown();
                        }
                    }
                    log.debug(conf.getPageId() + "。。。导入线程开始导入数据。。。结束");
                    break;
                default:
            }
        } catch (Throwable e) {
            log.error(e);
            throw new RuntimeException(e);
        } finally {
            RequestContext.set(null);
        }
        return null;
    }

    private AbstractOperateWebApi getSaveWebApi() {
        if (saveWebApi == null) {
            // Resolves the entity type id from the form config of the configured entity and pairs
            // it with the save op key from conf.
            saveWebApi = FormMetadataCache.getFormOperationApi(FormMetadataCache.getFormConfig(conf.getEntityType().getName()).getEntityTypeId(), conf.getOpSave());
        }
        return saveWebApi;
    }

    /**
     * Files are handled one after another in the iteration order of conf.getUrlLoggers(). Each
     * file loops until the reader marks it complete and both its queue and its held-back bills are
     * empty, or until six empty polls in a row. After all files, a summary goes to ImportLogHelper
     * and progress 100 is reported.
     */
    private void importData() throws InterruptedException {
        ImportBillData rowdata = null;
        Map<String, LinkedBlockingQueue<ImportBillData>> dataQueues = conf.getDataQueues();
        // Maps a bill's index in the list sent to save to its start and end sheet rows; cleared
        // each batch, and save results are matched back through it.
        Map<Integer, Tuple<Integer, Integer>> dIndexMap = new HashMap<>();
        // Used in place of exception text whenever the system parameter turns stack-trace display
        // off.
        final String importErrMsg = ResManager.loadKDString("导入失败，请查日志分析", "ImportDataTask_0", BOS_IMPORT, new Object[0]);
        final boolean isShowStackTrace = SystemParamServiceHelper.isShowStackTrace();
        for (Map.Entry<String, ImportLogger> url : conf.getUrlLoggers().entrySet()) {
            LinkedBlockingQueue<ImportBillData> dataQ = dataQueues.get(url.getKey());
            // Collects [startRow, endRow] pairs of bills that succeeded; the logger holds this
            // same list, so its size is the success count used in totals.
            List<int[]> delRows = new ArrayList<>();
            ImportLogger importLogger = url.getValue();
            importLogger.setDelRows(delRows);
            int timeout = 0;
            List<ImportBillData> leftRowdatas = new ArrayList<>();
            // Self-reference fields of the entity; an empty list disables the hold-back logic for
            // this file.
            List<Object> propKeys = buildBaseRefPropKeys(conf.getEntityType());
            while (!conf.isComplete(url.getKey()) || !dataQ.isEmpty() || !leftRowdatas.isEmpty()) {
                // timeout counts consecutive empty polls of up to one minute each. After the sixth
                // it abandons this file even if the reader never marked it complete. Any batch
                // that goes ahead resets the count.
                if (timeout > 5) break;
                // This round's batch; it is built from held-back bills first, or else from the
                // queue.
                List<ImportBillData> rowdatas = new ArrayList<>();
                //合并待处理的片
                if (!propKeys.isEmpty()) {
                    // Moves held-back bills into the batch in order, stopping at the first one
                    // that references a bill already taken this round.
                    getFromLeftRowDatas(leftRowdatas, rowdatas, propKeys);
                }
                int batchSize = 500;
                int lastLeftCount = rowdatas.size();
                int needCount = batchSize - lastLeftCount;
                // The queue is polled only when no held-back bills remain and none were taken;
                // otherwise held-back bills are flushed before anything new is read.
                if (leftRowdatas.isEmpty() && rowdatas.isEmpty() && needCount > 0) {
                    // Blocks for up to one minute waiting for the first bill of a new batch.
                    rowdata = dataQ.poll(1, TimeUnit.MINUTES);
                    // A null result or an empty placeholder counts as an empty poll; the batch is
                    // always empty on this branch, so the loop goes round again.
                    if (rowdata == null || rowdata.isEmpty()) {
                        if (rowdatas.isEmpty()) {
                            log.debug(conf.getPageId() + "...read...null");
                            timeout++;
                            continue;
                        }
                    } else {
                        rowdatas.add(rowdata);
                        // Takes up to needCount more bills without waiting; with an empty batch
                        // needCount is 500, so one batch holds the polled bill plus up to 500
                        // drained, at most 501.
                        dataQ.drainTo(rowdatas, needCount);
                        //删除空余的占位数据
                        rowdatas.removeIf(ImportBillData::isEmpty);
                    }
                    //过滤掉有引用数据的片段
                    if (!propKeys.isEmpty()) {
                        // Splits the batch at the first bill that references an earlier bill's
                        // number or name; that bill and all after it wait for a later round.
                        filterLeftRowDatas(rowdatas, leftRowdatas, propKeys);
                    }
                }
                // Reached only with a non-empty batch, so the run of empty polls ends here.
                timeout = 0;
                dIndexMap.clear();
                List<Map<String, Object>> bills = new ArrayList<>();
                int firstRow = 0;
                //记录最后一个实体头实际所在excel表格
                int lastEndIndex = rowdatas.get(rowdatas.size() - 1).getEndIndex();
                // Passes the whole batch and this file's logger to ImportHelper.invalidBill before
                // any plugin sees a bill.
                ImportHelper.invalidBill(rowdatas, importLogger);
                for (ImportBillData temp : rowdatas) {
                    int beginSeq = temp.getStartIndex();
                    int endSeq = temp.getEndIndex();
                    // firstRow is the start row of the batch's first bill; failures of the whole
                    // batch are logged against it.
                    if (firstRow == 0) {
                        firstRow = beginSeq;
                    }
                    List<ImportLogger.ImportLog> logs = new ArrayList<>();
                    boolean completeImport = false;
                    boolean pluginBreak = false;
                    try {
                        // A plugin may veto the bill, or import it itself; a bill whose import
                        // event left any log also counts as handled, so it is not sent to save as
                        // well.
                        pluginBreak = fireBeforeImportEvent(temp.getData(), logs);
                        //after let clients do entity save they own way,
                        //if serious error has occurred should throw exception,
                        //insignificant error or warning can be prompt by plugin
                        if (!pluginBreak) {
                            completeImport = fireImportEvent(temp.getData(), logs) || !logs.isEmpty();
                        }
                    } catch (Throwable e) {
                        log.error(e);
                        logs.add(isShowStackTrace ? new ImportLogger.ImportLog(e) : new ImportLogger.ImportLog(importErrMsg));
                        pluginBreak = true;
                    }
                    // Three outcomes: logs present mark the bill failed at its start row; handled
                    // without logs records its row range as a success; otherwise the bill goes to
                    // the save call.
                    if (pluginBreak || completeImport) {
                        if (!logs.isEmpty()) {
                            importLogger.logAll(beginSeq, logs).fail();
                        } else if (completeImport) {
                            delRows.add(new int[]{beginSeq, endSeq});
                        }
                    } else {
                        //源数据
                        bills.add(temp.getData());
                        //在源数据集中的索引与在excel表格中的索引映射
                        dIndexMap.put(bills.size() - 1, new Tuple<>(beginSeq, endSeq));
                    }
                }
                if (!bills.isEmpty()) {
                    // Pack passed to the save API: the bill maps under "datas", plus the
                    // rights-check app id and the import option.
                    JSONObject dataPack = new JSONObject();
                    dataPack.put("datas", bills);
                    dataPack.put("appid", conf.getCheckRightAppId());
                    dataPack.put("option", conf.getOption());
                    ApiResult apiResult = null;
                    // Any exception from the save call fails the whole batch: the failed count
                    // grows by the number of bills and one message is logged at firstRow.
                    // apiResult stays null, so no per-bill result is read.
                    try {
                        AbstractOperateWebApi webApi = getSaveWebApi();
                        webApi.initialize(conf.getEntityType().getName(), dataPack);
                        apiResult = webApi.execute();
                    } catch (KDBizException kdexp) {
                        if (isShowStackTrace) {
                            importLogger.log(firstRow, kdexp).setFailed(importLogger.getFailed() + bills.size());
                        } else {
                            importLogger.log(firstRow, importErrMsg).setFailed(importLogger.getFailed() + bills.size());
                        }
                        log.error(kdexp);
                    } catch (Throwable exp) {
                        if (isShowStackTrace) {
                            importLogger.log(firstRow, exp).setFailed(importLogger.getFailed() + bills.size());
                        } else {
                            importLogger.log(firstRow, importErrMsg).setFailed(importLogger.getFailed() + bills.size());
                        }
                        log.error(exp);
                    }
                    if (apiResult != null && apiResult.getData() == null) {
                        // No result per bill: the save failed as a whole, so the batch fails with its message.
                        importLogger.log(firstRow, apiResult.getMessage()).setFailed(importLogger.getFailed() + bills.size());
                    } else if (apiResult != null) {
                        //标准服务接口返回data为list
                        List<Map<String, Object>> billResults = (List<Map<String, Object>>) apiResult.getData();
                        // Result i is mapped to sheet rows through dIndexMap.get(i), so results
                        // must come back in the order the bills were sent.
                        for (int i = 0; i < billResults.size(); i++) {
                            Map<String, Object> billResult = billResults.get(i);
                            // On success the after-import plugins run with this one id; without
                            // logs the bill's row range counts as a success, with logs it is
                            // failed at its start row.
                            if ((Boolean) billResult.get("success")) {
                                //导入插件记录成功
                                List<Object> successIds = new ArrayList<>();
                                successIds.add(billResult.get("id"));
                                List<ImportLogger.ImportLog> logs = new ArrayList<>();
                                fireAfterImportEvent(successIds, logs);
                                if (logs.isEmpty()) {
                                    delRows.add(new int[]{dIndexMap.get(i).item1, dIndexMap.get(i).item2});
                                } else {
                                    url.getValue().logAll(dIndexMap.get(i).item1, logs).fail();
                                }
                            } else {
                                // convertResult maps sheet row numbers to messages; each row's
                                // messages are joined with ";" and logged at that row, then the
                                // bill is failed once.
                                if (billResult.containsKey("convertResult")) {
                                    Map<Integer, List<String>> convertResult = (Map<Integer, List<String>>) billResult.get("convertResult");
                                    for (Map.Entry<Integer, List<String>> entry : convertResult.entrySet()) {
                                        url.getValue().log(entry.getKey(), StringUtils.join(entry.getValue().toArray(), ";"));
                                    }
                                    url.getValue().fail();
                                } else {
                                    String msg = (String) billResult.get("message");
                                    // A blank message is rebuilt from the result's "data". A Map
                                    // yields its AllErrorOrValidateInfo messages, a List yields
                                    // its OperateErrorInfo messages, joined with no separator: "A"
                                    // and "B" give "AB".
                                    if (StringUtils.isBlank(msg)) {
                                        Object objData = billResult.get("data");
                                        if (objData instanceof Map) {
                                            //data为Map时汇总AllErrorOrValidateInfo中的错误信息
                                            Map<String, Object> errData = (Map<String, Object>) objData;
                                            if (errData != null && !Boolean.TRUE.equals(errData.get("success"))) {
                                                List<Map<String, Object>> errList = (List<Map<String, Object>>) errData.get("AllErrorOrValidateInfo");
                                                if (errList != null && !errList.isEmpty()) {
                                                    StringBuilder stb = new StringBuilder();
                                                    for (Map<String, Object> errinfo : errList) {
                                                        stb.append(errinfo.get("message"));
                                                    }
                                                    msg = stb.toString();
                                                }
                                            }
                                        } else if (objData instanceof List) {
                                            //data为List时汇总OperateErrorInfo中的错误信息
                                            List<OperateErrorInfo> errData = (List<OperateErrorInfo>) objData;
                                            if (!errData.isEmpty()) {
                                                StringBuilder stb = new StringBuilder();
                                                for (OperateErrorInfo errinfo : errData) {
                                                    stb.append(errinfo.getMessage());
                                                }
                                                msg = stb.toString();
                                            }
                                        }
                                    }
                                    // This branch finds the bill's row through the result's own
                                    // "dindex" entry rather than the loop index.
                                    Integer dindex = (Integer) billResult.get("dindex");
                                    url.getValue().log(dIndexMap.get(dindex).item1, msg).fail();
                                }
                            }
                        }
                    }
                }
                // Total is recomputed after every batch as failures plus successes so far.
                importLogger.setTotal(importLogger.getFailed() + importLogger.getDelRows().size());
                // Percent is the last bill's end row times 100 over the last row index, capped at
                // 99: a batch ending at row 250 of 1000 gives 25. Only the final call reports 100.
                conf.feedbackProgress(Math.min(99, lastEndIndex * 100 / importLogger.getLastRowIndex()), importLogger, null);
                log.debug(String.format("----import %s --batch--succeed=%d--failed=%d", importLogger.getSrcFile(), importLogger.getDelRows().size(), importLogger.getFailed()));
            }
        }

        // Summary written to the import log: a completion flag plus every file's logger,
        // serialised to JSON.
        Map<String, Object> retdata = new HashMap<>();
        retdata.put("complete", Boolean.TRUE);
        retdata.put("info", conf.getUrlLoggers());
        int total = 0;
        int failed = 0;
        for (Map.Entry<String, ImportLogger> urllogger : conf.getUrlLoggers().entrySet()) {
            ImportLogger logger = urllogger.getValue();
            // The page's last counts include a bill the reader failed after the last batch.
            conf.feedbackProgress(99, logger, null);
            total += logger.getTotal();
            // When reading stopped before the sheet's end (rowIndex < lastRowIndex - 1), failures
            // are counted as total minus successes; otherwise the logger's own failed count is
            // used.
            failed += logger.getRowIndex() < logger.getLastRowIndex() - 1 ? logger.getTotal() - logger.getDelRows().size() : logger.getFailed();
            // The failed-data file is produced only when a file had failures or its reading
            // stopped early.
            if (logger.getFailed() > 0 || logger.getRowIndex() < logger.getLastRowIndex() - 1) {
                outputFailedData(logger.getDelRows(), urllogger);
            }
        }
        // Records the JSON summary with the summed total and failed counts of all files under
        // conf's log id.
        ImportLogHelper.logAll(conf.getLogId(), JSON.toJSONString(retdata), total, failed);
        conf.feedbackProgress(100, null, null);
    }

    /**
     * 从遗留数据中查询可以合并的数据
     *
     * @param leftRowdatas 遗留数据集
     * @param rowdatas     待处理数据集
     * @param propKeys     引用字段集合
     */
    private void getFromLeftRowDatas(List<ImportBillData> leftRowdatas, List<ImportBillData> rowdatas, List<Object> propKeys) {
        // The cast holds because importData calls this only with non-empty propKeys, and
        // buildBaseRefPropKeys returns a non-empty list only for a BillEntityType.
        BillEntityType billType = (BillEntityType) conf.getEntityType();
        // Filled by checkIfRefPrevData with the number and name of each bill checked in this pass,
        // so later bills can be compared against them.
        Set<String> numberRowMapping = new HashSet<>();
        Set<String> nameRowMapping = new HashSet<>();
        if (!propKeys.isEmpty()) {
            boolean refPrevData = false;
            // No increment: remove(i) shifts the next bill down to index i. For held-back [B, C,
            // D] where only D references C, B and C move into the batch and D stays held back.
            for (int i = 0; i < leftRowdatas.size(); ) {
                if (!refPrevData) {
                    JSONObject billdata = leftRowdatas.get(i).getData();
                    refPrevData = checkIfRefPrevData(billType, billdata, propKeys, numberRowMapping, nameRowMapping);
                }
                if (refPrevData) {
                    break;
                } else {
                    rowdatas.add(leftRowdatas.remove(i));
                }
            }
        }
    }

    /**
     * 数据片段过滤出引用数据
     *
     * @param rowdatas     待处理数据集
     * @param leftRowdatas 遗留数据集
     * @param propKeys     引用字段集合
     */
    private void filterLeftRowDatas(List<ImportBillData> rowdatas, List<ImportBillData> leftRowdatas, List<Object> propKeys) {
        // Fresh sets for each call, so only references to bills in this same batch cause a split.
        BillEntityType billType = (BillEntityType) conf.getEntityType();
        Set<String> numberRowMapping = new HashSet<>();
        Set<String> nameRowMapping = new HashSet<>();
        if (!propKeys.isEmpty()) {
            boolean refPrevData = false;
            // Once one bill matches, refPrevData stays true and every later bill moves too, in
            // order; i advances only past bills that stay in the batch.
            for (int i = 0; i < rowdatas.size(); ) {
                if (!refPrevData) {
                    JSONObject billdata = rowdatas.get(i).getData();
                    refPrevData = checkIfRefPrevData(billType, billdata, propKeys, numberRowMapping, nameRowMapping);
                }
                if (refPrevData) {
                    leftRowdatas.add(rowdatas.remove(i));
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * 构造基础资料引用字段
     *
     * @param billType 模型类型
     * @return 基础资料字段集合
     */
    private List<Object> buildBaseRefPropKeys(MainEntityType billType) {
        // Checks conf's entity type rather than the parameter; the only caller passes conf's
        // entity type, so both are the same object.
        if (!(conf.getEntityType() instanceof BillEntityType)) {
            return new ArrayList<>(0);
        }
        // Result shape: header field names as Strings, and for each entry a map from entry name to
        // its field names, where a nested map does the same for a sub-entry, for example [f1,
        // {entry: [f2, {sub: [f3]}]}]. Only two levels of entries are searched.
        List<Object> propKeys = new ArrayList<>();
        DataEntityPropertyCollection coll = billType.getProperties();
        String entityName = conf.getEntityType().getName();
        for (IDataEntityProperty prop : coll) {
            // Keeps a base-data field only when it points back at the entity being imported, a
            // reference from one bill to another bill of the same type.
            if (prop instanceof IBasedataField && entityName.equals(((IBasedataField) prop).getBaseEntityId())) {
                propKeys.add(prop.getName());
            } else if (prop instanceof EntryProp) {
                Map<String, List<Object>> entryPropMap = new HashMap<>();
                List<Object> entryPropKeys = new ArrayList<>();
                entryPropMap.put(prop.getName(), entryPropKeys);
                int entryCount = 0;
                for (IDataEntityProperty entryProp : ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (entryProp instanceof IBasedataField && entityName.equals(((IBasedataField) entryProp).getBaseEntityId())) {
                        entryPropKeys.add(entryProp.getName());
                        entryCount++;
                    } else if (entryProp instanceof EntryProp) {
                        Map<String, List<Object>> subEntryPropMap = new HashMap<>();
                        List<Object> subEntryPropKeys = new ArrayList<>();
                        subEntryPropMap.put(entryProp.getName(), subEntryPropKeys);
                        int subEntryCount = 0;
                        for (IDataEntityProperty subEntryProp : ((EntryProp) entryProp).getDynamicCollectionItemPropertyType().getProperties()) {
                            if (subEntryProp instanceof IBasedataField && entityName.equals(((IBasedataField) subEntryProp).getBaseEntityId())) {
                                subEntryPropKeys.add(subEntryProp.getName());
                                subEntryCount++;
                            }
                        }
                        // Sub-entries and entries with no matching field are left out, so
                        // checkIfRefPrevData never searches them.
                        if (subEntryCount > 0) {
                            entryPropKeys.add(subEntryPropMap);
                            entryCount++;
                        }
                    }
                }
                if (entryCount > 0) {
                    propKeys.add(entryPropMap);
                }
            }
        }
        return propKeys;
    }

    /**
     * 判断数据片段是否引用之前数据
     *
     * @param billType         模型类型
     * @param billdata         待处理数据
     * @param propKeys         引用字段集合
     * @param numberRowMapping 单据编码集合
     * @param nameRowMapping   单据名称集合
     * @return 是否引用之前数据
     */
    private boolean checkIfRefPrevData(BillEntityType billType, JSONObject billdata, List<Object> propKeys, Set<String> numberRowMapping, Set<String> nameRowMapping) {
        // Checks this bill's references first and records its own number and name only afterwards,
        // so a bill never matches itself and a match always means an earlier bill from the same
        // pass.
        for (Object obj : propKeys) {
            if (obj instanceof String) {
                JSONObject data = billdata.getJSONObject((String) obj);
                // Only reference objects that carry the importprop key are checked; the value
                // "number" looks up data.get("number") in the number set, "name" looks up
                // data.get("name") in the name set.
                if (data != null && data.containsKey(KEY_IMPORTPROP)) {
                    String dataType = data.getString(KEY_IMPORTPROP);
                    if (dataType.equals(KEY_NUMBER) && numberRowMapping.contains(data.get(dataType))) {
                        return true;
                    } else if (dataType.equals("name") && nameRowMapping.contains(data.get(dataType))) {
                        return true;
                    }
                }
            } else if (obj instanceof Map) {
                for (Map.Entry<String, Object> entryKeyObj : ((Map<String, Object>) obj).entrySet()) {
                    String entryKey = entryKeyObj.getKey();
                    List<Object> entryFieldKeys = (List<Object>) entryKeyObj.getValue();
                    // Entry rows are a JSON array on the bill; a bill without that entry is
                    // skipped.
                    JSONArray entryRows = billdata.getJSONArray(entryKey);
                    if (entryRows == null) {
                        continue;
                    }
                    for (int j = 0; j < entryRows.size(); j++) {
                        JSONObject entryRow = entryRows.getJSONObject(j);
                        for (Object entryObj : entryFieldKeys) {
                            if (entryObj instanceof String) {
                                JSONObject data = entryRow.getJSONObject((String) entryObj);
                                if (data != null && data.containsKey(KEY_IMPORTPROP)) {
                                    String dataType = data.getString(KEY_IMPORTPROP);
                                    if (dataType.equals(KEY_NUMBER) && numberRowMapping.contains(data.get(dataType))) {
                                        return true;
                                    } else if (dataType.equals("name") && nameRowMapping.contains(data.get(dataType))) {
                                        return true;
                                    }
                                }
                            } else if (entryObj instanceof Map) {
                                for (Map.Entry<String, Object> subEntryKeyObj : ((Map<String, Object>) entryObj).entrySet()) {
                                    String subEntryKey = subEntryKeyObj.getKey();
                                    List<Object> subEntryFieldKeys = (List<Object>) subEntryKeyObj.getValue();
                                    JSONArray subEntryRows = entryRow.getJSONArray(subEntryKey);
                                    if (subEntryRows == null) {
                                        continue;
                                    }
                                    for (int k = 0; k < subEntryRows.size(); k++) {
                                        JSONObject subEntryRow = subEntryRows.getJSONObject(k);
                                        for (Object subEntryObj : subEntryFieldKeys) {
                                            // Cast to String holds because buildBaseRefPropKeys
                                            // puts only names at this depth.
                                            JSONObject data = subEntryRow.getJSONObject((String) subEntryObj);
                                            if (data != null && data.containsKey(KEY_IMPORTPROP)) {
                                                String dataType = data.getString(KEY_IMPORTPROP);
                                                if (dataType.equals(KEY_NUMBER) && numberRowMapping.contains(data.get(dataType))) {
                                                    return true;
                                                } else if (dataType.equals("name") && nameRowMapping.contains(data.get(dataType))) {
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
        // Adds this bill's identifiers for the bills checked after it in the same pass.
        if (billType != null) {
            String billNoKey = billType.getBillNo();
            String billNameKey = billType.getName();
            if (StringUtils.isNotBlank(billNoKey)) {
                String billno = billdata.getString(billNoKey);
                numberRowMapping.add(billno);
            }
            if (StringUtils.isNotBlank(billNameKey)) {
                String billname = billdata.getString(billNameKey);
                nameRowMapping.add(billname);
            }
        }
        return false;
    }

    /**
     * Tries each import plugin in order until one reports that it handled parsing; if none does,
     * the default resolve() reads the files.
     */
    private void resolveExcel() {
        boolean complete = false;
        for (IImportPlugin p : conf.getImportPlugins()) {
            if (p instanceof IImportServicePlugin) {
                IImportServicePlugin oldPlugin = ((IImportServicePlugin) p);
                // An old-style plugin counts as having handled parsing when its resolve returns
                // null; its callback runs before-import and import and returns the first non-blank
                // error.
                complete = ((IImportServicePlugin) p).resolve(new ArrayList<>(conf.getUrlLoggers().keySet()),
                        (data, option) -> {
                            String errorMsg = oldPlugin.beforeImportData(data, option);
                            if (StringUtils.isBlank(errorMsg)) {
                                errorMsg = oldPlugin.importData(data, option);
                            }
                            return errorMsg;
                        }) == null;
            } else {
                // A new-style plugin returns the flag directly; its callback runs import only if
                // before-import passes, and after-import only when ids come back.
                complete = p.resolve(conf.getUrlLoggers(),
                        (data, option) -> {
                            List<ImportLogger.ImportLog> logs = new ArrayList<>();
                            if (p.beforeImportData(data, option, logs)) {
                                List<Object> pkIds = p.importData(data, option, logs);
                                if (!pkIds.isEmpty()) {
                                    //process excepion in pluin it self
                                    p.afterImportData(pkIds, logs);
                                }
                            }
                            return logs;
                        });
            }
            //多个解析插件只允许其中一个有效，可以定制解析bill excel
            if (complete) {
                break;
            }
        }
        if (!complete) {
            this.resolve(conf.getUrlLoggers());
        }
    }

    /**
     * For each file, downloads it from the attachment file service, decodes it through the
     * file-import extension and reads it with ExcelReader into the queue kept for that path.
     */
    public void resolve(Map<String, ImportLogger> urls) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        for (Map.Entry<String, ImportLogger> url : urls.entrySet()) {
            String path = url.getKey();
            log.debug(conf.getPageId() + "----导入准备下载文件----" + path);
            try (InputStream in = FileImportExtensionFactory.getFileImportExtension().decode(path, service.getInputStream(path))) {
                new ExcelReader().read(in, new ImportSheetHandler(conf, path, conf.getDataQueues().get(path)));
            } catch (Throwable e) {
                log.error(e);
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    url.getValue().log(0, e);
                } else {
                    Throwable cause = e.getCause();
                    // Uses the exception's own message when its cause is a KDBizException,
                    // otherwise a generic parse-failure text.
                    String importErrMsg = cause instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("解析异常，请查看日志分析。", "ImportDataTask_1", BOS_IMPORT, new Object[0]);
                    url.getValue().log(0, importErrMsg);
                }
                // An empty placeholder with rows 0 and 0 wakes importData's poll; it counts there
                // as an empty poll and is removed from any batch.
                conf.getDataQueues().get(path).add(new ImportBillData(new JSONObject(), 0, 0));
                // Marks the file complete so importData's loop can end once the queue drains.
                conf.setComplete(url.getKey());
            }
        }
    }

    /**
     * Plugins run in order and the first veto stops the rest. For an old-style plugin a non-blank
     * returned text is the veto; a fallback message naming the plugin's class is added only when
     * no log was written.
     */
    private boolean fireBeforeImportEvent(JSONObject data, List<ImportLogger.ImportLog> logs) {
        boolean pluginBreak = false;
        for (IImportPlugin p : conf.getImportPlugins()) {
            if (p instanceof IImportServicePlugin) {
                IImportServicePlugin oldPlugin = (IImportServicePlugin) p;
                pluginBreak = StringUtils.isNotBlank(oldPlugin.beforeImportData(data, conf.getOption()));
            } else {
                pluginBreak = !p.beforeImportData(data, conf.getOption(), logs);
            }
            if (pluginBreak) {
                if (logs.isEmpty()) {
                    logs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("导入插件%s校验不通过", "ImportDataTask_12", BOS_IMPORT, new Object[0]), p.getClass().getName())));
                }
                break;
            }
        }
        return pluginBreak;
    }

    /**
     * Every plugin runs, with no early stop; a new-style plugin that returns ids gets
     * afterImportData for them at once.
     */
    private boolean fireImportEvent(JSONObject data, List<ImportLogger.ImportLog> logs) {
        boolean completeImport = false;
        for (IImportPlugin p : conf.getImportPlugins()) {
            if (p instanceof IImportServicePlugin) {
                IImportServicePlugin oldPlugin = (IImportServicePlugin) p;
                // completeImport stays set once any plugin in the list has imported the data.
                completeImport |= oldPlugin.importData(data, conf.getOption()) != null;
            } else {
                List<Object> pkIds = p.importData(data, conf.getOption(), logs);
                completeImport |= !pkIds.isEmpty();
                if (!pkIds.isEmpty()) {
                    p.afterImportData(pkIds, logs);
                }
            }
        }
        return completeImport;
    }

    /**
     * One try wraps the whole loop, so a throw skips the remaining plugins and adds one log: the
     * exception's message for a KDBizException, otherwise a generic text.
     */
    private void fireAfterImportEvent(List<Object> successIds, List<ImportLogger.ImportLog> logs) {
        try {
            for (IImportPlugin p : conf.getImportPlugins()) {
                p.afterImportData(successIds, logs);
            }
        } catch (Throwable e) {
            log.error(e);
            logs.add(new ImportLogger.ImportLog(e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("插件导出后处理失败，请查日志分析", "ImportDataTask_4", BOS_IMPORT, new Object[0])));
        }
    }

    /**
     * Downloads and decodes the source file again and reads it with ImportFailedSheetHandler,
     * given conf, this file's logger and the file service.
     */
    private void outputFailedData(List<int[]> delRows, Map.Entry<String, ImportLogger> urlLogger) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = FileImportExtensionFactory.getFileImportExtension().decode(urlLogger.getKey(), service.getInputStream(urlLogger.getKey()))) {
            log.debug(conf.getPageId() + "。。。导入准备生成错误数据文件------" + urlLogger.getKey());
            new ExcelReader().read(inputStream, new ImportFailedSheetHandler(conf, urlLogger.getValue(), service));
        } catch (Throwable e) {
            log.error(e);
            // Failure to build the file is logged at row 0, with the exception message for a
            // KDBizException or a generic text.
            urlLogger.getValue().log(0, e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("生成错误数据文件失败，请查日志分析", "ImportDataTask_5", BOS_IMPORT, new Object[0]));
        }
    }
}
