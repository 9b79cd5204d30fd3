// Stand-in for the host platform's class kd.bos.entity.property.SubEntryProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The property of a sub-entry, held by the rows of an entry.
 */
public class SubEntryProp extends EntryProp {

	public SubEntryProp() {
	}

	public SubEntryProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}
}
