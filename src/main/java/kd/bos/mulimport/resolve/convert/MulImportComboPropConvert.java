/*
 * Turns cell text into a combo-box value and passes it to the inherited setValue. The text is
 * normalized to comma-separated parts and checked against the existing item values. If some part
 * is not an item value, the parts are read as item display names and mapped to item values;
 * unmatched names are reported as an error. Multi-select properties get their stored value wrapped
 * in leading and trailing commas.
 */
package kd.bos.mulimport.resolve.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.util.Strings;

/**
 * 下拉属性赋值类
 *
 **/
public class MulImportComboPropConvert extends MulImportPropConvert {

    public MulImportComboPropConvert(IDataEntityProperty property) {
        super(property);
    }

    @Override
    public void setValue(DynamicObject data, String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        // Only one kind of separator is replaced per value, tried in the order ';', '，', '；'.
        value = convertValueFormat(value);
        // The check passes when every part is already an item value; otherwise the parts are
        // treated as display names.
        if (!checkImportValue(value)) {
            String itemValue = getItemValue(value);
            if (StringUtils.isNotBlank(itemValue)) {
                super.setValue(data, fixValue(itemValue));
                return;
            } else {
                addErrorInfo(String.format(ResManager.loadKDString("“%1$s”值为“%2$s”，无法匹配实体字段“%3$s”的下拉项。",
                        "BOS_IMPORT_8", "bos-import"), getPropColMapping().getColName(), value,
                        getProperty().getDisplayName().getLocaleValue()));
                return;
            }
        }
        super.setValue(data, fixValue(value));
    }

    /**
     * Returns null when the property has no items, or when any non-blank part matches no item name
     * in any language. For example, with items named "Red" and "Blue" whose values are "1" and
     * "2", "Red,Blue" becomes "1,2".
     */
    private String getItemValue(String value) {
        List<ValueMapItem> comboItems = getProperty().getComboItems();
        if (CollectionUtils.isEmpty(comboItems)) {
            return null;
        }
        // Each part maps to the first item whose name in any language matches; any unmatched part
        // fails the whole value.
        String[] nameValues = value.split(",");
        List<String> itemValues = new ArrayList<>();
        for(String itemValue: nameValues) {
            boolean matched = false;
            for(ValueMapItem comboItem: comboItems) {
                String comboItemValue = comboItem.getValue();
                LocaleString name = comboItem.getName();
                if (null != name && !CollectionUtils.isEmpty(name.values()) && name.containsValue(itemValue)) {
                    itemValues.add(comboItemValue);
                    matched = true;
                    break;
                }
            }
            // Blank parts are skipped without adding anything, so "Red,,Blue" still maps to "1,2".
            if (!matched && !StringUtils.isBlank(itemValue)) {
                return null;
            }
        }
        return String.join(",", itemValues);
    }

    private String convertValueFormat(String value){
        if (value.contains(";")) {
            return value.replaceAll(";", ",");
        } else if (value.contains("，")) {
            return value.replaceAll("，", ",");
        } else if (value.contains("；")) {
            return value.replaceAll("；", ",");
        } else {
            return value;
        }
    }

    //校验导入值的每一项是否都是已有的下拉项
    private boolean checkImportValue(String values) {
        // Editable combos and combos without items accept any text, so free values pass through
        // unchecked.
        if (StringUtils.isBlank(values)) {
            return true;
        }
        ComboProp comboProp = getProperty();
        if (comboProp.isEditable()) {
            return true; //可编辑字段的值，不需要检查。
        }
        if (comboProp.isEmptyItems()) {
            return true; //下拉项为空，不需要检查。
        }
        String[] itemValues = values.split(",");
        // Blank parts produced by repeated commas are ignored, not rejected.
        for (String itemValue : itemValues) {
            //每一项都要存在 否则返回false
            if (!StringUtils.isBlank(itemValue)) {
                if (!comboProp.isExistItem(itemValue)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Single-select values pass through unchanged. For multi-select, blank parts are dropped and
     * commas added at both ends, so "a,,b" becomes ",a,b,".
     */
    private String fixValue(String value) {
        String newValue = value;
        //修饰多选下拉字段，前后都加上','
        if (getProperty() instanceof MulComboProp && value != null) {
            List<String> splitValues = Arrays.stream(value.split(","))
                    .filter(t -> !StringUtils.isBlank(t))
                    .collect(Collectors.toList());
            newValue = ',' + Strings.join(splitValues, ',') + ',';
        }
        return newValue;
    }

    @Override
    public ComboProp getProperty() {
        return (ComboProp)super.getProperty();
    }

}
