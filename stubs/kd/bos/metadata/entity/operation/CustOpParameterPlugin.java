// Stand-in for the host platform's class kd.bos.metadata.entity.operation.CustOpParameterPlugin.
package kd.bos.metadata.entity.operation;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Plug-in of an operation's custom parameter dialog: shows the stored parameter on the form and
 * writes the form's values back into it. The stored text comes in the custom parameter
 * "parameter"; OK (btnok) hands the written text back to the caller and closes the dialog.
 */
public class CustOpParameterPlugin extends AbstractFormPlugin {

	private final CustOperationParameter operationParameter = new CustOperationParameter();

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		operationParameter.setParameter((String) getView().getFormShowParameter().getCustomParam("parameter"));
		showParameter(operationParameter);
	}

	@Override
	public void click(EventObject evt) {
		if ("btnok".equals(((Control) evt.getSource()).getKey())) {
			returnParameter(operationParameter);
			getView().returnDataToParent(operationParameter.getParameter());
			getView().close();
		}
	}

	protected void showParameter(CustOperationParameter operationParameter) {
	}

	protected void returnParameter(CustOperationParameter operationParameter) {
	}
}
