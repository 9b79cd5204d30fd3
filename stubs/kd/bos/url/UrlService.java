// Stand-in for the host platform's class kd.bos.url.UrlService.
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Urls of the site and of files in the file service. The site address is the system
 * property "kd.domain.contextUrl", else http://localhost.
 */
public class UrlService {

	public static String getDomainContextUrl() {
		return System.getProperty("kd.domain.contextUrl", "http://localhost");
	}

	/** The download url of a file service path; a full url is returned as it is. */
	public static String getAttachmentFullUrl(String path) {
		return url("/attachment/download.do?path=", path);
	}

	public static String getAttachmentDownloadUrl(String path) {
		return url("/attachment/download.do?path=", path);
	}

	public static String getAttachmentPreviewUrl(String path) {
		return url("/attachment/preview.do?path=", path);
	}

	private static String url(String action, String path) {
		if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		try {
			return getDomainContextUrl() + action + URLEncoder.encode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
