// Stand-in for the host platform's class kd.bos.svc.util.FileHandlerUtil.
package kd.bos.svc.util;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileHandlerUtil {
	private static final Log log = LogFactory.getLog(FileHandlerUtil.class);

	/** Deletes the file from the file service; a blank url or a failure is only logged. */
	public static void tryDelFile(String url) {
		if (url == null || url.trim().isEmpty()) {
			return;
		}
		try {
			FileServiceFactory.getAttachmentFileService().delete(url);
		} catch (RuntimeException e) {
			log.warn("tryDelFile failed: " + url, e);
		}
	}
}
