// Stand-in for the host platform's class kd.bos.coderule.api.CodeRuleInfo.
package kd.bos.coderule.api;

/** The code rule of an entity: numbers come from a counter per entity. */
public class CodeRuleInfo {
	private final String entityNumber;

	public CodeRuleInfo(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityNumber() {
		return entityNumber;
	}
}
