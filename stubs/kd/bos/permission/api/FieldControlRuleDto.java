// Stand-in for the host platform's class kd.bos.permission.api.FieldControlRuleDto.
package kd.bos.permission.api;

import java.util.Set;

/** A field control rule with the org it applies to, and optionally that org's sub-orgs. */
public class FieldControlRuleDto {
	private final Long mainOrgId;
	private final boolean includeSubOrg;
	private final Set<Long> subOrgId;
	private final FieldControlRule fieldControlRule;

	public FieldControlRuleDto(Long mainOrgId, boolean includeSubOrg, Set<Long> subOrgId,
			FieldControlRule fieldControlRule) {
		this.mainOrgId = mainOrgId;
		this.includeSubOrg = includeSubOrg;
		this.subOrgId = subOrgId;
		this.fieldControlRule = fieldControlRule;
	}

	public Long getMainOrgId() {
		return mainOrgId;
	}

	public boolean getIncludeSubOrg() {
		return includeSubOrg;
	}

	public Set<Long> getSubOrgId() {
		return subOrgId;
	}

	public FieldControlRule getFieldControlRule() {
		return fieldControlRule;
	}
}
