// Stand-in for the host platform's class kd.bos.servicehelper.permission.PermissionServiceHelper.
package kd.bos.servicehelper.permission;

/** Permission checks; the stand-in grants them all. */
public class PermissionServiceHelper {
	public static boolean isSuperUser(long userId) {
		return true;
	}

	public static boolean isAdminUser(long userId) {
		return true;
	}
}
