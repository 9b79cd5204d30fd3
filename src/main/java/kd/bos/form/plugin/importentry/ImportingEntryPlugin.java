/*
 * Runs the progress dialog for importing rows into a bill's entries. afterCreateNewData fills one
 * status row per entry, saves an import log record, builds an ImportEntryContext from the form's
 * custom parameters and submits a resolve task and an insert-rows task to a shared thread pool.
 * The progress bar then keeps calling onProgress, which reads a JSON log from the page cache to
 * update the row counters and each entry's status, using the key-to-row map stored by
 * initImportEntryDetail. An error stops the bar, and reaching 100 on a later poll opens the result
 * form in place. Closing asks for confirmation, and the checkClose flag lets the confirmed close
 * through.
 */
package kd.bos.form.plugin.importentry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.ImportPermissionPlugin;
import kd.bos.form.plugin.ImportingPlugin;
import kd.bos.form.plugin.importentry.insertentryrows.ImportEntryInsertRows;
import kd.bos.form.plugin.importentry.model.ImportEntryTypeEnum;
import kd.bos.form.plugin.importentry.resolving.ImportEntryContext;
import kd.bos.form.plugin.importentry.resolving.ImportEntryResolve;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.util.ImportAndExportEntryUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 分录导入进度界面插件
 */
public class ImportingEntryPlugin extends ImportPermissionPlugin implements ProgresssListener {
    /**
     * Import type code written to the log record's importtype field.
     */
    private static final String IMPORTENTRY = "2";
    private static final String IMPORTTYPE = "importtype";
    private static final String NAME = "name";
    private static final String BILLSTATUS = "billstatus";
    private static final String IMPORTSTATUS = "importstatus";
    private static final String CREATETIME = "createtime";
    private static final String SOURCE_OBJ_ID = "sourceObj_id";
    private static final String BILLNO = "billno";
    private static final String BOS_IMPORT_ENTRY_RESULT = "bos_import_entry_result";
    private static final Log log = LogFactory.getLog(ImportingPlugin.class);
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String BILLFORMID = "BillFormId";
    /**
     * Static, so every dialog instance submits its tasks to this one pool; it is not final, so it
     * can be replaced from outside this class.
     */
    protected static ThreadPool THREADPOOL =  ThreadPools.newCachedThreadPool("ImportEntryThreadPool", 6, 12);
    private static final String BOS_IMPORTLOG = "bos_importlog";
    private static final String IMPORT_LABEL = "importlabel";
    private static final String ENTRY_DETAIL = "entry_detail";
    private static final String ENTRY_NAME = "entryname";
    private static final String ENTRY_PROGRESS = "entry_progress";
    private static final String BOS_IMPORT = "bos-import";

