/*
 * Runs as a background import task that takes parsed entry rows from a shared queue, converts them
 * in batches and appends them to the entry collections of an open form. A batch is flushed once it
 * holds at least DEFAULT_BATCH_IMPORT_SIZE rows, or when the context reports completion. The
 * flushed rows are grouped by entry name and pre-checked by checkValue, then converted through
 * OperateDataConverter on a fresh web-API view. Rows whose source ranges produced converter errors
 * are deleted before the rest are copied into the top view's data entity. Converter errors and row
 * ranges accumulate in instance maps across batches. Once the queue is drained and the producer
 * has finished, those errors go to the per-entry ImportLogger objects, a failed-data file is
 * written if any log exists, totals are summed and the top view is refreshed.
 */
package kd.bos.form.plugin.importentry.insertentryrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.imptapi.EntyRowMatchStyle;
import kd.bos.form.operate.imptapi.OperateDataConverter;
import kd.bos.form.plugin.importentry.resolving.ImportEntryContext;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.form.plugin.importentry.resolving.ImportEntryEntityMapping;
import kd.bos.form.plugin.importentry.strategy.ImportEntryThread;
import kd.bos.form.plugin.impt.ImportHelper;
import kd.bos.form.plugin.impt.ReferenceInteger;
import kd.bos.impt.ExcelReader;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.svc.util.PermissionParam;
import kd.bos.utils.ImportCreateViewUtil;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.compress.utils.Lists;

/**
 * Bound to the "insertEntryRows" task type; one instance keeps its error, range and admin-division
 * caches across every batch it processes.
 */
public class ImportEntryInsertRows extends ImportEntryThread {

    private static final Log log = LogFactory.getLog(ImportEntryInsertRows.class);

    /**
     * Form of the import log record that call() marks as deleted once the uploaded file has been
     * removed.
     */
    public static final String FORM_ID = "bos_importlog";

    public static final String IS_DELETED = "isdeleted";

    private final ImportEntryContext ctx;

    /**
     * Row count at which insertRows flushes a batch; because drainTo can add up to this many rows
     * on top of those already held, a flushed batch may hold more than this number.
     */
    public static final int DEFAULT_BATCH_IMPORT_SIZE = 10000;

    /**
     * Filled by the reading side of the import; this class only consumes from it.
     */
    private final LinkedBlockingQueue<ImportEntryData> dataQueue;

    /**
     * The user's open page whose model receives the imported rows, whose grids are updated and
     * whose page cache stores the final logger.
     */
    private final IFormView topView;

    /**
     * Per entry name, the [startIndex, endIndex] source-row ranges of every imported
     * ImportEntryData; dealResult removes the ranges that contain an error row, so what is left
     * are the ranges that imported cleanly.
     */
    private final Map<String, List<int[]>> entryRowStartAndEnd = new HashMap<>();

    /**
     * Per entry name, converter error messages keyed by source row index, merged from every batch
     * and written to the loggers only in the final stage of insertRows.
     */
    private final Map<String, Map<Integer, List<String>>> entryLoggerMaps = new HashMap<>();

    /**
     * Access-ordered LRU cache from an admin-division full name to its looked-up id, capped at
     * 1000 entries by evicting the least recently used one.
     */
    private final Map<String, Object> cachedAdminDivision = new LinkedHashMap<String, Object>(100, 0.75F, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> pEldest) {
            return this.size() > 1000;
        }

