/*
 * Converter for referenced-bill properties whose two overrides both delegate straight to the base
 * class, so values go through the base blank check and type conversion.
 */
package kd.bos.mulimport.resolve.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 关联单据转化器
 *
 */
public class MulImportRefBillPropConvert extends MulImportPropConvert {
    public MulImportRefBillPropConvert(IDataEntityProperty property) {
        super(property);
    }

    @Override
    public void setValue(DynamicObject data, String value) {
        super.setValue(data, value);
    }

    @Override
    public IDataEntityProperty getProperty() {
        return super.getProperty();
    }
}
