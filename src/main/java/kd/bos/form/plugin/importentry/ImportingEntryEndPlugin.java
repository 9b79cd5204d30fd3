/*
 * Drives the result dialog shown after an entry import: it reads the import summary passed in by
 * the opening page, chooses which buttons and panels to show, and fills a card entry with one row
 * per imported entry. Clicks on the continue and export buttons first pass a permission check
 * built from the same custom parameters. Export reads a serialized ImportLogger from the parent
 * page's cache, triggers a download of its error file and records an application log of the
 * outcome. Continue runs an operation on the parent page and closes this dialog.
 */
package kd.bos.form.plugin.importentry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.export.util.ConvertUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.plugin.ImportPermissionPlugin;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * api:kd.bos.form.plugin.importentry.ImportingEntryEndPlugin
 * 描述：单据体导入结果页面，供用户下载导入日志或询问用户继续执行！
 */
public class ImportingEntryEndPlugin extends ImportPermissionPlugin implements ClickListener {

    /**
     * Receives exceptions raised while reading the cached import log during export.
     */
    private static final Log log = LogFactory.getLog(ImportingEntryEndPlugin.class);

    /**
     * Key of the result container, which is made visible whenever data is created.
     */
    private static final String KEY_MYFIELDCONTAINER = "resultpanel";
    // bar buttons
    private static final String BTNOK = "btnok";// 继续导入
    private static final String BTNCANCEL = "btncancel";// 取消
    private static final String BTNIKNOW = "iknowbtn";// 知道了
    private static final String EXPORTERRMSG = "exporterrmsg";// 导出错误数据
    /**
     * Export-all variant of the error button; exactly one of it and EXPORTERRMSG is shown, chosen
     * by the exportall parameter.
     */
    private static final String EXPORTALLERRMSG = "exportallerrmsg";
    /**
     * Key in the info object that holds the failed-row count as a string.
     */
    private static final String FAILED = "failed";

    // panel
    private static final String FLEXPANELAP82 = "flexpanelap82"; // 提示信息面板

    private static final String BOS_IMPORT = "bos-import";
    /**
     * Card entry that receives one row per imported entry; ENTRY_NAME, SUCCESS_ROWS and FAIL_ROWS
     * are its fields.
     */
    private static final String RESULT_ENTRY_ENTITY = "result_entryentity";
    private static final String ENTRY_NAME = "entryname";
    private static final String SUCCESS_ROWS = "success_rows";
    private static final String FAIL_ROWS = "fail_rows";

    @Override
    public void registerListener(EventObject e) {
        // Only the continue and export buttons get click listeners here, so click handles just
        // these three keys.
        this.addClickListeners(BTNOK, EXPORTERRMSG, EXPORTALLERRMSG);
    }