    @Override
    public void registerListener(EventObject e) {
        // Subscribes this plugin so the bar calls onProgress while it runs.
        ProgressBar progress = this.getControl(PROGRESSBARAP);
        progress.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        FormShowParameter params = this.getView().getFormShowParameter();
        String billFormId = (String) params.getCustomParam(BILLFORMID);
        ProgressBar progress = this.getControl(PROGRESSBARAP);
        progress.addProgressListener(this);

        // 初始化分录明细
        this.initImportEntryDetail();
        // initImportEntryDetail runs before and outside this try, so the entry rows and their
        // index mapping exist before any polling; a failure from here on, including the log save
        // or context setup, ends in the catch below before any task is submitted.
        try {
            String appid = (String) params.getCustomParam("ServiceAppId");
            String listName = (String) params.getCustomParam("ListName");
            Object logId = this.createImportLog(billFormId, listName);
            String checkRightAppId = (String) params.getCustomParam("CheckRightAppId");
            String url = (String) params.getCustomParam("Url");
            // A missing value or any text other than "true" (case-insensitive) gives false.
            Boolean setNULL = Boolean.valueOf((String) params.getCustomParam("SetNULL"));
            String validSheetNamesString =  (String) params.getCustomParam("validSheetNames");
            List<String> validSheetNames = JSON.parseArray(validSheetNamesString, String.class);

            // The background tasks get their inputs from this context, including the request
            // context captured below on this request thread; both tasks receive the same ctx
            // object.
            ImportEntryContext ctx = new ImportEntryContext(view, (String) params.getCustomParam("topPageId"), appid, checkRightAppId,
                    listName, billFormId, url, validSheetNames);
            // 是否导出全部字段
            ctx.setExportAll((Boolean)params.getCustomParam("exportall"));
            // 设置日志 主键
            ctx.setImportEntryLogPk(logId.toString());
            // 置空相关参数
            ctx.addOption("SetNULL", setNULL);
            // 导入类型
            ctx.setImportType(ImportEntryTypeEnum.getImportTypeEnum((String) params.getCustomParam("importType")));
            // 是否激发插件
            ctx.setFirePlugin((Boolean)params.getCustomParam("firePlugin"));
            // 设置请求上下文
            ctx.setRequestContext(RequestContext.get());

            // The bar starts before the tasks are submitted; until a log is cached, onProgress
            // finds nothing and reports 1 - 1 = 0.
            progress.start();
            ImportEntryResolve importEntryResolve = new ImportEntryResolve(ctx, new HeartBeat());

            ImportEntryInsertRows importEntryInsertRows = new ImportEntryInsertRows(ctx);

            // Neither future is kept, so this method returns at once and later status is read by
            // onProgress from the page cache.
            THREADPOOL.submit(importEntryResolve);
            THREADPOOL.submit(importEntryInsertRows);
        }catch (Exception ex){
            log.error(ex);
            // Sets the bar to 100 with the abort text; a KDBizException message is shown as is,
            // while any other exception gets a generic hint and its detail goes only to the log.
            progress.setPercent(100, ResManager.loadKDString("异常中断","ImportingPlugin_0", BOS_IMPORT));
            String errMsg = ex instanceof KDBizException ?ex.getMessage():ResManager.loadKDString("导入过程中失败，请查日志分析。", "ImportingPlugin_1", BOS_IMPORT);
            this.getView().showErrorNotification(errMsg);
        }
    }

    /**
     * 初始化分录明细
     */
    private void initImportEntryDetail() {

        // Without this parameter no rows and no index mapping are created, and
        // updateImportingEntryProgress later returns without changes.
        Object importEntryNamesMap = this.getView().getFormShowParameter().getCustomParam("importEntryNamesMap");
        if (StringUtils.isBlank(importEntryNamesMap)) {
            return;
        }

        Map<String, String> entryNames = (Map<String, String>)SerializationUtils.fromJsonString((String) importEntryNamesMap, Map.class);

       // All rows are created first so setValue can address them by index in the loop below.
       this.getModel().batchCreateNewEntryRow(ENTRY_DETAIL, entryNames.size());

       Map<String, Integer> entryIndexMap = new HashMap<>(entryNames.size());
       int index = 0;
       // Rows follow the map's iteration order, e.g. keys a and b get rows 0 and 1; the key-to-row
       // map is cached so later log entries find their row by key.
       for (Map.Entry<String, String> entry : entryNames.entrySet()) {
           String key = entry.getKey();
           String name = entry.getValue();
           this.getModel().setValue(ENTRY_NAME, name, index);
           this.getModel().setValue(ENTRY_PROGRESS, ResManager.loadKDString("待导入", "ImportingEntryPlugin_0",BOS_IMPORT), index);
           entryIndexMap.put(key, index);
           index = index +1;
       }
       this.getPageCache().put("Entry_Progress_Index_Mapping", SerializationUtils.toJsonString(entryIndexMap));
    }

