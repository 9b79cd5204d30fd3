/*
 * Runs one Excel import for a form view, called either directly through startImport or as a
 * scheduled task through execute. startImport reads the import settings from the view's show
 * parameters, builds an ImportContext and an ImportMonitor, picks the import plugin, and submits a
 * parse job and an import job to a shared thread pool. execute restores the request context from
 * the task map, switches the instance into task mode, calls startImport and blocks on the latch
 * handed to the context and config. Its finally block reports the log id, completes progress,
 * releases the concurrency slot and can delete the uploaded files.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.entity.report.ReportCotent;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.impt.background.ImportProgress;
import kd.bos.form.impt.background.ImportProgressImpl;
import kd.bos.form.impt.monitor.ImportConfigHelper;
import kd.bos.form.impt.monitor.ImportMonitor;
import kd.bos.form.impt.monitor.ReportMoudleEnum;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.svc.util.PermissionParam;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.utils.ImportPluginUtils;
import kd.sdk.kingscript.host.HostObjectUtil;
import kd.sdk.kingscript.host.ScriptProxyFactory;

import org.apache.commons.collections4.MapUtils;

/**
 * 导入核心类
 */
public class ImportService extends AbstractTask {

    private static final String BOS_IMPORT = "bos-import";

    public static final String PAGE_ID = "pageId";

    public static final String LOG_ID = "logId";

    public static final String FORM_ID = "bos_importlog";
    public static final String IS_DELETED = "isdeleted";
    private static final Log log = LogFactory.getLog(ImportService.class);

    private static final String BTN_OK = "btnok";

    private static final String SUCCESSPANEL = "successpanel";

    private static final String FAILPANEL = "failpanel";

    private static final String BTNCLOSE = "buttonap";

    private static final String SUSPENDPANEL = "suspendpanel";

    private static final String BILLFORMID = "BillFormId";

    protected String taskId = null;

    private ImportProgress importProgress;

    /**
     * One count, so a single countDown from the import side releases execute; the same latch
     * object is passed into both ImportContext and ImportConfig.
     */
    private final CountDownLatch countDownLatch  = new CountDownLatch(1);

    /**
     * False for direct calls; execute sets it to TRUE before calling startImport, which changes
     * what getImportProgress returns and what the context records.
     */
    private Boolean isFromTask = Boolean.FALSE;
    /**
     * Custom-param key for the plugin kind; the value "4" selects a script plugin proxy instead of
     * a Java class.
     */
    private static final String IMPORTPLUGIN_TYPE = "ImportPlugin_type";

    // 导入线程池，最大线程数可通过系统参数 bos.importing.thread.max 配置，默认12
    protected static ThreadPool threadPool = ThreadPools.newCachedThreadPool("ImportThreadPool", 2,
        ImportPluginUtils
            .parseInt(System.getProperty("bos.importing.thread.max", "12"), 12));

