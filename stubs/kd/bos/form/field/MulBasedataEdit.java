// Stand-in for the host platform's class kd.bos.form.field.MulBasedataEdit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

/**
 * The edit control of a multi-select base-data field.
 */
public class MulBasedataEdit extends FieldEdit {

	private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		beforeF7SelectListeners.add(listener);
	}

	/**
	 * The user opens the lookup list (F7) of the field: beforeF7Select to the listeners with the
	 * list's show parameter, then the list of the referenced entity opens as a child page.
	 */
	@Override
	public void click() {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_listf7");
		parameter.setBillFormId(((MulBasedataProp) getProperty()).getBaseEntityId());
		BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, parameter);
		for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
			listener.beforeF7Select(evt);
		}
		getView().showForm(parameter);
	}
}
