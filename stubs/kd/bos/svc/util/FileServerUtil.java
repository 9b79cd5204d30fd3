// Stand-in for the host platform's class kd.bos.svc.util.FileServerUtil.
package kd.bos.svc.util;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;

public class FileServerUtil {
	public static FileItem createFileItem(String fileName, String path, InputStream in, FileSource source) {
		FileItemExt item = new FileItemExt(fileName, path, in);
		item.setSource(source);
		return item;
	}
}
