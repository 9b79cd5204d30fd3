// Stand-in for the host platform's class kd.bos.entity.property.IBasedataField.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A field referring to base data of another entity.
 */
public interface IBasedataField extends IDataEntityProperty {

	/** The referenced entity type. */
	DynamicObjectType getComplexType();

	/** The number of the referenced entity. */
	String getBaseEntityId();

	/** The name of the field holding the organisation the reference depends on, or null. */
	String getOrgProp();

	/** The number property of the referenced entity. */
	String getNumberProp();

	/** The property shown for the reference. */
	String getDisplayProp();

	boolean isShowUsed();
}
