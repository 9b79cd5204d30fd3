// Stand-in for the host platform's class kd.bos.web.actions.utils.FilePathUtil.
package kd.bos.web.actions.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FilePathUtil {
	/**
	 * The file service path of a url: the "path" parameter of a download or preview url (see
	 * UrlService), else the value itself. The file type is not needed here.
	 */
	public static String dealPath(String url, String type) {
		if (url == null) {
			return null;
		}
		int i = url.indexOf("?path=");
		if (i < 0) {
			i = url.indexOf("&path=");
		}
		if (i < 0) {
			return url;
		}
		String path = url.substring(i + 6);
		int end = path.indexOf('&');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		try {
			return URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
