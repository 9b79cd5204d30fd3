// Stand-in for the host platform's class kd.bos.util.FileNameUtils.
package kd.bos.util;

/**
 * File service paths: /tenant/account/kind/app/... with the blank parts left out.
 */
public class FileNameUtils {

	public static String getExportFileName(String tenantId, String accountId, String appId, String folder,
			String fileName) {
		return join(tenantId, accountId, "export", appId, folder, fileName);
	}

	public static String getImageFileName(String tenantId, String accountId, String appId, String formId,
			Object pkId, String fileName) {
		return join(tenantId, accountId, "image", appId, formId, String.valueOf(pkId), fileName);
	}

	public static String getAttachmentFileName(String tenantId, String accountId, String appId, String fileName) {
		return join(tenantId, accountId, "attachment", appId, fileName);
	}

	private static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part != null && !part.trim().isEmpty()) {
				sb.append('/').append(part);
			}
		}
		return sb.toString();
	}
}