    /**
     * 重点说在这里根据是否有错误来控制界面显示
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = getView();
        JSONObject info = (JSONObject) view.getFormShowParameter().getCustomParams().get("info");
        Boolean exportAll = (Boolean) view.getFormShowParameter().getCustomParams().get("exportall");
        // The count arrives as a string, and parseInt throws on non-numeric text.
        String failed = info.getString(FAILED);
        int failedNum = Integer.parseInt(failed);
        if (failedNum > 0) {
            // 同时显示两个按钮
            view.setVisible(Boolean.TRUE, BTNCANCEL);
            view.setVisible(Boolean.FALSE, BTNIKNOW);
        } else {
            view.setVisible(Boolean.TRUE, BTNIKNOW); // 没有错误就出现只知道了按钮
            view.setVisible(Boolean.FALSE, BTNCANCEL);
        }
        // Continue is offered only when rows failed; the hint panel uses != 0, so it shows for any
        // nonzero count.
        view.setVisible(failedNum > 0, BTNOK);
        view.setVisible(failedNum != 0, FLEXPANELAP82);
        view.setVisible(exportAll, EXPORTALLERRMSG);
        view.setVisible(!exportAll, EXPORTERRMSG);
        view.setVisible(Boolean.TRUE, KEY_MYFIELDCONTAINER);

        // importLoggerMap maps each entry key to an object with string fields total and failed;
        // entryNameBindName maps the same keys to display names.
        JSONObject importLoggerMap = info.getJSONObject("importLoggerMap");
        JSONObject entryNameBindName = info.getJSONObject("entryNameBindName");
        initImportResultInfo(importLoggerMap, entryNameBindName);
    }

    /**
     * 初始化单据体导入结果提示信息
     *
     * @param importLoggerMap JSONObject
     * @param entryNameBindName JSONObject
     */
    private void initImportResultInfo(JSONObject importLoggerMap, JSONObject entryNameBindName) {
        if (importLoggerMap == null || importLoggerMap.isEmpty()) {
            return;
        }
        // All rows are created up front, one per logger key, so each index below addresses an
        // existing row.
        this.getModel().batchCreateNewEntryRow(RESULT_ENTRY_ENTITY, importLoggerMap.size());
        CardEntry cardEntry = this.getControl(RESULT_ENTRY_ENTITY);
        int index = 0;
        // Rows follow the key order of the JSON object.
        for (String entryKey : importLoggerMap.keySet()) {
            Integer total = Integer.valueOf(importLoggerMap.getJSONObject(entryKey).getString("total"));
            Integer failed = Integer.valueOf(importLoggerMap.getJSONObject(entryKey).getString("failed"));
            String entryName = entryNameBindName.getString(entryKey);
            this.getModel().setValue(ENTRY_NAME, entryName, index);
            // Success is derived by subtraction: total 10 and failed 3 give 7 successful rows.
            this.getModel().setValue(SUCCESS_ROWS, (total - failed), index);
            this.getModel().setValue(FAIL_ROWS, failed, index);

            // 设置第2、4..行背景色为#F5F5F5
            if (index > 0 && (index + 1) % 2 == 0) {
                cardEntry.setCustomProperties(RESULT_ENTRY_ENTITY, index, getBackColorStyle());
            }
            index++;
        }
    }

    /**
     * 获取设置row_panelap控件的背景色为 #F5F5F5
     *
     * @return 行样式
     */
    public static Map<String, Object> getBackColorStyle() {
        // A new two-level map is built on each call, keyed first by the row panel control and then
        // by the style property bc.
        Map<String, Object> rowStyle = new HashMap<>(1);
        Map<String, Object> labelStyle = new HashMap<>(1);
        labelStyle.put("bc", "#F5F5F5");
        rowStyle.put("row_panelap", labelStyle);
        return rowStyle;
    }

    @Override
    public void click(EventObject evt) {
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        OperationResult result = new OperationResult();
        // 构造权限校验参数
        String orgIdsStr = (String)currShowParameter.getCustomParam("MainOrgIds");
        // The builder is built only inside each action, right before permission validation, and it
        // carries result so a failed check can report through it.
        ImportPermissionParam.Buidler importPermissionParamBuidler = new ImportPermissionParam.Buidler().setBizAppId((String)currShowParameter.getCustomParam("CheckRightAppId")).setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ? JSON.parseArray(orgIdsStr, Long.class) : new ArrayList<>(0)).setRealEntityId((String)currShowParameter.getCustomParam("RealPermissionEntityId")).setCurrentEntityId((String)currShowParameter.getCustomParam("BillFormId")).setOperateName((String)currShowParameter.getCustomParam("OperateName")).setPermissionItemId((String)currShowParameter.getCustomParam("PermissionItemId")).setResult(result);
        String controlKey = ((Control)evt.getSource()).getKey();
        // These literal keys match the BTNOK, EXPORTERRMSG and EXPORTALLERRMSG constants.
        if ("btnok".equals(controlKey)) {
            continueImport(result, importPermissionParamBuidler);
        }

