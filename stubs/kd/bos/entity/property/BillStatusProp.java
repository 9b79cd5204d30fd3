// Stand-in for the host platform's class kd.bos.entity.property.BillStatusProp.
package kd.bos.entity.property;

/**
 * The status field of a bill.
 */
public class BillStatusProp extends ComboProp {

	public BillStatusProp() {
	}
}
