// Stand-in for the host platform's class kd.bos.form.control.UrlUtil.
package kd.bos.form.control;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * URL helpers.
 */
public class UrlUtil {

	private UrlUtil() {
	}

	/**
	 * Value of a query parameter of the url, decoded, or null when the url has none of that name.
	 */
	public static String getParam(String url, String name) {
		if (url == null || name == null) {
			return null;
		}
		int q = url.indexOf('?');
		String query = q < 0 ? url : url.substring(q + 1);
		int hash = query.indexOf('#');
		if (hash >= 0) {
			query = query.substring(0, hash);
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			if (name.equals(k)) {
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					return URLDecoder.decode(v, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return v;
				}
			}
		}
		return null;
	}
}
