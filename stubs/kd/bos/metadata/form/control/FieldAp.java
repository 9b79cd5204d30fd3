// Stand-in for the host platform's class kd.bos.metadata.form.control.FieldAp.
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;

/**
 * The layout of a field on a form: which field it shows and how.
 */
public class FieldAp extends AbstractElement {

	private Field<?> field;
	private boolean quickAddNew;
	private boolean fireUpdEvt;

	public void setField(Field<?> field) {
		this.field = field;
	}

	public void setQuickAddNew(boolean quickAddNew) {
		this.quickAddNew = quickAddNew;
	}

	public void setFireUpdEvt(boolean fireUpdEvt) {
		this.fireUpdEvt = fireUpdEvt;
	}

	/**
	 * The edit control of the field: a text edit for a text field, else a plain field edit.
	 */
	protected Control buildRuntimeControl() {
		FieldEdit edit = field instanceof TextField ? new TextEdit() : new FieldEdit();
		edit.setKey(getKey());
		return edit;
	}

	/**
	 * The client description of the control.
	 */
	protected Map<String, Object> createControl() {
		Map<String, Object> control = new HashMap<>();
		control.put("id", getKey());
		control.put("caption", getName() != null ? getName().getLocaleValue() : null);
		control.put("quickAddNew", quickAddNew);
		control.put("fireUpdEvt", fireUpdEvt);
		return control;
	}
}
