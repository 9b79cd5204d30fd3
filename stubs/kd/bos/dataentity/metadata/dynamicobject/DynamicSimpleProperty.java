// Stand-in for the host platform's class kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A property holding a plain value.
 */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

	public DynamicSimpleProperty() {
	}

	public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
		super(name, propertyType, defaultValue);
	}
}
