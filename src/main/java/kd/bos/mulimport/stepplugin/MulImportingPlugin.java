/*
 * Runs the progress form of a multi-entity import. The first progress tick dispatches a realtime
 * background job, and the task id and job form info are saved in the page caches. Later ticks read
 * a Base64 progress snapshot and a status from the parent view's page cache. They color each
 * entity's card row and set the overall percentage. Start, finish and fail flags also live in the
 * parent cache, so a reopened form sees the same state. Closing a running import asks whether to
 * move it to the background, and a confirmed answer hands the task to TaskClientProxy and a
 * monitor thread.
 */
package kd.bos.mulimport.stepplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.ImportPermissionPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.resolve.model.MulEntityImportingInfo;
import kd.bos.mulimport.stepplugin.util.MulImportStepPluginUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Implementing ProgresssListener makes each progress bar tick call onProgress, which drives
 * dispatching, refreshing and finishing.
 */
public class MulImportingPlugin extends ImportPermissionPlugin implements ProgresssListener {

    private final Log log = LogFactory.getLog(MulImportingPlugin.class);

    private final String PROGRESSBARAP = "progressbarap";
    private final String IMPORT_DETAIL = "import_detail";
    private final String ENTITY_NAME = "entityname";
    private final String GOBACKGROUNDBTN = "gobackgroundbtn";
    private final String PROGRESS_IMPORT_STATUS = "progressimportstatus";
    private final String BOS_IMPORT = "bos-import";
    /**
     * Key in the parent page cache for a Base64-serialized map holding isFirstImport,
     * entityProgressInfos and wholeDataNum.
     */
    private final String CACHE_KEY_PROGRESS = "Cache_Multi_Import_Progress";
    private final String BOS_MULTI_IMPORT_END = "bos_multi_import_end";
    private final String CACHE_KEY_IMPORT_RESULT_PK = "import_result_pk";
    private final String CACHE_KEY_IMPORTSTATUS = "cache_key_importStatus";
    private final String CACHE_KEY_HASIGNORESHEETNAME = "cache_key_hasIgnoreSheetName";
    private final String CACHE_KEY_ErrorFile_Url = "cache_key_errorfile_url";
    /**
     * Parent-cache status key; onProgress reacts only to the values "error" and "finish".
     */
    private final String CACHE_KEY_STATUS = "Cache_Multi_Import_Status";
    /**
     * Parsed with Boolean.parseBoolean, so a missing entry means priority import was not chosen.
     */
    private final String CACHE_KEY_CHOOSE_FIRST_IMPORT = "chooseFirstImport";
    /**
     * Task id is read from the form's custom params first and then from this page's cache;
     * putTaskId writes it to both this page's and the parent's cache.
     */
    public static final String CACHEKEY_MUL_TASKID = "mul_import_taskid";
    public static final String CACHEKEY_MUL_JOBFORMINFO = "import_mul_jobforminfo";
    private final String CONFIRMED_TOBACKGROUND = "CLOSE_CONFIRMED_TOBACKGROUND";
    private final String BOS_MULTI_IMPORT_RESULT = "bos_multi_import_result";

    //导入开始标识
    private final String START_KEY = "CHECK_MUL_IMPORT_START_KEY";
    //导入结束标识
    private final String FINISHED_KEY = "CHECK_MUL_IMPORT_FINISHED_KEY";
    //导入失败标识
    private final String FAIL_KEY = "CHECK_MUL_IMPORT_FAIL_KEY";

    /**
     * Set by closeForm so that beforeClosed lets the close go through without asking again.
     */
    private boolean isFromBackGround = false;

    //绿色
    public static final String COLOR_GREEN = "#1BA854";
    //蓝色
    public static final String COLOR_BLUE = "#276FF5";

    /**
     * Parent-cache key for a JSON set of entity numbers whose import has finished; those rows are
     * shown green.
     */
    private static final String CACHE_KEY_MULTI_IMPORT_ENTITY_STATUS = "CACHE_MULTI_IMPORT_ENTITY_STATUS";

    private static final String MUL_IMPORT_CALLBACK_ID = "mul_import_callback_id";



