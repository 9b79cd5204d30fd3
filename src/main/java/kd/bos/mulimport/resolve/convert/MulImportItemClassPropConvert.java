/*
 * Converts item-class field cells through the basedata conversion unchanged; setValue only
 * delegates to the parent, and getProperty narrows the result to ItemClassProp.
 */
package kd.bos.mulimport.resolve.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ItemClassProp;

public class MulImportItemClassPropConvert extends MulImportBaseDataPropConvert{

	public MulImportItemClassPropConvert(IDataEntityProperty property) {
		super(property);
	}

	@Override
	public void setValue(DynamicObject data,String value) {
		super.setValue(data,value);
	}

	@Override
	public ItemClassProp getProperty() {
		return (ItemClassProp) super.getProperty();
	}

}
