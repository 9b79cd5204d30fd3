/*
 * Runs the import progress dialog: it makes sure an import log record exists, dispatches a
 * realtime schedule job that performs the import, and then polls that job on every progress-bar
 * tick to update row counters and, at the end, a success or failure panel. The first tick
 * dispatches the job and later ticks read its JSON progress, so the task id, serialized job info,
 * log id and start/finished marks are shared through the page cache between events. Closing the
 * dialog or pressing its buttons leads to a confirm box whose callback either ends the task or
 * hands it to background monitoring. Suspension is recorded in the application cache of the bill
 * entity's app. Viewing results, downloading the error file and importing again each check import
 * permission before acting, and most outcomes are written to the operation log.
 */
package kd.bos.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.export.util.ConvertUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.dto.ImportPermissionParam.Buidler;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.impt.background.ImportProgress;
import kd.bos.form.impt.background.ImportProgressImpl;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.lang.Lang;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.svc.util.PermissionParam;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.FilePremissionUtil;

public class ImportingPlugin extends ImportPermissionPlugin implements ProgresssListener {
    private static final Log log;
    /**
     * Page-cache key under which the import log primary key is kept. The suspend key, the task-id
     * key and the result view all build on this value.
     */
    private static final String IMPORT_PROGRESS_ID = "IMPORT_PROGRESS_ID";
    private static final String BTN_OK = "btnok";
    private static final String BT_EXPORT_EXCEL_ERR_MSG = "btndetails";
    private static final String BT_SHOW_RESULT = "btnresult";
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String SUCCESSPANEL = "successpanel";
    private static final String BTNSUSPEND = "btnsuspend";
    private static final String FAILPANEL = "failpanel";
    private static final String BTNCLOSE = "buttonap";
    private static final String IKNONWBTN = "iknonwbtn";
    private static final String BOS_IMPORTLOG = "bos_importlog";
    private static final String SUSPENDPANEL = "suspendpanel";
    private static final String BILLFORMID = "BillFormId";
    private static final String BOS_IMPORT = "bos-import";
    private static final String TO_BACKGROUND = "btncancel";
    private static final String IMPORTDATA = "1";
    private static final String IMPORTTYPE = "importtype";
    private static final String CHECK_START_KEY = "CHECK_START_KEY";
    private static final String START_MARK = "START_MARK";
    private static final String CHECK_FINISHED_KEY = "CHECK_FINISHED_KEY";
    private static final String FINISHED_MARK = "START_MARK";
    private static final String CONFIRMED_TOBACKGROUND_OR_SUSPEND = "CLOSE_CONFIRMED_TOBACKGROUND_OR_SUSPEND";
    private static final String CONFIRMED_SUSPEND = "CLOSE_CONFIRMED_SUSPEND";
    private static final String CONFIRMED_TOBACKGROUND = "CLOSE_CONFIRMED_TOBACKGROUND";
    private static final String ALLSUCCESSLABEL = "labelap10";
    /**
     * Lets beforeClosed pass without asking. It becomes true once the close prompt has been shown
     * or the form is closed by code.
     */
    private boolean canClose = false;
    public static final String CUSTPARAM_CONTEXT = "requestcontext";
    public static final String CUSTPARAM_ENTITYNAME = "ListName";
    public static final String CACHEKEY_JOBFORMINFO = "import_jobforminfo";
    public static final String CACHEKEY_TASKID = "import_taskid";
    private static final String CACHEKEY_ISSTART = "isstart";
    public static final String CUSTPARAM_ENTITYNUMBER = "entitynumber";
    private static final String BACKGROUND_ACTIONID = "background_actionid";
    /**
     * Built lazily by getImportProgress for the current task id and then reused for the life of
     * this plugin instance.
     */
    private ImportProgress importProgress;
    private static final String EXPORTAPP = "imp-exp";

    public ImportingPlugin() {
    }

    /**
     * Registers this plugin for the five dialog buttons and as the bar's progress listener, so
     * onProgress is called on every tick of the progress bar.
     */
    public void initialize() {
        this.addClickListeners(new String[]{"btnok", "btndetails", "btnresult", "btnsuspend", "btncancel"});
        ProgressBar progressbar = (ProgressBar)this.getControl("progressbarap");
        progressbar.addProgressListener(this);
    }

    /**
     * Result panels and the follow-up buttons stay hidden until onProgress sees a finished or
     * failed job.
     */
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        view.setVisible(Boolean.FALSE, new String[]{"failpanel", "successpanel", "buttonap", "iknonwbtn", "btnok", "suspendpanel"});
        FormShowParameter params = this.getView().getFormShowParameter();
        String billFormId = (String)params.getCustomParam("BillFormId");
        String listName = (String)params.getCustomParam("ListName");
        String logId = (String)params.getCustomParam("logId");
        Label title = (Label)this.getControl("title");
        title.setText(listName);
        // A caller may pass an existing log id. Without one, a new bos_importlog record is saved
        // and its primary key is used.
        if (StringUtils.isEmpty(logId)) {
            Object logIdObj = this.createImportlog(billFormId, listName);
            logId = logIdObj.toString();
        }

        // Must be stored before the bar starts, because onProgress and dispatchTask read the log
        // id from this key.
        this.getPageCache().put("IMPORT_PROGRESS_ID", logId);
        ProgressBar progress = (ProgressBar)this.getControl("progressbarap");

