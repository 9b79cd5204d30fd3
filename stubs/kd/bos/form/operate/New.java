// Stand-in for the host platform's class kd.bos.form.operate.New.
package kd.bos.form.operate;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.list.AbstractListView;

/**
 * The new operation of a list: opens a new bill of the list's entity.
 */
public class New extends FormOperate {

	@Override
	public OperationResult invokeOperation() {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(getEntityId());
		parameter.setStatus(OperationStatus.ADDNEW);
		((AbstractListView) getView()).showBill(parameter);
		return new OperationResult();
	}
}
