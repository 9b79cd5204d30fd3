// Stand-in for the host platform's class kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A property holding a collection of rows of an item type (an entry). Each object gets its
 * own empty collection the first time the value is read.
 */
public class DynamicCollectionProperty extends DynamicProperty {

	private DynamicObjectType itemType;

	public DynamicCollectionProperty() {
	}

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		super(name, DynamicObjectCollection.class, null);
		this.itemType = itemType;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	public void setItemType(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	/** Makes the empty collection of one object; multi-select fields give their own kind. */
	protected DynamicObjectCollection createCollection(DynamicObject owner) {
		return new DynamicObjectCollection(itemType, owner);
	}

	@Override
	public Object getValueFast(Object dataEntity) {
		Object value = super.getValueFast(dataEntity);
		if (value == null) {
			value = createCollection((DynamicObject) dataEntity);
			super.setValueFast(dataEntity, value);
		}
		return value;
	}
}
