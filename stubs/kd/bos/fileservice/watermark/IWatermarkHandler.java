// Stand-in for the host platform's class kd.bos.fileservice.watermark.IWatermarkHandler.
package kd.bos.fileservice.watermark;

public interface IWatermarkHandler {
	/** Folder for temporary files. */
	String TEMP_DIR = System.getProperty("java.io.tmpdir");
}