        if ("exporterrmsg".equals(controlKey) || "exportallerrmsg".equals(controlKey)) {
            exportExcelErrMsg(result, importPermissionParamBuidler, controlKey);
        }

    }

    private void exportExcelErrMsg(OperationResult result, ImportPermissionParam.Buidler importPermissionParamBuidler, String controlKey) {
        // A denied permission returns early, so no operation log is written for it.
        if (!this.validatePermission(importPermissionParamBuidler.build())) {
            this.doFailCheckRight(result);
            return;
        } else {
            try {
                String parentPageId = this.getView().getFormShowParameter().getParentPageId();
                // The logger is read from the parent page's cache, not from this dialog's
                // parameters, so the parent view must still hold that cache entry.
                String stringLogger = (String)this.getView().getViewNoPlugin(parentPageId).getPageCache().get("Cached_Import_Entry_Logger_DATA");
                ImportLogger logger = JSON.parseObject(stringLogger, ImportLogger.class);
                IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Object billFormId = formShowParameter.getCustomParam("BillFormId");
                if (StringUtils.isNotBlank(logger.getErrFile())) {
                    String url = logger.getErrFile();
                    // The error file url is extended with a=t and the bill form id before the
                    // client is told to download it; returning here skips the failure log below.
                    proxy.addAction("download", url + "&a=t&fId=" + billFormId);
                    this.createOperateLog(true, url, controlKey);
                    return;
                }

                // When there is no file but some rows failed, the user is asked to try later; when
                // nothing failed, the logger's own text is shown if it is not empty.
                if (logger.getFailed() > 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请稍后再试", "ImportingPlugin_4", "bos-import", new Object[0]));
                } else {
                    String msg = logger.toString().trim();
                    if (!msg.isEmpty()) {
                        this.getView().showErrorNotification(msg);
                    }
                }
            } catch (Exception e) {
                // Any exception while reading or parsing the cached logger is logged and reported
                // as a message, and control then falls through to the failure log.
                log.error(e);
                this.getView().showMessage(ResManager.loadKDString("从日志中提取下载地址失败，可能日志格式化太旧，请尝试从日志中手动提取到地址栏下载。", "ImportingPlugin_5", "bos-import", new Object[0]));
            }

        }

        // Reached on every path after a passed permission check that did not start a download.
        this.createOperateLog(false, "", controlKey);
    }

    private void createOperateLog(boolean isSucceed, String url, String controlKey) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billFormId = (String)formShowParameter.getCustomParam("BillFormId");
        // opName and opNameBridge hold the same resource text, one resolved now and one kept for
        // multilingual logging; both switch together for the export-all button.
        String opName = ResManager.loadKDString("导出错误数据", "ImportingEntryEndPlugin_0", "bos-import", new Object[0]);
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("导出错误数据", "ImportingEntryEndPlugin_0", "bos-import");
        if (StringUtils.equals(controlKey, "exportallerrmsg")) {
            opName = ResManager.loadKDString("导出全量错误数据", "ImportingEntryEndPlugin_1", "bos-import", new Object[0]);
            opNameBridge = new MultiLangEnumBridge("导出全量错误数据", "ImportingEntryEndPlugin_1", "bos-import");
        }

        // The file name taken from the url fills the second placeholder, with unresolved.xlsx
        // given as the default argument.
        String fileNameFromUrl = ConvertUtil.convertFileNameFromUrl(url, "unresolved.xlsx", "");
        if (isSucceed) {
            // Placeholders %1$s and %2$s take opName and the file name in that order.
            ImportOperationLog.getInstance().createAppLog(billFormId, opNameBridge, new MultiLangEnumBridge("单据体导入结果%1$s%2$s成功", "ImportingEntryEndPlugin_2", "bos-import"), new String[]{opName, fileNameFromUrl});
            return;
        } else {
            ImportOperationLog.getInstance().createAppLog(billFormId, opNameBridge, new MultiLangEnumBridge("单据体导入结果%1$s%2$s失败", "ImportingEntryEndPlugin_3", "bos-import"), new String[]{opName, fileNameFromUrl});
        }
    }

    /**
     * 继续导入动作
     *
     * @param result OperationResult
     * @param importPermissionParamBuidler ImportPermissionParam.Buidler
     */
    private void continueImport(OperationResult result, ImportPermissionParam.Buidler importPermissionParamBuidler) {
        // This is the same permission gate as export; when it fails, nothing is sent to the
        // parent.
        if (!this.validatePermission(importPermissionParamBuidler.build())) {
            this.doFailCheckRight(result);
        } else {
            // The parent view is fetched without plugins and runs the operation named by the
            // OperateKey parameter; this dialog then closes, and sendFormAction passes this view's
            // actions to the parent view.
            IFormView view = this.getView();
            FormShowParameter parameter = view.getFormShowParameter();
            // 取得父界面
            IFormView parentView = view.getViewNoPlugin(parameter.getParentPageId());
            // 在父页面执行动作
            parentView.invokeOperation((String)parameter.getCustomParam("OperateKey"));
            // 关闭当前界面
            view.close();
            // 让当前界面向父界面提交动作
            view.sendFormAction(parentView);
        }
    }
}
