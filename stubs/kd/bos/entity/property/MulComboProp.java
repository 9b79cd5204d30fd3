// Stand-in for the host platform's class kd.bos.entity.property.MulComboProp.
package kd.bos.entity.property;

/**
 * A combo field holding several item values, kept as ",v1,v2,".
 */
public class MulComboProp extends ComboProp {

	public MulComboProp() {
	}
}
