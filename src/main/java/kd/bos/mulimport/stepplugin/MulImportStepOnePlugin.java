/*
 * Runs the first step of a multi-object import wizard. The user picks one or more target business
 * objects in the mulbasedatafield field and uploads a data file to the attachment panel, either
 * freely or from a saved import scheme. A scheme comes in through the form's schemeParam custom
 * parameter or through the choosescheme field; setEntityByScheme then fills the targets and
 * setAttachmentByScheme fills the file. Choices are recorded as page-cache flags: auto-match,
 * chosen scheme id, reupload, reset, set-flag and scheme file URL. A simulated progress bar runs
 * from beforeAttachmentUpload through onProgress until uploadResult, remove or the end of the
 * upload resets it.
 */
package kd.bos.mulimport.stepplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.AttachmentResultListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadResultEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.schemeplugin.model.SchemeOpenTypeEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 批量导入-步骤1插件
 *
 */
public class MulImportStepOnePlugin extends MulImportStepBasePlugin implements ICloseCallBack, BeforeAttachmentUploadListener, AttachmentResultListener, ProgresssListener {

    private static final Log log = LogFactory.getLog(MulImportStepOnePlugin.class);
    //上传附件面板标识
    private static final String UPLOAD_PANEL = "attachmentpanelap";
    /**
     * Page-cache key for the full URL of the scheme's stored file; setAttachmentByScheme writes it
     * and downloadSchemeFile reads it.
     */
    public static final String CACHE_KEY_MUL_SCHEME_FILE_PATH = "mul_scheme_file_path";

    /**
     * Gate for the Next button, applied only while the first tab is showing. Both a non-empty
     * target selection and at least one attachment entry are required. On success step 0 is marked
     * finished and step 1 gets an empty status. Otherwise the reason is shown, the click is
     * cancelled and step 0 is marked as error.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (!StringUtils.equals("baritenext", key)) {
            return;
        }
        Tab tab = this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        if (!StringUtils.equals("tabpageap", currentTab)) {
            return;
        }
        //步骤1，下一步按钮前校验是否选择了单据、基础资料，上传文件
        Object importEntity = this.getModel().getValue("mulbasedatafield");
        AttachmentPanel uploadPanel = this.getControl(UPLOAD_PANEL);
        List<Map<String, Object>> attachData = uploadPanel.getAttachmentData();
        if (!ObjectUtils.isEmpty(importEntity) && !CollectionUtils.isEmpty(attachData)) {
            setWizardStatus(0, "finish");
            setWizardStatus(1, "");
            return;
        }
        showMessage(importEntity, attachData);
        // Cancelling the event keeps the wizard on this tab.
        evt.setCancel(true);
        setWizardStatus(0, "error");
    }

    /**
     * Shows one message, chosen in this order: both inputs missing gives a combined message; no
     * attachment gives an upload or wait message; only the target missing gives a parameter
     * message. If both are present nothing is shown.
     */
    private void showMessage(Object importEntity, List<Map<String, Object>> attachmentInfo) {
        if (ObjectUtils.isEmpty(importEntity) && CollectionUtils.isEmpty(attachmentInfo)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需导入数据的业务单据或者基础资料，并上传需要导入的数据。", "MulImportStepPlugin_3", "bos-import"));
            return;
        }
        if (CollectionUtils.isEmpty(attachmentInfo)) {
            // The upload-in-progress marker is keyed by page id, the same key onProgress checks. A
            // non-blank value means a file is still uploading, so the user is told to wait rather
            // than to upload.
            String cacheKey = "UploadingAtt" + this.getView().getPageId();
            IPageCache cache = this.getView().getService(IPageCache.class);
            if (StringUtils.isBlank(cache.get(cacheKey))) {
                this.getView().showErrorNotification(ResManager.loadKDString("请上传需要导入的数据。", "MulImportStepPlugin_2", "bos-import"));
                return;
            }
            this.getView().showErrorNotification(ResManager.loadKDString("请等候文件上传完成。", "MulImportStepPlugin_2", "bos-import"));
            return;
        }
        if (ObjectUtils.isEmpty(importEntity)) {
            this.getView().showErrorNotification(ResManager.loadKDString("“将数据导入到”参数未填，请选择需导入数据的业务单据或者基础资料", "MulImportStepPlugin_1", "bos-import"));
        }
    }

