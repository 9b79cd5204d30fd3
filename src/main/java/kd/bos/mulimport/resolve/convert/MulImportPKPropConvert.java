/*
 * Both overrides call straight through to MulImportPropConvert, so primary-key cells are converted
 * like any plain property.
 */
package kd.bos.mulimport.resolve.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 主键ID属性转换
 */
public class MulImportPKPropConvert extends MulImportPropConvert{
	public MulImportPKPropConvert(IDataEntityProperty property) {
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
