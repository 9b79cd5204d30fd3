/*
 * Turns an administrative-division name from an import cell into the matching division object and
 * writes it into the target data. A blank cell leaves the data untouched. A name that cannot be
 * resolved adds an error through the shared error collector and writes nothing.
 */
package kd.bos.mulimport.resolve.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.property.AdminDivisionProp;

/**
 * 行政区域属性赋值类
 *
 **/
public class MulImportAdminDivisionPropConvert extends MulImportPropConvert {
    public MulImportAdminDivisionPropConvert(IDataEntityProperty property) {
        super(property);
    }

    @Override
    public AdminDivisionProp getProperty() {
        return (AdminDivisionProp)super.getProperty();
    }

    @Override
    public void setValue(DynamicObject data, String cellValue) {
        if (StringUtils.isBlank(cellValue)) {
            return;
        }
        // The lookup is by name only; a null result is the sole signal that no division matched.
        Object divisionByName = ORMUtil.getAdminDivisionByName(cellValue);
        if (divisionByName == null) {
            addErrorInfo(String.format(ResManager.loadKDString("“%1$s”值为“%2$s”，根据映射字段“%3$s”无法找到匹配值。",
                    "MulImportBaseDataPropConvert_0", "bos-import"), getPropColMapping().getColName(),
                    cellValue, getProperty().getDisplayName().getLocaleValue()));
            return;
        }
        // This is reached only after a successful lookup, so a stored division is never null.
        getProperty().setValueFast(data, divisionByName);
    }
}
