// Stand-in for the host platform's class kd.bos.attachment.util.FileSecurityUtil.
package kd.bos.attachment.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileSecurityUtil {
	private static final Log log = LogFactory.getLog(FileSecurityUtil.class);

	/** Closes quietly; null is allowed. */
	public static void safeClose(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				log.warn(e);
			}
		}
	}

	/** Deletes a file (or an empty folder) quietly; null is allowed. */
	public static void safeDeleteFile(File file) {
		if (file != null && file.exists() && !file.delete()) {
			log.warn("safeDeleteFile failed: " + file.getPath());
		}
	}
}
