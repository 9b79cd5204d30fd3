// Stand-in for the host platform's class kd.bos.permission.model.perm.admingroup.AdmGrpFunperm.
package kd.bos.permission.model.perm.admingroup;

/** A function permission of an admin group: a permission item on an entity. */
public class AdmGrpFunperm {
	private final String entNum;
	private final String permItemId;

	public AdmGrpFunperm(String entNum, String permItemId) {
		this.entNum = entNum;
		this.permItemId = permItemId;
	}

	public String getEntNum() {
		return entNum;
	}

	public String getPermItemId() {
		return permItemId;
	}
}
