/*
 * Holds the shared state of one entry import: the launching view and form ids, sheet-to-entry
 * bindings, a general ImportLogger plus a map of named loggers, a queue of parsed data awaiting
 * insertion, and per-entry processed row counts. Row counts arrive through setDealedRows or
 * feedbackProgress. feedbackProgress then sums the row and logger counts, derives a percentage and
 * writes the whole status as JSON into the view's page cache under IMPORTCACHEKEY. The constructor
 * reads the system's maximum error count and passes it, with the source file, to the general
 * logger.
 */
package kd.bos.form.plugin.importentry.resolving;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.importentry.model.ImportEntryTypeEnum;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.service.ServiceFactory;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * 单据体导入上下文
 */
public class ImportEntryContext {
    /**
     * import data过程中，记录导入日志。
     */
    public final static String IMPORTCACHEKEY = "Cached_Import_Entry_Logger";
    public static final String IMPORTENTRYLOGGERDATA = "Cached_Import_Entry_Logger_DATA";
    public final static int DEFAULT_BATCH_IMPORT_SIZE = 1000;

    /**
     * 进度百分比在缓存中的键
     */
    public static final String PROGRESS = "progress";

    protected static final String BOS_IMPORT = "bos-import";

    public static final String RESOLVE = "resolve";

    public static final String INSERTENTRYROWS = "insertEntryRows";

    /**
     * 发起导入的父视图
     */
    private final IFormView view;
    /**
     * 顶层页面id
     */
    private final String topPageId;
    /**
     * 导入的appid
     */
    private final String appid;
    /**
     * 权限校验appid
     */
    private String checkRightAppId;

    /**
     * 真实在bos平台配置的appid
     */
    private String formShowParameterAppId;

    /**
     * 导入的列表的formId
     */
    private final String listName;

    /**
     * 导入卡片的formId
     */
    private final String billFormId;

    /**
     * 导入单据本身的附件地址
     */
    private String fileUrl;

    /**
     * A BidiMap keeps both sides unique, so binding a sheet name already used by another entry
     * drops that entry's old binding.
     */
    private final BidiMap<String, String> entryNameBindSheetName = new DualHashBidiMap();//单据体标识与sheet页名称绑定

    private final List<String> validSheetNames;//有数据sheet页名称

    /**
     * 附加的其他配置参数
     */
    private final JSONObject option = new JSONObject();

    /**
     * 请求上下文
     */
    private RequestContext requestContext;
    /**
     * Passed to the general logger as its error-message limit; it is 5000 unless the system
     * parameter overrides it.
     */
    private int LIMIT_FOR_ERROR_MESSAGE = 5000;


    public ImportEntryContext(IFormView view, String topPageId, String appid,
                              String checkRightAppId, String listName, String billFormId, String fileUrl, List validSheetNames) {
        this.view = view;
        this.topPageId = topPageId;
        this.appid = appid;
        this.checkRightAppId = checkRightAppId;
        this.listName = listName;
        this.billFormId = billFormId;
        this.fileUrl = fileUrl;
        this.validSheetNames = validSheetNames;
        final SystemParamService systemParamService = (SystemParamService) ServiceFactory.getService(SystemParamService.class);
        Object importMaxErrCount = systemParamService.loadPublicParameterFromCache("import_max_errcount");
        // The parameter is used only when it is numeric and positive: 200 replaces 5000, while 0
        // or non-numeric text keeps 5000.
        if (importMaxErrCount != null && StringUtils.isNumeric(importMaxErrCount.toString()) && Integer.parseInt(importMaxErrCount.toString()) > 0) {
            LIMIT_FOR_ERROR_MESSAGE = Integer.parseInt(importMaxErrCount.toString());
        }
        // importLogger is set by a field initializer, which runs before the constructor body, so
        // it already exists here.
        importLogger.setSrcFile(fileUrl);
        importLogger.setLimitForErrorMessage(LIMIT_FOR_ERROR_MESSAGE);
    }

