// Stand-in for the host platform's class kd.bos.entity.property.EntryProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The property of an entry: its value is the collection of the entry rows, of the entry type.
 */
public class EntryProp extends DynamicCollectionProperty {

	public EntryProp() {
	}

	public EntryProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}
}
