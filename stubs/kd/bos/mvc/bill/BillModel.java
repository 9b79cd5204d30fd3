// Stand-in for the host platform's class kd.bos.mvc.bill.BillModel.
package kd.bos.mvc.bill;

import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The data model of a bill form.
 */
public class BillModel extends AbstractFormDataModel implements IBillModel {

	public BillModel(MainEntityType dataEntityType, ModelEventProxy eventProxy) {
		super(dataEntityType, eventProxy);
	}

	/**
	 * True while the model is driven by a web API (import) call.
	 */
	@Override
	public boolean isFromImport() {
		return Boolean.TRUE.equals(getContextVariable("MODEL_INIT_BY_WEBAPI"));
	}

	/**
	 * Loads the bill: a plug-in may hand in the data entity in loadData, else it is read from the
	 * store. The check runs on the loaded data.
	 */
	@Override
	public void load(Object pkValue, Supplier<OperationResult> afterLoad) {
		LoadDataEventArgs e = new LoadDataEventArgs(this, pkValue);
		ModelEventProxy eventProxy = getService(ModelEventProxy.class);
		if (eventProxy != null) {
			eventProxy.fireLoadData(e);
		}
		DynamicObject dataEntity = e.getDataEntity();
		if (dataEntity == null) {
			dataEntity = BusinessDataServiceHelper.loadSingle(pkValue, getDataEntityType().getName());
		}
		if (dataEntity == null) {
			throw new IllegalArgumentException("No bill " + pkValue + " of " + getDataEntityType().getName());
		}
		push(dataEntity);
		if (afterLoad != null) {
			afterLoad.get();
		}
	}

	/**
	 * Makes the given data entity the data of the model.
	 */
	public void push(DynamicObject dataEntity) {
		setDataEntity(dataEntity);
	}
}
