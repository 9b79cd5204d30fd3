// Stand-in for the host platform's class kd.bos.util.SecurityUtils.
package kd.bos.util;

import org.apache.commons.io.FilenameUtils;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class SecurityUtils {
	/** The path with "." and ".." resolved; a path leaving its root is refused. */
	public static String normalize(String path) {
		if (path == null) {
			return null;
		}
		String normalized = FilenameUtils.normalize(path);
		if (normalized == null) {
			throw new KDException(new ErrorCode("illegalPath", path));
		}
		return normalized;
	}
}
