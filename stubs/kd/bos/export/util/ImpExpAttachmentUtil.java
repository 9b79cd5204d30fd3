// Stand-in for the host platform's class kd.bos.export.util.ImpExpAttachmentUtil.
package kd.bos.export.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

import kd.bos.context.RequestContext;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.util.FileNameUtils;

public class ImpExpAttachmentUtil {

	/** The attachment panels of a form; the stand-in's forms carry none. */
	public static List<AttachmentPanelAp> getAttachmentPanelAps(String formId) {
		return new ArrayList<>();
	}

	/** A new file service path for an imported attachment file. */
	public static String getAttachmentRandomUrl(String fileName) {
		RequestContext rc = RequestContext.getOrCreate();
		return FileNameUtils.getAttachmentFileName(rc.getTenantId(), rc.getAccountId(), "import",
				UUID.randomUUID().toString().replace("-", "") + "/" + fileName);
	}

	/**
	 * Extracts the zip into the folder, entry names decoded with the charset; entries leaving
	 * the folder are refused. The zip file is deleted afterwards when deleteZip is set.
	 */
	public static void unzip(File zip, String dirPath, boolean deleteZip, Charset charset) throws IOException {
		File dir = new File(dirPath).getCanonicalFile();
		try (ZipFile zipFile = new ZipFile(zip, charset)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(dir, entry.getName()).getCanonicalFile();
				if (!target.getPath().startsWith(dir.getPath() + File.separator)) {
					throw new IOException("Illegal zip entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
					IOUtils.copy(in, out);
				}
			}
		}
		if (deleteZip) {
			zip.delete();
		}
	}
}