        // Starting the bar begins the ticks handled by onProgress. A failure here is caught so
        // that the dialog shows the error instead of breaking, and the bar is set to 100 with the
        // resource text ImportingPlugin_0.
        try {
            progress.start();
        } catch (Throwable ex) {
            log.error(ex);
            progress.setPercent(100, ResManager.loadKDString("异常中断", "ImportingPlugin_0", "bos-import", new Object[0]));
            // A KDBizException carries a message meant for users and is shown as is. Any other
            // throwable is replaced by the generic resource text ImportingPlugin_1. The same text
            // is appended to the import log, and a failed start is recorded with counts 0 and 0.
            String errMsg = ex instanceof KDBizException ? ex.getMessage() : ResManager.loadKDString("导入过程中失败，请查日志分析。", "ImportingPlugin_1", "bos-import", new Object[0]);
            this.getView().showErrorNotification(errMsg);
            ImportLogHelper.append((Object)logId, errMsg);
            this.createOperationLogByImportDetail(Boolean.FALSE, 0, 0);
        }

    }

    /**
     * Dispatches the job and stores its task id in two places. In the page cache it serves
     * getTaskId for this dialog. In the app cache it sits under IMPT_TASKID_<BillFormId>_<logId>,
     * where other code sharing that app cache can find it. The serialized job info is also kept
     * for later use by suspendImport and toBackground.
     */
    private void dispatchTask(Object logId) {
        JobFormInfo jobFormInfo = this.buildJobFormInfo(logId);
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        this.putTaskId(taskId);
        this.putJobFormInfo(jobFormInfo);
        this.getAppCache(this.getView()).put(this.getTaskIdKey(this.getView()), taskId);
    }

    /**
     * Builds the job that runs kd.bos.form.plugin.impt.ImportService as a realtime job under the
     * current user, language and org. The job's params carry everything the service needs: the
     * request context, this page id, the log id, the bill form id, the file URLs and the
     * concurrency id. The surrounding JobFormInfo carries the page ids, every custom param of this
     * form, a close callback and the click handler that are used when the task is shown in the
     * background.
     */
    private JobFormInfo buildJobFormInfo(Object logId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(String.format(ResManager.loadKDString("导入 - %s", "ImportDataProgressFormPlugin_1", "bos-import", new Object[0]), this.getEntityName()));
        LocaleString tmpLocalString = ResManager.getLocaleString("导入 - %s", "ImportDataProgressFormPlugin_1", "bos-import");
        // Formats the title once per language entry. For example, an entry "X - %s" with ListName
        // "Orders" becomes "X - Orders", so every language stored in the LocaleString gets a
        // finished title.
        Iterator iterator = tmpLocalString.entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<String, String> entry = (Entry)iterator.next();
            tmpLocalString.setItem((String)entry.getKey(), String.format((String)entry.getValue(), this.getEntityName()));
        }

        jobInfo.setlName(tmpLocalString);
        jobInfo.setJobType(JobType.REALTIME);
        // The user id is parsed as a long. A non-numeric id would throw NumberFormatException
        // here, before anything is dispatched.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
        // Chooses where the job runs. If the form names a service app, say "fi", "fi.import" is
        // used when the service lookup resolves that id to itself. Otherwise "imp-exp" is used
        // when it is deployed, and otherwise the plain app id is kept. A blank app id is passed
        // through unchanged.
        if (StringUtils.isNotBlank(routeAppId)) {
            String subRouteAppId = routeAppId + ".import";
            if (subRouteAppId.equals(ServiceLookup.getServiceAppId(subRouteAppId))) {
                routeAppId = subRouteAppId;
            } else if (ServiceLookup.hasDeployedAppId("imp-exp")) {
                routeAppId = "imp-exp";
            }
        }

        log.debug("buildJobFormInfo ---- routeAppId : " + routeAppId);
        jobInfo.setAppId(routeAppId);
        jobInfo.setTaskClassname("kd.bos.form.plugin.impt.ImportService");
        Map<String, Object> params = new HashMap();
        params.put("requestcontext", RequestContext.get());
        params.put("pageId", this.getView().getPageId());
        params.put("logId", logId);
        params.put("BillFormId", this.getView().getFormShowParameter().getCustomParam("BillFormId"));
        params.put("Url", this.getView().getFormShowParameter().getCustomParam("Url"));
        params.put("imgZipUrl", this.getView().getFormShowParameter().getCustomParam("imgZipUrl"));
        params.put("attZipUrl", this.getView().getFormShowParameter().getCustomParam("attZipUrl"));
        params.put("concurrentID", this.getView().getFormShowParameter().getCustomParam("concurrentID"));
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        // All custom params are copied first and logId is put afterwards. This way the log id
        // actually used, possibly one created in afterCreateNewData, wins over any logId custom
        // param.
        jobFormInfo.getParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        jobFormInfo.getParams().put("logId", logId);
        // A caller-supplied close callback is reused. Otherwise the default one uses
        // ExportCallBack with action id background_actionid.
        if (this.getView().getFormShowParameter().getCloseCallBack() != null) {
            jobFormInfo.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
        } else {
            CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.plugin.expt.ExportCallBack", "background_actionid");
            jobFormInfo.setCloseCallBack(closeCallBack);
        }

        jobFormInfo.setClickClassName("kd.bos.form.impt.background.ImportTaskClick");
        return jobFormInfo;
    }

    private String getEntityName() {
        return (String)this.getView().getFormShowParameter().getCustomParam("ListName");
    }

    /**
     * A null job info removes the cached entry. Any other value is stored as JSON and read back by
     * getJobFormInfo.
     */
    private void putJobFormInfo(JobFormInfo jobFormInfo) {
        if (jobFormInfo == null) {
            this.getPageCache().remove("import_jobforminfo");
        } else {
            String str = SerializationUtils.toJsonString(jobFormInfo);
            this.getPageCache().put("import_jobforminfo", str);
        }

    }

    private void putTaskId(String taskId) {
        this.getPageCache().put("import_taskid", taskId);
    }

    /**
     * A task id passed in as a custom param wins over the page cache. A dialog opened with
     * import_taskid therefore polls that task directly instead of dispatching a new one.
     */
    private String getTaskId() {
        return this.getView().getFormShowParameter().getCustomParams().containsKey("import_taskid") ? (String)this.getView().getFormShowParameter().getCustomParam("import_taskid") : this.getPageCache().get("import_taskid");
    }

    /**
     * A missing or blank flag counts as not started. Any stored text other than "true"
     * (case-insensitive) also parses to false.
     */
    private boolean isStart() {
        String start = this.getPageCache().get("isstart");
        if (StringUtils.isBlank(start)) {
            return false;
        } else {
            return Boolean.parseBoolean(start);
        }
    }

    private void setStart(boolean start) {
        this.getPageCache().put("isstart", String.valueOf(start));
    }

    /**
     * Drives the whole import from the bar's ticks. On the first tick, start is false and there is
     * no task id, so the job is dispatched and no progress is reported. On later ticks the job's
     * JSON is polled. Fields read: progress, curRowNum, totalRowNum, total, totalRow and failed,
     * plus err for failures. If start is already true but the task id is still blank, the tick
     * does nothing. A task id supplied as a custom param makes the very first tick poll instead of
     * dispatch.
     */
    public void onProgress(ProgressEvent evt) {
        // Each tick replaces the finished mark with the start mark. Only a tick that sees progress
        // of 100 or more sets the finished mark again, and beforeClosed relies on that mark.
        this.markStart();
        String taskId = this.getTaskId();
        boolean start = this.isStart();
        // The previous flag is read before it is set. This is how the first tick is told apart
        // from later ones.
        this.setStart(true);
        String logId = (String)this.getPageCache().get("IMPORT_PROGRESS_ID");
        if (start || !StringUtils.isBlank(taskId)) {
            if (StringUtils.isBlank(taskId)) {
                return;
            }

            int importProgress = 0;
            // A progress string already in the page cache is preferred. Only when it is empty is
            // the schedule service queried and the task's data used. When no JSON object results,
            // no label changes and progress 0 is reported.
            String cacheLogStr = this.getPageCache().get("Cached_Import_Logger");
            if (StringUtils.isEmpty(cacheLogStr) && StringUtils.isNotEmpty(taskId)) {
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
                String taskInfoData = taskInfo.getData();
                if (StringUtils.isNotEmpty(taskInfoData)) {
                    cacheLogStr = taskInfoData;
                }
            }

            log.debug("Cached_Import_Logger<----" + cacheLogStr);
            IFormView view = this.getView();
            JSONObject info = JSON.parseObject(cacheLogStr);
            if (info != null) {
                importProgress = info.getIntValue("progress");
                // A negative progress value or the presence of an err key both take the error
                // branch below.
                if (importProgress >= 0 && !info.containsKey("err")) {
                    Label currRow = (Label)this.getControl("currentrow");
                    Label rowCount = (Label)this.getControl("rowcount");
                    Label handleCount = (Label)this.getControl("handlecount");
                    Label handleRow = (Label)this.getControl("handlerow");
                    int row = info.getIntValue("curRowNum");
                    // The row total is clamped at 0, so a missing or negative totalRowNum is shown
                    // as 0 and does not trigger the bar metadata update at the end.
                    int lastrow = Math.max(0, info.getIntValue("totalRowNum"));
                    view.setVisible(Boolean.TRUE, new String[]{"btnsuspend", "btncancel"});
                    view.setVisible(Boolean.FALSE, new String[]{"buttonap", "iknonwbtn"});
                    int total = info.getIntValue("total");
                    int totalRow = info.getIntValue("totalRow");
                    // The current row and the row total are only written when curRowNum is
                    // non-negative, so a negative value leaves the previous numbers on screen.
                    if (row >= 0) {
                        currRow.setText("" + row);
                        rowCount.setText("" + lastrow);
                    }

                    handleCount.setText("" + total);
                    handleRow.setText("" + totalRow);
                    // Completion is handled once per tick that reports 100 or more. The finished
                    // mark is set, the running controls are hidden, and one of two panels is
                    // shown. For example, total 10 and failed 3 shows success 7 and failed 3 in
                    // failpanel. The btnok button appears only when an OperateKey custom param
                    // exists, because continueImport invokes that operation on the parent.
                    if (importProgress >= 100) {
                        this.markFinished();
                        view.hideLoading();
                        view.setVisible(Boolean.FALSE, new String[]{"importpanel", "btncancel", "btnsuspend", "suspendpanel"});
                        int failed = info.getIntValue("failed");
                        Map<String, Object> notHidden;
                        Label success;
                        if (failed > 0) {
                            view.setVisible(Boolean.TRUE, new String[]{"buttonap"});
                            view.setVisible(Boolean.FALSE, new String[]{"iknonwbtn"});
                            success = (Label)this.getControl("success");
                            Label fail = (Label)this.getControl("failed");
                            success.setText("" + (total - failed));
                            fail.setText("" + failed);
                            view.setVisible(Boolean.TRUE, new String[]{"failpanel"});
                            if (StringUtils.isNotBlank((String)view.getFormShowParameter().getCustomParam("OperateKey"))) {
                                view.setVisible(Boolean.TRUE, new String[]{"btnok"});
                            }

                            notHidden = new HashMap();
                            notHidden.put("gr", 1);
                            view.updateControlMetadata("failpanel", notHidden);
                        } else {
                            view.setVisible(Boolean.TRUE, new String[]{"iknonwbtn"});
                            view.setVisible(Boolean.FALSE, new String[]{"buttonap"});
                            success = (Label)this.getControl("successall");
                            success.setText("" + total);
                            // A finished import with total 0 keeps the success panel but replaces
                            // the labelap10 text with resource ImportingPlugin_14.
                            if (total == 0) {
                                Label allSuccessLabel = (Label)this.getControl("labelap10");
                                allSuccessLabel.setText(ResManager.loadKDString("单据头无有效数据，导入", "ImportingPlugin_14", "bos-import", new Object[0]));
                            }

                            view.setVisible(Boolean.TRUE, new String[]{"successpanel"});
                            notHidden = new HashMap();
                            notHidden.put("gr", 1);
                            view.updateControlMetadata("successpanel", notHidden);
                        }

                        // Finishing clears any suspend key for this log, so isSuspending no longer
                        // reports it. It also records the result counts and returns the
                        // concurrency permit taken for this import.
                        this.getAppCache(view).remove(this.getSuspendKey(view));
                        this.createOperationLogByImportDetail(Boolean.TRUE, total - failed, failed);
                        this.releaseLimitLock();
                    }

                    if (lastrow > 0) {
                        Map<String, Object> meta = new HashMap();
                        meta.put("itime", 3000);
                        view.updateControlMetadata("progressbarap", meta);
                    }
                } else {
                    // Uses the job's err text, or resource ImportingPlugin_2 when the key is
                    // absent. The bar is stopped, a failed start is logged and the ImportProgress
                    // is failed. The early return skips setProgress, so the bar does not move.
                    String err = info.containsKey("err") ? (String)info.get("err") : ResManager.loadKDString("导入过程遇到未知错误", "ImportingPlugin_2", "bos-import", new Object[0]);
                    view.showErrorNotification(err);
                    ProgressBar progressbar = (ProgressBar)this.getControl("progressbarap");
                    progressbar.stop();
                    this.createOperationLogByImportDetail(Boolean.FALSE, 0, 0);
                    this.getImportProgress().fail(ResManager.loadKDString("父列表已经关闭，无法获取需要导入的单据", "ImportDataProgressFormPlugin_3", "bos-import", new Object[0]));
                    return;
                }
            }

            // Hands the polled percentage back to the bar. It stays 0 when no progress data was
            // found.
            evt.setProgress(importProgress);
        } else {
            this.dispatchTask(logId);
        }

    }

    /**
     * Created on first use from the task id known at that moment and cached in the field.
     */
    public ImportProgress getImportProgress() {
        if (this.importProgress == null) {
            this.importProgress = new ImportProgressImpl(this.getTaskId());
        }

        return this.importProgress;
    }

    /**
     * Records the export of the error file after an import stop, as a success or failure entry
     * with the file name as its only argument.
     */
    private void createOperationLog(boolean status, String fileName) {
        if (status) {
            ImportOperationLog.getInstance().createAppLog(this.getView().getFormShowParameter().getAppId(), (String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.EXPORT_ERROR_DATA_FROM_IMPORT_STOP_SUCCESS.getOpNameBridge(), ImportOperationLog.OperationEnum.EXPORT_ERROR_DATA_FROM_IMPORT_STOP_SUCCESS.getOpDescFormatBridge(), new String[]{fileName});
        } else {
            ImportOperationLog.getInstance().createAppLog(this.getView().getFormShowParameter().getAppId(), (String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.EXPORT_ERROR_DATA_FROM_IMPORT_STOP_FAIL.getOpNameBridge(), ImportOperationLog.OperationEnum.EXPORT_ERROR_DATA_FROM_IMPORT_STOP_FAIL.getOpDescFormatBridge(), new String[]{fileName});
        }

    }

    /**
     * Records whether opening the import result from this dialog succeeded. A failure here means
     * the permission check failed.
     */
    private void createOperationLogByViewImportResult(boolean status) {
        if (status) {
            ImportOperationLog.getInstance().createAppLog(this.getView().getFormShowParameter().getAppId(), (String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_SUCCESS.getOpNameBridge(), ImportOperationLog.OperationEnum.VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_SUCCESS.getOpDescFormatBridge(), new String[0]);
        } else {
            ImportOperationLog.getInstance().createAppLog(this.getView().getFormShowParameter().getAppId(), (String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_FAIL.getOpNameBridge(), ImportOperationLog.OperationEnum.VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_FAIL.getOpDescFormatBridge(), new String[0]);
        }

    }

    /**
     * A false success flag logs IMPORT_START_FAIL without counts. Otherwise the name is always
     * IMPORT_RESULT and the description depends on the counts, with the fail count checked first.
     * Counts 0 and 0 give the success text. Counts 0 and 3 give the fail text. Counts 7 and 3 give
     * the mixed text. Both counts are passed as string arguments.
     */
    private void createOperationLogByImportDetail(Boolean success, int successCount, int failCount) {
        if (!success) {
            ImportOperationLog.getInstance().createAppLog((String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.IMPORT_START_FAIL.getOpNameBridge(), ImportOperationLog.OperationEnum.IMPORT_START_FAIL.getOpDescFormatBridge(), new String[0]);
        } else {
            MultiLangEnumBridge opDesc;
            if (failCount == 0) {
                opDesc = ImportOperationLog.OperationEnum.IMPORT_RESULT_SUCCESS.getOpDescFormatBridge();
            } else if (successCount == 0) {
                opDesc = ImportOperationLog.OperationEnum.IMPORT_RESULT_FAIL.getOpDescFormatBridge();
            } else {
                opDesc = ImportOperationLog.OperationEnum.IMPORT_RESULT.getOpDescFormatBridge();
            }

            ImportOperationLog.getInstance().createAppLog(this.getView(), (String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.IMPORT_RESULT.getOpNameBridge(), opDesc, new String[]{String.valueOf(successCount), String.valueOf(failCount)});
        }

    }

    /**
     * Records whether importing again from this dialog succeeded. A failure here means the
     * permission check failed.
     */
    private void createOperationLogByImportAgain(boolean status) {
        if (status) {
            ImportOperationLog.getInstance().createAppLog((String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.IMPORT_AGAIN_FROMIMPORT_STOP_SUCCESS.getOpNameBridge(), ImportOperationLog.OperationEnum.IMPORT_AGAIN_FROMIMPORT_STOP_SUCCESS.getOpDescFormatBridge(), new String[0]);
        } else {
            ImportOperationLog.getInstance().createAppLog((String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.IMPORT_AGAIN_FROMIMPORT_STOP_FAIL.getOpNameBridge(), ImportOperationLog.OperationEnum.IMPORT_AGAIN_FROMIMPORT_STOP_FAIL.getOpDescFormatBridge(), new String[0]);
        }

    }

    /**
     * The app cache is chosen by the app that owns the BillFormId entity. The suspend and task-id
     * keys therefore live where any code using that app's cache can see them.
     */
    private IAppCache getAppCache(IFormView view) {
        String billFormId = (String)view.getFormShowParameter().getCustomParam("BillFormId");
        String appId = EntityMetadataCache.getDataEntityType(billFormId).getAppId();
        return AppCache.get(appId);
    }

    /**
     * For example, BillFormId "bd_x" with log id "123" gives "IMPT_SUSPEND_bd_x_123". One key per
     * log keeps concurrent imports of the same entity apart.
     */
    private String getSuspendKey(IFormView view) {
        String logId = (String)this.getPageCache().get("IMPORT_PROGRESS_ID");
        String billFormId = (String)view.getFormShowParameter().getCustomParam("BillFormId");
        return "IMPT_SUSPEND_" + billFormId + "_" + logId;
    }

    private String getTaskIdKey(IFormView view) {
        String logId = (String)this.getPageCache().get("IMPORT_PROGRESS_ID");
        String billFormId = (String)view.getFormShowParameter().getCustomParam("BillFormId");
        return "IMPT_TASKID_" + billFormId + "_" + logId;
    }

    /**
     * On the first close attempt while an import is running, the close is cancelled and a confirm
     * box offers background (Yes, ImportingPlugin_9) or stop (Cancel, ImportingPlugin_10). The bar
     * is stopped and canClose is set, so the next close goes through. An already suspended or
     * finished import closes without asking.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (!this.canClose) {
            if (this.isSuspending()) {
                return;
            }

            if (this.checkIsFinished()) {
                return;
            }

            Map<Integer, String> btNameMap = new HashMap(16);
            btNameMap.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("转入后台", "ImportingPlugin_9", "bos-import", new Object[0]));
            btNameMap.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("终止", "ImportingPlugin_10", "bos-import", new Object[0]));
            this.getView().showConfirm(ResManager.loadKDString("正在准备导入数据，您点击了关闭，请确认是终止还是转入后台？", "ImportingPlugin_11", "bos-import", new Object[0]), "", MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("CLOSE_CONFIRMED_TOBACKGROUND_OR_SUSPEND", this), btNameMap);
            this.canClose = true;
            this.stopBar();
            e.setCancel(true);
        }

    }

    private void stopBar() {
        ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
        bar.stop();
    }

    /**
     * Any non-null value at this log's suspend key counts as suspended. suspendImport writes that
     * key and a finished import removes it.
     */
    private boolean isSuspending() {
        IFormView view = this.getView();
        return (String)this.getAppCache(view).get(this.getSuspendKey(view), String.class) != null;
    }

    /**
     * Routes confirm results by callback id. Each handler acts only on the buttons it checks, and
     * any other result leaves the dialog open.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        String callBackId = messageboxclosedevent.getCallBackId();
        switch(callBackId) {
            case "CLOSE_CONFIRMED_TOBACKGROUND_OR_SUSPEND":
                this.confirmToBackGroundOrSuspend(messageboxclosedevent);
                break;
            case "CLOSE_CONFIRMED_TOBACKGROUND":
                this.confirmToBackGround(messageboxclosedevent);
                break;
            case "CLOSE_CONFIRMED_SUSPEND":
                this.confirmSuspend(messageboxclosedevent);
        }

    }

    private void confirmSuspend(MessageBoxClosedEvent messageboxclosedevent) {
        if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            this.suspendImport();
        }

    }

    private void confirmToBackGround(MessageBoxClosedEvent messageboxclosedevent) {
        if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            this.toBackground();
        }

    }

    /**
     * In the close prompt, Cancel carries the stop label, so it suspends. Yes moves the import to
     * the background.
     */
    private void confirmToBackGroundOrSuspend(MessageBoxClosedEvent messageboxclosedevent) {
        if (messageboxclosedevent.getResult() == MessageBoxResult.Cancel) {
            this.suspendImport();
        } else if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            this.toBackground();
        }

    }

    /**
     * The parent is notified, sent the pending client actions and the suspension is logged only
     * when the parent view still exists. Every suspension then marks the suspend key (its value is
     * the key itself), deletes the scheduled task, releases the concurrency permit and closes
     * through closeForm, so beforeClosed does not prompt again.
     */
    private void suspendImport() {
        IFormView view = this.getView();
        IFormView parentView = this.getParentView();
        if (parentView != null) {
            parentView.showSuccessNotification(ResManager.loadKDString("导入数据已被终止。", "ImportingPlugin_8", "bos-import", new Object[0]));
            this.getView().sendFormAction(parentView);
            this.suspendLog();
        }

        this.getAppCache(view).put(this.getSuspendKey(view), this.getSuspendKey(view));
        TaskClientProxy.delTask(this.getJobFormInfo(), this.getTaskId(), null);
        this.releaseLimitLock();
        this.closeForm();
    }

    /**
     * Looks up the opener by page id without loading its plugins. Callers here check the result
     * for null or test its type before using it.
     */
    private IFormView getParentView() {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        return this.getView().getViewNoPlugin(parentPageId);
    }

    /**
     * Only imports started with a concurrentID hold a permit. It is released both on completion
     * and on suspension.
     */
    private void releaseLimitLock() {
        if (StringUtils.isNotEmpty((String)this.getView().getFormShowParameter().getCustomParam("concurrentID"))) {
            ConcurrencyLimiter.release((String)this.getView().getFormShowParameter().getCustomParam("concurrentID"));
        }

    }

    /**
     * Closes the dialog first and then, when a task id exists and TaskClientProxy is not yet
     * tracking it, registers the task with its job info and current TaskInfo. It also starts a
     * one-off BackgroundTaskSubscriber on the task-background-monitor pool. A task that is already
     * tracked is not added twice.
     */
    private void toBackground() {
        this.closeForm();
        String taskId = this.getTaskId();
        if (!StringUtils.isBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (!TaskClientProxy.isExistTask(taskId)) {
                JobFormInfo jobFormInfo = this.getJobFormInfo();
                TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
                BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
                ThreadPools.executeOnce("task-background-monitor", subscriber);
            }
        }
    }

    /**
     * Builds the permission check from the form's custom params. MainOrgIds is parsed as a JSON
     * array of longs, and a blank value gives an empty list. The stop and background buttons only
     * open a confirm box, and confirmCallBack performs the action.
     */
    public void click(EventObject evt) {
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        OperationResult result = new OperationResult();
        String orgIdsStr = (String)currShowParameter.getCustomParam("MainOrgIds");
        Buidler importPermissionParamBuidler = (new Buidler()).setBizAppId((String)currShowParameter.getCustomParam("CheckRightAppId")).setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ? JSONObject.parseArray(orgIdsStr, Long.class) : new ArrayList(0)).setRealEntityId((String)currShowParameter.getCustomParam("RealPermissionEntityId")).setCurrentEntityId((String)currShowParameter.getCustomParam("BillFormId")).setOperateName((String)currShowParameter.getCustomParam("OperateName")).setPermissionItemId((String)currShowParameter.getCustomParam("PermissionItemId")).setResult(result);
        String controlKey = ((Control)evt.getSource()).getKey();
        switch(controlKey) {
            case "btndetails":
                this.exportExcelErrMsg(result, importPermissionParamBuidler);
                break;
            case "btnok":
                this.continueImport(result, importPermissionParamBuidler);
                break;
            case "btnresult":
                this.showImportResult(result, importPermissionParamBuidler);
                break;
            case "btnsuspend":
                this.getView().showConfirm(ResManager.loadKDString("您确认要终止导入任务？", "ImportingPlugin_12", "bos-import", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED_SUSPEND", this));
                break;
            case "btncancel":
                this.getView().showConfirm(ResManager.loadKDString("您确认要把导入转为后台执行？", "ImportingPlugin_13", "bos-import", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED_TOBACKGROUND", this));
        }

    }

    /**
     * When permission is granted, opens the bos_importlog record with this dialog's log id in a
     * new main tab of the parent. It passes RealPermissionEntityId as ParentEntityId, sends the
     * parent's actions and closes this dialog. A denied check is logged and reported through
     * doFailCheckRight.
     */
    private void showImportResult(OperationResult result, Buidler importPermissionParamBuidler) {
        ImportPermissionParam permissionParam = importPermissionParamBuidler.build();
        boolean validatePermission = this.validatePermission(permissionParam);
        if (!validatePermission) {
            this.createOperationLogByViewImportResult(false);
            this.doFailCheckRight(result);
        } else {
            IFormView view = this.getView();
            String parentPageId = view.getFormShowParameter().getParentPageId();
            IFormView parentView = view.getViewNoPlugin(parentPageId);
            String pkId = (String)this.getPageCache().get("IMPORT_PROGRESS_ID");
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("bos_importlog");
            parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
            parameter.setParentPageId(view.getFormShowParameter().getParentPageId());
            parameter.setPkId(pkId);
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getCustomParams().put("ParentEntityId", view.getFormShowParameter().getCustomParam("RealPermissionEntityId"));
            parentView.showForm(parameter);
            view.sendFormAction(parentView);
            view.close();
            this.createOperationLogByViewImportResult(true);
        }

    }

    /**
     * Imports again by invoking the OperateKey operation on the parent view, then closes this
     * dialog. btnok is only made visible when that key is set.
     */
    private void continueImport(OperationResult result, Buidler importPermissionParamBuidler) {
        ImportPermissionParam permissionParam = importPermissionParamBuidler.build();
        boolean validatePermission = this.validatePermission(permissionParam);
        if (!validatePermission) {
            this.createOperationLogByImportAgain(false);
            this.doFailCheckRight(result);
        } else {
            IFormView view = this.getView();
            FormShowParameter parameter = view.getFormShowParameter();
            IFormView parentView = view.getViewNoPlugin(parameter.getParentPageId());
            parentView.invokeOperation((String)parameter.getCustomParam("OperateKey"));
            view.close();
            view.sendFormAction(parentView);
            this.createOperationLogByImportAgain(true);
        }

    }

    /**
     * Finds the log id, first under the page-cache key written by createImportlog and then from
     * the logId custom param. It loads the log's data field and reads each value of its info
     * object as an ImportLogger. A logger with an error file adds a download action. One with
     * failures but no file asks the user to retry, and any other non-empty logger text is shown.
     * An exception while reading, such as a missing info object, shows resource ImportingPlugin_5.
     */
    private void exportExcelErrMsg(OperationResult result, Buidler importPermissionParamBuidler) {
        ImportPermissionParam permissionParam = importPermissionParamBuidler.build();
        boolean validatePermission = this.validatePermission(permissionParam);
        if (!validatePermission) {
            this.doFailCheckRight(result);
        } else {
            String billFormId = (String)this.getView().getFormShowParameter().getCustomParam("BillFormId");
            String pk = (String)this.getPageCache().get(ImportDataTask.getCacheKey(billFormId, this.getView().getPageId()));
            if (StringUtils.isBlank(pk)) {
                pk = (String)this.getView().getFormShowParameter().getCustomParam("logId");
            }

            DynamicObject taskData = BusinessDataServiceHelper.loadSingle(pk, "bos_importlog", "data");
            String jsonData;
            if (taskData != null && !StringUtils.isBlank(jsonData = taskData.getString("data"))) {
                JSONObject data = JSON.parseObject(jsonData);
                log.debug("exportExcelErrMsg data is " + SerializationUtils.toJsonString(data));

                try {
                    JSONObject info = data.getJSONObject("info");
                    Iterator iterator = info.values().iterator();

                    while(true) {
                        while(true) {
                            while(true) {
                                if (!iterator.hasNext()) {
                                    return;
                                }

                                Object obj = iterator.next();
                                ImportLogger logger = JSONObject.parseObject(((JSONObject)obj).toJSONString(), ImportLogger.class);
                                IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                                String appId;
                                String attachId;
                                String entityNum;
                                if (StringUtils.isNotBlank(logger.getErrFile())) {
                                    entityNum = "";
                                    appId = "";
                                    // When file permission checking is on and the parent is a
                                    // list, the attachment id comes from PermissionParam for the
                                    // permission entity, with the list's bill form id as fallback.
                                    // Entity permission is checked, and a denial stops the whole
                                    // loop with a tip. In every other case the id is Base64 of
                                    // "<log id>@bos_importlog", for example of "42@bos_importlog",
                                    // and appId and fId stay empty.
                                    boolean checkFilePermission = ((IAttachmentService)ServiceFactory.getService(IAttachmentService.class)).checkFilePermission();
                                    if (checkFilePermission) {
                                        if (this.getParentView() instanceof ListView) {
                                            entityNum = (String)this.getView().getFormShowParameter().getCustomParam("RealPermissionEntityId");
                                            entityNum = StringUtils.isNotBlank(entityNum) ? entityNum : ((ListView)this.getParentView()).getBillFormId();
                                            appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
                                            String logEntityNum = "bos_importlog";
                                            Object logPkId = taskData.getString("id");
                                            String fileType = "";
                                            attachId = PermissionParam.genAttacId(appId, entityNum, logEntityNum, logPkId, fileType);
                                            List<Map<String, Object>> permissionParamList = PermissionParam.getPermissionParamList(attachId);
                                            log.debug("attachId is " + attachId + ", permissionParamList is  " + permissionParamList);
                                            if (!FilePremissionUtil.hasEntityPermission(PermissionParam.getPermissionParamList(attachId))) {
                                                String permissionItem = ResManager.loadKDString("导入", "Permission_IMPT", "bos-import", new Object[0]);
                                                String nopermissiontips = FilePremissionUtil.genNoPermissionTips(entityNum, permissionItem);
                                                this.getView().showErrorNotification(nopermissiontips);
                                                return;
                                            }
                                        } else {
                                            String parentViewName = this.getParentView() != null ? this.getParentView().getEntityId() : this.getView().getEntityId();
                                            log.warn("export parentView is not support " + parentViewName);
                                            attachId = taskData.getString("id") + "@bos_importlog";
                                            attachId = Base64.getEncoder().encodeToString(attachId.getBytes(StandardCharsets.UTF_8));
                                        }
                                    } else {
                                        attachId = taskData.getString("id") + "@bos_importlog";
                                        attachId = Base64.getEncoder().encodeToString(attachId.getBytes(StandardCharsets.UTF_8));
                                    }

                                    // Each logger with an error file adds its own download action,
                                    // so several loggers produce several downloads.
                                    proxy.addAction("download", UrlService.getDomainContextUrl() + "/attachment/download.do?attachId=" + attachId + "&appId=" + appId + "&fId=" + entityNum + "&a=t");
                                    this.createOperationLog(true, ConvertUtil.convertFileNameFromUrl(logger.getErrFile(), "unresolved.xlsx", ""));
                                } else if (logger.getFailed() > 0) {
                                    this.getView().showErrorNotification(ResManager.loadKDString("请稍后再试", "ImportingPlugin_4", "bos-import", new Object[0]));
                                } else {
                                    String msg = logger.toString().trim();
                                    if (!msg.isEmpty()) {
                                        this.getView().showErrorNotification(msg);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    log.error(ex);
                    this.getView().showMessage(ResManager.loadKDString("从日志中提取下载地址失败，可能日志格式化太旧，请尝试从日志中手动提取到地址栏下载。", "ImportingPlugin_5", "bos-import", new Object[0]));
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("日志数据不存在。", "ImportingPlugin_3", "bos-import", new Object[0]));
            }
        }

    }

    /**
     * Read in the same order as getTaskId: custom param first, then page cache. Blank text gives
     * null.
     */
    private JobFormInfo getJobFormInfo() {
        String str;
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("import_jobforminfo")) {
            str = (String)this.getView().getFormShowParameter().getCustomParam("import_jobforminfo");
        } else {
            str = (String)this.getPageCache().get("import_jobforminfo");
        }

        return StringUtils.isBlank(str) ? null : (JobFormInfo)SerializationUtils.fromJsonString(str, JobFormInfo.class);
    }

    /**
     * Setting canClose before closing keeps beforeClosed from cancelling a close that this plugin
     * starts itself.
     */
    private void closeForm() {
        this.canClose = true;
        this.getView().close();
    }

    /**
     * Saves a new bos_importlog record with the given name, status fields "C" and "0", import type
     * "1", the current time and, when given, the source entity. Its number comes from the code
     * rule service. The saved primary key is cached under ImportDataTask's key for this page,
     * where exportExcelErrMsg looks first, and is returned as the log id.
     */
    private Object createImportlog(String billFormId, String name) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
        DynamicObject dyn = (DynamicObject)objType.createInstance();
        dyn.set("name", name);
        dyn.set("billstatus", "C");
        dyn.set("importstatus", "0");
        dyn.set("createtime", (new TimeService()).now());
        dyn.set("importtype", "1");
        if (StringUtils.isNotBlank(billFormId)) {
            dyn.set("sourceObj_id", billFormId);
        }

        ICodeRuleService coderule = (ICodeRuleService)ServiceFactory.getService(ICodeRuleService.class);
        String billno = coderule.getNumber("bos_importlog", dyn, null);
        dyn.set("billno", billno);
        dyn = (DynamicObject)BusinessDataWriter.save(objType, new Object[]{dyn})[0];
        this.getPageCache().put(ImportDataTask.getCacheKey(billFormId, this.getView().getPageId()), String.valueOf(dyn.getPkValue()));
        return dyn.getPkValue();
    }

    /**
     * The two marks exclude each other: setting one removes the other key. Both store the text
     * "START_MARK", which checkIsStart and checkIsFinished compare against.
     */
    private void markStart() {
        this.getPageCache().remove("CHECK_FINISHED_KEY");
        this.getPageCache().put("CHECK_START_KEY", "START_MARK");
    }

    private void markFinished() {
        this.getPageCache().remove("CHECK_START_KEY");
        this.getPageCache().put("CHECK_FINISHED_KEY", "START_MARK");
    }

    private boolean checkIsStart() {
        return "START_MARK".equals(this.getPageCache().get("CHECK_START_KEY"));
    }

    private boolean checkIsFinished() {
        return "START_MARK".equals(this.getPageCache().get("CHECK_FINISHED_KEY"));
    }

    /**
     * Writes the IMPORT_SUSPEND entry for this app and bill form. suspendImport calls it only when
     * the parent view exists.
     */
    private void suspendLog() {
        ImportOperationLog.getInstance().createAppLog(this.getView().getFormShowParameter().getAppId(), (String)this.getView().getFormShowParameter().getCustomParam("BillFormId"), ImportOperationLog.OperationEnum.IMPORT_SUSPEND.getOpNameBridge(), ImportOperationLog.OperationEnum.IMPORT_SUSPEND.getOpDescFormatBridge(), new String[0]);
    }

    static {
        log = LogFactory.getLog(ImportingPlugin.class);
    }
}
