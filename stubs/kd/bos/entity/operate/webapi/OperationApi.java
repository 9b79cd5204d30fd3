// Stand-in for the host platform's class kd.bos.entity.operate.webapi.OperationApi.
package kd.bos.entity.operate.webapi;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.bill.events.ConvertPkEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;

/**
 * A web API operation that works on a view of the form without a page.
 */
public abstract class OperationApi extends AbstractOperateWebApi {

	private IFormView view;

	/**
	 * The view of the form, created for web API work on first use.
	 */
	public IFormView getView() {
		if (view == null) {
			FormShowParameter parameter = createShowParameter();
			view = parameter.createViewForWebApi();
			view.initialize(parameter);
		}
		return view;
	}

	/**
	 * The parameter the view is created with: a new bill of the form.
	 */
	protected FormShowParameter createShowParameter() {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		parameter.setStatus(OperationStatus.ADDNEW);
		return parameter;
	}

	/**
	 * Lets the plug-ins hand in the pk of a bill. No plug-in here handles this event.
	 */
	protected void fireConvertPkEvent(ConvertPkEvent e) {
	}
}
