/*
 * Exports an entry-import template as an Excel file from the template form. Clicking btndownload
 * on either toolbar reads the selected business object and requires a saved template id, from
 * which a file name is built. The export format comes from ImportEntryWriterBuilder,
 * ImportEntryModelExporter writes the file, and the resulting attachment URL is sent to the
 * browser. An IOException is wrapped in a KDBizException with an empty error code.
 */
package kd.bos.form.plugin.importentry;

import java.io.IOException;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.exportentry.ImportEntryModelExporter;
import kd.bos.form.exportentry.ImportEntryWriterBuilder;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

public class ImportEntryTemplateDownloadPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(ImportEntryTemplateDownloadPlugin.class);

    private static final String BTN_DOWNLOAD = "btndownload";
    private static final String FIELD_BIZOBJ = "bizobject";
    private static final String TOOLBAR = "advcontoolbarap";
    private static final String TOOLBAR_TBMAIN = "tbmain";
    private static final String bosImportEntryTemplate = "bos_importentry_template";

    /**
     * These resource strings are loaded once per plugin instance, at construction.
     */
    private final String RES_SAVE_TEMPLATE = ResManager.loadKDString("请保存模板后下载。", "ImportTemplatePlugin_6", "bos-import");
    private final String RES_TEMPLATE_PREFIX = ResManager.loadKDString("数据模板_", "ImportTemplatePlugin_0", "bos-import");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening on both toolbars lets the download button work on whichever toolbar hosts it.
        addItemClickListeners(TOOLBAR);
        this.addItemClickListeners(TOOLBAR_TBMAIN);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The download runs in the before-click event; an IO failure is logged, then rethrown as a
        // business exception.
        if (BTN_DOWNLOAD.equals(evt.getItemKey())) {
            try {
                pushBillTempalte();
            } catch (IOException e) {
                log.error(e);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }

        }
    }

    /**
     * 下载单据模板
     * @throws IOException
     */
    private void pushBillTempalte() throws IOException {
        BasedataProp bizObjProp = (BasedataProp) this.getModel().getProperty(FIELD_BIZOBJ);
        DynamicObject bizobj = (DynamicObject) getModel().getValue(bizObjProp.getName());
        if (bizobj == null) {
            this.getView().showMessage(ResManager.loadKDString("找不到业务对象", "ImportTemplatePlugin_18", "bos-import"));
            return;
        }
        // The selected object's number serves as the bill form id for metadata and export; if it
        // is blank, nothing happens.
        String billFormId = bizobj.getString(bizObjProp.getNumberProp());
        if (StringUtils.isBlank(billFormId)) {
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billFormId);
        // 下载文件 Excel
        Long templateId = (Long)getModel().getDataEntity().getPkValue();
        String fileName = this.createFileName(mainEntityType, templateId);
        if (fileName == null) {
            return;
        }
        ExportWriterFormat format = new ImportEntryWriterBuilder().build(billFormId, templateId);
        ImportEntryModelExporter dataExporter = new ImportEntryModelExporter(format);
        try {
            // The order init, write, flush is required: flush returns a relative attachment path,
            // which is then turned into a full URL.
            dataExporter.init(null);
            dataExporter.write();
            String url = dataExporter.flush(getModel().getDataEntityType(), fileName);
            url = UrlService.getAttachmentFullUrl(url);
            this.getView().download(url);
            // Pushes the pending download action to the client in this response.
            this.getView().sendFormAction(this.getView());
        } finally {
            // The exporter is closed even when writing or flushing fails.
            dataExporter.close();
        }
    }

    /**
     * 模板文件名称
     * @return
     */
    private String createFileName(MainEntityType mainEntityType, Long templateId) {
        // Only a positive id counts as saved. A saved template named "Orders" gives the prefix
        // plus "Orders"; if the record cannot be loaded, the entity's display name is used
        // instead.
        if (templateId != null && templateId > 0){
            //获取文件名称
            DynamicObject templateData = BusinessDataServiceHelper.loadSingle(templateId, bosImportEntryTemplate);
            String fileName = RES_TEMPLATE_PREFIX;
            if (templateData != null){
                fileName += templateData.get("name");
            }else {
                fileName += mainEntityType.getDisplayName();
            }
            return fileName;
        }
        this.getView().showTipNotification(RES_SAVE_TEMPLATE);
        return null;
    }


}