    /**
     * 根据缓存的导入日志刷新进度条、行数及各分录的导入状态
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        // -- 获取当前行，完成行数，进度等
        int importProgress = 1;

        // A missing cache entry parses to null, so the method falls through and reports 1 - 1 = 0.
        String cacheLogStr = (String) this.getPageCache().get("Cached_Import_Entry_Logger");
        log.debug("Cached_Import_Logger<----" + cacheLogStr);
        IFormView view = this.getView();

        JSONObject info = JSON.parseObject(cacheLogStr);
        if(info != null) {
            importProgress = info.getIntValue("progress");
            // 根据已导入数来控制标签文本
            Label currRow = this.getControl("currentrow");
            Label rowCount = this.getControl("rowcount");
            // Rows done = failed + succeed, e.g. 3 failed and 47 succeeded show 50; a negative
            // total is shown as 0.
            int row = info.getIntValue("failed")+info.getIntValue("succeed");
            int lastrow = Math.max(0, info.getIntValue("total"));
            // 业务单据各个分录的导入日志信息
            JSONObject importLoggerMap = info.getJSONObject("importLoggerMap");
            if(row >= 0) {
                currRow.setText(""+row);
                rowCount.setText(""+lastrow);
            }
            //当前进度条的时间调整
            if(lastrow > 0) {
                Map<String, Object> meta = new HashMap<>();
                meta.put("itime", 3000);
                view.updateControlMetadata(PROGRESSBARAP, meta);
            }

            //更新分录导入状态
            if (null != importLoggerMap && !importLoggerMap.isEmpty()) {
                 this.updateImportingEntryProgress(importLoggerMap);
            }

            //若有异常也要终止进度条
            if(importProgress < 0 || info.containsKey("err")) {
                //将出错信息提示到前台
                String err = info.containsKey("err")?(String) info.get("err"):ResManager.loadKDString("导入过程遇到未知错误","ImportingPlugin_2", BOS_IMPORT);
                // A negative progress or an err key stops the bar and sets it to 100 before the
                // message is shown, so this path never opens the result form.
                ProgressBar progressbar = this.getControl(PROGRESSBARAP);
                progressbar.stop();
                evt.setProgress(100);
                this.getView().showErrorNotification(err);
                return;
            }

            //当进度条走完时，跳转到导入结果界面
            if((null != this.getPageCache().get("firstIn"))&& (importProgress >= 100)) {
                showEndForm(info);
                evt.setProgress(importProgress);
                return;
			} else {
                // The first poll with a log always lands here and sets the flag; even if its
                // progress is already 100 it reports 99 below, and the next poll opens the result
                // form.
                this.getPageCache().put("firstIn", "false");
            }
        }

        // Reports one less than the logged value, e.g. 57 becomes 56, so the bar stays short of
        // 100 until the result-form branch runs.
        evt.setProgress(importProgress -1);
    }


    /**
     * 更新分录导入状态
     * @param importLoggerMap
     */
    private void updateImportingEntryProgress(JSONObject importLoggerMap) {
        String indexMapping = this.getPageCache().get("Entry_Progress_Index_Mapping");

        if (StringUtils.isBlank(indexMapping)) {
            return;
        }

        // Maps entry key to its status row; logged keys without a row are skipped below.
        Map<String, Integer> entryIndex = (Map<String, Integer>)SerializationUtils.fromJsonString(indexMapping, Map.class);

        CardEntry cardEntry = (CardEntry)this.getView().getControl(ENTRY_DETAIL);
        for (String entryKey : importLoggerMap.keySet()) {
            Integer index = entryIndex.get(entryKey);
            if (null == index) {
                continue;
            }
            JSONObject importLogger = importLoggerMap.getJSONObject(entryKey);
            // 减去固定的 4 行偏移
            int lastRowIndex = importLogger.getIntValue("lastRowIndex") - 4;
            int total = importLogger.getIntValue("total");

            String progress = ResManager.loadKDString("待导入", "ImportingEntryPlugin_0",BOS_IMPORT);
            String importing = "";
            // After the offset, e.g. lastRowIndex 14 with total 10 gives 10 = total and the row
            // shows done; 9 gives 5 and shows 5/10 with the importing label; 4 or less keeps the
            // pending text. Styles are set only in the first two cases.
            if (lastRowIndex > 0 && lastRowIndex == total) {
                progress = ResManager.loadKDString("已完成", "ImportingEntryPlugin_1", BOS_IMPORT);
                cardEntry.setCustomProperties(ENTRY_DETAIL, index,
                        ImportAndExportEntryUtil.getImportedOrExportedStyles(IMPORT_LABEL,
                                ENTRY_NAME, ENTRY_PROGRESS));
            } else if (lastRowIndex > 0) {
                // The format fills %1$s with rows reached and %2$s with total, in that order,
                // matching the resource text's argument positions.
                progress = String.format(ResManager.loadKDString("%1$s/%2$s行", "ImportingEntryPlugin_2", BOS_IMPORT), lastRowIndex, total);
                importing = ResManager.loadKDString("正在导入", "ImportingEntryPlugin_3", BOS_IMPORT);
                cardEntry.setCustomProperties(ENTRY_DETAIL, index,
                        ImportAndExportEntryUtil.getImportingOrExportingStyles(IMPORT_LABEL,
                                ENTRY_NAME, ENTRY_PROGRESS));
            }

            // Written on every poll for each logged entry, so the importing label is cleared once
            // a row finishes or falls back to pending.
            this.getModel().setValue(ENTRY_PROGRESS, progress, index);
            this.getModel().setValue(IMPORT_LABEL, importing, index);
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing is cancelled and a confirmation shown until checkClose holds "true", which
        // confirmCallBack sets on Yes.
        String checkConfirm = (String) this.getPageCache().get("checkClose");
        if(!Boolean.parseBoolean(checkConfirm)) {
            this.getView().showConfirm(ResManager.loadKDString("关闭该弹窗不会终止单据体导入，但无法查看导入进度，您确定关闭吗？",
                            "ImportingEntryPlugin_4", BOS_IMPORT),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED", this));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (StringUtils.equals("CLOSE_CONFIRMED", messageBoxClosedEvent.getCallBackId())) {
            // The flag is set before close() so beforeClosed lets this second close through; any
            // other answer leaves the dialog open.
            if (result == MessageBoxResult.Yes) {
                this.getPageCache().put("checkClose", String.valueOf(true));
                this.getView().close();
            }
        }
    }

    /**
     * 创建导入日志
     *
     * @param billFormId
     * @param name
     * @return 返回主键ID
     */
    private Object createImportLog(String billFormId, String name) {
        // Builds and saves one bos_importlog record, taking its bill number from the code rule
        // service before the save; any exception propagates to the catch in afterCreateNewData.
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType(BOS_IMPORTLOG);
        DynamicObject dyn = (DynamicObject) objType.createInstance();
        dyn.set(NAME, name);
        dyn.set(BILLSTATUS, "C");
        dyn.set(IMPORTSTATUS, "1");
        dyn.set(CREATETIME, (new TimeService()).now());
        dyn.set(IMPORTTYPE, IMPORTENTRY);
        if (StringUtils.isNotBlank(billFormId)) {
            dyn.set(SOURCE_OBJ_ID, billFormId);
        }

        ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
        String billno = coderule.getNumber(BOS_IMPORTLOG, dyn, null);
        dyn.set(BILLNO, billno);
        // The saved object replaces dyn, so getPkValue reads the key assigned by the save.
        dyn = (DynamicObject) BusinessDataWriter.save(objType, new Object[]{dyn})[0];

        return dyn.getPkValue();
    }

    /**
     * 提示单据体导入结果(进度条走完)
     *
     * @param info 进度条内容json
     */
    private void showEndForm(JSONObject info) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BOS_IMPORT_ENTRY_RESULT);
        // Opens in the current form, replacing this dialog, and keeps this dialog's close callback
        // and parent page id on the result form.
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
        showParameter.setParentPageId(this.getView().getFormShowParameter().getParentPageId());

        showParameter.setCustomParam("info", info);
        showParameter.setCustomParam("exportall", this.getView().getFormShowParameter().getCustomParam("exportall"));
        showParameter.setCustomParam("OperateKey", this.getView().getFormShowParameter().getCustomParam("OperateKey"));
        showParameter.setCustomParam("BillFormId", this.getView().getFormShowParameter().getCustomParam("BillFormId"));
        // Copied unchanged from this dialog's parameters.
        for (String key : new String[] {"MainOrgIds", "CheckRightAppId", "RealPermissionEntityId", "OperateName", "PermissionItemId"}) {
            showParameter.setCustomParam(key, this.getView().getFormShowParameter().getCustomParam(key));
        }
        this.getView().showForm(showParameter);
    }

}
