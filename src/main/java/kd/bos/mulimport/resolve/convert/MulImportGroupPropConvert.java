/*
 * Converts group field cells by handing setValue unchanged to the basedata conversion and
 * narrowing getProperty to GroupProp for callers.
 */
package kd.bos.mulimport.resolve.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.GroupProp;

public class MulImportGroupPropConvert extends MulImportBaseDataPropConvert {

	public MulImportGroupPropConvert(IDataEntityProperty property) {
		super(property);
	}

	@Override
	public void setValue(DynamicObject data,String value) {
		super.setValue(data,value);
	}

	@Override
	public GroupProp getProperty() {
		return (GroupProp) super.getProperty();
	}

}
