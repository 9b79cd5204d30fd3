// Stand-in for the host platform's class kd.bos.dataentity.entity.DynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A list of DynamicObjects of one type, e.g. the rows of an entry; rows added get the owner
 * of the collection as their parent.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private DynamicObjectType dynamicObjectType;
	private Object parent;
	private int startRowIndex;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
		this.dynamicObjectType = dynamicObjectType;
		this.parent = parent;
	}

	public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent,
			Collection<? extends DynamicObject> rows) {
		this(dynamicObjectType, parent);
		addAll(rows);
	}

	public DynamicObjectType getDynamicObjectType() {
		return dynamicObjectType;
	}

	public Object getParent() {
		return parent;
	}

	/** Index of the first row of this collection in the whole entry (when it holds one page). */
	public int getStartRowIndex() {
		return startRowIndex;
	}

	public void setStartRowIndex(int startRowIndex) {
		this.startRowIndex = startRowIndex;
	}

	/** Creates a row of the item type and appends it. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(dynamicObjectType);
		add(row);
		return row;
	}

	private void adopt(DynamicObject row) {
		if (row != null && parent != null) {
			row.setParent(parent);
		}
	}

	@Override
	public boolean add(DynamicObject row) {
		adopt(row);
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		adopt(row);
		super.add(index, row);
	}

	@Override
	public DynamicObject set(int index, DynamicObject row) {
		adopt(row);
		return super.set(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		for (DynamicObject row : rows) {
			adopt(row);
		}
		return super.addAll(rows);
	}

	@Override
	public boolean addAll(int index, Collection<? extends DynamicObject> rows) {
		for (DynamicObject row : rows) {
			adopt(row);
		}
		return super.addAll(index, rows);
	}
}
