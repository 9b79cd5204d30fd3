// Stand-in for the host platform's class kd.bos.entity.property.CreaterProp.
package kd.bos.entity.property;

/**
 * The creator of a bill: the user who saved it first, filled in on save.
 */
public class CreaterProp extends BasedataProp {

	public CreaterProp() {
	}
}
