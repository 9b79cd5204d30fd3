// Stand-in for the host platform's class kd.bos.fileservice.FileService.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.web.actions.utils.FilePathUtil;

/**
 * A file server over a local folder. A file is named by its path in the folder; full
 * download urls of that path are accepted too.
 */
public class FileService {
	private final File root;

	FileService(File root) {
		this.root = root;
	}

	/** Stores the item under its path and returns the path it was stored under. */
	public String upload(FileItem item) {
		String path = normalize(item.getPath());
		File file = getFile(path);
		if (item.isCreateNewFileWhenExists() && file.exists()) {
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			String base = dot < 0 ? name : name.substring(0, dot);
			String ext = dot < 0 ? "" : name.substring(dot);
			int i = 1;
			while (file.exists()) {
				file = new File(file.getParentFile(), base + "(" + i++ + ")" + ext);
			}
			path = path.substring(0, path.lastIndexOf('/') + 1) + file.getName();
		}
		try (InputStream in = item.getInputStream()) {
			file.getParentFile().mkdirs();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new KDException(e, new ErrorCode("fileUploadFailed", e.toString()));
		}
		return path;
	}

	public InputStream getInputStream(String url) {
		try {
			return new FileInputStream(getFile(url));
		} catch (FileNotFoundException e) {
			throw new KDException(e, new ErrorCode("fileNotFound", e.getMessage()));
		}
	}

	/** Writes the file to the stream; userAgent is not used here. */
	public void download(String url, OutputStream out, String userAgent) {
		try {
			Files.copy(getFile(url).toPath(), out);
		} catch (IOException e) {
			throw new KDException(e, new ErrorCode("fileDownloadFailed", e.toString()));
		}
	}

	public void delete(String url) {
		File file = getFile(url);
		if (file.isFile() && !file.delete()) {
			throw new KDException(new ErrorCode("fileDeleteFailed", file.getPath()));
		}
	}

	/** Size limit of an upload in bytes, from "kd.fileservice.maxUploadSize"; 0 when unset. */
	public long maxUploadSize() {
		return Long.getLong("kd.fileservice.maxUploadSize", 0L);
	}

	/** The local file of a path or url; paths leaving the folder are refused. */
	public File getFile(String url) {
		String path = normalize(FilePathUtil.dealPath(url, null));
		File file = new File(root, path.substring(1));
		try {
			if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
				throw new KDException(new ErrorCode("illegalPath", path));
			}
		} catch (IOException e) {
			throw new KDException(e, new ErrorCode("illegalPath", path));
		}
		return file;
	}

	private static String normalize(String path) {
		if (path == null) {
			throw new KDException(new ErrorCode("illegalPath", "null"));
		}
		path = path.replace('\\', '/');
		return path.startsWith("/") ? path : "/" + path;
	}
}
