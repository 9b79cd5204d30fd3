// Stand-in for the host platform's class kd.bos.entity.property.FlexProp.
package kd.bos.entity.property;

/**
 * A flex field: a set of dimension values whose dimensions come from a base data field.
 */
public class FlexProp extends BasedataProp {

	private String basePropertyKey;

	public FlexProp() {
	}

	/** The name of the base data field the dimensions come from. */
	public String getBasePropertyKey() {
		return basePropertyKey;
	}

	public void setBasePropertyKey(String basePropertyKey) {
		this.basePropertyKey = basePropertyKey;
	}
}
