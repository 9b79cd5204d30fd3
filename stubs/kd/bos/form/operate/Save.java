// Stand-in for the host platform's class kd.bos.form.operate.Save.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The save operation of a bill form: stores the bill the view's model holds.
 */
public class Save extends FormOperate {

	@Override
	public OperationResult invokeOperation() {
		DynamicObject bill = getView().getModel().getDataEntity(true);
		SaveServiceHelper.save(new DynamicObject[] { bill });
		getView().getModel().setDataChanged(false);
		OperationResult result = new OperationResult();
		result.getSuccessPkIds().add(bill.getPkValue());
		return result;
	}
}