    @Override
    public void registerListener(EventObject e) {
        ProgressBar progress = this.getControl(PROGRESSBARAP);
        progress.addProgressListener(this);
        // The back-to-background button only closes the view; beforeClosed then decides whether to
        // ask.
        this.addClickListeners(new String[]{GOBACKGROUNDBTN});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the rows before the bar starts, so the progress updates have rows to write to.
        initImportEntryDetail();
        ProgressBar progress = this.getControl(PROGRESSBARAP);
        progress.addProgressListener(this);
        // If starting the bar throws, the bar is forced to 100 with an interrupted label. A
        // KDBizException message is shown as it is; any other error gets a generic message.
        try {
            progress.start();
        } catch (Exception ex) {
            log.error(ex);
            progress.setPercent(100, ResManager.loadKDString("异常中断", "ImportingPlugin_0", BOS_IMPORT));
            String errMsg = (ex instanceof KDBizException) ? ex.getMessage() : ResManager.loadKDString("导入过程中失败，请查日志分析。", "ImportingPlugin_1", BOS_IMPORT);
            this.getView().showErrorNotification(errMsg);
        }

    }

    @Override
    public void onProgress(ProgressEvent evt) {

        IFormView parentView = this.getView().getParentView();
        String taskId = getTaskId();
        // First tick: the parent has no start flag and there is no task id. The start flag is set
        // before dispatching, and the method returns without reading progress that cannot exist
        // yet.
        if(!MulImportStepPluginUtil.isStart(parentView) && StringUtils.isBlank(taskId)){
            //发起后台导入任务
            markStart(parentView);
            dispatchTask();
            return;
        }

        // Started but no task id on this page means there is no task to follow, so the tick does
        // nothing.
        if(StringUtils.isBlank(taskId)){
            log.info("---taskId is null---");
            return;
        }

        // The background button is enabled only once a task id exists; initImportEntryDetail
        // disabled it earlier.
        this.getView().setEnable(true, GOBACKGROUNDBTN);
        // On "error" the fail flag is set so beforeClosed will not prompt. The bar is stopped to
        // end the ticks, and the task is removed from the client task proxy.
        if(StringUtils.equals("error", this.getParentView().getPageCache().get(CACHE_KEY_STATUS))){
            //后台任务失败
            markFail(parentView);
            this.getView().showErrorNotification(ResManager.loadKDString("后台事务异常，请查后台日志处理。", "MulImportStepPlugin_34", BOS_IMPORT));
            stopBar();
            TaskClientProxy.delTask(getJobFormInfo(), taskId, null);
            return;
        }else{
            updateProgress(evt);
        }

        // Checked after updateProgress so the final counts are drawn before the finishing steps
        // run.
        if(StringUtils.equals("finish", this.getParentView().getPageCache().get(CACHE_KEY_STATUS))){
            log.info("---mulImport---finish---");
            finishImport(evt);
        }

    }

