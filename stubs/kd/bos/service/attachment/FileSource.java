// Stand-in for the host platform's class kd.bos.service.attachment.FileSource.
package kd.bos.service.attachment;

/** Where an uploaded file comes from. */
public enum FileSource {
	EXCEL_IMPORT, EXCEL_MUL_IMPORT
}
