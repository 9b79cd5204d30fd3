/*
 * Maps a cell's text to a Boolean and writes it to a boolean property. Matching ignores case and
 * checks a localized "yes" word plus "1", "true" and "yes" first, then a localized "no" word plus
 * "0", "false" and "no". Text that matches neither set is reported as an error, and nothing is
 * written.
 */
package kd.bos.mulimport.resolve.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BooleanProp;

/**
 * 布尔型赋值类
 *
 **/
public class MulImportBooleanPropConvert extends MulImportPropConvert {
    //是固定的语义值
    private String[] trueValues = new String[4];
    //否固定的语义值
    private String[] falseValues = new String[4];

    public MulImportBooleanPropConvert(IDataEntityProperty property) {
        super(property);
    }

    @Override
    public BooleanProp getProperty() {
        return (BooleanProp)super.getProperty();
    }

    @Override
    public void setValue(DynamicObject data, String cellValue) {
        if (StringUtils.isBlank(cellValue)) {
            return;
        }
        //枚举值数据，统一的语义
        Boolean booleanValue = convertBooleanValue(cellValue);
        if (null == booleanValue) {
            //“%1$s”值为%2$s根据映射字段“%3$s”无法找到匹配值。
            addErrorInfo(String.format(ResManager.loadKDString("“%1$s”值为%2$s根据映射字段“%3$s”无法找到匹配值。",
                    "BOS_IMPORT_19", "bos-import"), getPropColMapping().getColName(),
                    cellValue, getProperty().getDisplayName().getLocaleValue()));
            return;
        }
        getProperty().setValueFast(data, booleanValue);
    }

    /**
     * Returns null for blank or unknown text. For example, "YES" returns TRUE and "2" returns
     * null, which the caller reports.
     */
    private Boolean convertBooleanValue(String booleanValue) {
        // The arrays are refilled on each call, so the localized words follow the language in
        // effect at conversion time.
        initArr();
        if (StringUtils.isBlank(booleanValue)) {
            return null;
        }
        // True values are tested before false values, so text found in both sets would become
        // TRUE.
        for (String trueValue : trueValues) {
            if (StringUtils.equalsIgnoreCase(trueValue, booleanValue)) {
                return Boolean.TRUE;
            }
        }
        for (String falseValue : falseValues) {
            if (StringUtils.equalsIgnoreCase(falseValue, booleanValue)) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    private void initArr() {
        trueValues[0] = getTrueBooleanValue();
        trueValues[1] = "1";
        trueValues[2] = "true";
        trueValues[3] = "yes";
        falseValues[0] = getFalseBooleanValue();
        falseValues[1] = "0";
        falseValues[2] = "false";
        falseValues[3] = "no";
    }

    private String getTrueBooleanValue(){
        return ResManager.loadKDString("是", "BOS_IMPORT_20", "bos-import");
    }

    private String getFalseBooleanValue(){
        return ResManager.loadKDString("否", "BOS_IMPORT_21", "bos-import");
    }

}
