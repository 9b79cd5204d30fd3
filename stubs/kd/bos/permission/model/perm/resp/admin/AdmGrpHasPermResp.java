// Stand-in for the host platform's class kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp.
package kd.bos.permission.model.perm.resp.admin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;

public class AdmGrpHasPermResp {
	private final Set<AdmGrpFunperm> funpermSet = new HashSet<>();

	public Set<AdmGrpFunperm> getFunpermSet() {
		return funpermSet;
	}
}
