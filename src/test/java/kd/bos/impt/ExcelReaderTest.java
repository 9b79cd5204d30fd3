/*
 * Writes a small workbook in memory with POI and reads it back through ExcelReader with a handler
 * that only collects rows. The assertions then check how rows arrive: in sheet order, one callback
 * per created row, each keeping its sheet row number and giving its cells as strings.
 */
package kd.bos.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.impt.SheetHandler.ParsedRow;

public class ExcelReaderTest {

	@Test
	public void readsEveryRowAndCellOfTheSheet() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			XSSFSheet sheet = wb.createSheet("bill");
			sheet.createRow(0).createCell(0).setCellValue("单据 # demo_bill");
			// Row 1 is never created. Three rows are collected, so a missing row produces no
			// callback. The keys row is second in the list yet reports row number 2, its position
			// in the sheet.
			XSSFRow keys = sheet.createRow(2);
			keys.createCell(0).setCellValue("billno");
			keys.createCell(1).setCellValue("amount");
			XSSFRow data = sheet.createRow(3);
			data.createCell(0).setCellValue("B-001");
			data.createCell(1).setCellValue(12.5);
			wb.write(out);
		}
		List<ParsedRow> rows = new ArrayList<>();
		SheetHandler handler = new SheetHandler() {
			@Override
			public void handleRow(ParsedRow row) {
				rows.add(row);
			}
		};

		new ExcelReader().read(new ByteArrayInputStream(out.toByteArray()), handler, true);

		assertEquals(3, rows.size());
		assertEquals("单据 # demo_bill", rows.get(0).get(0));
		assertEquals(2, rows.get(1).getRowNum());
		assertEquals("amount", rows.get(1).get(1));
		assertEquals("B-001", rows.get(2).get(0));
		// Only the prefix of the numeric cell's text is checked, so trailing digits from
		// formatting the double still pass.
		assertTrue(rows.get(2).get(1).startsWith("12.5"));
	}
}
