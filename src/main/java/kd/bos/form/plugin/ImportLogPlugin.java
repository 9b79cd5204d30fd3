/*
 * Shows a single import log record: the result counts, the source file, the parsed error log and
 * the time taken, plus buttons to download the error file, the source file or a monitoring report,
 * and to suspend an import that is still running. afterLoadData parses the stored "data" JSON into
 * page-cache entries and the isImportSucceed flag. afterBindData then uses refreshByData to turn
 * those entries into entry rows, and sets control visibility from the record's status fields.
 * Click, item-click and hyperlink handlers build attachment download URLs after the deletion and
 * permission checks. Each of them records an operation log entry through createOperationLog.
 */
package kd.bos.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.list.IListView;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.svc.util.ImportLogDeleteFileUtil;
import kd.bos.svc.util.PermissionParam;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.FilePremissionUtil;

public class ImportLogPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Value of the "importtype" field that shows the per-entry error export controls on the first
     * importurls card row and hides the logs panel.
     */
    public final static String IMPORTENTRY = "2";

    private static final Log log = LogFactory.getLog(ImportLogPlugin.class);

    private static final String BOS_IMPORT = "bos-import";

    private static final String IMPORTURLS = "importurls";
    private static final String IMPORTLOGS = "importlogs";

    private static final String FORM_ID  = "bos_importlog";
    private static final String REPORT_ICON = "reporticon";
    private static final String BTN_DOWNLOAD_REPORT = "btndownloadreport";
    private static final String PERM_ITEM_ID = "4715e1f1000000ac";
    private static final String IS_DELETED  = "isdeleted";
    private static final String IS_FROM_LOG_MENU = "isfromlogmenu";
    /**
     * Longer log text is cut to this many characters and gets a localized note appended.
     */
    private static final int MAX_LENGTH_PER_LOG = 5000;//日志显示的最大长度，超出部分截断


    /**
     * Set in afterLoadData when the stored info has no error file, and read in afterBindData to
     * hide the error-download controls; it belongs to this plugin instance only.
     */
    private boolean isImportSucceed = false;

    @Override
    public void initialize() {
        // Two of these keys, btndownloadreport and btnsuspend, are sent on to itemClick by click;
        // the other two start the error-file download.
        this.addClickListeners("btnexporterror","btnexporterrorentry","btndownloadreport","btnsuspend");
        EntryGrid eg = (EntryGrid)this.getView().getControl(IMPORTURLS);
        // Clicks on the "filename" hyperlink in this grid reach hyperLinkClick, which downloads
        // the source file.
        eg.addHyperClickListener(this);
    }

    public void afterBindData(EventObject e){
        // Runs first, so the visibility changes below can override the logsflex visibility that
        // refreshByData sets.
        this.refreshByData();

        String importstatus =(String)this.getModel().getValue("importstatus");
        if ("1".equals(importstatus)) {
            this.getView().setVisible(false,"btnsuspend");
        }

        String importType =(String)this.getModel().getValue("importtype");
        CardEntry card = (CardEntry) this.getControl(IMPORTURLS);
        if(StringUtils.equalsIgnoreCase(importType,IMPORTENTRY)){
            card.setChildVisible(true, 0, "entryimgexport", "btnexporterrorentry");
            this.getView().setVisible(false, "logsflex");
        }else {
            card.setChildVisible(false, 0, "entryimgexport", "btnexporterrorentry");
        }

        // Status "0" hides the logs panel even when refreshByData has just made it visible.
        if(this.getModel().getValue("importstatus").equals("0")) {

            this.getView().setVisible(false, "logsflex");
        }
        // 没有分析结果，隐藏分析报告按钮
        DynamicObject reportRecord = BusinessDataServiceHelper.loadSingleFromCache("bos_report_record", "url", new QFilter[] { new QFilter("uniquekey", "=", String.valueOf(this.getModel().getValue("id"))).and(new QFilter("status", "=", "S")) });
        // The report button stays visible only when a report record exists for this log's id with
        // status "S"; itemClick runs the same query again when the button is pressed.
        if (reportRecord == null) {
            this.getView().setVisible(false, "btndownloadreport");
        }

        // Because isImportSucceed comes from afterLoadData, that method must already have run on
        // this instance for successful imports to hide these controls.
        if(isImportSucceed || this.getModel().getValue(IS_DELETED).equals("1")){//导入成功或者已经删除的文件直接隐藏这几个图片
            card.setChildVisible(false, 0, "entryimgexport", "btnexporterrorentry");
            this.getView().setVisible(false, "vectorap", "btnexporterror");
        }
        //记录查看详细日志操作日志
        ImportOperationLog.getInstance().createAppLog(this.getView(),(String)this.getView().getFormShowParameter().getCustomParam("ParentEntityId"), ImportOperationLog.OperationEnum.IMPORT_RESULT_VIEW.getOpNameBridge(), ImportOperationLog.OperationEnum.IMPORT_RESULT_VIEW.getOpDescFormatBridge());
    }

    public void afterLoadData(EventObject e) {
        // The page panel is kept only when this form was opened from a list view of its own
        // entity.
        if(!parentIsCurBillListView()){
            this.getView().setVisible(false, "pagepanel");
        }
        String jsonData = (String) this.getModel().getValue("data");
        // A blank "data" leaves the page cache without "logCache", so refreshByData later returns
        // without adding rows.
        if(StringUtils.isBlank(jsonData)){
            return;
        }
        JSONObject data;
        try{
            data = JSON.parseObject(jsonData);
        } catch(Exception ex){
            throw new KDBizException(ResManager.loadKDString("导入结果中的错误信息解析失败，请联系管理员删除该数据。","ImportLogPlugin_7", BOS_IMPORT));
        }
        JSONObject info = data.getJSONObject("info");
        // Only the first value of the "info" object is read; any further entries are ignored here.
        Iterator<Object> iterator = info.values().iterator();
        JSONObject infoJson = (JSONObject) iterator.next();
        //srcFile
        String srcFile = infoJson.getString("srcFile");
        // Keeps the part after the last '/', for example "tmp/import/orders.xlsx" becomes
        // "orders.xlsx"; a value without '/' is kept whole.
        String filename = srcFile.substring(srcFile.lastIndexOf('/') + 1);
        getPageCache().put("srcFile", filename);
        //errFile
        String errFile = infoJson.getString("errFile");

        //logCache
        String logCache = infoJson.getString("logCache");
        // refreshByData reads these page-cache values, so they have to be stored before
        // afterBindData runs.
        getPageCache().put("logCache", logCache);
        // No error file name means no rows failed, so the import counts as succeeded.
        if(StringUtils.isEmpty(errFile)){
            isImportSucceed = true;
        }
        //用时
        Date createTime = (Date) this.getModel().getValue("createtime");
        Date finishTime = (Date) this.getModel().getValue("modifytime");
        // Uses creation and modification time as the start and end of the import; see getUseTime
        // for the text format.
        this.getModel().setValue("usetime",getUseTime(createTime, finishTime));
    }

    /**解析拼装错误文件下载url
     */
    private String parseErrFileDownLoadUrl(){
        // Gets one of two forms: an id from PermissionParam when the attachment service checks
        // file permissions and the parent entity is known, otherwise the Base64 (UTF-8) of "<log
        // id>@<log entity name>".
        String attachId = "";
        IAttachmentService attaService = ServiceFactory.getService(IAttachmentService.class);
        boolean checkFilePermission = attaService.checkFilePermission();
        if(checkFilePermission) {
            String entityNum =  (String)this.getView().getFormShowParameter().getCustomParam("ParentEntityId");//导入的业务实体编码
            if(StringUtils.isNotBlank(entityNum)) {
                String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
                String logEntityNum = this.getModel().getDataEntityType().getName();
                Object logPkId = this.getModel().getValue("id");
                // An empty file type here marks the error file; hyperLinkClick passes "srcFile"
                // for the source file.
                String fileType = "";
                attachId = PermissionParam.genAttacId(appId,entityNum,logEntityNum,logPkId,fileType) ;
            }else{
                log.warn("this.getView().getFormShowParameter().getCustomParam(\"ParentEntityId\") is blank ");
                attachId = this.getModel().getValue("id") + "@" + this.getModel().getDataEntityType().getName();
                attachId = Base64.getEncoder().encodeToString(attachId.getBytes(StandardCharsets.UTF_8));
            }

        } else {
            attachId = this.getModel().getValue("id") + "@" + this.getModel().getDataEntityType().getName();
            attachId = Base64.getEncoder().encodeToString(attachId.getBytes(StandardCharsets.UTF_8));
        }
        // click reads the attachId parameter back out of this URL and may swap it for a cached
        // one.
        return UrlService.getDomainContextUrl() + "/attachment/download.do?attachId=" + attachId;
    }

    /**
     * Fills one row in each of the importurls and importlogs entries from the cached values; any
     * exception is logged and the log field is set from the cached "logCache" text instead.
     */
    private void refreshByData(){
        if(StringUtils.isBlank(getPageCache().get("logCache")))
            return;
        IDataModel model = this.getModel();
        //import statis
        int total = Integer.parseInt(this.getModel().getValue("total").toString());
        int failed = Integer.parseInt(this.getModel().getValue("failed").toString());

        try{
            // Adds exactly one row to each entry, and every value below is written to row index 0.
            model.batchCreateNewEntryRow(IMPORTURLS, 1);
            model.batchCreateNewEntryRow(IMPORTLOGS, 1);
            int i = 0;
            List<Integer> emptyRows = new ArrayList<>();
            //srcFile
            String srcFile = getPageCache().get("srcFile");
            String filename = srcFile.substring(srcFile.lastIndexOf('/') + 1);

            model.setValue("filename", filename, i);
            // Succeeded count is derived, for example total 120 and failed 7 give 113.
            model.setValue("succeedcount", total - failed, i);
            model.setValue("failedcount", failed, i);

            //logCache -> ImportLogger
            String logStr = getPageCache().get("logCache");
            if (StringUtils.isNotBlank(logStr)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("logCache", logStr);
                // Wraps the cached text in a JSON object under "logCache" so fastjson can build an
                // ImportLogger from it; its toString() gives the text that is displayed.
                ImportLogger importLogger = jsonObject.toJavaObject(ImportLogger.class);
                logStr = importLogger.toString();
                model.setValue("logtitle", filename, i);
                String tooLongStr = ResManager.loadKDString("...当前堆栈错误提示信息超长，已做截断处理，如需查询详细信息，请联系管理员协助查看monitor。","ImportLogPlugin_5",BOS_IMPORT);
                // Example: a 7,200-character log keeps its first 5,000 characters followed by the
                // localized note; 5,000 or fewer are shown unchanged.
                model.setValue("log", logStr.length() <= MAX_LENGTH_PER_LOG ? logStr : logStr.substring(0, MAX_LENGTH_PER_LOG) + tooLongStr, i);
            } else {
                //日志内容为空
                emptyRows.add(i);
            }
            i++;
            // With one row, i is 1 here: a filled log leaves emptyRows at size 0, so the panel is
            // shown; an empty log gives size 1, so it is hidden.
            if (emptyRows.size() < i) {
                model.deleteEntryRows(IMPORTLOGS, new int[0]);
                this.getView().setVisible(true, "logsflex");
            } else {
                this.getView().setVisible(false, "logsflex");
            }
        } catch (Exception e){
            log.error("[转化导入日志信息失败：]" + e);
            String errMsg = getPageCache().get("logCache");
            // On any failure the raw cached text goes into the "log" field without the length
            // limit.
            model.setValue("log", errMsg);
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Clears the dirty flag before each operation so that operations on this read-only log do
        // not treat it as changed data.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turns off the unsaved-changes check, so closing the log never asks to save.
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }
    @Override
    public void click(EventObject evt) {
        // btndownloadreport and btnsuspend are buttons: handled as in itemClick
        String key = ((Control) evt.getSource()).getKey();
        // Buttons send a plain click event, so these two keys are rewrapped as an ItemClickEvent
        // and handled in one place.
        if (BTN_DOWNLOAD_REPORT.equals(key) || "btnsuspend".equals(key)) {
            this.itemClick(new ItemClickEvent(evt.getSource(), key));
            return;
        }
        // 生成下载文件下载地址
        if ("btnexporterror".equals(((Control) evt.getSource()).getKey()) ||  "btnexporterrorentry".equals(((Control) evt.getSource()).getKey())) {
            Object isDeleted = this.getModel().getValue(IS_DELETED);
            // Deleted files are refused first, before the permission check and before any URL is
            // built.
            if(StringUtils.equals("1", (String)isDeleted)){
                String msg = ResManager.loadKDString("文件已删除。", "ImportLogPlugin_6", BOS_IMPORT);
                this.getView().showTipNotification(msg, 3000);
                return;
            }
            // When the form is opened from the log menu, the user also needs the FORM_ID
            // permission item PERM_ITEM_ID; the message and check come from
            // ImportLogDeleteFileUtil.
            if(ImportLogDeleteFileUtil.isFromLogMenu(this.getView().getFormShowParameter()) && !ImportLogDeleteFileUtil.checkDeletePermission(this.getView().getFormShowParameter().getAppId(), FORM_ID, PERM_ITEM_ID)){
                String msg = ImportLogDeleteFileUtil.getNoDeletePermissionMsg(FORM_ID);
                this.getView().showErrorNotification(msg);
                return;
            }
            //data=JSONObject
            String dataValue = (String) this.getModel().getValue("data");
            if(StringUtils.isBlank(dataValue)){
                return;
            }
            // Built before the try block, so a failure inside it is not caught by the handler
            // below.
            String errFileDownLoadAttId = parseErrFileDownLoadUrl();
            try {
                int errFileCount = 0;
                DynamicObject userObj =  (DynamicObject) this.getModel().getValue("creator");
                String createId = userObj.getString("id");
                String curUserId = RequestContext.get().getUserId();
                // 非日志菜单打开，且非已创建用户，无权限
                if (!ImportLogDeleteFileUtil.isFromLogMenu(this.getView().getFormShowParameter()) && !StringUtils.equals(createId, curUserId)) {
                    this.getView().showMessage("No permission!");
                    this.createOperationLog(new MultiLangEnumBridge("导出错误数据", "ImportLogPlugin_8", BOS_IMPORT),
                            new MultiLangEnumBridge("查看导出结果导出错误数据%s失败", "ImportLogPlugin_10", BOS_IMPORT),
                            String.valueOf(this.getModel().getValue("filename", 0)));
                } else {
                    // 判断文件下载权限
                    boolean checkFilePermission = ((IAttachmentService) ServiceFactory.getService(IAttachmentService.class)).checkFilePermission();
                    IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                    // A blank URL returns with no download, no log entry and no message.
                    if (StringUtils.isBlank(errFileDownLoadAttId)) return;
                    String downloadUrl = errFileDownLoadAttId + "&a=t";
                    if (checkFilePermission) {
                        String attachIdOld = UrlUtil.getParam(errFileDownLoadAttId, "attachId");
                        List<Map<String, Object>> permissionParamList = PermissionParam.getPermissionParamList(attachIdOld);//解析attached id
                        // Only the first parameter map decides the cached id, while the permission
                        // check below takes the whole list.
                        Map<String, Object> permMap = permissionParamList.get(0);
                        String attachIdNew = PermissionParam.cachePermissionParam(permMap);//缓存id
                        if(!FilePremissionUtil.hasEntityPermission(permissionParamList)){//权限判断
                            String permissionItem  = ResManager.loadKDString("导入", "Permission_IMPT", BOS_IMPORT);
                            String nopermissiontips = FilePremissionUtil.genNoPermissionTips(getBizEntityId(), permissionItem);
                            this.getView().showErrorNotification(nopermissiontips);
                            return;
                        }
                        // Puts the cached id in place of the original attachId inside the URL,
                        // keeping the rest of the URL and the "&a=t" suffix.
                        downloadUrl = errFileDownLoadAttId.replace(attachIdOld, attachIdNew) + "&a=t";
                    }
                    // 包装下载地址
                    downloadUrl = ImportLogDeleteFileUtil.wrapUrl(this.getView().getFormShowParameter(), downloadUrl);
                    // The download is queued as a client action on the view proxy, not through
                    // IFormView.download as in the other handlers.
                    proxy.addAction("download", downloadUrl);
                    errFileCount ++;
                    this.createOperationLog(new MultiLangEnumBridge("导出错误数据", "ImportLogPlugin_8", BOS_IMPORT),
                            new MultiLangEnumBridge("查看导出结果导出错误数据%s成功", "ImportLogPlugin_9", BOS_IMPORT),
                            String.valueOf(this.getModel().getValue("filename", 0)));
                }

                // Still zero when the creator check failed above; the download branch increments
                // it before reaching here.
                if(errFileCount == 0){
                    this.createOperationLog(new MultiLangEnumBridge("导出错误数据", "ImportLogPlugin_8", BOS_IMPORT),
                            new MultiLangEnumBridge("查看导出结果导出错误数据%s失败", "ImportLogPlugin_10", BOS_IMPORT),
                            String.valueOf(this.getModel().getValue("filename", 0)));
                    this.getView().showMessage(ResManager.loadKDString("不存在可供下载的错误数据文件。","ImportLogPlugin_0", BOS_IMPORT));
                }
            } catch (Exception e){
                log.error(e);
                this.createOperationLog(new MultiLangEnumBridge("导出错误数据", "ImportLogPlugin_8", BOS_IMPORT),
                        new MultiLangEnumBridge("查看导出结果导出错误数据%s失败", "ImportLogPlugin_10", BOS_IMPORT),
                        String.valueOf(this.getModel().getValue("filename", 0)));
                // Any exception in the download flow, including one from parsing permission
                // parameters, ends with a failure log entry and this message.
                this.getView().showMessage(ResManager.loadKDString("从日志中提取下载地址失败，可能日志格式化太旧，请尝试从日志中手动提取到地址栏下载。","ImportLogPlugin_1", BOS_IMPORT));
            }
        }
    }
    public void itemClick(ItemClickEvent evt) {
        if ("btnsuspend".equals(evt.getItemKey())) {
            DynamicObject sourceObj = (DynamicObject)this.getView().getModel().getValue("sourceobj");
            // The source object's "number" is the imported form's id, and the task and suspend
            // cache keys are built from it.
            String billFormId = sourceObj.getString("number");

            boolean abnormal = !StringUtils.isBlank(billFormId);
            String appCacheTaskIdKey = "IMPT_TASKID_" + billFormId + "_" + this.getView().getModel().getDataEntity().getPkValue();
            String appId = EntityMetadataCache.getDataEntityType(billFormId).getAppId();
            // The running import's task id is looked up in the application cache under
            // "IMPT_TASKID_<form number>_<log pk>"; a missing value means there is nothing to
            // suspend.
            String taskId = (String)AppCache.get(appId).get(appCacheTaskIdKey, String.class);
            if (StringUtils.isBlank(taskId)) {
                abnormal = false;
            }
            // 导入已经异常结束
            if(!abnormal){
                this.getView().showTipNotification(ResManager.loadKDString("导入已经异常结束。", "ImportLogPlugin_14", BOS_IMPORT));
                return;
            }
            TaskInfo taskInfo= ScheduleServiceHelper.queryTask(taskId);
            // A missing task, a blank status or an end status from TaskStatusConstant all count as
            // already finished.
            if (taskInfo == null || StringUtils.isBlank(taskInfo.getStatus()) || TaskStatusConstant.isEnd(taskInfo.getStatus())) {
                // 导入已经异常结束
                this.getView().showTipNotification(ResManager.loadKDString("导入已经异常结束。", "ImportLogPlugin_14", BOS_IMPORT));
                return;
            }

            // Suspension is only requested here: a flag is written to the same application cache
            // under "IMPT_SUSPEND_<form number>_<log pk>".
            AppCache.get(appId).put("IMPT_SUSPEND_" + billFormId + "_" + this.getView().getModel().getDataEntity().getPkValue(), "IMPT_SUSPEND" + billFormId);
            this.getView().showSuccessNotification(ResManager.loadKDString("导入中止成功。", "ImportLogPlugin_20", BOS_IMPORT));
            this.createOperationLog(new MultiLangEnumBridge("导入中止成功", "ImportLogPlugin_18", BOS_IMPORT),
                    new MultiLangEnumBridge("导入中止成功，日志编码：%s", "ImportLogPlugin_19", BOS_IMPORT),
                    String.valueOf(this.getModel().getValue("billno")));
        } else if (BTN_DOWNLOAD_REPORT.equals(evt.getItemKey())) {
            Object logPkId = this.getModel().getValue("id");
            DynamicObject reportRecord = BusinessDataServiceHelper.loadSingleFromCache("bos_report_record", "url", new QFilter[] { new QFilter("uniquekey", "=", String.valueOf(logPkId)).and(new QFilter("status", "=", "S")) });
            // 下载

            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("下载导入监控报告成功。", "ImportLogPlugin_15", BOS_IMPORT);
            // Runs the same query as afterBindData again, because the record may have changed
            // since the form was bound.
            if (reportRecord == null) {
                opDesc = new MultiLangEnumBridge("下载导入监控报告失败，暂无报告可下载。", "ImportLogPlugin_16", BOS_IMPORT);
                this.getView().showTipNotification(ResManager.loadKDString("暂无报告可下载。", "NO_MONITOR_REPORT", BOS_IMPORT));
            } else {
                this.getView().download(UrlService.getAttachmentFullUrl(reportRecord.getString("url")));
            }
            // One log entry is written in both cases; only its description differs between success
            // and "no report".
            this.createOperationLog(new MultiLangEnumBridge("下载导入监控报告", "ImportLogPlugin_17", BOS_IMPORT),
                    opDesc);
        }
    }

    /**
     * Returns the full printed stack trace of e as text, or a fixed marker string if writing it
     * fails.
     */
    public String getExceptionStackTrace(Throwable e){
        try {
            try (StringWriter sw = new StringWriter();
                 PrintWriter pw = new PrintWriter(sw)) {
                //将出错的栈信息输出到指定的PrintWriter中
                e.printStackTrace(pw);
                return sw.toString();
            }
        } catch (Exception e2){
            return "ExceptionStackTraceToStringError!!!";
        }
    }


    /**
     * Formats the time between two dates with localized unit words: both null-checked, whole
     * seconds only, and the larger units are left out when they are zero.
     */
    private String getUseTime(Date createtime,Date finishTime){

        String secondDes = ResManager.loadKDString("秒", "ImportLogPlugin_2", BOS_IMPORT);
        String minuteDes = ResManager.loadKDString("分钟", "ImportLogPlugin_3", BOS_IMPORT);
        String hourDes = ResManager.loadKDString("小时", "ImportLogPlugin_4", BOS_IMPORT);
        // The default "1" plus the second unit covers a difference of under one second, since the
        // division truncates it to zero.
        String useTime = "1" + secondDes;
        if(null != createtime && null != finishTime) {
            // Example: 10:00:00 to 11:02:05 gives 3725 seconds, so hour 1, minute 2, second 5,
            // printed as "1 <hour>2 <minute>5 <second>" with no space between the parts.
            long between = (finishTime.getTime() - createtime.getTime()) / 1000;
            if(between != 0) {
                StringBuilder sb = new StringBuilder();
                long hour = between / 3600;
                long minute = between % 3600 / 60;
                long second = between % 60;
                if (hour != 0) {
                    sb.append(hour).append(" ").append(hourDes);
                    sb.append(minute).append(" ").append(minuteDes);
                    sb.append(second).append(" ").append(secondDes);
                }else if(minute != 0){
                    sb.append(minute).append(" ").append(minuteDes);
                    sb.append(second).append(" ").append(secondDes);
                }else{
                    sb.append(second).append(" ").append(secondDes);
                }
                useTime = sb.toString();
            }
        }else{
            // If either date is missing the field is set to an empty string.
            useTime = "";
        }
        return useTime;
    }

    private boolean parentIsCurBillListView(){
        IFormView view = this.getView();
        String parentPageId = view.getFormShowParameter().getParentPageId();//获取父界面的pageid
        if(StringUtils.isBlank(parentPageId)){
            return false;
        }
        // Gets the parent view without loading its plugins, only so its type and bill form id can
        // be checked.
        IFormView parentView = view.getViewNoPlugin(parentPageId);//获取父界面实例并且无插件加载
        String formId = view.getEntityId();
        if(!(parentView instanceof AbstractListView)) {
            return false;
        }
        String parentBillId = ((IListView) parentView).getBillFormId();
        // True only when the parent list shows bills of the same entity as this view.
        return StringUtils.equals(formId,parentBillId);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 生成下载文件下载地址
        if ("filename".equals(evt.getFieldName())) {
            Object isDeleted = this.getModel().getValue(IS_DELETED);
            // Unlike click, the log-menu permission check here runs before the deleted-file check.
            if(ImportLogDeleteFileUtil.isFromLogMenu(this.getView().getFormShowParameter()) && !ImportLogDeleteFileUtil.checkDeletePermission(this.getView().getFormShowParameter().getAppId(), FORM_ID, PERM_ITEM_ID)){
                String msg = ImportLogDeleteFileUtil.getNoDeletePermissionMsg(FORM_ID);
                this.getView().showErrorNotification(msg);
                return;
            }
            if(StringUtils.equals("1", (String)isDeleted)){
                String msg = ResManager.loadKDString("文件已删除。", "ImportLogPlugin_6", BOS_IMPORT);
                this.getView().showTipNotification(msg, 3000);
                return;
            }
            //data=JSONObject
            String jsonData = (String) this.getModel().getValue("data");
            if(StringUtils.isBlank(jsonData)){
                return;
            }
            // Unlike afterLoadData, a parse failure here is not wrapped in KDBizException.
            JSONObject data = JSON.parseObject(jsonData);
            JSONObject info = data.getJSONObject("info");
            Set<String> pathSet = info.keySet();
            // One download is started for each non-blank key of "info"; a blank key only shows a
            // tip and the loop moves on to the next.
            for(String path : pathSet){
                if(StringUtils.isBlank(path)){
                    this.getView().showTipNotification(ResManager.loadKDString("path为空。", "ImportLogPlugin_11", BOS_IMPORT));
                    continue;
                }
                String attachId = "";
                IAttachmentService attaService = ServiceFactory.getService(IAttachmentService.class);
                boolean checkFilePermission = attaService.checkFilePermission();
                // The key itself is only checked for blankness; the attachment id is built from
                // the record id, FORM_ID and the "srcFile" file type.
                if(checkFilePermission) {
                    String entityNum =  (String)this.getView().getFormShowParameter().getCustomParam("ParentEntityId");//导入的业务实体编码
                    if(StringUtils.isNotBlank(entityNum)) {
                        String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
                        String logEntityNum= FORM_ID;
                        Object logPkId = this.getModel().getValue("id");
                        String fileType = "srcFile";
                        attachId = PermissionParam.genAttacId(appId,entityNum,logEntityNum,logPkId,fileType) ;
                        // With permission checks on and the parent entity known, missing entity
                        // permission stops the whole loop with an error notification.
                        if(!FilePremissionUtil.hasEntityPermission(PermissionParam.getPermissionParamList(attachId))){//权限判断
                            String permissionItem  = ResManager.loadKDString("导入", "Permission_IMPT", BOS_IMPORT);
                            String nopermissiontips = FilePremissionUtil.genNoPermissionTips(getBizEntityId(), permissionItem);
                            this.getView().showErrorNotification(nopermissiontips);
                            return;
                        }
                    }else{
                        log.warn("this.getView().getFormShowParameter().getCustomParam(\"ParentEntityId\") is blank ");
                        // The fallback id is the Base64 (UTF-8) of "<log
                        // id>@bos_importlog@srcFile".
                        attachId = this.getModel().getValue("id") + "@" + FORM_ID + "@" + "srcFile";
                        attachId = Base64.getEncoder().encodeToString(attachId.getBytes(StandardCharsets.UTF_8));
                    }

                } else {
                    attachId = this.getModel().getValue("id") + "@" + FORM_ID + "@" + "srcFile";
                    attachId = Base64.getEncoder().encodeToString(attachId.getBytes(StandardCharsets.UTF_8));
                }
                String url = UrlService.getDomainContextUrl() + "/attachment/download.do?attachId=" + attachId;
                // 包装下载地址
                url = ImportLogDeleteFileUtil.wrapUrl(this.getView().getFormShowParameter(), url);
                this.getView().download(url);
                this.createOperationLog(new MultiLangEnumBridge("下载导入文件", "ImportLogPlugin_12", BOS_IMPORT),
                        new MultiLangEnumBridge("查看导入结果下载导入文件%s成功", "ImportLogPlugin_13", BOS_IMPORT),
                        String.valueOf(this.getModel().getValue("filename", 0)));
            }
        }
    }

    /**
     * Writes one application operation log under the "import" operation name; opDescArgs fill the
     * placeholders in the description, such as the "%s" file name.
     */
    private void createOperationLog(
            MultiLangEnumBridge opNameBridge,
            MultiLangEnumBridge opDescBridge,
            String... opDescArgs) {
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizAppID(this.getView().getFormShowParameter().getAppId());
        // The business object is the imported entity when it is known, not the log form itself.
        appLogInfo.setBizObjID(getBizEntityId());
        appLogInfo.setOpName("import", opNameBridge);
        appLogInfo.setOpDesc(opDescBridge, opDescArgs);
        ILogService service = ServiceFactory.getService(ILogService.class);
        service.addLog(appLogInfo);
    }

    /**
     * Prefers the "ParentEntityId" custom parameter and falls back to this view's own entity id
     * when it is null or blank.
     */
    private String getBizEntityId() {
        Object parentEntityId = this.getView().getFormShowParameter().getCustomParam("ParentEntityId");
        if(parentEntityId == null || StringUtils.isBlank(parentEntityId.toString())) {
            return this.getView().getEntityId();
        }
        return parentEntityId.toString();
    }
}
