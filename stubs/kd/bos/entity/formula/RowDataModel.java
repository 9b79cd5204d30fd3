// Stand-in for the host platform's class kd.bos.entity.formula.RowDataModel.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * Reads field values for one row of an entity: a field of the row itself, else of the rows
 * and the head above it.
 */
public class RowDataModel {

	private DynamicObject row;

	/** A model for rows of the entity entityKey of the main type; the row is set with setRowContext. */
	public RowDataModel(String entityKey, MainEntityType mainType) {
	}

	public void setRowContext(DynamicObject row) {
		this.row = row;
	}

	/** The value of the field on the row or the nearest object above it having it; null if none. */
	public Object getValue(String name) {
		Object obj = row;
		while (obj instanceof DynamicObject) {
			DynamicObject current = (DynamicObject) obj;
			if (current.getDataEntityType().getProperties().containsKey(name)) {
				return current.get(name);
			}
			obj = current.getParent();
		}
		return null;
	}
}
