// Stand-in for the host platform's class kd.bos.entity.property.MaterielProp.
package kd.bos.entity.property;

/**
 * A field referring to a material.
 */
public class MaterielProp extends BasedataProp {

	public MaterielProp() {
	}
}
