// Stand-in for the host platform's class kd.bos.form.field.ComboEdit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/**
 * The edit control of a combo field, with the options it offers.
 */
public class ComboEdit extends FieldEdit {

	private List<ComboItem> comboItems = new ArrayList<>();

	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = comboItems;
	}
}
