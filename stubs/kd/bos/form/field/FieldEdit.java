// Stand-in for the host platform's class kd.bos.form.field.FieldEdit.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * The edit control of a field: the field key, the entry it belongs to and the model it edits.
 */
public class FieldEdit extends Control {

	private String entryKey;
	private IDataModel model;

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}

	public void setModel(IDataModel model) {
		this.model = model;
	}

	/** The property of this field in the model, or null without a model. */
	public IDataEntityProperty getProperty() {
		return model == null ? null : model.getProperty(getKey());
	}
}
