/*
 * Drives the older import paths of the test bills end to end, from uploaded workbooks to the bills
 * stored. The dialog tests open the older dialog from a list, upload a file, click OK, then wait
 * on the scheduled task whose id the list keeps in its page cache. The progress-page tests open
 * those pages directly and tick their progress bars until done. The encoded-file tests switch on
 * the decoding extension through a system property and clear it in finally so later tests read
 * plain files. Every test ends by reading the stored bills or the error workbook that the import
 * logger points to.
 */
package kd.bos.mvc.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.impt.AmountCheckImportPlugin;
import kd.bos.impt.Xlsx;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionImpl;

/**
 * The older import paths on the test bill oldimp_bill: the older import dialog with its scheduled
 * task, the older progress pages, the Excel reader of an entity, and the file-decoding extension.
 */
public class OlderImportPathsTest {

	/**
	 * Bill form id shared by the tests and helpers; the sub-entry test alone imports into another
	 * form.
	 */
	static final String ENTITY = "oldimp_bill";
	/** Head of the older template: entity row, free row, "caption # field" row. */
	static final Object[][] OLD_HEAD = {{"旧引入测试单 # " + ENTITY, null, null, "明细 # entryentity"}, {"说明"},
			{"*单据编号 # billno", "文本 # textfield", "金额 # amount", "物料名称 # itemname", "数量 # qty"}};
	/** Head of the current template: entity row, keyword row, keys, names. */
	static final Object[][] HEAD = {{"旧引入测试单 # " + ENTITY, null, null, "明细 # entryentity"}, {"引入模板"},
			{"billno", "textfield", "amount", "itemname", "qty"}, {"单据编号", "文本", "金额", "物料名称", "数量"}};

	/**
	 * Runs once before any test; the property is never cleared, so it holds for every import in
	 * this class.
	 */
	@BeforeAll
	static void fastSave() {
		System.setProperty("IMPORT_FAST", "true");
	}

