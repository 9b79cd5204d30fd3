// Stand-in for the host platform's class kd.bos.entity.property.ComboProp.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * A combo field: its value is one of the values of its items.
 */
public class ComboProp extends FieldProp {

	private final List<ValueMapItem> comboItems = new ArrayList<>();
	private boolean editable;

	public ComboProp() {
		setPropertyType(String.class);
		setDbType(java.sql.Types.VARCHAR);
	}

	public List<ValueMapItem> getComboItems() {
		return comboItems;
	}

	/** True when any text may be typed in, not only the item values. */
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/** True when the combo has no items. */
	public boolean isEmptyItems() {
		return comboItems.isEmpty();
	}

	/** True when an item has this value. */
	public boolean isExistItem(String value) {
		for (ValueMapItem item : comboItems) {
			if (item.getValue() != null && item.getValue().equals(value)) {
				return true;
			}
		}
		return false;
	}
}
