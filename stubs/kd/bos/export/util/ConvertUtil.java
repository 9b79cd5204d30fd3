// Stand-in for the host platform's class kd.bos.export.util.ConvertUtil.
package kd.bos.export.util;

import java.io.UnsupportedEncodingException;

import kd.bos.web.actions.utils.FilePathUtil;

public class ConvertUtil {
	/**
	 * The file name at the end of a file url or path, or the default name when there is none.
	 * The url is decoded with the charset, UTF-8 when blank.
	 */
	public static String convertFileNameFromUrl(String url, String defaultName, String charset) {
		if (url == null || url.trim().isEmpty()) {
			return defaultName;
		}
		String path = FilePathUtil.dealPath(url, null);
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.isEmpty()) {
			return defaultName;
		}
		try {
			return java.net.URLDecoder.decode(name, charset == null || charset.trim().isEmpty() ? "UTF-8" : charset);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return name;
		}
	}
}
