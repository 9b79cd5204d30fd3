// Stand-in for the host platform's class kd.bos.coderule.api.ICodeRuleService.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
	/** Takes the next number of the entity's code rule. */
	String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
