/*
 * Edits the entry-import operation parameter through a form. showParameter decodes the stored JSON
 * into ImportEntryParameter and sets the fireplugin field. returnParameter reads that field back
 * and stores it as JSON. A blank stored parameter leaves the field at its form default.
 */
package kd.bos.form.plugin.importentry;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;

public class ImportEntryOperateParamPlugin extends CustOpParameterPlugin {
    @Override
    protected void showParameter(CustOperationParameter operationParameter) {
        String parameter = operationParameter.getParameter();
        if (StringUtils.isBlank(parameter)) {
            return;
        }
        ImportEntryParameter importEntryParameter = SerializationUtils.fromJsonString(parameter, ImportEntryParameter.class);
        getModel().setValue("fireplugin", importEntryParameter.isFirePlugin());
    }

    @Override
    protected void returnParameter(CustOperationParameter operationParameter) {
        // The checkbox value becomes the only property of a new parameter, which replaces whatever
        // JSON was stored before.
        boolean firePlugin = (Boolean) getModel().getValue("fireplugin");
        ImportEntryParameter importEntryParameter = new ImportEntryParameter();
        importEntryParameter.setFirePlugin(firePlugin);
        operationParameter.setParameter(SerializationUtils.toJsonString(importEntryParameter));
    }
}