	/**
	 * Error file columns sit one to the right of the template's because column 0 holds the
	 * message, so cell 2 is the text field.
	 */
	@Test
	void olderDialogRunsTheScheduledTaskAndWritesTheFailedRows() throws Exception {
		// The null row leaves a blank sheet row, so with three head rows the bills sit on sheet
		// rows 4, 5 (entry row of OLD101), 7 and 8, which gives the row numbers the logger text
		// expects.
		String url = upload("old.xlsx", xlsx(OLD_HEAD,
				new Object[] {"OLD101", "一", 10, "螺丝", 1},
				new Object[] {null, null, null, "螺母", 2},
				null,
				new Object[] {null, "缺编号", 5, "垫圈", 1},
				new Object[] {"OLD102", "金额错", "abc", "弹簧", 1},
				new Object[] {"OLD103", "三", 30, "螺栓", 3}));
		ListView list = ListView.open(ENTITY);
		FormView dialog = openOlderDialog(list, new FormShowParameter());
		dialog.upload("attachmentpanelap", url);
		dialog.click("btnok");

		// The dialog's OK puts the scheduled task's id into the list's page cache; the task and
		// its progress cache entry are found through it.
		String taskId = list.getPageCache().get(AbstractListView.IMPORT_TASK_ID);
		JSONObject data = taskData(taskId);
		assertEquals(Boolean.TRUE, data.get("complete"));
		ImportLogger logger = firstLogger(data);
		assertTrue(logger.toString().startsWith("第7行：数据行或分录行存在必录项未录入。\n第8行："), logger.toString());
		Map<?, ?> progress = AppCache.get("bos").get("import-" + taskId, Map.class);
		// Four bills are counted (OLD101, the one without number, OLD102, OLD103) and two of them
		// fail, at full progress.
		assertEquals("100 4 2", progress.get("progress") + " " + progress.get("total") + " " + progress.get("failed"));

		assertEquals("[OLD101 一 [螺丝 1, 螺母 2], OLD103 三 [螺栓 3]]", stored("OLD1"));
		List<String> failedRows = new ArrayList<>();
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(logger.getErrFile());
				Workbook book = new XSSFWorkbook(in)) {
			for (Row row : book.getSheetAt(0)) {
				// Rows 0 to 2 copy the template head, so only later rows are failed bills.
				if (row.getRowNum() > 2) {
					failedRows.add(row.getCell(2).getStringCellValue() + ": " + row.getCell(0).getStringCellValue().trim());
				}
			}
		}
		assertEquals(2, failedRows.size(), failedRows.toString());
		assertEquals("缺编号: 数据行或分录行存在必录项未录入。", failedRows.get(0));
		assertEquals("金额错: 数值字段“金额”格式不正确：abc", failedRows.get(1));
	}

	/**
	 * The second failed row carries the same message as the first, so its message cell refers back
	 * to the first failed row's sheet row instead of repeating the text.
	 */
	@Test
	void aFailedRowWithTheMessageOfAnEarlierOneNamesItsRow() throws Exception {
		String url = upload("same.xlsx", xlsx(OLD_HEAD,
				new Object[] {null, "缺编号一", 5, "垫圈", 1},
				new Object[] {null, "缺编号二", 6, "弹簧", 2}));
		ListView list = ListView.open(ENTITY);
		FormView dialog = openOlderDialog(list, new FormShowParameter());
		dialog.upload("attachmentpanelap", url);
		dialog.click("btnok");
		ImportLogger logger = firstLogger(taskData(list.getPageCache().get(AbstractListView.IMPORT_TASK_ID)));
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(logger.getErrFile());
				Workbook book = new XSSFWorkbook(in)) {
			assertEquals("缺编号一", book.getSheetAt(0).getRow(3).getCell(2).getStringCellValue());
			// Row index 3 of the error file is sheet row 4, the row that the back-reference names.
			assertEquals("同第4行", book.getSheetAt(0).getRow(4).getCell(0).getStringCellValue().trim());
		}
	}

	/**
	 * The first plug-in saves the bill and returns its pk; exactly one stored OLD701 shows that
	 * the later save step does not save that bill a second time.
	 */
	@Test
	void aBillThatAnEarlierPluginSavedIsNotSavedAgain() throws Exception {
		String url = upload("plugins.xlsx", xlsx(OLD_HEAD, new Object[] {"OLD701", "一", 10, "螺丝", 1}));
		ListView list = ListView.open(ENTITY);
		FormShowParameter p = new FormShowParameter();
		List<Map<String, Object>> plugins = new ArrayList<>();
		for (Class<?> plugin : new Class<?>[] {SelfSavingImportPlugin.class, AmountCheckImportPlugin.class}) {
			Map<String, Object> entry = new HashMap<>();
			entry.put("ClassName", plugin.getName());
			entry.put("Enabled", true);
			plugins.add(entry);
		}
		// Each entry names a plug-in class and enables it, in the order they are listed.
		p.setCustomParam("plugins", plugins);
		FormView dialog = openOlderDialog(list, p);
		dialog.upload("attachmentpanelap", url);
		dialog.click("btnok");
		taskData(list.getPageCache().get(AbstractListView.IMPORT_TASK_ID));
		assertEquals(1, BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[] {new QFilter("billno", "=", "OLD701")}).length);
	}

	/**
	 * OLD802 has no entry columns filled, so the test checks that the sub-entry row of OLD803 is
	 * not attached to OLD802's bill.
	 */
	@Test
	void aSubEntryRowStaysWithTheBillOfItsEntryRow() throws Exception {
		Object[][] head = {{"引入测试单 # imptest_bill", null, "明细 # entryentity", "子明细 # subentryentity"}, {"说明"},
				{"*单据编号 # billno", "文本 # textfield", "分录文本 # entry_textfield", "子分录文本 # subentry_textfield"}};
		String url = upload("sub.xlsx", xlsx(head,
				new Object[] {"OLD801", "一", "甲", "甲1"},
				new Object[] {"OLD802", "二"},
				new Object[] {"OLD803", "三", "丙", "丙1"}));
		ListView list = ListView.open("imptest_bill");
		FormView dialog = openOlderDialog(list, new FormShowParameter());
		dialog.upload("attachmentpanelap", url);
		dialog.click("btnok");
		taskData(list.getPageCache().get(AbstractListView.IMPORT_TASK_ID));
		Map<String, List<String>> bills = new TreeMap<>();
		for (DynamicObject bill : BusinessDataServiceHelper.load("imptest_bill", "id",
				new QFilter[] {new QFilter("billno", "like", "OLD8%")})) {
			List<String> rows = new ArrayList<>();
			for (DynamicObject row : (DynamicObjectCollection) bill.getDynamicObjectCollection("entryentity")) {
				List<String> subRows = new ArrayList<>();
				row.getDynamicObjectCollection("subentryentity").forEach(sub -> subRows.add(sub.getString("subentry_textfield")));
				rows.add(row.getString("entry_textfield") + " " + subRows);
			}
			bills.put(bill.getString("billno"), rows);
		}
		// The TreeMap sorts the bills by number so the string is stable; OLD802 keeps an empty
		// entry list.
		assertEquals("{OLD801=[甲 [甲1]], OLD802=[], OLD803=[丙 [丙1]]}", bills.toString());
	}

	/** An import plug-in that saves the bill itself, with its number only. */
	public static class SelfSavingImportPlugin extends AmountCheckImportPlugin {
		@Override
		public List<Object> importData(JSONObject data, JSONObject option, List<ImportLogger.ImportLog> logs) {
			DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			bill.set("billno", data.getString("billno"));
			SaveServiceHelper.save(new DynamicObject[] {bill});
			return new ArrayList<>(Collections.singletonList(bill.getPkValue()));
		}
	}

	/**
	 * A file given in PreInsFiles shows in the dialog's entry grid, and clicking its row starts
	 * the import without an upload.
	 */
	@Test
	void presetEncodedFileImportsAtItsRowClick() throws Exception {
		byte[] file = xlsx(OLD_HEAD,
				new Object[] {"OLD601", "一", 10, "螺丝", 1},
				new Object[] {"OLD602", "金额错", "abc", "弹簧", 1});
		// XORs every byte with 0x63; the main-dialog test checks that its downloaded encoded file
		// differs from the plain one by the same XOR on its first byte.
		for (int i = 0; i < file.length; i++) {
			file[i] ^= 0x63;
		}
		String url = upload("preset.xlsx", file);
		ListView list = ListView.open(ENTITY);
		FormShowParameter p = new FormShowParameter();
		Map<String, Object> preset = new HashMap<>();
		preset.put("url", url);
		p.setCustomParam("PreInsFiles", Collections.singletonList(preset));
		FormView dialog = openOlderDialog(list, p);
		assertEquals("preset.xlsx", dialog.getModel().getValue("filename", 0));
		// Set only after the dialog opened and cleared in finally, so the extension decodes just
		// this import.
		System.setProperty("file.import.ext.impl.classname", FileImportExtensionImpl.class.getName());
		try {
			((EntryGrid) dialog.getControl("entryentity")).rowClick(0);
			ImportLogger logger = firstLogger(taskData(list.getPageCache().get(AbstractListView.IMPORT_TASK_ID)));
			try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(logger.getErrFile());
					Workbook book = new XSSFWorkbook(in)) {
				assertEquals("OLD602", book.getSheetAt(0).getRow(3).getCell(1).getStringCellValue());
				// Three head rows plus one failed row (OLD602) give a last row index of 3; billno
				// is at cell 1 after the message column.
				assertEquals(3, book.getSheetAt(0).getLastRowNum());
			}
		} finally {
			System.clearProperty("file.import.ext.impl.classname");
		}
		assertEquals("[OLD601 一 [螺丝 1]]", stored("OLD6"));
	}

	/**
	 * HEAD has four head rows, so here the error file's first failed row is index 4.
	 */
	@Test
	void progressPageImportsAnEncodedFileAndShowsTheCounts() throws Exception {
		byte[] file = xlsx(HEAD,
				new Object[] {"OLD201", "一", 10, "螺丝", 1},
				new Object[] {null, null, null, "螺母", 2},
				new Object[] {"OLD202", "金额错", "abc", "弹簧", 1},
				new Object[] {"OLD203", "三", 30, "螺栓", 3});
		for (int i = 0; i < file.length; i++) {
			file[i] ^= 0x63;
		}
		// The page gets the file as the Url parameter instead of through a dialog.
		FormShowParameter p = progressPage("bos_importprogress");
		p.setCustomParam("Url", upload("progress.xlsx", file));
		System.setProperty("file.import.ext.impl.classname", FileImportExtensionImpl.class.getName());
		try {
			FormView page = FormView.open(p);
			tickToTheEnd(page);
			// Two bills are saved (OLD201 with its entry row, OLD203) and one fails (OLD202).
			assertEquals("2 1", ((Label) page.getControl("count1")).getText() + " " + ((Label) page.getControl("count2")).getText());
			page.click("btnok");
			// The last action is "download " followed by a JSON string literal; wrapping it in
			// brackets lets parseArray unquote it, and removing "&a=t" leaves the path the file
			// service reads.
			String download = page.getActions().get(page.getActions().size() - 1);
			try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(
					JSON.parseArray("[" + download.substring("download ".length()) + "]").getString(0).replace("&a=t", ""));
					Workbook book = new XSSFWorkbook(in)) {
				assertEquals("OLD202", book.getSheetAt(0).getRow(4).getCell(1).getStringCellValue());
				assertEquals(4, book.getSheetAt(0).getLastRowNum());
			}
		} finally {
			System.clearProperty("file.import.ext.impl.classname");
		}
		assertEquals("[OLD201 一 [螺丝 1, 螺母 2], OLD203 三 [螺栓 3]]", stored("OLD2"));
	}

	/**
	 * The batch page imports each url in Urls and lists one complete row per file with its saved
	 * and failed counts.
	 */
	@Test
	void batchProgressPageCompletesEveryFile() throws Exception {
		String first = upload("first.xlsx", xlsx(HEAD,
				new Object[] {"OLD301", "一", 10, "螺丝", 1},
				new Object[] {"OLD302", "金额错", "abc", "弹簧", 1}));
		String second = upload("second.xlsx", xlsx(HEAD,
				new Object[] {"OLD303", "三", 30, "螺栓", 3},
				new Object[] {"OLD304", "四", 40, "垫圈", 4}));
		FormShowParameter p = progressPage("bos_importprogressbatch");
		p.setCustomParam("Urls", Arrays.asList(first, second));
		FormView page = FormView.open(p);
		tickToTheEnd(page);
		List<String> complete = new ArrayList<>();
		for (DynamicObject row : page.getModel().getEntryEntity("completeentry")) {
			complete.add(row.getString("completename") + " " + row.getInt("succeed") + " " + row.getInt("failed"));
		}
		assertEquals("[first.xlsx 1 1, second.xlsx 2 0]", complete.toString());
		page.click("btnok");
		// The single action shows that both files' failures come out as one download.
		assertEquals(1, page.getActions().size(), page.getActions().toString());
		String download = page.getActions().get(0);
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(
				JSON.parseArray("[" + download.substring("download ".length()) + "]").getString(0).replace("&a=t", ""));
				Workbook book = new XSSFWorkbook(in)) {
			assertEquals("OLD302", book.getSheetAt(0).getRow(4).getCell(1).getStringCellValue());
		}
		assertEquals("[OLD301 一 [螺丝 1], OLD303 三 [螺栓 3], OLD304 四 [垫圈 4]]", stored("OLD3"));
	}

	/**
	 * Reads the sheet without any dialog: endRow finds where the bill that starts at row j ends,
	 * and read fills one JSON bill from those rows.
	 */
	@Test
	void readerTurnsAnEntitySheetIntoBills() throws Exception {
		try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx(OLD_HEAD,
				new Object[] {"OLD401", "一", 10, "螺丝", 1},
				null,
				new Object[] {null, null, null, "螺母", 2},
				new Object[] {null, "缺编号", 5, "垫圈", 1},
				new Object[] {"OLD402", "二", null, "弹簧", 4})))) {
			XSSFSheet sheet = book.getSheetAt(0);
			// The reader takes its field layout from the entity metadata, and init reads the
			// sheet's head before any bill is read.
			ImportDataReader reader = ImportDataReader.parse((MainEntityType) EntityMetadataCache.getDataEntityType(ENTITY));
			reader.init(sheet, true);
			List<String> bills = new ArrayList<>();
			// j starts at 3, the first row after OLD_HEAD, and jumps to end, so each bill's blank
			// and entry rows are read once with it.
			for (int j = 3, last = sheet.getLastRowNum(), end; j <= last; j = end) {
				end = reader.endRow(sheet, j, last + 1);
				// An ordered JSONObject keeps fields in the order they are put, which the string
				// comparison below relies on.
				JSONObject bill = new JSONObject(true);
				int count = reader.read(sheet, j, end, bill);
				bills.add(count + " " + bill.toJSONString());
			}
			// Amount is read as a number and qty as text; OLD402's empty amount is left out, and
			// the bill without a number comes with a negative count.
			assertEquals("[3 {\"entryentity\":[{\"itemname\":\"螺丝\",\"qty\":\"1\"},{\"itemname\":\"螺母\",\"qty\":\"2\"}],"
					+ "\"billno\":\"OLD401\",\"textfield\":\"一\",\"amount\":10.0}, "
					+ "-2 {\"entryentity\":[{\"itemname\":\"垫圈\",\"qty\":\"1\"}],\"textfield\":\"缺编号\",\"amount\":5.0}, "
					+ "2 {\"entryentity\":[{\"itemname\":\"弹簧\",\"qty\":\"4\"}],\"billno\":\"OLD402\",\"textfield\":\"二\"}]",
					bills.toString());
		}
	}

	/**
	 * The plain file uploaded on the list's toolbar comes back as an encoded file, which then goes
	 * through the main import dialog.
	 */
	@Test
	void encodedFileImportsThroughTheMainDialog() throws Exception {
		byte[] plain = xlsx(HEAD,
				new Object[] {"OLD501", "一", 10, "螺丝", 1},
				new Object[] {"OLD502", "金额错", "abc", "弹簧", 1});
		ListView list = ListView.open(ENTITY);
		list.upload("toolbarap", upload("plain.xlsx", plain));
		List<String> messages = list.getMessages();
		assertTrue(messages.contains("success: success"), messages.toString());
		// The download path is read from the second-to-last message, since the expected success
		// message follows it.
		String download = messages.get(messages.size() - 2).substring("download: ".length());
		assertTrue(download.endsWith("encodeFile.xlsx"), download);
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(download)) {
			for (int b; (b = in.read()) != -1;) {
				encoded.write(b);
			}
		}
		// Same length and the first byte XORed with 0x63 show the download is the encoded form of
		// the plain file.
		assertEquals(plain.length, encoded.size());
		assertEquals(plain[0] ^ 0x63, encoded.toByteArray()[0]);

		System.setProperty("file.import.ext.impl.classname", FileImportExtensionImpl.class.getName());
		try {
			// The operation opens the start form as a child of the list, and its OK opens the
			// importing form as a child of the start form.
			list.invokeOperation("importdata");
			FormView start = list.getChild("bos_importstart");
			start.upload("btnupload", upload("encoded.xlsx", encoded.toByteArray()));
			start.click("btnok");
			FormView importing = start.getChild("bos_importing");
			tickToTheEnd(importing);
			assertEquals("1 1", ((Label) importing.getControl("success")).getText() + " " + ((Label) importing.getControl("failed")).getText());
			// The importing page keeps the id of its import log bill; the logger is read from that
			// bill's data rather than from a task.
			DynamicObject log = BusinessDataServiceHelper.loadSingle(importing.getPageCache().get("IMPORT_PROGRESS_ID"), "bos_importlog");
			ImportLogger logger = firstLogger(JSON.parseObject(log.getString("data")));
			try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(logger.getErrFile());
					Workbook book = new XSSFWorkbook(in)) {
				assertEquals("OLD502", book.getSheetAt(0).getRow(4).getCell(1).getStringCellValue());
				assertEquals(4, book.getSheetAt(0).getLastRowNum());
			}
		} finally {
			System.clearProperty("file.import.ext.impl.classname");
		}
		assertEquals("[OLD501 一 [螺丝 1]]", stored("OLD5"));
	}

	/** Opens the older import dialog of the list's entity from the list, as a list's opener does. */
	private static FormView openOlderDialog(ListView list, FormShowParameter p) {
		p.setFormId("bos_import");
		p.setCustomParam("BillFormId", list.getBillFormId());
		list.showForm(p);
		return list.getChild("bos_import");
	}

	/** The data of the scheduled task once it has ended. */
	private static JSONObject taskData(String taskId) throws InterruptedException {
		TaskInfo task = ScheduleServiceHelper.queryTask(taskId);
		long end = System.currentTimeMillis() + 30000;
		while (!task.isTaskEnd() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return JSON.parseObject(task.getData());
	}

	/** The logger of the (first) file in the "info" of a task's or import log's data. */
	private static ImportLogger firstLogger(JSONObject data) {
		return JSON.parseObject(JSON.toJSONString(data.getJSONObject("info").values().iterator().next()), ImportLogger.class);
	}

	/** The older progress page of oldimp_bill, as its opener gives it: form, name, type and save. */
	private static FormShowParameter progressPage(String formId) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		p.setCustomParam("BillFormId", ENTITY);
		p.setCustomParam("BillFormName", "旧引入测试单");
		p.setCustomParam("Type", "new");
		p.setCustomParam("OpSave", "save");
		return p;
	}

	/**
	 * Ticks the page's progress bar every 50 ms until a tick returns false or 30 seconds pass.
	 */
	private static void tickToTheEnd(FormView page) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (page.progressTick("progressbarap") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	/** Bills of oldimp_bill whose number starts with the prefix: "no text [item qty, ...]". */
	private static String stored(String prefix) {
		// Sorted by bill number so tests can compare the result as one string.
		Map<String, String> bills = new TreeMap<>();
		for (DynamicObject bill : BusinessDataServiceHelper.load(ENTITY, "id",
				new QFilter[] {new QFilter("billno", "like", prefix + "%")})) {
			List<String> rows = new ArrayList<>();
			for (DynamicObject row : (DynamicObjectCollection) bill.getDynamicObjectCollection("entryentity")) {
				rows.add(row.getString("itemname") + " " + row.getInt("qty"));
			}
			bills.put(bill.getString("billno"), bill.getString("billno") + " " + bill.getString("textfield") + " " + rows);
		}
		return bills.values().toString();
	}

	/**
	 * A folder named after System.nanoTime keeps same-named uploads from different tests at
	 * different paths.
	 */
	static String upload(String name, byte[] file) {
		return Xlsx.upload(name, "/import/" + System.nanoTime() + "/" + name, file);
	}

	/** An xlsx of the head rows and the data rows; a null data row is left out of the sheet. */
	static byte[] xlsx(Object[][] head, Object[]... data) throws Exception {
		List<Object[]> rows = new ArrayList<>(Arrays.asList(head));
		rows.addAll(Arrays.asList(data));
		return Xlsx.xlsx(rows.toArray(new Object[0][]));
	}
}
