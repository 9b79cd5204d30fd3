package kd.bos.impt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Xlsx files the tests build with POI and put into the attachment file service.
 */
public final class Xlsx {

	private Xlsx() {
	}

	/** Writes the rows into the sheet from its first row: numbers as numeric cells, null rows and cells left empty. */
	public static void writeRows(Sheet sheet, Object[][] rows) {
		for (int r = 0; r < rows.length; r++) {
			if (rows[r] == null) {
				// A null row is skipped while r still advances, so the rows after it keep their
				// sheet positions and leave a gap.
				continue;
			}
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				Object v = rows[r][c];
				if (v instanceof Number) {
					// Every Number is written as a double, so 10 becomes the numeric cell 10.0.
					row.createCell(c).setCellValue(((Number) v).doubleValue());
				} else if (v != null) {
					// Anything else is written as text, so "abc" in an amount column stays text.
					row.createCell(c).setCellValue(v.toString());
				}
			}
		}
	}

	/** An xlsx with the rows in its one sheet, "sheet1". */
	public static byte[] xlsx(Object[][] rows) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			writeRows(wb.createSheet("sheet1"), rows);
			wb.write(out);
		}
		return out.toByteArray();
	}

	/** Puts the file into the attachment file service at the path and returns its url. */
	public static String upload(String name, String path, byte[] file) {
		return FileServiceFactory.getAttachmentFileService()
				.upload(new FileItem(name, path, new ByteArrayInputStream(file)));
	}
}
