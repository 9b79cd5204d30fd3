// Stand-in for the host platform's class kd.bos.entity.property.GroupProp.
package kd.bos.entity.property;

/**
 * A field referring to the group of a base data object.
 */
public class GroupProp extends BasedataProp {

	public GroupProp() {
	}
}
