// Stand-in for the host platform's class kd.bos.entity.property.IRefBillField.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A field referring to a bill of another entity.
 */
public interface IRefBillField extends IDataEntityProperty {

	/** The name of the field holding the organisation the reference depends on, or null. */
	String getOrgProp();
}
