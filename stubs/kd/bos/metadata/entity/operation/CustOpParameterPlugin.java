// Stand-in for the host platform's class kd.bos.metadata.entity.operation.CustOpParameterPlugin.
package kd.bos.metadata.entity.operation;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Plug-in of an operation's custom parameter dialog: shows the stored parameter on the form and
 * writes the form's values back into it.
 */
public class CustOpParameterPlugin extends AbstractFormPlugin {

	protected void showParameter(CustOperationParameter operationParameter) {
	}

	protected void returnParameter(CustOperationParameter operationParameter) {
	}
}
