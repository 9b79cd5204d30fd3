/*
 * Runs the entry-import start dialog. It registers the OK, template-download and delete buttons,
 * and switches tip panels to match the chosen import type. On OK it checks permission, shows the
 * match-ID prompt and checks the uploaded file path, then replaces this dialog with the importing
 * progress form. Every click rebuilds the permission parameter from this form's custom params, so
 * each button press is checked on its own. The uploaded file path is held in the model field
 * "filepath": delete and close both remove that file, and OK passes it on as the import URL.
 */
package kd.bos.form.plugin.importentry;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.importentry.model.ImportEntryTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.util.FileHandlerUtil;

public class ImportEntryStartPlugin extends ImportEntryUploadFilePlugin {
    private static final Log log = LogFactory.getLog(ImportEntryStartPlugin.class);

    /**
     * Custom-param keys that showImportingForm copies from this form's show parameter to the
     * progress form.
     */
    private static final String MAIN_ORG_IDS = "MainOrgIds";
    private static final String REAL_PERMISSION_ENTITY_ID = "RealPermissionEntityId";
    private static final String OPERATE_NAME = "OperateName";
    private static final String PERMISSION_ITEM_ID = "PermissionItemId";
    private static final String TOP_PAGE_ID = "topPageId";
    //模板下载打开页面
    private static final String BOS_DOWNLOADENTRYTEMPLATE = "bos_downloadentrytemplate";
    //下载模板按钮
    private static final String BTN_DOWNLOAD = "btndownload";
    //导入按钮
    private static final String BTN_OK = "btnok";
    //删除按钮
    private static final String BTN_DELETE = "btndelete";
    //导入进度条页面
    private static final String BOS_ENTRY_IMPORTING = "bos_entryimporting";
    /**
     * Keys of the tip panels that resetImportTypeTips shows or hides for the selected import type.
     */
    private static final String NEW_TIPS_FLEX = "new_tips_flex";
    private static final String BIG_ENTRY_TIPS = "bigentry_tips";
    private static final String OVERRIDE_TYPE_FLEX = "override_typeflex";
    private static final String OVERRIDE_NEW_TYPE_FLEX = "overridenew_typeflex";

    @Override
    public void initialize() {
        // The click handler receives all three buttons and dispatches on the control key.
        addClickListeners(new String[]{BTN_OK, BTN_DOWNLOAD, BTN_DELETE});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only changes to import_type re-layout the tips; all other property changes are ignored.
        if (StringUtils.equals("import_type", name)){
            String importType = (String) this.getModel().getValue("import_type");
            ImportEntryTypeEnum importTypeEnum = ImportEntryTypeEnum.getImportTypeEnum(importType);
            resetImportTypeTips(importTypeEnum);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // After binding, the NEW tip layout is applied whatever value import_type holds; later
        // changes go through propertyChanged.
        this.resetImportTypeTips(ImportEntryTypeEnum.NEW);
        setImportTypeVisible();
    }

    private void setImportTypeVisible() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object importEntryTypeVisible = formShowParameter.getCustomParam("ImportEntryTypeVisible");
        // The field visibility changes only when the ImportEntryTypeVisible param is present.
        // Boolean.parseBoolean hides the field for any value other than "true" in any letter case,
        // such as "yes".
        if (StringUtils.isNotBlank(importEntryTypeVisible)){
            this.getView().setVisible(Boolean.parseBoolean(importEntryTypeVisible.toString()),"import_type");
        }
    }

    /**
     * 重置导入页面样式
     */
    private void resetImportTypeTips(ImportEntryTypeEnum typeEnum){
        // NEW shows only the new-data tips. Any other value, including whatever getImportTypeEnum
        // returns for an unknown type, takes the else branch. In that branch OVERRIDE_AND_NEW
        // additionally shows the override-and-new panel, while every other type hides it.
        if (ImportEntryTypeEnum.NEW == typeEnum){
            this.getView().setVisible(false, OVERRIDE_TYPE_FLEX, BIG_ENTRY_TIPS, OVERRIDE_NEW_TYPE_FLEX);
            this.getView().setVisible(true, NEW_TIPS_FLEX);
        } else {
            this.getView().setVisible(ImportEntryTypeEnum.OVERRIDE_AND_NEW == typeEnum, OVERRIDE_NEW_TYPE_FLEX);
            this.getView().setVisible(true, OVERRIDE_TYPE_FLEX, BIG_ENTRY_TIPS);
            this.getView().setVisible(false, NEW_TIPS_FLEX);
        }
    }

