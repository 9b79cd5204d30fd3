// Stand-in for the host platform's class kd.bos.entity.property.MainOrgProp.
package kd.bos.entity.property;

/**
 * The main organisation field of a bill.
 */
public class MainOrgProp extends OrgProp {

	public MainOrgProp() {
	}
}
