/*
 * Handles assistant-data properties by reusing the base-data matching unchanged: both overrides
 * only delegate to MulImportBaseDataPropConvert, so its lookup, fallback and error rules apply as
 * they stand.
 */
package kd.bos.mulimport.resolve.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 辅助资料属性赋值类
 *
 **/
public class MulImportAssistantPropConvert extends MulImportBaseDataPropConvert {

    public MulImportAssistantPropConvert(IDataEntityProperty property) {
        super(property);
    }

    @Override
    public void setValue(DynamicObject data, String cellValue) {
        super.setValue(data, cellValue);
    }

    @Override
    public IDataEntityProperty getProperty() {
        return super.getProperty();
    }

}
