// Stand-in for the host platform's class kd.bos.cache.TempFileCache.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

/**
 * Temporary files, kept in the file service folder under "tempfile/"; a saved file's url is
 * its path there. The timeout is not enforced here.
 */
public class TempFileCache {

	TempFileCache() {
	}

	public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
		return save(name, new ByteArrayInputStream(data));
	}

	/** As saveAsUrl, but returns a full download url. */
	public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
		return UrlService.getAttachmentFullUrl(save(name, in));
	}

	public InputStream getInputStream(String url) {
		return FileServiceFactory.getAttachmentFileService().getInputStream(url);
	}

	private static String save(String name, InputStream in) {
		String path = "/tempfile/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
		return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
	}
}
