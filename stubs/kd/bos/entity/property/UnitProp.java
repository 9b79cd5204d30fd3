// Stand-in for the host platform's class kd.bos.entity.property.UnitProp.
package kd.bos.entity.property;

/**
 * A field referring to a unit of measure.
 */
public class UnitProp extends BasedataProp {

	public UnitProp() {
	}
}
