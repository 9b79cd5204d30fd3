// Stand-in for the host platform's class kd.bos.form.mservice.ExportPermissionService.
package kd.bos.form.mservice;

import kd.bos.form.dto.ExportPermissionParam;

/**
 * Checks the export and template permissions of a user.
 */
public class ExportPermissionService {

	/**
	 * Permission checks grant in the stand-in host.
	 */
	public boolean checkPermission(ExportPermissionParam param) {
		return true;
	}
}
