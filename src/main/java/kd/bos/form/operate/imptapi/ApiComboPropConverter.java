/*
 * Validates combo-box cell values before handing them to the base converter's execSetValue. A cell
 * may hold several comma-separated item values. checkImportValue accepts blank cells, editable
 * combos and combos without items outright, and otherwise checks each non-blank value against the
 * ComboProp. Rejected values are turned back into their display names and reported as one error
 * for the row.
 */
package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

class ApiComboPropConverter extends ApiPropConverter {
    /**
     * Caches values already confirmed by isExistItem so later rows skip the lookup; it lives as
     * long as this converter instance.
     */
    private final Set<String> validValues = new HashSet<>();

    @Override
    protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object value) {
        List<String> invalidValues = new ArrayList<>();
        // Only when every part is valid is the whole original value passed to the base class.
        if (checkImportValue(value, invalidValues)) {
            super.execSetValue(rowMapper, activeRow, value);
        } else {
            if (invalidValues.isEmpty()) {
                String errMsg = ResManager.loadKDString("“%1$s”输入了未知的枚举值：%2$s。", "ApiComboPropConverter_0", "bos-import");
                String itemName = exchangeValueToName(value.toString());
                getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(errMsg,
                        this.getProp().getDisplayName().toString(), itemName));
            } else {
                // Each invalid value is reported by its name, with names joined by commas, for
                // example Red,Blue.
                String errMsg = ResManager.loadKDString("“%1$s”输入了未知的枚举值：%2$s。", "ApiComboPropConverter_0", "bos-import");
                List<String> invalidNames = new ArrayList<>(8);
                for (String invalidValue : invalidValues) {
                    String invalidName = exchangeValueToName(invalidValue);
                    invalidNames.add(invalidName);
                }
                getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(errMsg,
                        this.getProp().getDisplayName().toString(), StringUtils.join(invalidNames.toArray(), ",")));
            }
        }
    }

    private boolean checkImportValue(Object value, List<String> invalidValues) {
        if (StringUtils.isBlank(value)) {
            return true;
        }
        ComboProp comboProp = (ComboProp) this.getProp();
        if (comboProp.isEditable()) {
            return true;
        }
        if (comboProp.isEmptyItems()) {
            return true;
        }
        // Splitting A,,B gives A, an empty part and B; the blank part is ignored, so only A and B
        // are checked.
        String[] itemValues = value.toString().split(",");
        for (String itemValue : itemValues) {
            if (!StringUtils.isBlank(itemValue) && !validValues.contains(itemValue)) {
                if (comboProp.isExistItem(itemValue)) {
                    validValues.add(itemValue);
                } else {
                    invalidValues.add(itemValue);
                }
            }
        }
        return invalidValues.isEmpty();
    }

    /**
     * Matches item values ignoring case and returns the localized name of the first match, or the
     * value itself when nothing matches, so an unknown X is reported as X.
     */
    private String exchangeValueToName(String value) {
        ComboProp comboProp = (ComboProp) this.getProp();
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        for (ValueMapItem comboItem : comboItems) {
            if (StringUtils.equalsIgnoreCase(value, comboItem.getValue())) {
                return comboItem.getName().getLocaleValue();
            }
        }
        return value;
    }

    private boolean isItemVisible(String itemValue) {
        ComboProp comboProp = (ComboProp) this.getProp();
        ValueMapItem resultItem = null;
        for (ValueMapItem comboItem : comboProp.getComboItems()) {
            if (StringUtils.equalsIgnoreCase(itemValue, comboItem.getValue())) {
                resultItem = comboItem;
                break;
            }
        }
        return null != resultItem && resultItem.isItemVisible();
    }
}
