/*
 * Shows the last step of a multi-entity import. A card entry lists the success and failure counts
 * for each entity, decoded from the "importStatusModels" parameter. One of two hint panels
 * appears, depending on whether there were failures or ignored sheets. Clicks return to the parent
 * guide's first tab, start a client download of the error file, or open the saved result bill in a
 * new main tab. Before the form closes, the file named by "errorFileUrl" is deleted from
 * attachment storage and an application log entry is written.
 */
package kd.bos.mulimport.result.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.ImportPermissionPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.resolve.model.MulEntityImportingInfo;
import kd.bos.svc.util.ImportLogDeleteFileUtil;
import kd.bos.url.UrlService;

import org.apache.commons.collections4.CollectionUtils;

/* @Description 结果
 */
public class MulImportEndPlugin extends ImportPermissionPlugin implements ClickListener {

    private static final Log log = LogFactory.getLog(MulImportEndPlugin.class);
    private static final String BOS_IMPORT = "bos-import";
    private static final String BTNOK = "btnok";
    private static final String DOWNLOAD_ERROR_FILE = "downloaderrorfile";
    private static final String DOWNLOAD_IGNORE_FILE = "downloadignorefile";
    private static final String IMPORT_FAILED_RESULT = "importfailedresult";
    private static final String IMPORT_IGNORE_RESULT = "importignoreresult";

    private static final String RESULT_CARD_ENTRY = "result_card_entry";
    private static final String ENTITY_NAME = "entity_name";
    private static final String SUCCESS_ROWS = "success_rows";
    private static final String FAIL_ROWS = "fail_rows";
    /**
     * Form id of the bill that showImportResult opens to display the stored result.
     */
    private static final String BOS_MULTI_IMPORT_RESULT = "bos_multi_import_result";
    /**
     * This form's own id, used for the app id lookup and for the log entry in beforeClosed.
     */
    private static final String FORM_ID = "bos_multi_import_end";

    /**
     * Keys of the two hint panels. fillImportResult hides both first and then shows at most one of
     * them.
     */
    private static final String IMPORTFAILFLEX = "importfailflex";
    private static final String IMPORTIGNOREFLEX = "importignoreflex";


