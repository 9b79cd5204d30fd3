/*
 * Tests the entry import launched from an open bill, end to end. Each test builds an xlsx workbook
 * in memory and uploads it to the attachment file service. It then opens the bill and drives the
 * import dialogs through runImport, which polls the progress bar and then waits for the logger the
 * worker leaves in the bill's page cache before it takes the result page. Assertions read the
 * bill's entry rows, the per-entry counts on the result page and, for failures, the exported error
 * workbook read back by readFile. The last test calls ImportEntryEntityMapping directly with
 * hand-built ParsedRow lines.
 */
package kd.bos.form.plugin.importentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.importentry.resolving.ImportEntryEntityMapping;
import kd.bos.impt.SheetHandler.ParsedRow;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;

/**
 * Imports rows from an Excel file into the entries of an open bill: operation ImportEntry, the
 * upload page, the progress page and the result page.
 */
public class ImportEntryTest {

	/**
	 * Builds a new object of the entity, sets its fields from alternating key and value arguments,
	 * saves it and returns its primary key. The arguments must come in pairs; an odd count fails
	 * at keyValues[i + 1] with ArrayIndexOutOfBoundsException.
	 */
	static Object save(String entity, Object... keyValues) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], keyValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj.getPkValue();
	}

	/**
	 * A file in the entry template layout: one sheet a given entry (row 0 "caption # key", row 1
	 * #SetNULL, rows 2-3 names and keys, data from row 4), and the "table" sheet naming the bill
	 * and the count of match ids of entryentity.
	 */
	static String upload(int matchIdRows, Object[][]... sheets) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			for (int s = 0; s < sheets.length; s++) {
				// Sheets are named sheet0, sheet1 and so on. The entry each sheet targets comes
				// from the "caption # key" text in its row 0, not from the sheet name.
				Sheet sheet = wb.createSheet("sheet" + s);
				for (int r = 0; r < sheets[s].length; r++) {
					write(sheet, r, sheets[s][r]);
				}
			}
			// The "table" sheet is created after the data sheets, so it is always the last sheet.
			// Its row 1 carries the match id count as text, so upload(2, ...) writes "2".
			Sheet table = wb.createSheet("table");
			write(table, 0, "单据体引入测试单#entrytest_bill");
			write(table, 1, "entryentity_$matchid$", String.valueOf(matchIdRows));
			wb.write(out);
		}
		// The nanoTime suffix gives each upload its own name and path, so files from different
		// tests do not collide.
		String name = "entry" + System.nanoTime() + ".xlsx";
		return FileServiceFactory.getAttachmentFileService()
				.upload(new FileItem(name, "/test/" + name, new ByteArrayInputStream(out.toByteArray())));
	}

	/**
	 * Creates row r even when no cells are given, so {} yields an empty row. A Number becomes a
	 * numeric cell through doubleValue, so 10 is stored as 10.0. Any other non-null value is
	 * written as its toString text. A null leaves its cell uncreated, which is how {null, null,
	 * null, "L2", 6} leaves the head columns blank.
	 */
	static void write(Sheet sheet, int r, Object... cells) {
		Row row = sheet.createRow(r);
		for (int c = 0; c < cells.length; c++) {
			if (cells[c] instanceof Number) {
				row.createCell(c).setCellValue(((Number) cells[c]).doubleValue());
			} else if (cells[c] != null) {
				row.createCell(c).setCellValue(cells[c].toString());
			}
		}
	}

	/**
	 * A null pkId opens a new, unsaved bill; a stored key opens that bill.
	 */
	static FormView openBill(Object pkId) {
		BillShowParameter p = new BillShowParameter();
		p.setFormId("entrytest_bill");
		p.setPkId(pkId);
		return FormView.open(p);
	}

	/** Runs the operation, uploads the file, clicks OK and polls the progress to the result page. */
	static FormView runImport(FormView bill, String url, String importType) throws Exception {
		// The steps follow the dialogs: the operation opens the start page, then the import type,
		// the file and OK are set on it, and OK opens the progress page as its child.
		bill.invokeOperation("importentry");
		FormView start = bill.getChild("bos_importentry_start");
		start.getModel().setValue("import_type", importType);
		start.upload("buttonap", url);
		start.click("btnok");
		FormView importing = start.getChild("bos_entryimporting");
		// Both wait loops share one 20-second deadline, so a stalled import ends the loops and the
		// test fails on its assertions instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (importing.progressTick("progressbarap") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// the worker leaves its logger on the bill right after the bar reached 100
		while (bill.getPageCache().get("Cached_Import_Entry_Logger_DATA") == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// The result page is opened as a child of the progress page, not of the bill.
		return importing.getChild("bos_import_entry_result");
	}

	/** Entry name -> {succeeded, failed} as the result page shows them. */
	static Map<String, List<Object>> counts(FormView result) {
		// Keyed by entry name, so two result rows with the same name would keep only the last.
		// Each value prints as "[succeeded, failed]", which the tests compare as text.
		Map<String, List<Object>> counts = new HashMap<>();
		DynamicObjectCollection rows = result.getModel().getEntryEntity("result_entryentity");
		for (DynamicObject row : rows) {
			List<Object> c = new ArrayList<>();
			c.add(row.get("success_rows"));
			c.add(row.get("fail_rows"));
			counts.put(row.getString("entryname"), c);
		}
		return counts;
	}

	/** The non-empty rows of the first sheet of a file the url names, cell texts in order. */
	static List<List<String>> readFile(String url) throws Exception {
		// Iterating a POI row visits only cells that exist, so blank cells are skipped and the
		// later texts move left. A row with no cells is not added.
		List<List<String>> rows = new ArrayList<>();
		DataFormatter f = new DataFormatter();
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(FilePathUtil.dealPath(url, null));
				XSSFWorkbook wb = new XSSFWorkbook(in)) {
			for (Row row : wb.getSheetAt(0)) {
				List<String> cells = new ArrayList<>();
				row.forEach(c -> cells.add(f.formatCellValue(c)));
				if (!cells.isEmpty()) {
					rows.add(cells);
				}
			}
		}
		return rows;
	}

	@Test
	public void importsRowsIntoTheOpenBillsEntry() throws Exception {
		// Stores E8M01 so the material.number column resolves for the 螺丝 and 螺母 rows. E8NOPE is
		// never stored, so the 垫圈 row fails.
		Object m1 = save("apitest_customer", "number", "E8M01", "name", "八号物料");
		FormView bill = openBill(null);
		// One row already in the entry shows that the "new" import type appends after existing
		// rows rather than replacing them.
		bill.getModel().createNewEntryRow("entryentity");
		bill.getModel().setValue("itemname", "原有行", 0);
		// The row holding only L2 and 6 continues the 螺丝 row as its second lot. The 弹簧 row has no
		// material and still imports.
		String url = upload(0, new Object[][] {
				{"明细 # entryentity"}, {"#SetNULL"},
				{"*物料名称", "数量", "物料.编码", "批号", "批量"},
				{"itemname", "qty", "material.number", "lotno", "lotqty"},
				{"螺丝", 10, "E8M01", "L1", 5},
				{null, null, null, "L2", 6},
				{"垫圈", 3, "E8NOPE"},
				{"螺母", 20, "E8M01"},
				{"弹簧", 4}},
				// TestBeforeImportEntryPlugin, a plug-in of the bill, drops the rows of entryentity11
				new Object[][] {{"附表 # entryentity11"}, {}, {"说明"}, {"note11"}, {"不引入"}});

		FormView result = runImport(bill, url, "new");

		DynamicObjectCollection rows = bill.getModel().getEntryEntity("entryentity");
		// Four rows: the original one plus 螺丝, 螺母 and 弹簧; 垫圈 fails on its unknown material.
		assertEquals(4, rows.size());
		assertEquals("原有行", rows.get(0).getString("itemname"));
		assertEquals("螺丝", rows.get(1).getString("itemname"));
		assertEquals(10, rows.get(1).getInt("qty"));
		assertEquals(m1, rows.get(1).getDynamicObject("material").getPkValue());
		DynamicObjectCollection lots = rows.get(1).getDynamicObjectCollection("subentryentity");
		assertEquals(2, lots.size());
		assertEquals("L2", lots.get(1).getString("lotno"));
		assertEquals(6, lots.get(1).getInt("lotqty"));
		assertEquals("螺母", rows.get(2).getString("itemname"));
		assertEquals("弹簧", rows.get(3).getString("itemname"));
		assertEquals(0, bill.getModel().getEntryEntity("entryentity11").size());

		// [3, 1] means three rows imported and one failed for the entry whose caption is 明细. The
		// full map is passed as the failure message.
		assertEquals("[3, 1]", String.valueOf(counts(result).get("明细")), String.valueOf(counts(result)));
		// the logger left on the bill carries the counts summed over the entries
		ImportLogger cached = JSON.parseObject(bill.getPageCache().get("Cached_Import_Entry_Logger_DATA"), ImportLogger.class);
		// One failure in total, so the entryentity11 rows dropped by the plug-in are not counted
		// as failed.
		assertEquals(1, cached.getFailed());
		result.click("exporterrmsg");
		String download = result.getActions().get(0);
		assertTrue(download.startsWith("download ") && download.contains(".xlsx"), download);
		// The path starts one character after the "download " prefix and stops before the "&a=t"
		// tail.
		List<List<String>> failed = readFile(download.substring("download ".length() + 1, download.indexOf("&a=t")));
		// Five non-empty rows: the four template header rows, then the failed row. Its column 0
		// holds the message naming E8NOPE and its column 1 the item name.
		assertEquals(5, failed.size(), failed.toString());
		assertEquals("垫圈", failed.get(4).get(1), failed.toString());
		assertTrue(failed.get(4).get(0).contains("E8NOPE"), failed.toString());

		// continue: the operation runs again on the bill
		result.click("btnok");
		// Two showForm messages: one from the first importentry call and one from the continue
		// button.
		assertEquals(2, bill.getMessages().stream().filter(m -> m.equals("showForm bos_importentry_start")).count());
	}

	@Test
	public void overrideUpdatesTheRowOfTheMatchIdAndReportsAnUnknownOne() throws Exception {
		// The bill is saved with two rows so that each row has a stored id the file can match.
		DynamicObject stored = BusinessDataServiceHelper.newDynamicObject("entrytest_bill");
		stored.set("billno", "E8B01");
		DynamicObjectCollection entries = stored.getDynamicObjectCollection("entryentity");
		for (String name : new String[] {"甲", "乙"}) {
			DynamicObject row = entries.addNew();
			row.set("itemname", name);
			row.set("qty", 1);
		}
		SaveServiceHelper.save(new DynamicObject[] { stored });
		FormView bill = openBill(stored.getPkValue());
		// The id of the second row, 乙, goes into the file's match id column.
		Object rowId = bill.getModel().getEntryEntity("entryentity").get(1).getPkValue();
		String url = upload(2, new Object[][] {
				{"明细 # entryentity"}, {}, {"匹配id", "物料名称", "数量"}, {"entryentity_id", "itemname", "qty"},
				{rowId, "乙改", 22},
				{987654321, "无此行", 5}});

		FormView result = runImport(bill, url, "override");

		DynamicObjectCollection rows = bill.getModel().getEntryEntity("entryentity");
		assertEquals(2, rows.size());
		assertEquals("甲", rows.get(0).getString("itemname"));
		assertEquals(rowId, rows.get(1).getPkValue());
		assertEquals("乙改", rows.get(1).getString("itemname"));
		assertEquals(22, rows.get(1).getInt("qty"));
		assertEquals("[1, 1]", String.valueOf(counts(result).get("明细")));
	}

	@Test
	public void refusesAListAndASheetNamingAnEntryTheBillLacks() throws Exception {
		// The operation is refused on a list, so no start page opens.
		ListView list = ListView.open("entrytest_bill");
		list.invokeOperation("importentry");
		assertTrue(list.getMessages().contains("error: 列表不支持该操作。"), list.getMessages().toString());
		assertNull(list.getChild("bos_importentry_start"));

		FormView bill = openBill(null);
		bill.invokeOperation("importentry");
		FormView start = bill.getChild("bos_importentry_start");
		// The sheet names otherentry, which the bill lacks. The error is raised on upload:
		// filepath is cleared and no progress page opens.
		String url = upload(0, new Object[][] {{"别的 # otherentry"}, {}, {"物料名称"}, {"itemname"}, {"螺丝"}});

		start.upload("buttonap", url);

		assertTrue(start.getMessages().contains("error: 数据模板sheet工作表中不存在匹配的单据体。"), start.getMessages().toString());
		assertEquals("", start.getModel().getValue("filepath"));
		assertNull(start.getChild("bos_entryimporting"));
	}

	@Test
	public void mappingGroupsSubEntryLinesUnderTheirEntryRow() {
		EntryType entryType = (EntryType) EntityMetadataCache.getDataEntityType("entrytest_bill").getAllEntities()
				.get("entryentity");
		// Display names and field keys by column index. In the assertions, the "*" prefix marks
		// itemname as must-input and is dropped from its display name. entryentity_id becomes
		// $matchid$ and material.number becomes material. subentryentity_id and lotno go to the
		// sub-entry. nofield appears nowhere.
		Map<Integer, String> names = row("匹配id", "*物料名称", "物料.编码", "子匹配id", "批号", "未知");
		Map<Integer, String> keys = row("entryentity_id", "itemname", "material.number", "subentryentity_id", "lotno", "nofield");
		ImportEntryEntityMapping mapping = ImportEntryEntityMapping.createMapping(entryType,
				ImportEntryEntityMapping.getEntityPropertyNames(names, keys), new HashMap<>());

		assertEquals("[$matchid$, itemname, material]", mapping.getCols().keySet().toString());
		assertTrue(mapping.getCols().get("itemname").isMustInput());
		assertEquals("物料名称", mapping.getCols().get("itemname").getDisplayName());
		assertEquals("[$matchid$, lotno]", mapping.getSubEntries().get("subentryentity").getCols().keySet().toString());

		List<ParsedRow> lines = new ArrayList<>();
		lines.add(parsed(4, row("11", "螺丝", "M1", "21", "L1", "x")));
		lines.add(parsed(5, row("11", "螺丝", "M1", "22", "L2")));
		lines.add(parsed(6, row(null, null, null, null, "L3")));
		lines.add(parsed(7, row(null, "螺母", "M2")));
		assertTrue(mapping.isSameEntryRow(lines.get(0), lines.get(1).getData(), 5));
		assertTrue(mapping.isSameEntryRow(lines.get(1), lines.get(2).getData(), 6));
		assertFalse(mapping.isSameEntryRow(lines.get(2), lines.get(3).getData(), 7));

		JSONObject record = new JSONObject();
		for (int i = 0; i < 3; i++) {
			mapping.push(i == 0 ? null : lines.get(i - 1), lines.get(i).getData(), record, 4 + i, null);
		}
		assertEquals(4, record.get("rowNum"));
		assertEquals("11", record.get("$matchid$"));
		assertEquals("螺丝", record.get("itemname"));
		assertEquals("M1", record.getJSONObject("material").get("number"));
		assertEquals("number", record.getJSONObject("material").get("importprop"));
		JSONArray lots = record.getJSONArray("subentryentity");
		assertEquals(3, lots.size());
		// The first lot takes rowNum 4 from its line. The "x" under the unknown column is absent.
		assertEquals(JSONObject.parseObject("{'rowNum':4,'$matchid$':'21','lotno':'L1'}"), lots.getJSONObject(0));
		assertEquals(5, lots.getJSONObject(1).get("rowNum"));
		assertEquals("L3", lots.getJSONObject(2).get("lotno"));
		assertFalse(lots.getJSONObject(2).containsKey("$matchid$"));
	}

	/**
	 * Null cells are left out, so the map holds only filled columns, keyed by zero-based column
	 * index.
	 */
	static Map<Integer, String> row(String... cells) {
		Map<Integer, String> row = new HashMap<>();
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] != null) {
				row.put(i, cells[i]);
			}
		}
		return row;
	}

	/**
	 * Builds a parsed line with the given row number and copies the cells into its data map.
	 */
	static ParsedRow parsed(int rowNum, Map<Integer, String> data) {
		ParsedRow row = new ParsedRow();
		row.setRowNum(rowNum);
		row.getData().putAll(data);
		return row;
	}
}