    /**
     * Marks the session as serving a request thread before looking up the view by pageId. All
     * later settings come from that view's FormShowParameter.
     */
    public void startImport(String pageId, String logId) {
        SessionManager sm = SessionManager.getCurrent();
        sm.setRequestThread(true);
        IFormView formView = sm.getView(pageId);

        // 隐藏按钮
        formView.setVisible(Boolean.FALSE, SUCCESSPANEL, FAILPANEL, BTNCLOSE, BTN_OK, SUSPENDPANEL);

        FormShowParameter params = formView.getFormShowParameter();

        String appid = (String)params.getCustomParam("ServiceAppId");

        String checkRightAppId = (String)params.getCustomParam("CheckRightAppId");

        String formShowParameterAppId = params.getAppId();

        String billFormId = (String)params.getCustomParam(BILLFORMID);

        String listName = (String)params.getCustomParam("ListName");

        String pluginName = (String)params.getCustomParam("ImportPlugin");

        String pluginType = (String)params.getCustomParam(IMPORTPLUGIN_TYPE);

        String url = (String)params.getCustomParam("Url");

        String imgZipUrl = (String)params.getCustomParam("imgZipUrl");
        String attZipUrl = (String)params.getCustomParam("attZipUrl");

        String opSaveKey = (String)params.getCustomParam("OpSave");

        String importType = (String)params.getCustomParam("Type");
        String keyfields = (String)params.getCustomParam("KeyFields");
        Map customParamMap = (Map)params.getCustomParam("customParamMap");
        // Boolean.valueOf(String) gives false for a missing param or any text other than "true" in
        // any case, so these four flags default to off.
        Boolean overrideEntry = Boolean.valueOf((String)params.getCustomParam("OverrideEntry"));
        Boolean setNULL = Boolean.valueOf((String)params.getCustomParam("SetNULL"));
        Boolean splitSubEntries = Boolean.valueOf((String)params.getCustomParam("SplitSubEntries"));
        Boolean forUpdateMultiLangFields = Boolean.valueOf((String)params.getCustomParam("ForUpdateMultiLangFields"));

        ImportMonitor importMonitor = new ImportMonitor();
        importMonitor.setMonitorEnable(ImportConfigHelper.getSettingOfMonitorEnable(billFormId));
        RequestContext rc = RequestContext.get();
        //是否读取原始的行号，默认false，可通过系统参数 import.readOriginalNum 修改
        String readOriginalNumString = System.getProperty("import.readOriginalNum", Boolean.toString(false));
        // Only "true", ignoring case, enables reading original row numbers; any other property
        // value gives false.
        Boolean readOriginalNum = Boolean.parseBoolean(readOriginalNumString);

        // Outside task mode getImportProgress returns null here, because a progress object is only
        // created when isFromTask is true and taskId is set.
        ImportContext ctx =
            new ImportContext(formView, logId, appid, checkRightAppId, listName, billFormId, opSaveKey, url,
                formShowParameterAppId, isFromTask, taskId, countDownLatch, getImportProgress(), imgZipUrl, importMonitor, readOriginalNum)
                .addOption("importtype", importType).addOption("KeyFields", keyfields)
                .addOption("ForUpdateMultiLangFields", forUpdateMultiLangFields)
                .addOption("OverrideEntry", overrideEntry).addOption("SetNULL", setNULL)
                .addOption("SplitSubEntries", splitSubEntries);

        // Added only when the map is non-null and has entries, so consumers never see an empty
        // customParamMap option.
        if (MapUtils.isNotEmpty(customParamMap)) {
            ctx.addOption("customParamMap", customParamMap);
        }
        ctx.setAttZipUrl(attZipUrl);
        ctx.addOption("appid", appid);

        // One report content per monitor module (import params, plugin monitor, import log), all
        // keyed by the log id, then handed to the monitor as a single map.
        Map<ReportMoudleEnum, ReportCotent> reportCotentMap = new HashMap<>(3);
        ReportCotent importParamReportCotent = importMonitor.buildReportCotent(1, logId, 3, ReportMoudleEnum.IMPORTPARM);
        reportCotentMap.put(ReportMoudleEnum.IMPORTPARM, importParamReportCotent);

        ReportCotent pluginMonitorReportCotent = importMonitor.buildReportCotent(2, logId, 3, ReportMoudleEnum.PLUGINMONITOR);
        reportCotentMap.put(ReportMoudleEnum.PLUGINMONITOR, pluginMonitorReportCotent);

        //上报导入日志跟踪项
        ReportCotent importLogReportCotent = importMonitor.buildReportCotent(3, logId, 3, ReportMoudleEnum.IMPORTLOG);
        reportCotentMap.put(ReportMoudleEnum.IMPORTLOG, importLogReportCotent);
        importMonitor.setReportCotentMap(reportCotentMap);
        // Each parameter is recorded with a localized label so the monitor report shows the
        // settings this import ran with.
        importMonitor.addParam("appId", appid, ResManager.loadKDString("应用ID","ImportService_0",BOS_IMPORT,new Object[0]));
        importMonitor.addParam("checkRightAppId", checkRightAppId, ResManager.loadKDString("验权应用ID","ImportService_1",BOS_IMPORT,new Object[0]));
        importMonitor.addParam("billFormId", billFormId, ResManager.loadKDString("导入实体标识","ImportService_2",BOS_IMPORT,new Object[0]));
        importMonitor.addParam("opSaveKey", opSaveKey,ResManager.loadKDString("保存操作key","ImportService_3",BOS_IMPORT,new Object[0]));
        importMonitor.addParam("url", url, ResManager.loadKDString("导入原始文件url","ImportService_4",BOS_IMPORT,new Object[0]));
        importMonitor.addParam("isFromTask", isFromTask, ResManager.loadKDString("是否通过调度任务导入","ImportService_5",BOS_IMPORT,new Object[0]));
        importMonitor.addParam("taskId", taskId, ResManager.loadKDString("调度任务ID","ImportService_6",BOS_IMPORT,new Object[0]));
        importMonitor.addParam("importtype", importType, ResManager.loadKDString("导入类型","ImportService_7",BOS_IMPORT,new Object[0]));
        importMonitor.addParam("keyfields", keyfields, ResManager.loadKDString("导入匹配条件","ImportService_8",BOS_IMPORT,new Object[0]));
        importMonitor.addParam("ForUpdateMultiLangFields", forUpdateMultiLangFields, ResManager.loadKDString("#ForUpdateMultiLangFields参数值","ImportService_9",BOS_IMPORT,new Object[0]));
        importMonitor.addParam("OverrideEntry", overrideEntry,ResManager.loadKDString("#OverrideEntry参数值","ImportService_10",BOS_IMPORT,new Object[0]));
        importMonitor.addParam("SetNULL", setNULL, ResManager.loadKDString("#SetNULL参数值","ImportService_11",BOS_IMPORT,new Object[0]));
        importMonitor.addParam("SplitSubEntries", splitSubEntries, ResManager.loadKDString("#SplitSubEntries参数值","ImportService_12",BOS_IMPORT,new Object[0]));
        importMonitor.addParam("pluginName", pluginName, ResManager.loadKDString("导入操作插件类全路径","ImportService_13",BOS_IMPORT,new Object[0]));

        // 导入插件
        IImportDataPlugin plugin;
        IImportDataPlugin pluginCheck;
        // For script plugins the proxy is what gets called, but the instanceof test below must
        // look at the host object behind it, because the proxy itself is not a BatchImportPlugin.
        if (StringUtils.equals(pluginType, String.valueOf(4))) {
            plugin = (IImportDataPlugin)ScriptProxyFactory
                .createPluginProxy(pluginName, ProjectInitializerManager::getEngineAutoDebug);
            pluginCheck = (IImportDataPlugin)HostObjectUtil.getHostObject(plugin);
        } else {
            // The multi-language update mode and a blank plugin name both use the default
            // BatchImportPlugin and ignore pluginName; otherwise the class is created reflectively
            // by its name.
            if (forUpdateMultiLangFields || StringUtils.isBlank(pluginName)) {
                plugin = new BatchImportPlugin();
            } else {
                plugin = (IImportDataPlugin)TypesContainer.createInstance(pluginName);
            }
            pluginCheck = plugin;
        }

        // 根据插件基类选择导入模式
        String importModel = ResManager.loadKDString("老导入（插件基类不是BatchImportPlugin，通过两个调度任务启动）", "ImportService_14", BOS_IMPORT, new Object[0]);
        // Chooses the import model: a BatchImportPlugin runs both stages itself, and any other
        // plugin is wrapped by ImportDataTask jobs that share one ImportConfig.
        if (pluginCheck instanceof BatchImportPlugin) {
            importModel = ResManager.loadKDString("新导入（插件基类是BatchImportPlugin，通过两个导入线程启动）","ImportService_15",BOS_IMPORT,new Object[0]);
            // The cast uses plugin, which in the script case is the proxy, so setContext goes
            // through the proxy while the type check above used the host object.
            BatchImportPlugin batchPlugin =
                ((IImportDataPluginSupportKS)plugin).setContext(rc, ctx, Arrays.asList("resolveExcel", "importData"));
            // The same instance is submitted twice, one submission for each of the two stage names
            // passed to setContext.
            threadPool.submit(batchPlugin);
            threadPool.submit(batchPlugin);
        } else {
            // 导入配置Bean
            ImportConfig conf = new ImportConfig(formView, ctx, isFromTask, countDownLatch);
            // 解析Excel，组装BillData
            threadPool.submit(new ImportDataTask(rc, conf, "resolveExcel"));
            // 导入单据
            threadPool.submit(new ImportDataTask(rc, conf, "importData"));
        }
        // Recorded after the jobs are submitted, so it reflects the branch that was actually
        // taken.
        importMonitor.addParam("importModel", importModel,ResManager.loadKDString("导入模式","ImportService_16",BOS_IMPORT,new Object[0]));
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // The "requestcontext" entry may hold a RequestContext object or a fastjson
            // JSONObject, which is converted with toJavaObject; when it is blank, the thread's
            // current context is kept.
            Object context = map.get("requestcontext");

            if (StringUtils.isNotBlank(context)) {
                RequestContext reqctx;
                if (context instanceof RequestContext) {
                    reqctx = (RequestContext)context;
                } else {
                    reqctx = ((JSONObject)context).toJavaObject(RequestContext.class);
                }
                RequestContext.set(reqctx);
            }
            isFromTask = Boolean.TRUE;
            // String.valueOf turns a missing logId into the text "null" instead of throwing.
            String logId = String.valueOf(map.get(LOG_ID));
            startImport((String)map.get(PAGE_ID), logId);
            // Waits without a timeout, so this task thread stays busy until the latch is counted
            // down or the thread is interrupted.
            countDownLatch.await();
        } catch (InterruptedException e) {
            log.error("导入调度任务线程异常" + e, e);
        } finally {
            // Runs after success, after interruption, and after any other exception, so progress
            // is always completed for the log id.
            getImportProgress().feedbackLogId(map.get(LOG_ID));
            getImportProgress().complete();
            // The slot is released only when concurrentID is present and non-empty.
            if (map.get("concurrentID") != null
                && StringUtils.isNotEmpty(map.get("concurrentID").toString())) {
                ConcurrencyLimiter.release(map.get("concurrentID").toString());
            }
            // When cleanup is enabled, each file URL in the map is passed to tryDelFile, with null
            // for a missing one. The log record is then loaded and flagged with isdeleted "2", and
            // updateModifyDate is set to false so its modify date is left unchanged.
            if (PermissionParam.isClearImpExpFiles()) {
                FileHandlerUtil.tryDelFile(map.get("Url") != null
                    ? map.get("Url").toString()
                    : null);
                FileHandlerUtil.tryDelFile(map.get("imgZipUrl") != null
                    ? map.get("imgZipUrl").toString()
                    : null);
                FileHandlerUtil.tryDelFile(map.get("attZipUrl") != null
                    ? map.get("attZipUrl").toString()
                    : null);
                DynamicObject logObj =
                    BusinessDataServiceHelper.loadSingle(map.get("logId"), ImportService.FORM_ID);
                logObj.set(ImportService.IS_DELETED, "2");
                OperateOption create = OperateOption.create();
                create.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.update(logObj, create);
            }
        }
    }

    /**
     * 设置任务ID
     */
    public void setTaskId(String id) {
        // Must be called before execute; without a non-blank task id, getImportProgress never
        // creates a progress object.
        taskId = id;
    }

    /**
     * Created lazily only in task mode with a non-blank taskId and reused afterwards. Direct
     * callers get null.
     */
    public ImportProgress getImportProgress() {
        if (isFromTask && importProgress == null && StringUtils.isNotBlank(taskId)) {
            importProgress = new ImportProgressImpl(taskId);
        }
        return importProgress;
    }
}
