// Stand-in for the host platform's class kd.bos.service.attachment.FileItemExt.
package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;

/** A file to upload with the form, app and source it belongs to. */
public class FileItemExt extends FileItem {
	private String fId;
	private String appId;
	private FileSource source;

	public FileItemExt(String fileName, String path, InputStream inputStream) {
		super(fileName, path, inputStream);
	}

	public void setFId(String fId) {
		this.fId = fId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setSource(FileSource source) {
		this.source = source;
	}
}
