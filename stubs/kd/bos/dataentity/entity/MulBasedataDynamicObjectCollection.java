// Stand-in for the host platform's class kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The value of a multi-select base-data field: one row per selected base-data object.
 */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

	private static final long serialVersionUID = 1L;

	public MulBasedataDynamicObjectCollection() {
	}

	public MulBasedataDynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
		super(dynamicObjectType, parent);
	}
}
