/*
 * Converts master basedata cells exactly as MulImportBaseDataPropConvert does, since both
 * overrides only delegate to the parent without change.
 */
package kd.bos.mulimport.resolve.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MulImportMasterBaseDataPropConvert extends MulImportBaseDataPropConvert {

	public MulImportMasterBaseDataPropConvert(IDataEntityProperty property) {
		super(property);
	}

	@Override
	public void setValue(DynamicObject data,String value) {
		super.setValue(data,value);
	}

	@Override
	public IDataEntityProperty getProperty() {
		return super.getProperty();
	}
	
}
