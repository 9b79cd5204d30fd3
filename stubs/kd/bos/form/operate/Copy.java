// Stand-in for the host platform's class kd.bos.form.operate.Copy.
package kd.bos.form.operate;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.bill.BillModel;

/**
 * The copy operation of an open bill: the page goes on with a new bill holding the values and
 * rows of the one it showed, without their pks; the plug-ins get afterCopyData while the model
 * initializes, as with new data.
 */
public class Copy extends FormOperate {

	@Override
	public OperationResult invokeOperation() {
		IDataModel model = getView().getModel();
		DynamicObject copy = (DynamicObject) OrmUtils.clone(model.getDataEntity(true), true, true);
		model.beginInit();
		((BillModel) model).push(copy);
		model.getService(ModelEventProxy.class).fireAfterCopyData(new EventObject(model));
		model.endInit();
		return new OperationResult();
	}
}
