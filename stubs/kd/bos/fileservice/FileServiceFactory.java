// Stand-in for the host platform's class kd.bos.fileservice.FileServiceFactory.
package kd.bos.fileservice;

import java.io.File;

/**
 * Attachments and images are kept in one local folder: the system property
 * "kd.fileservice.root", else "kd-fileservice" in the temp folder.
 */
public class FileServiceFactory {
	private static final FileService SERVICE = new FileService(new File(System.getProperty("kd.fileservice.root",
			new File(System.getProperty("java.io.tmpdir"), "kd-fileservice").getPath())));

	public static FileService getAttachmentFileService() {
		return SERVICE;
	}

	public static FileService getImageFileService() {
		return SERVICE;
	}
}
