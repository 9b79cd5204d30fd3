// Stand-in for the host platform's class kd.bos.entity.property.ModifierProp.
package kd.bos.entity.property;

/**
 * The last modifier of a bill: the user who saved it last, filled in on save.
 */
public class ModifierProp extends BasedataProp {

	public ModifierProp() {
	}
}