    /**
     * 更新导入进度
     */
    private void updateProgress(ProgressEvent evt){
        String progressInfoStr = this.getParentView().getPageCache().get(CACHE_KEY_PROGRESS);
        // A blank snapshot leaves the rows and the percentage as they were.
        if(StringUtils.isBlank(progressInfoStr)){
            log.info("---progressInfo is null---");
            return;
        }

        Map<String, Object> progressInfos = (Map)SerializationUtils.deSerializeFromBase64(progressInfoStr);
        // Passing the value through String.valueOf makes a missing entry parse as false.
        boolean isFirstImport = ((Boolean)Boolean.parseBoolean(String.valueOf(progressInfos.get("isFirstImport")))).booleanValue();
        int wholeCovertDataSize = 0;
        List<MulEntityImportingInfo> entityProgressInfos = (List)progressInfos.get("entityProgressInfos");
        for (MulEntityImportingInfo entityProgressInfo : entityProgressInfos){
            int entryIndex = entityProgressInfo.getRowIndex();
            String entityNumber = entityProgressInfo.getEntityNumber();

            // Without a finished-entity set, every entity is drawn as still importing.
            String finishEntityStr = this.getParentView().getPageCache().get(CACHE_KEY_MULTI_IMPORT_ENTITY_STATUS);
            if(StringUtils.isBlank(finishEntityStr)){
                // Each branch returns that entity's converted count, and the counts are added up
                // into wholeCovertDataSize.
                int covertDataSize = showImportingProgress(entityProgressInfo, entryIndex);
                wholeCovertDataSize += covertDataSize;
                continue;
            }

            Set<String> finishEntity = (Set<String>) SerializationUtils.fromJsonString(finishEntityStr, Set.class);
            if(finishEntity.contains(entityNumber)){
                int covertDataSize = showEntityFinishProgress(entityProgressInfo, entryIndex);
                wholeCovertDataSize += covertDataSize;
            }else{
                int covertDataSize = showImportingProgress(entityProgressInfo, entryIndex);
                wholeCovertDataSize += covertDataSize;
            }
        }

        // Example: entities with 30 and 20 converted rows and wholeDataNum 100 give a raw rate of
        // 50.
        int wholeDataNum = (int)progressInfos.get("wholeDataNum");
        updateProgressRate(evt, wholeCovertDataSize, wholeDataNum, isFirstImport);
    }

    /**
     * 更新进度
     */
    private void updateProgressRate(ProgressEvent evt, int wholeCovertDataSize, int wholeDataNum, boolean isFirstImport){
        // Double arithmetic keeps the fraction, so 45 of 60 rows gives 75.0 before resetRate
        // adjusts it.
        double rate = (double)wholeCovertDataSize / wholeDataNum * 100d;
        rate = MulImportStepPluginUtil.resetRate(rate);

        //选择优先导入时重新计算进度
        boolean chooseFirstImport = Boolean.parseBoolean(this.getParentView().getPageCache().get(CACHE_KEY_CHOOSE_FIRST_IMPORT));
        if(chooseFirstImport){
            rate = MulImportStepPluginUtil.reCalculateRate(isFirstImport, rate);
        }

        // evt is null when called from initImportEntryDetail, so the control's percent is set
        // directly. Otherwise the event's progress is set. The int cast truncates, so 74.9 shows
        // as 74.
        if(evt == null){
            ProgressBar progress = this.getControl(PROGRESSBARAP);
            progress.setPercent((int)rate);
            return;
        }
        evt.setProgress((int)rate);
    }

    /**
     * 更新单据完成进度
     */
    private int showEntityFinishProgress(MulEntityImportingInfo entityProgressInfo, int entryIndex){
        // Green row; the entity name is written back without the "importing" prefix that
        // showImportingProgress adds.
        CardEntry cardEntry = this.getView().getControl(IMPORT_DETAIL);
        String showMsg = ResManager.loadKDString("已完成", "ImportingEntryPlugin_1", BOS_IMPORT);
        cardEntry.setCustomProperties(IMPORT_DETAIL, entryIndex, getStyles(COLOR_GREEN));
        this.getModel().setValue(ENTITY_NAME, entityProgressInfo.getEntityName(), entryIndex);
        this.getModel().setValue(PROGRESS_IMPORT_STATUS, showMsg, entryIndex);
        return entityProgressInfo.getCovertDataSize();
    }

    /**
     * 更新单据导入进度
     */
    private int showImportingProgress(MulEntityImportingInfo entityProgressInfo, int entryIndex){
        CardEntry cardEntry = this.getView().getControl(IMPORT_DETAIL);
        int total = entityProgressInfo.getTotal();
        int covertDataSize = entityProgressInfo.getCovertDataSize();
        // Shows converted over total for this entity, for example 30/50.
        String showMsg = String.format(
                ResManager.loadKDString("%1$s/%2$s张", "BOS_IMPORT_23", BOS_IMPORT), covertDataSize, total);
        // Blue marks a row still importing.
        cardEntry.setCustomProperties(IMPORT_DETAIL, entryIndex, getStyles(COLOR_BLUE));
        String importingEntityMsg = String.format(
                ResManager.loadKDString("正在导入%s", "ImportingEntryPlugin_5", BOS_IMPORT),
                entityProgressInfo.getEntityName());

        this.getModel().setValue(ENTITY_NAME, importingEntityMsg, entryIndex);
        this.getModel().setValue(PROGRESS_IMPORT_STATUS, showMsg, entryIndex);
        return covertDataSize;
    }

