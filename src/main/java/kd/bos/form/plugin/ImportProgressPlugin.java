/*
 * Drives the progress form for a spreadsheet import. When the form's data is created, it saves a
 * bos_importlog record and submits two background ImportDataTask jobs to a shared pool: one reads
 * the file and one imports it. The jobs report back through the page cache. On each onProgress
 * callback the plugin reads that report and updates the success and failure counts, or stops on an
 * error, or finishes at 100. The log number is also cached, so that a later btnok click can reload
 * the stored log and offer its error file for download.
 */
package kd.bos.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.impt.ImportConfig;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 数据导入进度条插件。
 */
@Deprecated
public class ImportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log log = LogFactory.getLog(ImportProgressPlugin.class);
    private static final String BOS_IMPORT = "bos-import";
    public static final int THREAD_COUNT = 128;
    /**
     * Static, so one pool of 128 threads is shared by every import progress page in the process,
     * not one pool per form.
     */
    protected static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ImportThreadPool", THREAD_COUNT);
    private final static String BTNOK = "btnok";
    private final static String PROGRESSBARAP = "progressbarap";
    private final static String PROGRESS = "progress";
    private final static String BILLFORMID = "BillFormId";
    private final static String BOS_IMPORTLOG = "bos_importlog";

    @Override
    public void initialize() {
        // Listening to the bar is what makes the platform call onProgress while the bar runs;
        // without it the cached task state would never be read.
        addClickListeners(BTNOK);
        ProgressBar progressbar = this.getControl(PROGRESSBARAP);
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        ProgressBar progress = this.getControl(PROGRESSBARAP);

        String billFormId = (String) this.getView().getFormShowParameter().getCustomParam(BILLFORMID);
        String billFormName = (String) this.getView().getFormShowParameter().getCustomParam("BillFormName");

        // Created outside the try, so a failure here propagates instead of being shown on the bar;
        // it also caches the log number that click depends on.
        Object logId = createImportlog(billFormId, billFormName);
        try {
            ImportConfig conf = new ImportConfig(view, logId);

            RequestContext rc = RequestContext.get();
            // Both tasks share the same ImportConfig and the request context captured on this
            // thread, and are submitted in this order: reading the Excel first, importing second.
            threadPool.submit(new ImportDataTask(rc, conf, "resolveExcel"));
            threadPool.submit(new ImportDataTask(rc, conf, "importData"));

            this.getView().setVisible(Boolean.FALSE, "imageap", "operatepanel");

            // Seeds the bar's self-advancing value; onProgress parses this entry with
            // Integer.parseInt, so it must exist before the bar starts.
            this.getPageCache().put(PROGRESS, "1");
            progress.setPercent(1, ResManager.loadKDString("正在导入...", "ImportProgressPlugin_0", BOS_IMPORT));
            progress.start();
        } catch (Throwable ex) {
            log.error(ex);
            progress.setPercent(100, ResManager.loadKDString("异常中断", "ImportProgressPlugin_1", BOS_IMPORT));
            // A business exception shows its own message; anything else gets generic text, and the
            // chosen text is also appended to the import log.
            String errMsg = ex instanceof KDBizException ? ex.getMessage() : ResManager.loadKDString("导入过程中失败，请查日志分析。", "ImportProgressPlugin_2", BOS_IMPORT);
            this.getView().showErrorNotification(errMsg);
            ImportLogHelper.append(logId, errMsg);
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        int progress = Integer.parseInt(this.getPageCache().get(PROGRESS));

        // The background task publishes its state in this page's cache (ImportConfig.feedbackProgress).
        String cached = this.getPageCache().get(ImportConfig.ImportCacheKey);
        JSONObject info = StringUtils.isBlank(cached) ? null : JSON.parseObject(cached);

        if (info != null) {
            // No progress yet while only the reader has reported.
            int importProgress = info.getIntValue("progress");
            // A negative value is the task's error signal: the reported err text, or a generic
            // one, is shown and the bar stops, leaving the cached progress untouched.
            if (importProgress < 0) {
                String err = info.containsKey("err") ? (String) info.get("err") : ResManager.loadKDString("导入过程遇到未知错误", "ImportProgressPlugin_3", BOS_IMPORT);
                this.getView().showErrorNotification(err);
                ProgressBar progressbar = this.getControl(PROGRESSBARAP);
                progressbar.stop();
                return;
            }

            Label label = this.getControl("title");
            Label count1 = this.getControl("count1");
            Label count2 = this.getControl("count2");

            // Missing counts default to 0, so the labels read 0 before the task has counted any
            // rows.
            int succeed = (Integer) info.getOrDefault("succeed", 0);
            int failed = (Integer) info.getOrDefault("failed", 0);
            count1.setText("" + succeed);
            count2.setText("" + failed);

            log.debug(String.format("----import--progress--pageid=%s--total=%d--succeed=%d--failed=%d",
                    this.getView().getPageId(),
                    info.getOrDefault("total", 0),
                    succeed,
                    failed));

            // Completion forces 100, which skips the increment below, so 100 is returned but never
            // stored in the cache.
            if (importProgress >= 100) {
                progress = 100;
                evt.setText(ResManager.loadKDString("导入完成", "ImportProgressPlugin_4", BOS_IMPORT));

                this.getView().setVisible(Boolean.FALSE, PROGRESSBARAP);
                this.getView().setVisible(Boolean.TRUE, "imageap", "operatepanel");

                // btnok is hidden only when nothing failed and at least one row was counted; with
                // a total of 0 the button stays visible.
                if (failed == 0) {
                    int total = (Integer) info.getOrDefault("total", 0);
                    if (total > 0) {
                        this.getView().setVisible(Boolean.FALSE, BTNOK);
                    }
                }
            }
        }

        // 处理进度值；到了 95 进度就不自动走了，要等待任务处理完在处理。
        if (progress <= 95) {
            // The value creeps up one step per tick to 95, then alternates until the task reports
            // completion: cached 94 gives 95, cached 95 gives 94, and the next tick gives 95
            // again.
            progress = Math.min(95, progress == 95 ? progress - 1 : progress + 1);
            this.getPageCache().put(PROGRESS, "" + progress);
        }

        evt.setProgress(progress);
    }

    @Override
    public void click(EventObject evt) {
        if (BTNOK.equals(((Control) evt.getSource()).getKey())) {

            String billFormId = (String) this.getView().getFormShowParameter().getCustomParam(BILLFORMID);
            // Uses the same form id and page id key that createImportlog wrote, then loads the
            // JSON kept in that log's data field.
            String billno = this.getPageCache().get(ImportDataTask.getCacheKey(billFormId, this.getView().getPageId()));
            DynamicObject taskData = QueryServiceHelper.queryOne(BOS_IMPORTLOG, "data", new QFilter[]{new QFilter("billno", "=", billno)});

            String jsonData;
            if (taskData == null || StringUtils.isBlank(jsonData = taskData.getString("data"))) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("日志数据不存在", "ImportProgressPlugin_5", BOS_IMPORT));
                return;
            }
            JSONObject data = JSON.parseObject(jsonData);

            try {
                JSONObject info = data.getJSONObject("info");

                // Each entry under info becomes an ImportLogger. One with an error file triggers a
                // download of that path with &a=t appended, and one that failed without a file
                // asks the user to retry later. Otherwise its trimmed text is shown, if there is
                // any.
                for (Object obj : info.values()) {
                    ImportLogger logger = JSONObject.parseObject(((JSONObject) obj).toJSONString(), ImportLogger.class);

                    IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                    if (StringUtils.isNotBlank(logger.getErrFile())) {
                        proxy.addAction("download", logger.getErrFile() + "&a=t");
                    } else if (logger.getFailed() > 0) {
                        this.getView()
                                .showErrorNotification(ResManager.loadKDString("请稍后再试", "ImportProgressPlugin_6", BOS_IMPORT));
                    } else {
                        String msg = logger.toString().trim();
                        if (!msg.isEmpty()) {
                            this.getView().showErrorNotification(msg);
                        }
                    }
                }
            } catch (Exception e) {
                // A missing info object, or an entry that is not a JSON object, ends here and is
                // reported as an unreadable log format.
                log.error(e);
                this.getView()
                        .showMessage(ResManager.loadKDString("从日志中提取下载地址失败，可能日志格式化太旧，请尝试从日志中手动提取到地址栏下载。", "ImportProgressPlugin_7", BOS_IMPORT));
            }
        }
    }

    /**
     * Saves the log before any task starts and returns its primary key, which is then passed to
     * ImportConfig and to ImportLogHelper.append.
     */
    private Object createImportlog(String billFormId, String name) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
        DynamicObject dyn = (DynamicObject) objType.createInstance();

        dyn.set("name", name);
        // New logs start with bill status C and import status 0, stamped with the service time.
        dyn.set("billstatus", "C");
        dyn.set("importstatus", "0");
        dyn.set("createtime", new TimeService().now());

        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        // The number is generated from the partly filled object before billno is set, then cached
        // for click and written to the record.
        String billno = codeRuleService.getNumber("bos_importlog", dyn, null);
        this.getPageCache().put(ImportDataTask.getCacheKey(billFormId, this.getView().getPageId()), billno);
        dyn.set("billno", billno);

        dyn = (DynamicObject) BusinessDataWriter.save(objType, new Object[]{dyn})[0];
        return dyn.getPkValue();
    }
}
