// Stand-in for the host platform's class kd.bos.entity.property.PriceProp.
package kd.bos.entity.property;

/**
 * A price field.
 */
public class PriceProp extends DecimalProp {

	public PriceProp() {
	}
}
