/*
 * Shared state for one import run that passes between the parsing and saving threads. The
 * constructors register exactly one file URL, with an ImportLogger (error limit taken from a
 * system parameter) and a bounded queue of ImportBillData. Producers add bills with addBillData,
 * mark the URL done with setResolveComplete, and consumers poll getDataQueue and check
 * isResolveComplete. Options travel as a JSON object that is written through addOption and read as
 * a copy. Both feedbackProgress overloads merge counters into one page-cache JSON entry, and
 * task-driven imports forward the same map to an ImportProgress.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.impt.background.ImportProgress;
import kd.bos.form.impt.monitor.ImportMonitor;
import kd.bos.form.plugin.importentry.model.PictureCheckBase;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.service.ServiceFactory;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "导入流程线程通信上下文")
public class ImportContext {
    /**
     * Has the same text as ImportConfig.ImportCacheKey, so both classes update one cached progress
     * entry.
     */
    private static final String IMPORTCACHEKEY = "Cached_Import_Logger";
    // 默认分批大小
    public static final int DEFAULT_BATCH_IMPORT_SIZE = 1000;
    // 进度条百分比
    public static final String PROGRESS = "progress";
    // 表单视图对象
    private final IFormView view;
    // 日志ID
    private final Object logId;
    // 服务AppId
    private final String appid;
    // 检查权限AppId
    private String checkRightAppId;

    private String formShowParameterAppId;
    // 单据列表名
    private final String listName;
    // 当前模型ID
    private final String billFormId;
    // 导入的数据队列
    private final Map<String, LinkedBlockingQueue<ImportBillData>> dataQueues = new HashMap<>(1);
    // 导入的数据日志
    private final Map<String, ImportLogger> importLoggers = new LinkedHashMap<>(1);
    // 已解析完成的文件url
    private final Set<String> completeUrls = new HashSet<>(1);
    // 导入模型配置选项，线程通信透传
    private final JSONObject option = new JSONObject();
    // 保存操作
    private final String opSaveKey;
    // 是否为新格式
    private boolean isNewFormatType = true;
    //是否为多行
    private boolean batchByEntry;

    //多行是一次读取的行数
    private int batchEntryRowSize = 5000;

    protected String taskId;
    //异步导入 提供线程间的通讯
    private CountDownLatch countDownLatch;
    private ImportProgress importProgress;
    private Boolean isFromTask = Boolean.FALSE;
    /**
     * Final, and the getters return the maps themselves, so callers fill them in place.
     */
    private final Map<String, String> imgDataWithServerUrl = new HashMap<>();
    private final Map<PictureCheckBase, String> imgInfoWithServerUrl = new HashMap<>();
    private String imgZipUrl;
	private String attZipUrl;
    private ImportMonitor importMonitor = new ImportMonitor();
    private Boolean readOriginalNum = Boolean.FALSE;
    // 最大显示错误条数
    private int LIMIT_FOR_ERROR_MESSAGE = 5000;

    @Deprecated
    public ImportContext(IFormView view, final Object logId, String appid, String listName, String billFormId, String opSaveKey, String url){
        this.view = view;
        this.logId = logId;
        this.appid = appid;
        this.listName = listName;
        this.billFormId = billFormId;
        this.opSaveKey = opSaveKey;
        // 最大显示错误条数
        SystemParamService systemParamService = ServiceFactory.getService(SystemParamService.class);
        Object importMaxErrCount = systemParamService.loadPublicParameterFromCache("import_max_errcount");
        // Example: a parameter value of "300" sets the limit to 300. "0" or a non-numeric value
        // keeps 5000.
        if (importMaxErrCount != null && StringUtils.isNumeric(importMaxErrCount.toString()) && Integer.parseInt(importMaxErrCount.toString()) > 0) {
            LIMIT_FOR_ERROR_MESSAGE = Integer.parseInt(importMaxErrCount.toString());
        }

        ImportLogger importLogger = new ImportLogger(url);
        importLogger.setLimitForErrorMessage(LIMIT_FOR_ERROR_MESSAGE);
        this.importLoggers.put(url, importLogger);
        // The queue is bounded at 3000 entries, twice the per-file capacity used by ImportConfig.
        this.dataQueues.put(url, new LinkedBlockingQueue<ImportBillData>(3000));
    }
    public ImportContext(IFormView view, final Object logId, String appid, String checkRightAppId, String listName, String billFormId, String opSaveKey, String url) {
        this(view, logId, appid, listName, billFormId, opSaveKey, url);
        // 设置检查权限AppId
        this.checkRightAppId = checkRightAppId;
    }

    /**
     * Chains to the base constructor directly and sets checkRightAppId itself. Passing a null
     * importMonitor replaces the default instance with null.
     */
    public ImportContext(IFormView view, final Object logId, String appid, String checkRightAppId, String listName, String billFormId, String opSaveKey, String url, String formShowParameterAppId,
                         Boolean fromTask, String taskId, CountDownLatch countDownLatch, ImportProgress importProgress, String imgZipUrl, ImportMonitor importMonitor) {
        this(view, logId, appid, listName, billFormId, opSaveKey, url);
        this.checkRightAppId = checkRightAppId;
        this.taskId = taskId;
        this.countDownLatch = countDownLatch;
        this.importProgress = importProgress;
        this.formShowParameterAppId = formShowParameterAppId;
        this.isFromTask = fromTask;
        this.imgZipUrl = imgZipUrl;
        this.importMonitor = importMonitor;
    }

    /**
     * Adds only the readOriginalNum flag. Every other constructor leaves it false.
     */
    public ImportContext(IFormView view, final Object logId, String appid, String checkRightAppId, String listName, String billFormId, String opSaveKey, String url, String formShowParameterAppId,
                         Boolean fromTask, String taskId, CountDownLatch countDownLatch, ImportProgress importProgress, String imgZipUrl, ImportMonitor importMonitor, Boolean readOriginalNum) {
        this(view, logId, appid, checkRightAppId, listName, billFormId, opSaveKey, url, formShowParameterAppId, fromTask, taskId, countDownLatch, importProgress, imgZipUrl, importMonitor);
        this.readOriginalNum = readOriginalNum;
    }

    /**
     * 异步导入用到
     * @return
     */
    public String getTaskId() {
        return taskId;
    }

    /**
     * 异步导入用到
     * @param taskId
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * 获取当前导入模型ID
     *
     * @return
     */
    public String getBillFormId(){
        return billFormId;
    }

    /**
     * 获取所有导入URL
     *
     * @return
     */
    public Set<String> getAllUrls(){
        // Returns the map's live key view. It is in registration order, and removing from it would
        // also remove loggers.
        return this.importLoggers.keySet();
    }

    /**
     * 根据Url获取导入数据日志
     *
     * @param url 文件url
     * @return 返回日志信息
     */
    public ImportLogger getLogger(String url){
        return this.importLoggers.get(url);
    }

    /**
     * 添加数据到数据队列
     *
     * @param url
     * @param importBillData
     */
    public void addBillData(String url, ImportBillData importBillData){
        // Uses add, which throws IllegalStateException when the 3000-entry queue is full. An
        // unregistered URL gives a null queue and a NullPointerException. Callers that need to
        // wait should use getDataQueue with put.
        this.getDataQueue(url).add(importBillData);
    }

    public boolean isResolveComplete(String key) {
        return completeUrls.contains(key);
    }

    /**
     * URLs without a logger are ignored, so a misspelled URL never appears complete.
     */
    public void setResolveComplete(String url) {
        if (this.importLoggers.containsKey(url)) {
            completeUrls.add(url);
        }
    }

    /**
     * 异步导入用到
     * @return
     */
    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    /**
     * 异步导入用到
     * @param countDownLatch
     */
    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return this.dataQueues.get(url);
    }

    public ImportContext addOption(String key, Object val) {
        // Writes into the shared option object and returns this, so calls can be chained.
        option.put(key, val);
        return this;
    }

    public Map<String, Object> getOption() {
        // Returns a clone. Options are changed through addOption, not through the returned map.
        return option.clone();
    }

    /**
     * Merges into the cached JSON: progress only rises, row counters come from the logger, and err
     * is replaced only when errMsg is non-blank.
     */
    public void feedbackProgress(int progress, ImportLogger logger, String errMsg){
        final IPageCache cache = view.getService(IPageCache.class);
        String cachedLogStr = cache.get(IMPORTCACHEKEY);
        JSONObject map = StringUtils.isNotBlank(cachedLogStr)? JSON.parseObject(cachedLogStr):new JSONObject();
        if(progress>map.getIntValue(PROGRESS)) {
            map.put(PROGRESS, progress);
        }
        if(logger!=null){
            // Example for the new format: rowIndex 4 gives curRowNum 5−4=1, and lastRowIndex 54
            // gives totalRowNum 50.
            int headRowCount = this.isNewFormatType?4:3;
            map.put("curRowNum", (logger.getRowIndex()+1)-headRowCount);
            map.put("totalRowNum", (logger.getLastRowIndex())-headRowCount);
            map.put("total", logger.getTotal());
            map.put("succeed",logger.getDelRows().size());
            map.put("failed",logger.getFailed());
            // Unlike ImportConfig's version, this also stores the logger's totalRow.
            map.put("totalRow", logger.getTotalRow());
        }
        if(StringUtils.isNotBlank(errMsg)) {
            map.put("err", errMsg);
        }
        cachedLogStr = JSON.toJSONString(map);
        cache.put(IMPORTCACHEKEY,cachedLogStr);
        cache.saveChanges();
        //异步导入
        if (isFromTask){
            getImportProgress().feedbackProgress(map);
            if (progress >= 100){
                getImportProgress().complete();
            }
        }
    }

    /**
     * 反馈进度、总数与失败数，成功数按总数减失败数计算
     * @param progress
     * @param total
     * @param fail
     */
    public void feedbackProgress(int progress,int total, int fail) {
        final IPageCache cache = view.getService(IPageCache.class);
        String cachedLogStr = cache.get(IMPORTCACHEKEY);
        JSONObject map = StringUtils.isNotBlank(cachedLogStr)? JSON.parseObject(cachedLogStr):new JSONObject();
        if(progress>map.getIntValue(PROGRESS)) {
            map.put(PROGRESS, progress);
        }
        map.put("total", total);
        map.put("succeed",total - fail);
        map.put("failed",fail);
        cachedLogStr = JSON.toJSONString(map);
        cache.put(IMPORTCACHEKEY, cachedLogStr);
        cache.saveChanges();
        //异步导入
        if (isFromTask) {
            getImportProgress().feedbackProgress(map);
        }
    }

    /**
     * @return the urlLoggers
     */
    public Object getUrlLoggers() {
        // Declared as Object although it returns the logger map itself, so callers must cast it to
        // a Map.
        return importLoggers;
    }

    /**
     * @return the logId
     */
    public Object getLogId() {
        return logId;
    }

    /**
     * 操作的opkey
     *
     * @return
     */
    public String getOpSaveKey() {
        return opSaveKey;
    }

    /**
     * 服务App
     *
     * @return
     */
    public String getAppId() {
        return appid;
    }

    /**
     * 取得 importer的listName属性
     *
     * @return
     */
    public String getListName() {
        return listName;
    }

    /**
     * 应用ID，用于权限检查
     * @return
     */
    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    /**
     * @param checkRightAppId
     */
    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    /**
     * @return 是否为新的导入格式
     */
    public boolean isNewFormat() {
        return isNewFormatType;
    }

    /**
     * @param isNewFormatType 设置是否为新的导入格式
     */
    public void setNewFormat(boolean isNewFormatType) {
        this.isNewFormatType = isNewFormatType;
    }

    /**
     * 是否一行一表头
     *
     * @return
     */
    public boolean isBatchByEntry() {
        return batchByEntry;
    }

    /**
     * 按行、按表头对应的一对多的数据模式
     *
     * @param batchByRow
     */
    public void setBatchByEntry(boolean batchByRow) {
        this.batchByEntry = batchByRow;
    }

    /**
     * 一次性读取的行数
     * @return
     */
    public int getBatchEntryRowSize() {
        return batchEntryRowSize;
    }

    /**
     * 一次性读取的行数
     */
    public void setBatchEntryRowSize(int batchEntryRowSize) {
        this.batchEntryRowSize = batchEntryRowSize;
    }

    /**
     * 异步导入用到
     * @return
     */
    public String getFormShowParameterAppId() {
        return formShowParameterAppId;
    }

    /**
     * 异步导入用到
     * @param formShowParameterAppId
     */
    public void setFormShowParameterAppId(String formShowParameterAppId) {
        this.formShowParameterAppId = formShowParameterAppId;
    }

    /**
     * 异步导入 提供进度展示
     * @return
     */
    public ImportProgress getImportProgress() {
        return importProgress;
    }

    /**
     * 异步导入 提供进度展示
     * @param importProgress
     */
    public void setImportProgress(ImportProgress importProgress) {
        this.importProgress = importProgress;
    }

    /**
     * 异步导入 是否来自任务
     * @return
     */
    public Boolean isFromTask() {
        return isFromTask;
    }

    /**
     * 异步导入 是否来自任务
     * @param fromTask
     */
    public void setFromTask(Boolean fromTask) {
        isFromTask = fromTask;
    }

    public Map<String, String> getImgDataWithServerUrl() {
        return imgDataWithServerUrl;
    }

    public Map<PictureCheckBase, String> getImgInfoWithServerUrl() {
        return imgInfoWithServerUrl;
    }

    public String getImgZipUrl() {
        return imgZipUrl;
    }

    public void setImgZipUrl(String imgZipUrl) {
        this.imgZipUrl = imgZipUrl;
    }

    public boolean hasPicProp() {
        return false;
    }

    public ImportMonitor getImportMonitor() {
        return importMonitor;
    }

    public void setImportMonitor(ImportMonitor importMonitor) {
        this.importMonitor = importMonitor;
    }

    public Boolean getReadOriginalNum() {
        // False unless the constructor that takes readOriginalNum set it. No setter exists.
        return readOriginalNum;
    }

	public String getAttZipUrl() {
		return attZipUrl;
	}

	public void setAttZipUrl(String attZipUrl) {
		this.attZipUrl = attZipUrl;
	}
}
