// Stand-in for the host platform's class kd.bos.service.metadata.export.ExportWriterFormat.
package kd.bos.service.metadata.export;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The layout of a workbook to export: its sheets in order, each as rows of cell texts.
 */
public class ExportWriterFormat {

	private final Map<String, List<List<String>>> sheets = new LinkedHashMap<>();

	/** Sheet name to its rows; a row lists its cells from column 0. */
	public Map<String, List<List<String>>> getSheets() {
		return sheets;
	}
}