    private void finishImport(ProgressEvent evt){
        IFormView parentView = this.getView().getParentView();
        // Finishing takes two ticks. The first shows 99 and sets the finished flag; the next one
        // reaches 100, opens the end form, refreshes the parent and closes. The finished flag also
        // stops beforeClosed from prompting.
        if(!isFinished(parentView)){
            evt.setProgress(99);
            markFinished(parentView);
            return;
        }

        evt.setProgress(100);
        /* 如果一切结束 就显示导入完毕窗口 */
        showEndForm();

        /* 给上一级视图发送刷新 */
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    private void initImportEntryDetail(){
        // Disabled until a task exists; a form reopened after the import started enables it at
        // once.
        this.getView().setEnable(false, GOBACKGROUNDBTN);
        IFormView parentView = this.getView().getParentView();
        if(MulImportStepPluginUtil.isStart(parentView)){
            this.getView().setEnable(true, GOBACKGROUNDBTN);
        }

        // Deserialized into a LinkedHashSet so that row order follows the order of the names. The
        // row indexes carried by MulEntityImportingInfo point into these rows.
        String mainEntityNames = (String) this.getView().getFormShowParameter().getCustomParam("importNames");
        Set<String> entityNames = (Set<String>) SerializationUtils.fromJsonString(mainEntityNames, LinkedHashSet.class);
        this.getModel().batchCreateNewEntryRow(IMPORT_DETAIL, entityNames.size());
        int rowIndex = 0;
        for ( String entityName : entityNames ){
            this.getModel().setValue(ENTITY_NAME, entityName, rowIndex);
            this.getModel().setValue(PROGRESS_IMPORT_STATUS, ResManager.loadKDString("待导入", "MulImportingPlugin_0", BOS_IMPORT), rowIndex);
            rowIndex++;
        }
        // With a null event, any progress already cached, for example when the form is reopened,
        // is shown right away.
        updateProgress(null);
    }

    public void click(EventObject evt) {
        if (!(evt.getSource() instanceof Button)) {
            return;
        }

        Button btn = (Button) evt.getSource();
        // Closing here goes through beforeClosed, which asks for confirmation while an import is
        // running.
        if (GOBACKGROUNDBTN.equals(btn.getKey())){
            //返回后台
            this.getView().close();
            return;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        IFormView parentView = this.getView().getParentView();
        // No prompt when closing through closeForm, before the import starts, or after it has
        // finished or failed.
        if(isFromBackGround
                || !MulImportStepPluginUtil.isStart(parentView)
                || isFinished(parentView) || isFail(parentView)){
            return;
        }

        // The bar is stopped while the dialog is open so that ticks do not advance behind it. The
        // close is cancelled, and the answer arrives in confirmCallBack.
        this.getView().showConfirm(ResManager.loadKDString("您确认要把导入转为后台执行？", "ImportingPlugin_13", BOS_IMPORT),
                "", MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CONFIRMED_TOBACKGROUND, this));
        stopBar();
        e.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(callBackId, CONFIRMED_TOBACKGROUND)) {
            // Yes moves the task to the background; Cancel restarts the bar. Any other result
            // leaves the bar stopped.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //转为后台任务
                toBackground();
            }
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                startBar();
            }
        }
    }

    private Map<String, Object> getStyles(String color) {
        // A single inner map holding the font color under "fc" is used for both the entity name
        // and the status field.
        Map<String, Object> rowStyle = new HashMap(4);
        Map<String, Object> fileRow = new HashMap(1);
        fileRow.put("fc", color);
        rowStyle.put(ENTITY_NAME, fileRow);
        rowStyle.put(PROGRESS_IMPORT_STATUS, fileRow);
        return rowStyle;
    }

    private void showEndForm(){
        IPageCache pageCache = this.getParentView().getPageCache();

        /* 取其必要信息，建构成单据导入结束窗口的界面 */
        // 1.建构窗口
        FormShowParameter showParameter = new FormShowParameter();
        // The end form opens modally and reuses this form's close callback.
        showParameter.setFormId(BOS_MULTI_IMPORT_END);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
        this.showParentForm(pageCache, showParameter);
    }

    private void showParentForm(IPageCache pageCache, FormShowParameter showParameter) {
        // The form is shown from the parent view, with its parent page id set to the parent.
        // Result data cached by the import is passed on as custom params.
        showParameter.setParentPageId(this.getParentView().getPageId());

        showParameter.setCustomParam("importStatusModels", pageCache.get(CACHE_KEY_IMPORTSTATUS));
        showParameter.setCustomParam("hasIgnoreSheetName", pageCache.get(CACHE_KEY_HASIGNORESHEETNAME));
        showParameter.setCustomParam("errorFileUrl", pageCache.get(CACHE_KEY_ErrorFile_Url));
        showParameter.setCustomParam("importResultPk", pageCache.get(CACHE_KEY_IMPORT_RESULT_PK));

        this.getView().getParentView().showForm(showParameter);
    }

    private void stopBar(){
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        bar.stop();
    }

    private void startBar(){
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        bar.start();
    }

    private IFormView getParentView() {
        // Looks up the parent view by page id through getViewNoPlugin; this is the view used for
        // the cache reads in this class.
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        return this.getView().getViewNoPlugin(parentPageId);
    }

    private void toBackground(){
        // closeForm sets isFromBackGround first, so the close is not intercepted again.
        closeForm();
        //获取任务id
        String taskId = getTaskId();
        // A blank task id means nothing was dispatched, so only the close happens.
        if(StringUtils.isBlank(taskId)){
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // A task already registered is not added again, and no second monitor is started.
        if(TaskClientProxy.isExistTask(taskId)){
            //任务已存在
            return;
        }

        JobFormInfo jobFormInfo = getJobFormInfo();
        // The task is registered with the client proxy, and then a one-off
        // BackgroundTaskSubscriber runs on the thread pool to watch it.
        TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
        BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
        ThreadPools.executeOnce("task-background-monitor", subscriber);
    }

    private void closeForm(){
        isFromBackGround = true;
        this.getView().close();
    }

    private JobFormInfo getJobFormInfo(){
        String jobFormInfoStr = null;
        // Custom params come first, and then this page's cache as written by dispatchTask. A blank
        // value returns null.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_MUL_JOBFORMINFO)) {
            jobFormInfoStr = (String) this.getView().getFormShowParameter().getCustomParam(CACHEKEY_MUL_JOBFORMINFO);
        } else {
            jobFormInfoStr = this.getPageCache().get(CACHEKEY_MUL_JOBFORMINFO);
        }
        if (StringUtils.isBlank(jobFormInfoStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(jobFormInfoStr, JobFormInfo.class);
    }

    private void putJobFormInfo(JobFormInfo jobFormInfo){
        // A null argument clears the cached value rather than storing it.
        if(jobFormInfo == null){
            getPageCache().remove(CACHEKEY_MUL_JOBFORMINFO);
            return;
        }
        String jobFormInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        getPageCache().put(CACHEKEY_MUL_JOBFORMINFO, jobFormInfoStr);
    }

    private void markStart(IFormView view){
        // Flags are kept in the given view's cache, and callers pass the parent view, so state
        // lasts beyond this form. Any non-blank value counts as set.
        IPageCache pageCache = view.getPageCache();
        pageCache.put(START_KEY, "true");
    }

    /**
     * 标记导入完成
     */
    private void markFinished(IFormView view){
        IPageCache pageCache = view.getPageCache();
        pageCache.put(FINISHED_KEY, "true");
    }

    /**
     * 判断是否导入完成
     */
    private boolean isFinished(IFormView view){
        IPageCache pageCache = view.getPageCache();
        return StringUtils.isNotBlank(pageCache.get(FINISHED_KEY));
    }

    /**
     * 标记导入失败
     */
    private void markFail(IFormView view){
        IPageCache pageCache = view.getPageCache();
        pageCache.put(FAIL_KEY, "true");
    }

    /**
     * 判断是否导入失败
     */
    private boolean isFail(IFormView view){
        IPageCache pageCache = view.getPageCache();
        return StringUtils.isNotBlank(pageCache.get(FAIL_KEY));
    }

    private void putTaskId(String taskId){
        // Stored in both caches so that getTaskId on this page and later readers of the parent
        // cache find the same id.
        getPageCache().put(CACHEKEY_MUL_TASKID, taskId);
        getParentView().getPageCache().put(CACHEKEY_MUL_TASKID, taskId);
    }

    private String getTaskId() {
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_MUL_TASKID)) {
            return (String) this.getView().getFormShowParameter().getCustomParam(CACHEKEY_MUL_TASKID);
        } else {
            return this.getPageCache().get(CACHEKEY_MUL_TASKID);
        }
    }

    /**
     * 发起后台导入
     */
    private void dispatchTask(){

        // The schedule service returns the new task id; the task id and the job form info are then
        // cached for later ticks and for toBackground.
        JobFormInfo jobFormInfo = buildJobFormInfo();
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        //保存任务id
        putTaskId(taskId);
        putJobFormInfo(jobFormInfo);

    }

    /**
     * 构建后台实体
     */
    private JobFormInfo buildJobFormInfo() {

        JobInfo jobInfo = new JobInfo();
        // An empty result bill instance is created only to get the next number from the code rule
        // service. That number names the job and is passed to the task as importResultBillNo.
        MainEntityType entityType =  EntityMetadataCache.getDataEntityType(BOS_MULTI_IMPORT_RESULT);
        DynamicObject dyn = (DynamicObject)entityType.createInstance();
        ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
        String importResultBillNo = coderule.getNumber(BOS_MULTI_IMPORT_RESULT, dyn, null);

        jobInfo.setName(String.format(ResManager.loadKDString("导入 - %s", "MulImportStepPlugin_35", BOS_IMPORT, new Object[0]),importResultBillNo));
        // The localized job name is filled in for every language by formatting each language's
        // template with the bill number.
        LocaleString tmpLocalString = ResManager.getLocaleString("导入 - %s", "MulImportStepPlugin_35", BOS_IMPORT);
        for (Map.Entry<String, String> entry : tmpLocalString.entrySet()) {
            tmpLocalString.setItem(entry.getKey(), String.format(entry.getValue(), importResultBillNo));
        }
        jobInfo.setlName(tmpLocalString);
        // Realtime job run under the current user, language and organization, and routed to the
        // form's service app.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String routeAppId = formShowParameter.getServiceAppId();
        log.debug("buildJobFormInfo ---- routeAppId : " + routeAppId);
        jobInfo.setAppId(routeAppId);
        // The task class is named by string. Its params come from the form's custom params, plus
        // the file path held in the parent view's cache.
        jobInfo.setTaskClassname("kd.bos.mulimport.resolve.service.MulImportService");
        Map<String,Object> params = new HashMap<>();
        params.put("MulImportDataMappingRulesStr", formShowParameter.getCustomParam("MulImportDataMappingRulesStr"));
        params.put("importStartPageId", formShowParameter.getCustomParam("importStartPageId"));
        params.put("mul_import_file_path", this.getView().getParentView().getPageCache().get("mul_import_file_path"));
        params.put("importResultBillNo", importResultBillNo);
        params.put("schemeNumber", formShowParameter.getCustomParam("schemeNumber"));
        jobInfo.setParams(params);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(formShowParameter.getParentPageId());
        jobFormInfo.setRootPageId(formShowParameter.getRootPageId());
        // All custom params of the form are copied into the job form info. A click class is set
        // for when the background task entry is clicked.
        jobFormInfo.getParams().putAll(formShowParameter.getCustomParams());
        jobFormInfo.setClickClassName("kd.bos.mulimport.background.MulImportTaskClick");
        return jobFormInfo;
    }
}
