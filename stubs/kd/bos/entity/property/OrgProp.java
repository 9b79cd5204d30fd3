// Stand-in for the host platform's class kd.bos.entity.property.OrgProp.
package kd.bos.entity.property;

/**
 * A field referring to an organisation.
 */
public class OrgProp extends BasedataProp {

	public OrgProp() {
	}
}