        @Override
        public boolean containsKey(Object key) {
            // get() is called so that a containsKey check also refreshes the entry's recency in
            // the access order.
            this.get(key);
            return super.containsKey(key);
        }
    };

    private static final String ROWNUM = "rowNum";

    private DynamicObject blankDataEntity;
    /**
     * Per-row validity flag: checkValues resets it before each row and the check methods clear it;
     * because checkValue recurses, an error in a sub-entry row also marks its parent row invalid.
     */
    private boolean isValid = true;

    /**
     * Cell texts that make a BooleanProp column true; the cell is lower-cased before the lookup,
     * so "TRUE" and "Yes" match, and any other text becomes false.
     */
    private static final Set<String> TRUE = new HashSet<>(
            Arrays.asList(ResManager.loadKDString("是", "ImportHelper_0", "bos-import"),
                    ResManager.loadKDString("真", "ImportHelper_1", "bos-import"),
                    ResManager.loadKDString("勾选", "ImportHelper_2", "bos-import"),
                    ResManager.loadKDString("对", "ImportHelper_3", "bos-import"), "true", "yes", "ok"));

    public ImportEntryInsertRows(ImportEntryContext ctx) {
        // The type passed here is the same one call() checks, so the task runs its work only when
        // constructed through this constructor.
        super("insertEntryRows");
        this.ctx = ctx;
        this.dataQueue = ctx.getDataQueue();
        String topPageId = ctx.getTopPageId();
        topView = ctx.getView().getView(topPageId);
    }

    @Override
    public Object call() {
        try {
            // Any other task type does no work and returns null.
            if (!"insertEntryRows".equals(getType())) {
                return null;
            }
            if (ctx.getRequestContext() != null) {
                // Copies the caller's request context onto this worker thread so that services,
                // language and permissions resolve as they would for the user.
                RequestContext.copyAndSet(ctx.getRequestContext());
            }
            insertRows();
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        } finally {
            // 导入完成后删除文件
            if (PermissionParam.isClearImpExpFiles()) {
                FileHandlerUtil.tryDelFile(ctx.getFileUrl());
                DynamicObject logObj = BusinessDataServiceHelper.loadSingle(ctx.getImportEntryLogPk(), FORM_ID);
                logObj.set(IS_DELETED, "2");
                OperateOption option = OperateOption.create();
                option.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.update(logObj, option);
            }
        }
        return null;
    }

    private void insertRows() {
        try {
            // 批量获取数据
            List<ImportEntryData> importEntryDataList = Lists.newArrayList();
            IDataModel dataModelReal = topView.getModel();
            // The real data entity of the top view; flushed rows are finally appended to its entry
            // collections.
            DynamicObject dataEntityReal = dataModelReal.getDataEntity(true);
            while (true) {
                // Keeps looping while rows are queued, the producer still reports FALSE for
                // completed, or rows are waiting to be flushed. A null completed flag does not
                // keep the loop alive.
                if (!dataQueue.isEmpty() || Boolean.FALSE.equals(ctx.getCompleted()) || !importEntryDataList.isEmpty()) {
                    ImportEntryData entryData = null;
                    // Waits up to three seconds for the next row so that the loop idles instead of
                    // spinning while the producer is still reading; null means a timeout, and
                    // empty entries are dropped.
                    entryData = dataQueue.poll(3L, TimeUnit.SECONDS);
                    if (entryData != null && !entryData.isEmpty()) {
                        importEntryDataList.add(entryData);
                    }
                    dataQueue.drainTo(importEntryDataList, DEFAULT_BATCH_IMPORT_SIZE);
                    // Flushes on size, or on completion so that the final partial batch is not
                    // left behind. Completion with an empty list also flushes, in which case there
                    // is nothing to insert.
                    if (importEntryDataList.size() >= DEFAULT_BATCH_IMPORT_SIZE
                            || Boolean.TRUE.equals(ctx.getCompleted())) {
                        // 批量加载数据
                        IFormView view = getView();
                        view.getModel().putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.TRUE);
                        view.getModel().putContextVariable("IS_IMPORTENTRY", Boolean.TRUE);
                        // With plugins enabled, initialisation ends before insertion, so the
                        // form's normal new-data handling runs. Otherwise insertion happens inside
                        // beginInit/endInit, and the after-create-new-data event is disabled.
                        if (ctx.isFirePlugin()) {
                            view.getModel().beginInit();
                            view.getModel().createNewData(ImportCreateViewUtil.getBlankDataEntity(view.getModel(), blankDataEntity, true));
                            view.getModel().endInit();
                            IDataModel dataModel = view.getModel();
                            insertWithEntryName(
                                    importEntryDataList.stream()
                                            .collect(Collectors.groupingBy(ImportEntryData::getEntryName)),
                                    dataModel, dataEntityReal, dataModelReal);
                        } else {
                            view.getModel().beginInit();
                            view.getModel().putContextVariable("MODEL_INIT_BY_WEBAPI",true);
                            view.getModel().putContextVariable("fireAfterCreateNewData",false);
                            view.getModel().createNewData(ImportCreateViewUtil.getBlankDataEntity(view.getModel(), blankDataEntity, true));
                            IDataModel dataModel = view.getModel();
                            insertWithEntryName(
                                    importEntryDataList.stream()
                                            .collect(Collectors.groupingBy(ImportEntryData::getEntryName)),
                                    dataModel, dataEntityReal, dataModelReal);
                            view.getModel().endInit();
                        }
                        // Empties the batch; the grouped map built from it is cleared separately
                        // inside insertWithEntryName.
                        importEntryDataList.clear();
                    }
                } else {
                    // Final stage: the queue is empty, the producer is done and nothing is
                    // pending. Chinese locales get the full-width semicolon and full stop as
                    // separators.
                    boolean isCn = RequestContext.get().getLang() == Lang.zh_CN
                            || RequestContext.get().getLang() == Lang.zh_TW;
                    entryLoggerMaps.forEach((entryName, errMap) -> {
                        for (Map.Entry<Integer, List<String>> errMapEntry : errMap.entrySet()) {
                            // Trailing punctuation is stripped first, so joining and appending a
                            // period never doubles it. For example, ["值无效。", "缺失。"] becomes
                            // "值无效；缺失。".
                            List<String> tips = rebuildErrorLogWithoutSymbol(errMapEntry.getValue());
                            String msg = StringUtils.join(tips.toArray(), isCn ? "；" : ";");
                            String point = isCn ? "。" : ".";
                            if (StringUtils.isNotBlank(msg) && !msg.endsWith(point)) {
                                msg += point;
                            }
                            // Converter errors are written here, before the log-cache scan below,
                            // so that they also count toward producing the failed-data file.
                            ctx.getImportLoggerMap().get(entryName).log(errMapEntry.getKey(), msg);
                        }
                    });
                    // 是否需要生成失败数据文件
                    boolean isHasErrorMsg = false;
                    for (Map.Entry<String, ImportLogger> importLog : ctx.getImportLoggerMap().entrySet()) {
                        Map<Integer, List<ImportLogger.ImportLog>> logCache = importLog.getValue().getLogCache();
                        if (!logCache.isEmpty()) {
                            isHasErrorMsg = true;
                            break;
                        }
                    }
                    if (isHasErrorMsg) {
                        outputFailedData(ctx.getFileUrl(), ctx.getImportLoggerMap(), ctx.getEntryNameBindSheetNames(),
                                ctx.getImportLogger());
                    }
                    // 回调提示最终完成结果
                    ctx.feedbackProgress("", 0, true);
                    // Overall totals are the sums across the per-entry loggers and are copied onto
                    // the main logger before it is cached.
                    int total = ctx.getImportLoggerMap().values().stream().map(ImportLogger::getTotal)
                            .collect(Collectors.toList()).stream().reduce(0, Integer::sum);
                    int failed = ctx.getImportLoggerMap().values().stream().map(ImportLogger::getFailed)
                            .collect(Collectors.toList()).stream().reduce(0, Integer::sum);
                    // 获取日志统计数
                    ctx.getImportLogger().setTotal(total);
                    ctx.getImportLogger().setFailed(failed);
                    // 缓存日志
                    IPageCache pageCache = topView.getPageCache();
                    // The main logger is stored as JSON in the top page's cache; saveChanges
                    // persists it for the page to read back.
                    pageCache.put("Cached_Import_Entry_Logger_DATA", JSON.toJSONString(ctx.getImportLogger()));
                    pageCache.saveChanges();
                    Map<String, Object> retData = new HashMap<>();
                    retData.put("complete", Boolean.TRUE);
                    retData.put("info", ctx.getImportLoggerMap());

                    // 记录日志
                    for (ImportLogger value : ctx.getImportLoggerMap().values()) {
                        value.setSrcFile(ctx.getFileUrl());
                        value.setErrFile(ctx.getImportLogger().getErrFile());
                    }
                    ImportLogHelper.logAll(ctx.getImportEntryLogPk(), JSON.toJSONString(retData), total, failed);
                    // 清理空行
                    topView.getModel().clearNoDataRow();
                    // Pushes the top view's pending changes to the client through the context's
                    // view.
                    ctx.getView().sendFormAction(topView);
                    break;
                }
            }
        } catch (InterruptedException e) {
            log.error(e);
            // 恢复线程中断状态
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error(e);
            // Business exception messages are shown as they are; anything else is reported with a
            // generic message on row 0 of the main logger.
            String importErrMsg = (e instanceof KDBizException) ? e.getMessage()
                    : ResManager.loadKDString("转换异常，请查日志分析", "ImportProgressPlugin_2", "bos-import");
            ctx.getImportLogger().log(0, importErrMsg);
            // 回调提示错误信息
            ctx.feedbackProgress("", 0, true);
        }
    }

    /**
     * Builds a standalone web-API view of the bill form; no page of the client is involved.
     */
    private IFormView getView() {
        FormShowParameter parameter = ImportCreateViewUtil.createShowParameter(ctx.getBillFormId());
        IFormView formView = parameter.createViewForWebApi();
        formView.initialize(parameter);
        formView.getModel().putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.TRUE);
        return formView;
    }

    /**
     * Removes the rows of one entry whose source ranges contain a converter error, and updates
     * that entry's failed count and progress.
     */
    private void dealResult(Map.Entry<String, List<ImportEntryData>> entryListEntry, IDataModel dataModel,
            OperateDataConverter dataConverter) {
        if (entryListEntry.getValue().isEmpty()) {
            return;
        }
        String entryName = entryListEntry.getKey();
        Map<Integer, List<String>> contextErrorInfo = dataConverter.getContextErrorInfo();
        BidiMap<Integer, Integer> entryRowMappingExcelRows = dataConverter.getEntryRowMappingExcelRows();
        Set<int[]> errEntrys = new HashSet<>();
        // Error keys are source row indexes. For example, ranges [5,7] and [8,8] with an error on
        // row 6 mark [5,7] as failed.
        for (Integer integer : contextErrorInfo.keySet()) {
            Set<int[]> collect = entryRowStartAndEnd.get(entryName).stream()
                    .filter(arr -> arr[0] <= integer && integer <= arr[1]).collect(Collectors.toSet());
            errEntrys.addAll(collect);
        }
        // int[] has identity equality, so removal works because the arrays in errEntrys are the
        // very ones stored in the map.
        entryRowStartAndEnd.get(entryName).removeAll(errEntrys);
        List<int[]> rightEntrys = entryRowStartAndEnd.get(entryName);
        // Passes the ranges that remain after removal, which span every batch so far.
        ctx.getImportLoggerMap().get(entryName).setDelRows(rightEntrys);
        // 删除
        int endIndex = entryListEntry.getValue().get(entryListEntry.getValue().size() - 1).getEndIndex();
        // Each failed range's start row is mapped back through the converter's
        // entry-row-to-source-row map to an entry row index. For example, if entry row 2 maps to
        // source row 5, the range [5,7] deletes entry row 2; start rows with no mapping are
        // skipped.
        Set<Integer> needDelEntryRowsSet = errEntrys.stream().map(errRowStartAndEndArr -> errRowStartAndEndArr[0])
                .collect(Collectors.toSet()).stream().filter(entryRowMappingExcelRows::containsValue)
                .map(entryRowMappingExcelRows::getKey).collect(Collectors.toSet());
        Integer[] errRows = new Integer[needDelEntryRowsSet.size()];
        needDelEntryRowsSet.toArray(errRows);
        int[] needDelEntryRows = Arrays.stream(errRows).mapToInt(Integer::valueOf).toArray();
        dataModel.deleteEntryRows(entryName, needDelEntryRows);
        ctx.getImportLoggerMap().get(entryName)
                .setFailed(ctx.getImportLoggerMap().get(entryName).getFailed() + contextErrorInfo.size());
        ctx.feedbackProgress(entryName, endIndex, false);

    }

    /**
     * Processes one batch grouped by entry name: fire the event, pre-check, convert, drop error
     * rows, then append the rest to the real entity.
     */
    private void insertWithEntryName(Map<String, List<ImportEntryData>> importEntryDataWithEntry,
            IDataModel dataModel,
            DynamicObject dataEntityReal,
            IDataModel dataModelReal) {
        IFormView view = ctx.getView().getView(ctx.getTopPageId());
        // The event goes through the top view's model, so plugins on the user's form see the
        // batch, not plugins of the temporary view.
        ModelEventProxy eventProxy = (ModelEventProxy) view.getModel().getService(ModelEventProxy.class);
        Map<String, List<Object>> entryDataMap = new HashMap<>();
        Map<String, ImportLogger> importLoggerMap = ctx.getImportLoggerMap();
        for (Map.Entry<String, ImportLogger> entryImportEntryDatas : importLoggerMap.entrySet()) {
            // Each entry name maps to a one-element list holding its logger, the form
            // BeforeImportEntryEventArgs takes.
            entryDataMap.putIfAbsent(entryImportEntryDatas.getKey(),
                    Collections.singletonList(entryImportEntryDatas.getValue()));
        }
        eventProxy.fireBeforeImportEntry(new BeforeImportEntryEventArgs(importEntryDataWithEntry, entryDataMap));
        List<int[]> startEndArr = new ArrayList<>();
        for (Map.Entry<String, List<ImportEntryData>> entryImportEntryDatas : importEntryDataWithEntry.entrySet()) {
            // The total grows by the rows received, before checkValues may remove invalid ones;
            // those removed rows are counted as failed inside checkValues.
            ctx.getImportLoggerMap().get(entryImportEntryDatas.getKey())
                    .setTotal(ctx.getImportLoggerMap().get(entryImportEntryDatas.getKey()).getTotal()
                            + entryImportEntryDatas.getValue().size());
            checkValues(entryImportEntryDatas);
            JSONObject parseJSON = parseEntryJson(entryImportEntryDatas.getKey(), entryImportEntryDatas.getValue());
            // Header values of the real entity are copied into the batch model before conversion,
            // so that the converter works against the same header data the rows will join.
            DataEntityPropertyCollection properties = dataEntityReal.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                if (property instanceof ISimpleProperty || property instanceof IComplexProperty) {
                    dataModel.getDataEntity().set(property, dataEntityReal.get(property));
                }
            }
            OperateDataConverter operateDataConverter = batchImportEntryData(entryImportEntryDatas.getKey(), parseJSON,
                    dataModel, dataEntityReal);
            // Later batches overwrite messages for the same row index instead of appending to
            // them.
            Map<Integer, List<String>> entryErrorMap = entryLoggerMaps.computeIfAbsent(entryImportEntryDatas.getKey(),
                    s -> new HashMap<>(16));
            entryErrorMap.putAll(operateDataConverter.getContextErrorInfo());
            for (ImportEntryData entryData : entryImportEntryDatas.getValue()) {
                // Ranges are taken after checkValues, so rows removed by the pre-check are not
                // recorded.
                startEndArr.add(new int[] {entryData.getStartIndex(), entryData.getEndIndex()});
            }
            // 记录导入的start 和end行
            entryRowStartAndEnd.computeIfAbsent(entryImportEntryDatas.getKey(), s -> new ArrayList<>())
                    .addAll(startEndArr);
            dealResult(entryImportEntryDatas, dataModel, operateDataConverter);
            // Clearing is safe because the arrays live on in entryRowStartAndEnd; the list is
            // reused for the next entry.
            startEndArr.clear();
            // 重新加载数据
            EntryGrid entryGrid = (EntryGrid) topView.getControl(entryImportEntryDatas.getKey());
            if (entryGrid != null) {
                // Cell updates on the top view's grid are stopped before rows are appended;
                // updateEntryCache below then refreshes the real model's entry cache for that
                // entry.
                entryGrid.setStopUpdateCell(true);
            }
            addDataToModel(entryImportEntryDatas.getKey(), dataEntityReal, dataModel);
            dataModelReal.updateEntryCache(dataModelReal.getEntryEntity(entryImportEntryDatas.getKey()));
        }
        // Undoes the context variables set in insertRows before this batch's model is discarded.
        dataModel.removeContextVariable("IGNORE_RELOADDATAMODEL");
        dataModel.removeContextVariable("IS_IMPORTENTRY");
        importEntryDataWithEntry.clear();
    }

    /**
     * Appends rows of the batch model's entry that the real collection's contains check does not
     * find. An empty or null batch entry leaves the real entity unchanged.
     */
    private void addDataToModel(String entryKey, DynamicObject dataEntityReal, IDataModel dataModel) {
        DynamicObjectCollection entityRealEntry = dataEntityReal.getDynamicObjectCollection(entryKey);
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(entryKey);
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        List<DynamicObject> insertRows = new ArrayList<>();
        for (DynamicObject entryRow : entryEntity) {
            if (entityRealEntry.contains(entryRow)) {
                continue;
            }
            insertRows.add(entryRow);
        }
        entityRealEntry.addAll(insertRows);
    }

    /**
     * Returns the sub-entry keys of the first row's mapping, or an empty set for a null or empty
     * list; the first row's mapping stands for all rows of that entry.
     */
    private Set<String> getSubEntry(List<ImportEntryData> value) {
        Set<String> subEntries = new HashSet<>();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(value)) {
            return subEntries;
        }
        ImportEntryData importEntryData = value.get(0);
        Map<String, ImportEntryEntityMapping> entryEntityMappingMap =
                importEntryData.getEntryEntityMapping().getSubEntries();
        if (org.apache.commons.collections4.MapUtils.isNotEmpty(entryEntityMappingMap)) {
            subEntries.addAll(entryEntityMappingMap.keySet());
        }
        return subEntries;
    }

    /**
     * Re-reads the uploaded file through the import extension's decoder and hands its sheets to
     * ImportEntryFailedSheetHandler with the loggers and sheet bindings; the second FileService
     * instance goes to the handler.
     */
    private void outputFailedData(String url, Map<String, ImportLogger> importLoggerMap,
            BidiMap<String, String> entryNameBindSheetNames, ImportLogger importLogger) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = FileImportExtensionFactory.getFileImportExtension()
                .decode(url, fileService.getInputStream(url))) {
            new ExcelReader().read(in,
                    new ImportEntryFailedSheetHandler(ctx, importLoggerMap, entryNameBindSheetNames, service));
        } catch (Throwable e) {
            log.error(e);
            if (SystemParamServiceHelper.isShowStackTrace()) {
                importLogger.log(0, e);
            } else {
                importLogger.log(0, (e instanceof KDBizException) ? e.getMessage()
                        : ResManager.loadKDString("错误文件生成失败，请查日志分析", "BatchImportPlugin_4", "bos-import"));
            }
        }
    }

    /**
     * 导入失败时，重新构建提示语
     *
     * @param tips 单元格错误集合
     * @return 新提示详情
     */
    private List<String> rebuildErrorLogWithoutSymbol(List<String> tips) {
        // Null becomes an empty list; blank messages pass through untouched. For example, "数量错误，"
        // loses its final full-width comma.
        tips = Optional.ofNullable(tips).orElseGet(this::getEmptyList).stream().map(x -> {
            if (StringUtils.isBlank(x)) {
                return x;
            }
            char lastChar = x.charAt(x.length() - 1);
            if (isChinesePunctuation(lastChar)) {
                x = x.substring(0, x.length() - 1);
            }
            return x;
        }).collect(Collectors.toList());
        return tips;
    }

    private List<String> getEmptyList() {
        return new ArrayList<>(0);
    }

    /**
     * Block test on a single char. HALFWIDTH_AND_FULLWIDTH_FORMS also holds full-width letters and
     * digits, so those match too.
     */
    public boolean isChinesePunctuation(char c) {
        // 主要包括常用的几种中文标点
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
                || ub == Character.UnicodeBlock.VERTICAL_FORMS;
    }

    /**
     * Wraps the rows' data objects in {entryName: [row, ...]}, keeping list order; the objects
     * already carry values rewritten by checkValue.
     */
    private JSONObject parseEntryJson(String entryName, List<ImportEntryData> importEntryDataList) {
        JSONObject parseJSON = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        importEntryDataList.forEach(importEntryData -> {
            jsonArray.add(importEntryData.getData());
        });
        parseJSON.put(entryName, jsonArray);
        return parseJSON;
    }

    /**
     * Configures a fresh converter to update only entry rows of this entry, matched against the
     * real entity's current rows. It then runs base-data filtering, primary-key caching and
     * complex-property conversion into the batch model's entity. Its getContextErrorInfo and
     * getEntryRowMappingExcelRows results are read later by insertWithEntryName and dealResult.
     */
    private OperateDataConverter batchImportEntryData(String entryName, JSONObject jsonObject,
            IDataModel dataModel, DynamicObject curEntityData) {
        OperateDataConverter convert = getDataConverter(dataModel, entryName);
        DynamicObjectCollection curEntryData = curEntityData.getDynamicObjectCollection(entryName);
        convert.setCurrentEntryList(curEntryData);
        convert.setImportEntryType(ctx.getImportType());
        convert.setCheckImportable(true);
        convert.setDataConvertOrder(Lists.newArrayList());
        convert.setModify(true);
        convert.setEntyRowMatchStyle(EntyRowMatchStyle.OnlyEntry);
        convert.filterBasedatas(jsonObject, dataModel.getDataEntity(), 0);
        convert.cacheBasedataPKIds();
        convert.convertComplexProperty(jsonObject, dataModel.getDataEntity(), 0);
        return convert;
    }

    /**
     * A new converter per call keeps error info and the row mapping scoped to one entry of one
     * batch; entryName is not passed on.
     */
    private OperateDataConverter getDataConverter(IDataModel model, String entryName) {
        return new OperateDataConverter(model, null, null, null);
    }

    /**
     * Pre-checks every row of one entry. When the public parameter importpreinvalid is TRUE, rows
     * that fail are counted as failed and removed from the list in place, so every later step sees
     * only the valid rows.
     */
    private void checkValues(Map.Entry<String, List<ImportEntryData>> entryImportEntryDatas) {
        SystemParamService systemParamService =
                (SystemParamService)ServiceFactory.getService(SystemParamService.class);
        boolean importPreInvalid =
                Boolean.TRUE.equals(systemParamService.loadPublicParameterFromCache("importpreinvalid"));
        List<ImportEntryData> importEntryDatas = entryImportEntryDatas.getValue();
        ImportLogger importLogger = ctx.getImportLoggerMap().get(entryImportEntryDatas.getKey());
        for (int i = 0; i < importEntryDatas.size(); i++) {
            ImportEntryData importEntryData = importEntryDatas.get(i);
            isValid = true;
            checkValue(importEntryData.getEntryEntityMapping(), importEntryData.getData(), importLogger,
                    cachedAdminDivision, new ReferenceInteger(importEntryData.getStartIndex()), importPreInvalid);
            // 预检查是否失败
            if (!isValid && importPreInvalid) {
                // 记录失败数
                importLogger.setFailed(importLogger.getFailed() + 1);
                // 删除无效数据
                importEntryDatas.remove(i);
                // Steps back after removal so that the row shifted into slot i is not skipped. For
                // example, with [A,B,C] and B invalid, i returns to 0 and then continues with C.
                i--;
            }
        }
    }

    /**
     * 根据字段类型做不同的数据校验和转换
     */
    @SuppressWarnings("unchecked")
    private void checkValue(ImportEntryEntityMapping mapping, JSONObject data, ImportLogger importLogger,
            Map<String, Object> cachedAdminDivision, ReferenceInteger index, boolean importPreInvalid) {
        StringBuilder mustInputLogNames = new StringBuilder();
        Object val = null;
        // Values are rewritten in the row JSON itself: combo texts to item values, booleans to
        // true/false, admin-division names to ids.
        for (Map.Entry<String, ImportEntryEntityMapping.ColInfo> col : mapping.getCols().entrySet()) {
            String fieldKey = col.getKey();
            ImportEntryEntityMapping.ColInfo colInfo = col.getValue();
            String displayName = colInfo.getDisplayName();
            boolean isMustInput = colInfo.isMustInput();
            IDataEntityProperty prop = colInfo.getProperty();
            val = data.get(fieldKey);
            if (val == null) {
                // Missing required cells are collected only when pre-check is on; otherwise an
                // empty value is left for the converter to handle.
                if (importPreInvalid) {
                    checkMustInput(isMustInput, mustInputLogNames, displayName);
                }
                continue;
            }
            if (prop instanceof AdminDivisionProp) {
                // With pre-check off, the admin-division text is left unconverted for later
                // stages.
                if (importPreInvalid) {
                    checkAdminDivisionProp(displayName, data, importLogger, cachedAdminDivision, index,
                            fieldKey, val);
                }
                continue;
            }
            if (prop instanceof ComboProp) {
                checkComboProp(data, importLogger, index, fieldKey, prop, val, importPreInvalid);
                continue;
            }
            if (prop instanceof BooleanProp) {
                data.put(fieldKey, TRUE.contains(((String)val).toLowerCase()));
                continue;
            }
            if (prop instanceof FlexProp) {
                checkFlexProp(importLogger, index, colInfo, val);
            }
        }
        // All missing required columns of a row are reported in one log line.
        doMustInputLog(importLogger, index, mustInputLogNames);
        for (Map.Entry<String, ImportEntryEntityMapping> subMapping : mapping.getSubEntries().entrySet()) {
            JSONArray rows = data.getJSONArray(subMapping.getKey());
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            int size = rows.size();
            for (int i = 0; i < size; i++) {
                JSONObject dataObj = rows.getJSONObject(i);
                // Sub-entry rows log under their own rowNum rather than the parent's start index.
                Integer rowNum = dataObj.getInteger(ROWNUM);
                checkValue(subMapping.getValue(), dataObj, importLogger, cachedAdminDivision,
                        new ReferenceInteger(rowNum), importPreInvalid);
            }
        }
    }

    /**
     * 必填项单元格检查
     */
    private void checkMustInput(boolean isMustInput, StringBuilder mustInputLogNames, String displayName) {
        // Names are comma-terminated; doMustInputLog trims the final comma.
        if (isMustInput) {
            mustInputLogNames.append(displayName).append(",");
        }
    }

    /**
     * 处理必填项检查日志
     */
    private void doMustInputLog(ImportLogger importLogger, ReferenceInteger index, StringBuilder mustInputLogNames) {
        if (mustInputLogNames.length() == 0) {
            return;
        }
        // Drops the trailing comma, so "Qty,Price," is logged as "Qty,Price".
        mustInputLogNames = mustInputLogNames.deleteCharAt(mustInputLogNames.length() - 1);
        importLogger.log(index.getValue(), String.format(
                ResManager.loadKDString("分录行存在必录项未录入：%s。", "ImportHelper_16", "bos-import"), mustInputLogNames));
        isValid = false;
    }

    /**
     * 处理辅助项的基础资料数据检查
     */
    @SuppressWarnings("unchecked")
    private void checkFlexProp(ImportLogger importLogger, ReferenceInteger index,
            ImportEntryEntityMapping.ColInfo colInfo, Object val) {
        // Only map-valued flex cells are checked. A flex item whose value is an empty map has
        // neither code nor name, so it is logged and the row is marked invalid.
        if (!(val instanceof Map)) {
            return;
        }
        Map<String, Object> flexItem = (Map<String, Object>)val;
        for (Map.Entry<String, Object> entry : flexItem.entrySet()) {
            Object flexValueObj = entry.getValue();
            if (!(flexValueObj instanceof Map) || !((Map<String, Object>)flexValueObj).isEmpty()) {
                continue;
            }
            String msg = colInfo.getDisplayName() + ":\"" + entry.getKey() + "\"";
            msg = String.format(ResManager.loadKDString("%s的编码或名称至少填一项", "ImportHelper_9", "bos-import"), msg);
            importLogger.log(index.getValue(), msg);
            isValid = false;
        }
    }

    /**
     * 下拉框转值
     */
    private void checkComboProp(JSONObject data, ImportLogger importLogger, ReferenceInteger index, String fieldKey,
            IDataEntityProperty prop, Object val, boolean importPreInvalid) {
        // A combo with no items leaves the cell untouched.
        List<ValueMapItem> items = ((ComboProp)prop).getComboItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        Set<String> values = ImportHelper.getComboValues(prop, (String)val, items);
        if (StringUtils.isNotBlank(val) && values.isEmpty()) {
            importLogger.log(index.getValue(), String.format(
                    ResManager.loadKDString("%1$s匹配不到下拉选项：%2$s。", "ImportHelper_8", "bos-import"),
                    prop.getDisplayName(), val));
            isValid = false;
        }
        // The cell is rewritten to the comma-joined matched values unless it was non-blank,
        // unmatched and pre-check is off; in that case the original text is kept. With pre-check
        // on, an unmatched cell becomes an empty string.
        if (!StringUtils.isNotBlank(val) || !values.isEmpty() || importPreInvalid) {
            data.put(fieldKey, String.join(",", values));
        }
    }

    /**
     * Appends the value of the first item whose name text equals the cell; nothing is added when
     * no item matches.
     */
    private static void findAndInsertComboValue(List<ValueMapItem> items, List<String> values, String cellValue) {
        Optional<ValueMapItem> optionalValueMapItem =
                items.stream().filter(item -> StringUtils.equals(cellValue, item.getName().toString())).findFirst();
        optionalValueMapItem.ifPresent(valueMapItem -> values.add(valueMapItem.getValue()));
    }

    /**
     * 处理行政区域转值
     */
    private void checkAdminDivisionProp(String displayName, JSONObject data, ImportLogger importLogger,
            Map<String, Object> cachedAdminDivision, ReferenceInteger index, String fieldKey, Object val) {
        // Slashes become underscores before lookup, so "A/B/C" is looked up as "A_B_C".
        String fullName = ((String)val).replace('/', '_');
        Object adminId = cachedAdminDivision.get(fullName);
        // A lookup that returns null is cached as null, so get keeps returning null and the lookup
        // repeats on later rows.
        if (adminId == null) {
            adminId = ORMUtil.getAdminDivisionByName(fullName);
            cachedAdminDivision.put(fullName, adminId);
        }
        // A non-blank id replaces the cell text; otherwise the row is logged with the original
        // text and marked invalid.
        if (StringUtils.isNotBlank(adminId)) {
            data.put(fieldKey, adminId);
            return;
        }
        importLogger.log(index.getValue(),
                String.format(
                        ResManager.loadKDString("%1$s填写不正确，系统中无法匹配到%2$s，请修改后重新导入。", "ImportHelper_13", "bos-import"),
                        displayName, val));
        isValid = false;
    }

}
