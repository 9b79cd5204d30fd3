// Stand-in for the host platform's class kd.bos.entity.property.BillTypeProp.
package kd.bos.entity.property;

/**
 * A field referring to a bill type.
 */
public class BillTypeProp extends BasedataProp {

	public BillTypeProp() {
	}
}