    @Override
    public void registerListener(EventObject e) {
        // The two result links share one branch in click, and so do the two download links.
        this.addClickListeners(BTNOK, IMPORT_FAILED_RESULT, IMPORT_IGNORE_RESULT, DOWNLOAD_ERROR_FILE, DOWNLOAD_IGNORE_FILE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        // String.valueOf turns a missing parameter into the text "null" rather than a null
        // reference.
        String importStatusModelsStr = String.valueOf(view.getFormShowParameter().getCustomParams().get("importStatusModels"));
        List<MulEntityImportingInfo> importStatusModels = SerializationUtils.fromJsonStringToList(importStatusModelsStr, MulEntityImportingInfo.class);
        // 填充导入结果
        fillImportResult(importStatusModels);
    }

    /**
     * 填充导入结果
     */
    private void fillImportResult(List<MulEntityImportingInfo> mainEntityImportResult) {
        // Both panels are hidden before any early return, so an empty result list leaves neither
        // of them shown.
        getView().setVisible(false, IMPORTFAILFLEX, IMPORTIGNOREFLEX);
        if (CollectionUtils.isEmpty(mainEntityImportResult)) {
            return;
        }
        // All rows are created in one batch first. Each model's own row index then picks the row
        // it fills, so these indices must lie in 0..size-1.
        this.getModel().batchCreateNewEntryRow(RESULT_CARD_ENTRY, mainEntityImportResult.size());
        CardEntry cardEntry = this.getControl(RESULT_CARD_ENTRY);
        boolean isShowFailImportTips = false;
        for (MulEntityImportingInfo importStatusModel : mainEntityImportResult) {
            int index = importStatusModel.getRowIndex();
            String entityName = importStatusModel.getEntityName();
            int total = importStatusModel.getTotal();
            int fail = importStatusModel.getFail();
            this.getModel().setValue(ENTITY_NAME, entityName, index);
            // Successes are derived as total minus fail; for example, total 10 and fail 3 stores
            // 7.
            this.getModel().setValue(SUCCESS_ROWS, total - fail, index);
            this.getModel().setValue(FAIL_ROWS, fail, index);

            // Odd indices (the second, fourth and later cards) get a light grey background, which
            // produces alternating stripes. For example, index 1 passes because (1+1)%2 is 0.
            if(index > 0 && ((index + 1) % 2 == 0)){
                cardEntry.setCustomProperties(RESULT_CARD_ENTRY, index, getBackColorStyle());
            }
            // Once any entity reports a failure, the flag stays true for the rest of the loop.
            if (!isShowFailImportTips) {
                isShowFailImportTips = (fail > 0);
            }
        }

        // The failure panel takes priority. When it is shown, the ignored-sheet check is skipped,
        // so the two panels never appear together.
        if (isShowFailImportTips) {
            getView().setVisible(true, IMPORTFAILFLEX);
            return;
        }

        // Names of sheets whose data had no matching bill arrive as a JSON list. A blank value or
        // an empty list leaves both panels hidden.
        String hasIgnoreSheetNameStr = String.valueOf(getView().getFormShowParameter().getCustomParams().get("hasIgnoreSheetName"));
        if(StringUtils.isBlank(hasIgnoreSheetNameStr)) return;
        List<String> hasIgnoreSheetNames = SerializationUtils.fromJsonStringToList(hasIgnoreSheetNameStr, String.class);
        if(CollectionUtils.isEmpty(hasIgnoreSheetNames)) return;

        StringBuilder sb = new StringBuilder();
        // Names are joined with the 、 separator, and the trailing one-character separator is then
        // removed, so [A, B] gives A、B.
        for(String hasIgnoreSheetName : hasIgnoreSheetNames){
            sb.append(hasIgnoreSheetName).append("、");
        }
        if(sb.length() != 0){
            sb.deleteCharAt(sb.length()-1);
        }
        Label ignoreMessage = this.getControl("ignoremessage");
        // The localized message places the joined sheet names in its single placeholder.
        ignoreMessage.setText(String.format(ResManager.loadKDString("Excel的“%s”存在无法找到对应系统单据的数据。\r\n请检查同一张单的单据头、单据体和子单据体数据关联字段值是否保持一致。", "MulImportEndPlugin_2", BOS_IMPORT,
                new Object[0]), sb));

        getView().setVisible(true, IMPORTIGNOREFLEX);
    }

    /**
     * Builds the custom style for one card. It maps the row panel key to a style map whose "bc"
     * entry holds the grey background colour.
     */
    private static Map<String, Object> getBackColorStyle() {
        Map<String, Object> rowStyle = new HashMap<>(1);
        Map<String, Object> labelStyle = new HashMap<>(1);
        labelStyle.put("bc","#F5F5F5");
        rowStyle.put("row_panelap", labelStyle);
        return rowStyle;
    }

    @Override
    public void click(EventObject evt) {
        // 判断按钮操作
        String controlKey = ((Control) evt.getSource()).getKey();
        // The tab switch is made on the parent view, so that view's actions are sent explicitly
        // after this form closes.
        if (BTNOK.equals(controlKey)) {
            IFormView parentView = this.getView().getParentView();
            Tab tab = parentView.getControl("guidecontent");
            tab.activeTab("tabpageap");
            this.getView().close();
            this.getView().sendFormAction(this.getView().getParentView());
        }
        if (DOWNLOAD_ERROR_FILE.equals(controlKey) || DOWNLOAD_IGNORE_FILE.equals(controlKey)) {
            // Both download links fetch the same error file. The stored path is expanded to a full
            // attachment URL and passed to the client as a download action.
            String url = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("errorFileUrl"));
            url = UrlService.getAttachmentFullUrl(url);
            IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            proxy.addAction("download", url);
        }
        if (IMPORT_FAILED_RESULT.equals(controlKey) || IMPORT_IGNORE_RESULT.equals(controlKey)) {
            showImportResult();
        }
    }

    /**
     * 显示导入结果
     */
    private void showImportResult() {
        IFormView view = this.getView();
        // Primary key of the saved result record, which opens read-only.
        String pkId = String.valueOf(getView().getFormShowParameter().getCustomParams().get("importResultPk"));
        String parentPageId = view.getFormShowParameter().getParentPageId();
        // The parent is found by its page id, and the new tab is opened from the parent rather
        // than from this form, which then closes.
        IFormView parentView = view.getView(parentPageId);

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BOS_MULTI_IMPORT_RESULT);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setParentPageId(view.getFormShowParameter().getParentPageId());
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.VIEW);
        parentView.showForm(parameter);
        // The show request was queued on the parent view, so its actions are sent explicitly
        // before this form closes.
        view.sendFormAction(parentView);
        view.close();
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The error file is deleted whenever the form closes, so a download must happen while the
        // form is open.
        String url = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("errorFileUrl"));
        FileServiceFactory.getAttachmentFileService().delete(url);
        // The log entry records the deletion under the business app resolved from the form's app
        // id and this form id.
        String bizAppId = ImportLogDeleteFileUtil.getBizAppId(this.getView().getFormShowParameter().getAppId(), FORM_ID);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除文件", "MulImportEndPlugin_0", BOS_IMPORT);
        MultiLangEnumBridge logOpDesc = new MultiLangEnumBridge("删除文件成功。", "MulImportEndPlugin_1", BOS_IMPORT);
        ImportLogDeleteFileUtil.createAppLog(FORM_ID, bizAppId, opName, logOpDesc, new String[0]);
    }
}