    /**
     * Toggles the tips panel by swapping which of the open and close controls is visible; both
     * download buttons lead to the same scheme-file download.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("opentips".equals(key)) {
            this.getView().setVisible(Boolean.TRUE, "tipscontent", "closetips");
            this.getView().setVisible(Boolean.FALSE, "opentips");
        } else if ("closetips".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, "tipscontent", "closetips");
            this.getView().setVisible(Boolean.TRUE, "opentips");
        }else if("downloadschemefile".equals(key) || "schemeoldfile".equals(key)){
            downloadSchemeFile();
        }
    }

    /**
     * Cancel closes the view and then deletes the uploaded file; Next moves forward through the
     * inherited next().
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("baritecancel".equals(key)) {
            this.getView().close();
            //点击取消按钮后删除上传文件
            deleteFile();
        } else if ("baritenext".equals(key)) {
            next();
        }
    }

    /**
     * 下载旧方案的模板文件
     */
    private void downloadSchemeFile() {
        // The path is the full attachment URL cached by setAttachmentByScheme; it is passed to the
        // client as a download action.
        String path = this.getView().getPageCache().get(CACHE_KEY_MUL_SCHEME_FILE_PATH);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.addAction("download", path);
    }

    /**
     * After the user removes the uploaded file, the stored file and the mul_import page cache are
     * cleared. When the page was opened with scheme parameters, the reupload flag is set. For an
     * existing scheme (newScheme blank), the old-file download button reappears and auto-matching
     * is switched back on.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        this.deleteFile();
        this.clearPageCache("mul_import");
        //使用已有方案时标记需重新上传文件
        Map<String, Object> schemeParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("schemeParam");
        if(MapUtils.isNotEmpty(schemeParam)){
            this.getView().getPageCache().put("mul_import_scheme_reupload","1");
            if(StringUtils.isBlank(schemeParam.get("newScheme"))){
                this.getView().setVisible(true,"schemeoldfile");
                //标记需要自动匹配
                this.getView().getPageCache().put("all_mul_import_auto_match", "1");
            }
        }
    }

    /**
     * Initial state: step-two and later buttons are hidden, and the page is marked as no-scheme
     * with auto-matching. A currentFormId preselects that entity, provided the user holds import
     * permission for it. Scheme parameters instead switch the page into scheme mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(false,
                "bariteimport",
                "savescheme1",
                "bariteprev",
                "savescheme2",
                "progressflex",
                "downloadschemefile",
                "opentips",
                "schemeoldfile");

        String openFormId = (String) this.getView().getFormShowParameter().getCustomParam("currentFormId");

        //标记无方案上传，自动匹配导入字段
        this.getView().getPageCache().put("mul_import_choose_scheme", String.valueOf(SchemeOpenTypeEnum.NOT_CHOOSE.getType()));
        this.getView().getPageCache().put("all_mul_import_auto_match", "1");

        if(StringUtils.isNotBlank(openFormId)){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject",
                    "id", new QFilter[]{new QFilter("number", "=", openFormId)});
            if(null != dynamicObject){
                String id = dynamicObject.getPkValue().toString();
                Set<String> hasPermEntity = getHasImportPermEntity();
                // A null permission set lets every entity through, the same rule setEntityByScheme
                // applies.
                if(null == hasPermEntity || hasPermEntity.contains(id)){
                    this.getModel().setValue("mulbasedatafield", new String[] {id});
                }
            }
        }else{
            Map<String, Object> schemeParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("schemeParam");
            if(MapUtils.isNotEmpty(schemeParam)){
                Wizard wizard = this.getControl("wizardap");
                List<StepsOption> stepsOptions = wizard.getStepsOptions();

                // Renames the fourth wizard step (index 3), so the wizard must have at least four
                // steps.
                stepsOptions.get(3).getTitle().setLocaleValue(ResManager.loadKDString("保存方案", "MulImportSchemePlugin_2", "bos-import"));
                wizard.setWizardStepsOptions(stepsOptions);
                this.getView().setVisible(false, "choosescheme");
                this.getView().getPageCache().put("mul_import_from_scheme", "1");
                // A blank newScheme means an existing scheme is being run. Its targets are locked,
                // the scheme panel is hidden, matching follows the scheme ("0"), and targets and
                // file are loaded from it.
                if(StringUtils.isBlank(schemeParam.get("newScheme"))){
                    this.getView().setEnable(Boolean.valueOf(false), new String[]{"mulbasedatafield"});
                    this.getView().setVisible(false, "flexpanelap21");
                    //标记按方案匹配导入字段
                    this.getView().getPageCache().put("all_mul_import_auto_match", "0");
                    Object id = schemeParam.get("id");
                    setFirstPageByChooseScheme(id);
                }
            }
        }
    }

    /**
     * Returning to the first tab restores its button set, showing only Cancel and Next.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("tabpageap".equals(tabKey)) {
            this.getView().setVisible(false, "bariteimport");
            this.getView().setVisible(false, "savescheme1");
            this.getView().setVisible(false, "bariteprev");
            this.getView().setVisible(false, "savescheme2");
            this.getView().setVisible(true, "baritecancel");
            this.getView().setVisible(true, "baritenext");
        }
    }

    /**
     * Only the first entry of the change set is examined.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changedName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        if ("mulbasedatafield".equals(changedName)) {
            // The ordered target ids are compared, so a reordering such as [A,B] to [B,A] also
            // counts as a change and clears mul_import_set_flag. The scheme reset flag is set on
            // every such change when scheme parameters exist, even if the ids are equal.
            if (oldValue instanceof MulBasedataDynamicObjectCollection && newValue instanceof MulBasedataDynamicObjectCollection) {
                MulBasedataDynamicObjectCollection oldValueCol = (MulBasedataDynamicObjectCollection) oldValue;
                MulBasedataDynamicObjectCollection newValueCol = (MulBasedataDynamicObjectCollection) newValue;
                List<String> oldIdList = getMulBaseDataIdList(oldValueCol);
                List<String> newIdList = getMulBaseDataIdList(newValueCol);
                if(!oldIdList.equals(newIdList)){
                    //标记重新进入导入模板的映射面板
                    this.getView().getPageCache().put("mul_import_set_flag", "");
                }
                if(null != this.getView().getFormShowParameter().getCustomParam("schemeParam")){
                    this.getView().getPageCache().put("mul_import_scheme_reset", "1");
                }
            }
        }else if("choosescheme".equals(changedName)){
            //当选择方案后
            if(newValue instanceof DynamicObject){
                //标记以方案自动匹配导入字段第一步
                this.getView().getPageCache().put("all_mul_import_auto_match", "0");
                this.getView().setVisible(true, "downloadschemefile");
                this.getView().getPageCache().put("mul_import_choose_scheme", String.valueOf(SchemeOpenTypeEnum.CHOOSE.getType()));
                DynamicObject schemeInfo = (DynamicObject) newValue;
                Object id = schemeInfo.getPkValue();

                //移除old文件
                removeOldFile();

                this.getView().getPageCache().put("mul_import_choose_scheme_id", id.toString());
                // false means a target lacks import permission; the selection is then rolled back.
                boolean right = setEntityByScheme(id, false);
                if(!right){
                    // The scheme field is cleared between beginInit and endInit, so the reset is
                    // made as an initialization rather than a user edit.
                    this.getModel().beginInit();
                    this.getModel().setValue("choosescheme", null);
                    this.getModel().endInit();
                    return;
                }
                // With isFromList false, only the scheme file URL is cached; no attachment is
                // bound to the panel.
                setAttachmentByScheme(id, false);
                this.getView().getFormShowParameter().setCustomParam("schemeNumber", schemeInfo.getString("number"));
                // The scheme number is stored as a custom parameter and the show parameter is
                // re-cached so the value persists.
                this.getView().cacheFormShowParameter();
                this.getView().updateView(UPLOAD_PANEL);
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"mulbasedatafield"});
            }
            // Clearing the scheme undoes the selection. The cached id and number go, auto-matching
            // returns, the download button hides, and the targets are emptied and made editable
            // again.
            if(newValue == null){
                this.getView().getPageCache().remove("mul_import_choose_scheme_id");
                this.getView().getFormShowParameter().setCustomParam("schemeNumber", null);
                this.getView().cacheFormShowParameter();
                //标记无方案上传，自动匹配导入字段
                this.getView().getPageCache().put("all_mul_import_auto_match", "1");
                this.getView().setVisible(false, "downloadschemefile");
                this.getModel().setValue("mulbasedatafield", null);
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"mulbasedatafield"});
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    /**
     * Prepares the progress bar for a new upload. The previous percent and state are reset before
     * start(), and failures there are only logged so the upload itself goes on.
     */
    @Override
    public void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt) {
        //上传进行标记
        this.setProgressColor("#5582F3");
        this.getView().setVisible(true, "progressflex");
        this.getView().setVisible(true, "percentflex");
        this.getView().setVisible(false, "success_vectorap");
        //添加进度条
        ProgressBar progress = this.getControl("progressbarap");
        progress.addProgressListener(this);
        try {
            this.removeProgressStatus();
            progress.start();
        } catch (Exception ex) {
            log.error(ex);
        }
    }

    /**
     * Only the first result's status is checked. On success the bar is left running for onProgress
     * to finish; any other status hides and resets it.
     */
    @Override
    public void uploadResult(UploadResultEvent evt) {
        List<Map<String, Object>> attachResultInfo = evt.getAttachResultInfo();
        if (CollectionUtils.isEmpty(attachResultInfo)) {
            return;
        }
        String status = String.valueOf(attachResultInfo.get(0).get("status"));
        if (StringUtils.equals("success", status)) {
            return;
        }
        //当文件上传不成功时，取消进度条
        this.getView().setVisible(false, "progressflex");
        this.removeProgressStatus();
    }

    /**
     * Removing a file hides the progress area and resets the bar.
     */
    @Override
    public void remove(UploadEvent evt) {
        //当删除文件时不显示进度条
        this.getView().setVisible(false, "progressflex");
        this.removeProgressStatus();

    }

    /**
     * 清除进度条状态
     */
    private void removeProgressStatus() {
        ProgressBar progress = this.getControl("progressbarap");
        progress.setPercent(0);
        progress.stop();
        ((Label) this.getControl("percentlabel")).setText("0");
        //清除缓存中的进度百分比
        String percentCacheKey = "uploadingpercent" + this.getView().getPageId();
        this.getPageCache().remove(percentCacheKey);
    }

    /**
     * Each tick advances the bar by 25 while an upload is marked in progress. Trace: 0, 25, 50,
     * 75; the next step would give 100 (over 99), so the bar holds at 75 through
     * continueImporting. When the upload marker is blank, finishImporting completes the bar.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        String cacheKey = "UploadingAtt" + this.getView().getPageId();
        if (StringUtils.isBlank(this.getPageCache().get(cacheKey))) {
            //当上传错误或者被直接清除时完成进度条
            finishImporting(evt);
            return;
        }
        String percentCacheKey = "uploadingpercent" + this.getView().getPageId();
        String percentStr = this.getPageCache().get(percentCacheKey);
        if (StringUtils.isBlank(percentStr)) {
            percentStr = "0";
        }
        // A blank cache value is read as 0.
        int percent = Integer.parseInt(percentStr);
        if (percent > 99) {
            continueImporting(evt);
            return;
        }
        percent += 25;
        if (percent > 99) {
            //进度条依旧不完整时，一直阻塞，而不是直接完成
            continueImporting(evt);
            return;
        }
        //每次增加百分比
        evt.setProgress(percent);
        ((Label) this.getControl("percentlabel")).setText(String.valueOf(percent));
        this.getPageCache().put(percentCacheKey, String.valueOf(percent));
    }

    /**
     * Returns the primary keys of each row's fbasedataid base data as strings, in collection
     * order.
     */
    private List<String> getMulBaseDataIdList(MulBasedataDynamicObjectCollection dynamicObjects) {
        List<String> idList = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject baseData = dynamicObject.getDynamicObject("fbasedataid");
            idList.add(baseData.getPkValue().toString());
        }
        return idList;
    }

    /**
     * 绑定附件
     */
    private void bindAttachment(String path, long fileSize, String fileName) {
        try {
            AttachmentPanel panel = this.getControl(UPLOAD_PANEL);
            Map<String, Object> bindingParam = new HashMap<>();
            bindingParam.put("path", path);
            bindingParam.put("url",
                    UrlService.getAttachmentDownloadUrl(path));
            bindingParam.put("previewurl",
                    UrlService.getAttachmentPreviewUrl(path));
            bindingParam.put("name", fileName);
            bindingParam.put("size", fileSize);
            bindingParam.put("status", "success");
            bindingParam.put("uid", AttachmentServiceHelper.generateUid());
            List<Map<String, Object>> attachList = Collections.singletonList(bindingParam);
            panel.upload(attachList);
        } catch (Exception e) {
            log.error("mul import scheme bindAttachment failed:", e);
        }
    }

    /**
     * 设置步骤条状态
     */
    protected void setWizardStatus(int step, String status) {
        Wizard wizard = (Wizard) this.getControl("wizardap");
        Map<String, Object> currentStepMap = new HashMap<>();
        currentStepMap.put("currentStep", step);
        currentStepMap.put("currentStatus", status);
        wizard.setWizardCurrentStep(currentStepMap);

    }

    /**
     * Loads an existing scheme when the page opens from the scheme list. If permission fails,
     * setEntityByScheme has already closed this view, so nothing more is done. Otherwise the
     * scheme file is bound and the scheme-save flag is set.
     */
    private void setFirstPageByChooseScheme(Object id) {
        IPageCache pageCache = this.getView().getPageCache();
        boolean setEntityResult = setEntityByScheme(id, true);
        if(!setEntityResult){
            return;
        }
        setAttachmentByScheme(id, true);
        pageCache.put("mul_import_scheme_save","1");
    }

    /**
     * Copies the scheme's target ids into mulbasedatafield in scheme order, checking import
     * permission for each. The first id lacking permission stops the copy: the field is left
     * unchanged and false is returned. An empty target list sets an empty array and returns true.
     */
    private boolean setEntityByScheme(Object id, boolean isFromList) {
        //选择方案 获取方案中的导入对象id；
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_multi_import_scheme");
        DynamicObjectCollection importDynCol = dynamicObject.getDynamicObjectCollection("mulbasedatafield");
        //从上传方案进入时 所有单据都未进行权限过滤 需要判断一下
        String[] importDynIds = new String[importDynCol.size()];
        Set<String> hasPermEntity = getHasImportPermEntity();
        for(int i = 0; i < importDynCol.size(); i++){
            DynamicObject importDyn = (DynamicObject) importDynCol.get(i);
            String baseDataId = importDyn.getString("fbasedataid_id");
            if(null != hasPermEntity && !hasPermEntity.contains(baseDataId)){
                // Opened from the list: the error is shown on the parent view, the action is sent
                // to it, and this view closes. Chosen inside the page: the error is shown here.
                if(isFromList){
                    IFormView parentView = this.getView().getParentView();
                    parentView.showErrorNotification(
                            ResManager.loadKDString("无该方案的目标导入单据的导入权限，请重新选择方案或新增导入权限。","MulImportStepPlugin_39", "bos-import"));
                    this.getView().sendFormAction(parentView);
                    this.getView().close();
                }else{
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("无该方案的目标导入单据的导入权限，请重新选择方案或新增导入权限。","MulImportStepPlugin_39", "bos-import"));
                }
                return false;
            }
            importDynIds[i] = importDyn.getString("fbasedataid_id");
        }
        this.getModel().setValue("mulbasedatafield",importDynIds);
        return true;
    }

    /**
     * Binds the scheme file to the panel only when opened from the list. The full URL used by the
     * download buttons is cached in both cases.
     */
    private void setAttachmentByScheme(Object id, boolean isFromList) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_multi_import_scheme");
        String path = dynamicObject.getString("filepath");
        if(isFromList){
            String fileName = dynamicObject.getString("filename");
            bindAttachment(path, dynamicObject.getLong("filesize"), fileName);
        }
        this.getView().getPageCache().put(CACHE_KEY_MUL_SCHEME_FILE_PATH, UrlService.getAttachmentFullUrl(path));
    }

    /**
     * 如果已经上传了文件，移除old文件
     */
    private void removeOldFile() {
        try {
            AttachmentPanel panel = this.getControl(UPLOAD_PANEL);
            List<Map<String, Object>> attachmentDataList = panel.getAttachmentData();
            for(Map<String, Object> attachmentData : attachmentDataList){
                panel.remove(attachmentData);
            }
            this.deleteFile();
            this.getView().updateView(UPLOAD_PANEL);
        } catch (Exception e) {
            log.error("old file remove failed:", e);
        }
    }

}
