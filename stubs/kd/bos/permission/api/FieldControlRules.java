// Stand-in for the host platform's class kd.bos.permission.api.FieldControlRules.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** The field control rules of a form for a user. */
public class FieldControlRules {
	private final List<FieldControlRuleDto> fieldControlRuleDtos = new ArrayList<>();

	public List<FieldControlRuleDto> getFieldControlRuleDtos() {
		return fieldControlRuleDtos;
	}
}
