// Stand-in for the host platform's class kd.bos.permission.service.admingroup.AdmGrpFunpermService.
package kd.bos.permission.service.admingroup;

import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;

public class AdmGrpFunpermService {
	/** The function permissions of the user's admin groups; the stand-in keeps none. */
	public static AdmGrpHasPermResp getAdmGrpHasPermByUserId(long userId) {
		return new AdmGrpHasPermResp();
	}
}
