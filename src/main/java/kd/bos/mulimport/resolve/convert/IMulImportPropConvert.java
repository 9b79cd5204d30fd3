package kd.bos.mulimport.resolve.convert;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 属性数据校验及赋值接口类
 *
 **/
public interface IMulImportPropConvert {

    /**
     * 属性校验及赋值方法
     * @param data 数据对象
     * @param cellValue 单元格的值
     */
    void setValue(DynamicObject data, String cellValue);

}
