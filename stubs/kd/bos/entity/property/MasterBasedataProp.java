// Stand-in for the host platform's class kd.bos.entity.property.MasterBasedataProp.
package kd.bos.entity.property;

/**
 * The field of a base data type that refers to its master data.
 */
public class MasterBasedataProp extends BasedataProp {

	public MasterBasedataProp() {
	}
}
