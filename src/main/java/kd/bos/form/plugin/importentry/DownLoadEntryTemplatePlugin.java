/*
 * Lists entry-import templates for a bound entity and works in two modes, chosen by the
 * isForExportEntry custom parameter. In download mode the OK button exports each selected template
 * to a file, downloads it, and then writes an application log. In export mode the single-selection
 * list runs an import permission check, then returns the chosen primary keys to the parent.
 * Hyperlinks open a template for editing or download its sample attachments, and the list
 * refreshes whenever a child form closes. The BillFormId custom parameter drives both the list
 * filter and the export.
 */
package kd.bos.form.plugin.importentry;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.exportentry.ImportEntryModelExporter;
import kd.bos.form.exportentry.ImportEntryWriterBuilder;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

public class DownLoadEntryTemplatePlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(DownLoadEntryTemplatePlugin.class);

    private static final String BILLLISTAP = "billlistap";
    private static final String BTN_OK = "btnok";
    private static final String BTN_NEWTEMPLATE = "newtemplate";

    private static final String PARAM_BINDENTITYID = "BillFormId";

    private static final String FIELD_BIZOBJ_NUMBER = "bizobject.number";
    private static final String FIELD_NAME = "name";
    public static final String BTN_SURE = "btnsure";

    private static final String FIELD_TEMPORARYFIELD = "temporaryfield";
    private static final String FIELD_ATTACHMENTFIELD = "sampletemplateattach";
    /**
     * Loaded for each instance; it replaces the temporary column's value on rows that have sample
     * attachments.
     */
    private final String RES_SAMPLE = ResManager.loadKDString("示例", "DownloadTemplatePlugin_3", "bos-import", new Object[0]);

    private static final String FIELD_BASEDATA_ID = "fbasedataid";
    private static final String FIELD_URL = "url";

    private ImportPermissionService importPermissionService = new ImportPermissionService();

    /**
     * Custom parameter carrying a JSON array of organization IDs for the permission check.
     */
    private static final String MAIN_ORG_IDS = "MainOrgIds";

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        // Read before the branch; only the name branch uses it.
        Long pkId = (Long) billList.getFocusRowPkId();
        if (fieldName.equalsIgnoreCase(FIELD_NAME)) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(billList.getEntityId());
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setPkId(pkId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback makes closedCallBack refresh the list, so changes made in the template
            // form show up.
            parameter.setCloseCallBack(new CloseCallBack(this, "viewtemplate"));
            getView().showForm(parameter);
        } else if (fieldName.equalsIgnoreCase(FIELD_TEMPORARYFIELD)) {
            BillList billlist = (BillList) evt.getSource();
            // Loads the whole selected row to reach its collection of sample attachments.
            DynamicObject row = BusinessDataServiceHelper.loadSingle(billlist.getCurrentSelectedRowInfo().getPrimaryKeyValue(), billlist.getEntityType());
            DynamicObjectCollection attachments = row.getDynamicObjectCollection(FIELD_ATTACHMENTFIELD);
            attachments.forEach(attach -> {
                DynamicObject attachment = attach.getDynamicObject(FIELD_BASEDATA_ID);
                String url = attachment.getString(FIELD_URL);
                // Attachments with a blank URL are skipped, and each remaining one triggers its
                // own download.
                if (StringUtils.isNotBlank(url)) {
                    String attachmentFullUrl = UrlService.getAttachmentFullUrl(url);
                    String entityNum=billlist.getEntityType().getName();
                    if(StringUtils.isNotBlank(entityNum)){
                        String appId=  EntityMetadataCache.getDataEntityType(entityNum).getAppId();
                        // Example: full URL U for entity E in app A becomes U&fId=E&appId=A; a
                        // blank entity name leaves U as it is.
                        attachmentFullUrl+= "&fId="+entityNum+"&appId="+appId;
                    }
                    this.getView().download(attachmentFullUrl);
                }
            });
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{BTN_OK, BTN_NEWTEMPLATE, BTN_SURE});

        BillList list = (BillList) this.getControl(BILLLISTAP);
        // Routes hyperlink clicks on the template list to hyperLinkClick.
        list.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        BillList list = (BillList) this.getControl(BILLLISTAP);
        // A row with at least one sample attachment shows the localized sample text in the
        // temporary column; other rows keep their own formatted value.
        list.addPackageDataListener(pkg -> {
            if (FIELD_TEMPORARYFIELD.equalsIgnoreCase(((AbstractColumnDesc) pkg.getSource()).getKey())) {
                if (!pkg.getRowData().getDynamicObjectCollection(FIELD_ATTACHMENTFIELD).isEmpty()) {
                    pkg.setFormatValue(RES_SAMPLE);
                }
            }
        });
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_BINDENTITYID);
        String isForExportEntryStr = (String) this.getView().getFormShowParameter().getCustomParam("isForExportEntry");
        // True only when the parameter is non-empty and parses as true; null, "false" or "yes" all
        // give download mode.
        boolean isForExportEntry = StringUtils.isNotEmpty(isForExportEntryStr) && Boolean.parseBoolean(isForExportEntryStr);
        // Each mode shows only its own confirm button: BTN_SURE for export, BTN_OK for download.
        getView().setVisible(isForExportEntry, BTN_SURE);
        getView().setVisible(!isForExportEntry, BTN_OK);
        if (isForExportEntry) {
            getView().setFormTitle(new LocaleString(ResManager.loadKDString("选择模板", "ImportTemplateTreeListEdit_6", "bos-export", new Object[0])));
            BillList billList = (BillList) getView().getControl(BILLLISTAP);
            // Export mode allows a single selection, so at most one template is returned.
            billList.setMulti(false);
        }
        // With no bound entity, no filter is set here.
        if (!StringUtils.isBlank(billFormId)) {
            //构建过滤条件
            FilterParameter filterParameter = new FilterParameter();
            QFilter filter = buildQFilter(billFormId);
            filterParameter.setFilter(filter);
            list.setQueryFilterParameter(filterParameter);
        }
    }

    private QFilter buildQFilter(String billFormId) {
        Long userId = Long.valueOf(Long.parseLong(RequestContext.getOrCreate().getUserId()));
        QFilter availableTemplate = new QFilter("enable", "=", "1");
        // Matches templates whose business object number equals the bound entity ID and whose
        // enable flag is "1".
        QFilter filter = new QFilter(FIELD_BIZOBJ_NUMBER, "=", billFormId).and(availableTemplate);
        return filter;
    }

    @Override
    public void afterBindData(EventObject e) {
        BillList list = (BillList) this.getControl(BILLLISTAP);
        // Selects the first row after binding, so the list has a selection before any click.
        list.selectRows(0, true);
    }

    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case BTN_OK:
                try {
                    pushBillTemplate();
                } catch (IOException e) {
                    log.error(e);
                    // An IOException from the export reaches the user as a business exception
                    // carrying its message.
                    throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
                }
                break;
            case BTN_NEWTEMPLATE:
                BillList list = (BillList) this.getControl(BILLLISTAP);
                FormShowParameter parameter = new BillShowParameter();
                parameter.setFormId(list.getEntityId());
                // Passes the bound entity to the new template form under the key bindEntityId.
                parameter.setCustomParam("bindEntityId", this.getView().getFormShowParameter().getCustomParam(PARAM_BINDENTITYID));
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, "newtemplate"));
                this.getView().showForm(parameter);
                break;
            case BTN_SURE:
                FormShowParameter currShowParameter = this.getView().getFormShowParameter();
                OperationResult result = new OperationResult();
                String orgIdsStr = (String) currShowParameter.getCustomParam(MAIN_ORG_IDS);
                // All permission inputs come from custom parameters set by the opener; a blank
                // MainOrgIds gives an empty list.
                ImportPermissionParam.Buidler importPermissionParamBuidler = new ImportPermissionParam.Buidler()
                        .setBizAppId((String) currShowParameter.getCustomParam("CheckRightAppId"))
                        .setRealEntityId((String) currShowParameter.getCustomParam("RealPermissionEntityId"))
                        .setCurrentEntityId((String) currShowParameter.getCustomParam(PARAM_BINDENTITYID))
                        .setOperateName((String) currShowParameter.getCustomParam("OperateName"))
                        .setPermissionItemId((String) currShowParameter.getCustomParam("PermissionItemId"))
                        .setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ? JSON.parseArray(orgIdsStr, Long.class) : new ArrayList<>(0))
                        .setResult(result);
                if (!importPermissionService.validatePermission(importPermissionParamBuidler.build())) {
                    // The result collects the outcome of the check; on failure doFailCheckRight
                    // reports it and nothing is returned to the parent.
                    importPermissionService.doFailCheckRight(getView(), result);
                    return;
                }
                BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
                Object[] templates = billList.getSelectedRows().getPrimaryKeyValues();
                // Permission is checked before the selection, so a user without permission never
                // sees the selection prompt.
                if (templates == null || templates.length == 0) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择模板。", "SelectExportTemplatePlugin_0", "bos-export", new Object[0]));
                    return;
                }
                // The parent gets the array of selected primary keys.
                this.getView().returnDataToParent(templates);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Runs for both the viewtemplate and newtemplate callbacks without checking the action ID,
        // reloading the list so new or edited templates appear.
        BillList list = (BillList) this.getControl(BILLLISTAP);
        list.refreshData();
    }

    private void pushBillTemplate() throws IOException {
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_BINDENTITYID);
        // Without a bound entity the download does nothing and shows no message.
        if (StringUtils.isBlank(billFormId)) {
            return;
        }
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        Object[] templates = billList.getSelectedRows().getPrimaryKeyValues();
        if (templates == null || templates.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("请选择需要下载的模板。", "DownloadTemplatePlugin_7", "bos-import", new Object[0]));
            return;
        }
        int maxTemplate = getMaxDownloadTemplateCountProperty();
        // Example: with the default limit of 20, selecting 21 templates shows the message and
        // downloads none; a limit of 0 blocks every download.
        if (templates.length > maxTemplate) {
            getView().showMessage(String.format(ResManager.loadKDString("只允许同时下载%s个模板。", "DownloadTemplatePlugin_5", "bos-import", new Object[0]), maxTemplate));
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billFormId);
        // One file per template, each built from the bound entity ID and that template's ID.
        for (Object template : templates) {
            String fileName = createFileName(mainEntityType, (Long) template);
            ExportWriterFormat format = new ImportEntryWriterBuilder().build(billFormId, (Long) template);
            ImportEntryModelExporter dataExporter = new ImportEntryModelExporter(format);
            try {
                dataExporter.init(null);
                dataExporter.write();
                String url = dataExporter.flush(this.getModel().getDataEntityType(), fileName);
                url = UrlService.getAttachmentFullUrl(url);
                this.getView().download(url);
                this.getView().sendFormAction(this.getView());
            } finally {
                // Closed in finally, so the exporter is released even when init, write or flush
                // throws; the exception still propagates to click.
                dataExporter.close();
            }
        }
        // Logged once after the loop, and only if no template's export threw.
        final ImportOperationLog importOperationLog = ImportOperationLog.getInstance();
        importOperationLog.createAppLog(billFormId, new MultiLangEnumBridge("下载", "DownLoadEntryTemplatePlugin_0",
                "bos-import"), new MultiLangEnumBridge("单据体导入模板下载成功", "DownLoadEntryTemplatePlugin_1",
                "bos-import"), new String[0]);
    }

    private String createFileName(MainEntityType mainEntityType, Long templateId) {
        DynamicObject templateData = BusinessDataServiceHelper.loadSingle(templateId, "bos_importentry_template");
        // Example: display name "Order" and template name "Basic" give "Order_Basic"; a template
        // that cannot be loaded gets the localized no-name text instead.
        String fileName = mainEntityType.getDisplayName().getLocaleValue() + "_";
        if (templateData != null) {
            fileName += templateData.get(FIELD_NAME);
        } else {
            fileName += ResManager.loadKDString("无模板名称", "ImportTemplatePlugin_24", "bos-import", new Object[0]);
        }
        return fileName;
    }


    private int getMaxDownloadTemplateCountProperty() {
        try {
            // Read from the system property max.download.template.count, with 20 as the default; a
            // value such as "abc" is logged and 20 is used.
            return Integer.parseInt(System.getProperty("max.download.template.count", "20"));
        } catch (NumberFormatException e) {
            log.warn(e);
            return 20;
        }
    }

}