    @Override
    public void click(EventObject evt) {
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        // Collects the permission-failure details, which doFailCheckRight reports and, on OK,
        // createNoPermissionOperationLog records.
        OperationResult result = new OperationResult();
        String orgIdsStr = (String) currShowParameter.getCustomParam("MainOrgIds");
        ImportPermissionParam.Buidler importPermissionParamBuidler = new ImportPermissionParam.Buidler()
                .setBizAppId((String)currShowParameter.getCustomParam("CheckRightAppId"))
                .setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ? JSON.parseArray(orgIdsStr, Long.class) : new ArrayList<Long>(0))
                .setRealEntityId((String)currShowParameter.getCustomParam("RealPermissionEntityId"))
                .setCurrentEntityId((String)currShowParameter.getCustomParam("BillFormId"))
                .setOperateName((String)currShowParameter.getCustomParam("OperateName"))
                .setPermissionItemId((String)currShowParameter.getCustomParam("PermissionItemId"))
                .setResult(result);
        // Keys other than the three handled ones fall through without any action.
        switch (((Control) evt.getSource()).getKey()) {
            case BTN_OK:
                try {
                    // Permission is checked first, so a denied user never reaches the file or
                    // import-type checks; only this branch writes a no-permission operation log.
                    if (!validatePermission(importPermissionParamBuidler.build())) {
                        doFailCheckRight(result);
                        createNoPermissionOperationLog(result);
                        return;
                    }
                    //按导入类型与是否包含匹配ID进行提示，不可继续时中止
                    if (!isCanContinue()){
                        return;
                    }
                    // Throws KDBizException when no file has been uploaded; the catch below turns
                    // that into a failed-start log and an error notification.
                    String url = this.checkAndReturnUrl();
                    showImportingForm(url);
                    //记录日志
                    this.createOperationLogByStart(true);
                }catch (KDBizException e){
                    // Only KDBizException raised in this block is handled here, which includes the
                    // missing-file case; any other exception propagates to the caller.
                    log.error(e);
                    createOperationLogByStart(false);
                    getView().showErrorNotification(e.getMessage());
                } break;
            case BTN_DOWNLOAD:
                // A denial here is reported but, unlike OK, no operation log is written.
                if (!validatePermission(importPermissionParamBuidler.build())) {
                    doFailCheckRight(result);
                    return;
                }
                String billFormId = (String) currShowParameter.getCustomParam("BillFormId");
                // The template form needs BillFormId to know which entity's template to offer, so
                // without it the download stops.
                if (StringUtils.isBlank(billFormId)) {
                    this.getView().showMessage(ResManager.loadKDString("不支持的类型", "ImportStartPlugin_6", "bos-import"));
                    return;
                }
                createTemplateForm(currShowParameter, billFormId);
                break;
            case BTN_DELETE:
                if (!validatePermission(importPermissionParamBuidler.build())) {
                    doFailCheckRight(result);
                    return;
                }
                // Delete needs an uploaded path; otherwise it only shows a message.
                String value = (String) this.getModel().getValue("filepath");
                if (StringUtils.isBlank(value)) {
                    this.getView().showMessage(ResManager.loadKDString("未上传文件", "ImportStartPlugin_46", "bos-import"));
                    return;
                }
                deleteUpLoadFile();
                break;
        }
    }

    /**
     * Reads the match-ID flag cached under IMPORT_ENTRY_IS_INCLUDE_MATCH_ID, where a missing entry
     * parses to false. showMatchIdTips decides from this flag and the import type, and a false
     * return aborts the OK action.
     */
    private boolean isCanContinue() {
        String type = (String) this.getModel().getValue("import_type");
        ImportEntryTypeEnum importTypeEnum = ImportEntryTypeEnum.getImportTypeEnum(type);
        String includeId = this.getPageCache().get("IMPORT_ENTRY_IS_INCLUDE_MATCH_ID");
        return this.showMatchIdTips(importTypeEnum, Boolean.parseBoolean(includeId),true);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //把文件删除防止占用磁盘空间
        String filePath = this.getModel().getValue("filepath").toString();
        FileHandlerUtil.tryDelFile(filePath);
    }

    /**
     * Returns the dialog to its upload state: the file is deleted, filename and filepath are
     * cleared, the upload button area is shown and the result panel is hidden.
     */
    private void deleteUpLoadFile() {
        // The path must be read before the fields below are cleared, or the file on disk would be
        // left behind.
        FileHandlerUtil.tryDelFile((String) this.getModel().getValue("filepath"));
        this.getModel().setValue("filename", "");
        this.getModel().setValue("filepath", "");
        this.getView().setVisible(Boolean.TRUE, new String[]{"buttonap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelapresult"});
    }

    /**
     * 打开规则模板文件
     * @param currShowParameter
     * @param billFormId
     */
    private void createTemplateForm(FormShowParameter currShowParameter, String billFormId) {
        // Opens the template download form as a modal. It passes the entity, bill type, resolved
        // plugin class, template type "IMPT", top page id and service app id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BOS_DOWNLOADENTRYTEMPLATE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 指定下载对象
        showParameter.setCustomParam("BillFormId", billFormId);
        showParameter.setCustomParam("BillTypeId", currShowParameter.getCustomParam("BillTypeId"));
        showParameter.setCustomParam("ImportEntryPlugin", getImportEntryPlugin(currShowParameter));
        showParameter.setCustomParam("TemplateType", "IMPT");
        showParameter.setCustomParam(TOP_PAGE_ID, currShowParameter.getCustomParam(TOP_PAGE_ID));
        showParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
        this.getView().showForm(showParameter);
    }

    /**
     * 获取导入插件名称
     */
    private String getImportEntryPlugin(FormShowParameter showParam){
        // An explicit ImportEntryPlugin param wins. Otherwise the first "plugins" entry whose
        // Enabled is Boolean.TRUE supplies its ClassName. If there is no such entry, the original
        // blank or null value is returned.
        String pluginName = (String) showParam.getCustomParam("ImportEntryPlugin");
        if (StringUtils.isBlank(pluginName)){
            List<Map<String, Object>> plugins = (List)showParam.getCustomParam("plugins");
            if (plugins != null) {
                for (Map<String, Object> p : plugins) {
                    // Only a real Boolean true counts, so a string "true" or a missing Enabled key
                    // skips the entry.
                    if (Boolean.TRUE.equals(p.get("Enabled"))) {
                        return (String) p.get("ClassName");
                    }
                }
            }
        }
        return pluginName;
    }

    /**
     * 创建进度页面
     * @param url
     */
    private void showImportingForm(String url) {
        // The form is built inside the callback that ImportStartData receives. Bill form id,
        // service app id, check-right app id and list name come from its custom param data, not
        // from this form's show parameter.
        ImportStartData.getInstance(this, ((importStartData) -> {
            IFormView view = this.getView();
            FormShowParameter showParam = view.getFormShowParameter(); //当前导入参数
            // Resolves form config to entity type to operations, so OpSave carries the save
            // operation of the target entity.
            FormConfig formConfig = FormMetadataCache.getFormConfig(importStartData.getCustomParamData().getBillFormId());
            Operations ops = EntityMetadataCache.getDataEntityOperations(formConfig.getEntityTypeId());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(BOS_ENTRY_IMPORTING);
            // InCurrentForm makes the progress page replace this dialog's content instead of
            // opening a new window.
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            Map<String, Object> params = new HashMap<>(16);
            // SetNULL and SplitSubEntries are read from the page cache and passed on as stored; a
            // missing entry is passed on as whatever the cache returns.
            params.put("SetNULL", view.getPageCache().get("SetNULL"));
            params.put("SplitSubEntries", view.getPageCache().get("SplitSubEntries"));
            params.put("ServiceAppId", importStartData.getCustomParamData().getServiceAppId());
            params.put("CheckRightAppId", importStartData.getCustomParamData().getCheckrightappid());
            params.put("BillFormId", importStartData.getCustomParamData().getBillFormId());
            params.put("ListName", importStartData.getCustomParamData().getListName());
            params.put("OpSave", ops.getSave());
            params.put("Url", url);
            params.put("ImportEntryPlugin", getImportEntryPlugin(showParam));
            params.put("OperateKey", showParam.getCustomParam("OperateKey"));
            params.put(OPERATE_NAME, showParam.getCustomParam(OPERATE_NAME));
            params.put(REAL_PERMISSION_ENTITY_ID, showParam.getCustomParam(REAL_PERMISSION_ENTITY_ID));
            params.put(PERMISSION_ITEM_ID, showParam.getCustomParam(PERMISSION_ITEM_ID));
            params.put(MAIN_ORG_IDS, showParam.getCustomParam(MAIN_ORG_IDS));
            params.put(TOP_PAGE_ID, showParam.getCustomParam(TOP_PAGE_ID));
            params.put("validSheetNames", this.getPageCache().get("validSheetNames"));
            params.put("exportall", this.getModel().getValue("exportall"));
            //导入类型
            params.put("importType", this.getModel().getValue("import_type"));
            //分录单据体名称
            params.put("importEntryNamesMap", getPageCache().get("IMPORT_ENTRY_NAMES_MAP"));
            //是否进行前端插件调用
            params.put("firePlugin", showParam.getCustomParam("firePlugin"));
            showParameter.setCustomParams(params);
            // Copying the parent page and close callback lets the original caller receive the
            // close callback from the progress form as it would have from this dialog.
            showParameter.setParentPageId(showParam.getParentPageId());
            showParameter.setCloseCallBack(showParam.getCloseCallBack());
            view.showForm(showParameter);
        }));
    }

    /**
     * 检查并获取附件路径
     * @return
     */
    private String checkAndReturnUrl() {
        // The uploaded file's path doubles as the import URL that is passed to the progress form.
        String url = (String) this.getModel().getValue("filepath");
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(ResManager.loadKDString("请上传数据文件后操作。", "ImportStartPlugin_7", "bos-import"));
        }
        return url;
    }

}