    public String getBillFormId() {
        return billFormId;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public ImportEntryContext addOption(String key, Object val) {
        option.put(key, val);
        return this;
    }

    public Map<String, Object> getOption() {
        // Hands out a clone of option rather than the live object.
        return option != null ? (Map<String, Object>) option.clone() : null;
    }

    public String getTopPageId() {
        return topPageId;
    }

    public IFormView getView() {
        return view;
    }

    public String getAppId() {
        return appid;
    }

    public String getListName() {
        return listName;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    //存取一个标志，标记是否为导出全部
    private Boolean exportAll = false;

    //存取导入日志id
    private String importEntryLogPk;
    private ImportEntryTypeEnum importType;
    private boolean firePlugin;

    public Boolean getExportAll() {
        return exportAll;
    }

    public void setExportAll(Boolean exportAll) {
        this.exportAll = exportAll;
    }

    public String getImportEntryLogPk() {
        return importEntryLogPk;
    }

    public void setImportEntryLogPk(String importEntryLogPk) {
        this.importEntryLogPk = importEntryLogPk;
    }

    /**
     * 详见进度信息： 进度百分比、失败数、成功数
     */
    public void feedbackProgress(String entryName, int endIndex, Boolean finish) {

        // Starts from the JSON already cached under IMPORTCACHEKEY, so keys such as progress and
        // err from earlier calls carry over.
        IPageCache cache = view.getPageCache();
        String cachedLogStr = cache.get(IMPORTCACHEKEY);
        JSONObject map = StringUtils.isNotBlank(cachedLogStr) ? JSON.parseObject(cachedLogStr) : new JSONObject();

        // The first group in the general logger's cache supplies the error text written below.
        List<ImportLogger.ImportLog> errMsg = importLogger.getLogCache().get(0);

        if (!importLoggerMap.isEmpty()) {
            // Counts advance only for a non-negative endIndex while finish is FALSE. endIndex is
            // zero-based, so 99 records 100 rows, and a null finish neither records rows nor
            // forces 100.
            if (endIndex >= 0 && Boolean.FALSE.equals(finish)) {
                dealedRows.put(entryName, endIndex + 1);
            }

            // The reduce subtracts four per entry, so counts of 104 and 54 give 0+104-4+54-4 =
            // 150.
            int curRowNum = dealedRows.values().stream().reduce(0, (a, b) -> a + b - 4);

            // Total rows come from each logger's last row index, with the same deduction of four
            // per logger.
            int totalRowNum = importLoggerMap.values().stream().map(ImportLogger::getLastRowIndex).collect(Collectors.toList())
                    .stream().reduce(0, (a, b) -> a + b - 4);

            // total and failed are plain sums over all loggers, and succeed is their difference.
            int total = importLoggerMap.values().stream().map(ImportLogger::getTotal).collect(Collectors.toList())
                    .stream().reduce(0, (a, b) -> a + b);

            int failed = importLoggerMap.values().stream().map(ImportLogger::getFailed).collect(Collectors.toList())
                    .stream().reduce(0, (a, b) -> a + b);

            int succeed = total - failed;

            map.put("curRowNum", curRowNum);
            map.put("totalRowNum", totalRowNum);
            map.put("total", total);
            map.put("succeed", succeed);
            map.put("failed", failed);
            // The logger map and the entry names are serialized into the cached JSON along with
            // the counts.
            map.put("importLoggerMap", importLoggerMap);
            map.put("entryNameBindName", entryNameBindName);

            // The integer division truncates, so 150*100/400 = 37, and totalRowNum must be nonzero
            // here.
            int progress = curRowNum * 100 / totalRowNum;

            if (Boolean.TRUE.equals(finish)) {
                progress = 100;
            }
            //progress只增不减，避免出现progress后退
            if (progress > map.getIntValue(PROGRESS)) {
                // getIntValue yields 0 when progress is absent, so the first positive value is
                // stored and any later smaller value is ignored.
                map.put(PROGRESS, progress);
            }
        }
        // err is set only when the first log entry is not blank; otherwise any value from an
        // earlier call stays.
        if (errMsg != null && errMsg.size() > 0 && StringUtils.isNotBlank(errMsg.get(0))) {
            map.put("err", errMsg.get(0).toString());
        }
        cachedLogStr = JSON.toJSONString(map);
        cache.put(IMPORTCACHEKEY, cachedLogStr);
        cache.saveChanges();//使上面设置的cache立刻生效,
    }

    public String getFormShowParameterAppId() {
        return formShowParameterAppId;
    }

    public void setFormShowParameterAppId(String formShowParameterAppId) {
        this.formShowParameterAppId = formShowParameterAppId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    /**
     * Loggers keyed by name; feedbackProgress computes counts and progress only when this map is
     * non-empty.
     */
    private final Map<String, ImportLogger> importLoggerMap = new HashMap<>();

    //是否已处理完成所有sheet页
    private Boolean isCompleted = false;

    public Map<String, ImportLogger> getImportLoggerMap() {
        return importLoggerMap;
    }

    /**
     * Starts false until setCompleted is called.
     */
    public Boolean getCompleted() {
        return isCompleted;
    }

    public void setCompleted(Boolean completed) {
        isCompleted = completed;
    }

    /**
     * 待批量插入的数据
     */
    private final LinkedBlockingQueue<ImportEntryData> dataQueue = new LinkedBlockingQueue<>();

    /**
     * An unbounded blocking queue of ImportEntryData items waiting to be inserted; the same
     * instance is returned each time.
     */
    public LinkedBlockingQueue<ImportEntryData> getDataQueue() {
        return dataQueue;
    }

    public void addEntryNameBindSheetName(String entryName, String sheetName) {
        entryNameBindSheetName.put(entryName, sheetName);
    }

    public BidiMap<String, String> getEntryNameBindSheetNames() {
        return entryNameBindSheetName;
    }

    //单据体标识与名称绑定
    private final Map<String, String> entryNameBindName = new HashMap<>();

    public Map<String, String> getEntryNameBindName() {
        return entryNameBindName;
    }

    /**
     * Binds entry keys to display names, which feedbackProgress copies into the JSON as
     * entryNameBindName.
     */
    public void addEntryNameBindName(String entryName, String name) {
        entryNameBindName.put(entryName, name);
    }

    /**
     * General logger, kept apart from importLoggerMap; its first log group supplies the err text
     * in feedbackProgress.
     */
    private final ImportLogger importLogger = new ImportLogger();

    public ImportLogger getImportLogger() {
        return importLogger;
    }

    /**
     * 各单据体已处理行数，用于计算进度
     */
    private final Map<String, Integer> dealedRows = new HashMap<>();

    public Map<String, Integer> getDealedRows() {
        return dealedRows;
    }

    /**
     * Overwrites the count for the entry; feedbackProgress sums these values after deducting four
     * per entry.
     */
    public void setDealedRows(String entryName, Integer dealedRows) {
        this.dealedRows.put(entryName, dealedRows);
    }

    /**
     * Returns the list passed to the constructor as it is.
     */
    public List<String> getValidSheetNames() {
        return validSheetNames;
    }


    public ImportEntryTypeEnum getImportType() {
        return importType;
    }

    public void setImportType(ImportEntryTypeEnum importType) {
        this.importType = importType;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public boolean isFirePlugin() {
        return firePlugin;
    }

    public void setFirePlugin(boolean firePlugin) {
        this.firePlugin = firePlugin;
    }
}
