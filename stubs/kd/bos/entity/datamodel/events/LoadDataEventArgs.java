// Stand-in for the host platform's class kd.bos.entity.datamodel.events.LoadDataEventArgs.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Sent when a model loads the bill with the given pk; a plug-in may hand in the data entity.
 */
public class LoadDataEventArgs {

	private final IDataModel model;
	private final Object pkValue;
	private DynamicObject dataEntity;

	public LoadDataEventArgs(IDataModel model, Object pkValue) {
		this.model = model;
		this.pkValue = pkValue;
	}

	public IDataModel getModel() {
		return model;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public void setDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}
}
