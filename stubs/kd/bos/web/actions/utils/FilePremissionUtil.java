// Stand-in for the host platform's class kd.bos.web.actions.utils.FilePremissionUtil.
package kd.bos.web.actions.utils;

import java.util.List;
import java.util.Map;

/** File download permissions; the stand-in grants them all. */
public class FilePremissionUtil {
	public static boolean hasEntityPermission(List<Map<String, Object>> permissionParams) {
		return true;
	}

	public static String genNoPermissionTips(String entityNum, String permItem) {
		return String.format("无“%1$s”的“%2$s”权限。", entityNum, permItem);
	}
}
