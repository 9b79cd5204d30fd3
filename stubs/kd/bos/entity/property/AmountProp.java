// Stand-in for the host platform's class kd.bos.entity.property.AmountProp.
package kd.bos.entity.property;

/**
 * An amount field.
 */
public class AmountProp extends DecimalProp {

	public AmountProp() {
	}
}
