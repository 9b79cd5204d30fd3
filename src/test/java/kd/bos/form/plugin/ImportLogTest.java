/*
 * Runs real imports of implog_bill through the list's import dialog. rows builds a sheet, upload
 * stores it as xlsx, and startImport clicks through bos_importstart to the bos_importing page.
 * untilEnd then drives that page's progress bar to the end, while held stops the import at its
 * first batch. held waits on HeldBatchImportPlugin.HELD, and releasing GO lets that import go on.
 * Results are read from the stored bill count, from files read back with POI, and from the
 * messages and actions of the log bill, the log list and the task centre. import.candeletefile is
 * cleared after every test.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.impt.background.ImportTaskClick;
import kd.bos.impt.Xlsx;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * The importing page's actions, the task centre, the import log bill and the log list, each on an
 * import of implog_bill run first (bills numbered with a prefix of the test).
 */
public class ImportLogTest {

	@BeforeAll
	static void demoData() {
		// Set once before all tests and never cleared.
		System.setProperty("IMPORT_FAST", "true");
		// Customers are created only when L6C1 is missing, so a rerun against the same store makes
		// no duplicates. L6C9 is never created, which makes bill p3 fail.
		if (BusinessDataServiceHelper.load("implog_customer", "id", new QFilter[] { new QFilter("number", "=", "L6C1") }).length == 0) {
			for (String number : new String[] { "L6C1", "L6C2" }) {
				DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("implog_customer");
				customer.set("number", number);
				customer.set("name", number);
				SaveServiceHelper.save(new DynamicObject[] { customer });
			}
		}
	}

	@AfterEach
	void noDeleteSwitch() {
		// Cleared so that tests expecting hidden delete buttons start with the switch off.
		System.clearProperty("import.candeletefile");
	}

	/** Five bills p1..p5 (p1 with 2 entry rows); p3 names no stored customer and p4 has a bad amount. */
	static Object[][] rows(String p, int more) {
		// Rows 0 to 3 are header rows, and bills start at index 4; the entry starts at column 5.
		// Index 5 continues p1's entry, so p4 sits at index 8, sheet row 9, as the log assertion
		// expects. Three bills succeed and two fail.
		List<Object[]> rows = new ArrayList<>(Arrays.asList(new Object[][] {
			{"日志演示单 # implog_bill", null, null, null, null, "明细 # entryentity"},
			{"引入模板"},
			{"billno", "remark", "amount", "bizdate", "customer.number", "itemname", "qty"},
			{"*单据编号", "备注", "金额", "业务日期", "客户.编码", "物料名称", "数量"},
			{p + "1", "一", 100.5, "2024-01-15", "L6C1", "螺丝", 10},
			{null, null, null, null, null, "螺母", 20},
			{p + "2", "二", 200, "2024-02-01", "L6C2", "垫圈", 5},
			{p + "3", "客户不存在", 300, "2024-03-01", "L6C9", "螺栓", 1},
			{p + "4", "金额不是数字", "abc", "2024-03-02", "L6C1", "螺丝", 2},
			{p + "5", "五", 50.25, "2024-04-01", "L6C1", "弹簧", 3}}));
		for (int i = 0; i < more; i++) {
			// The extra bills are all valid, so with more = 400 at most 403 bills can be stored.
			rows.add(new Object[] {p + "x" + i, "多", 1, "2024-05-01", "L6C1", "件", 1});
		}
		return rows.toArray(new Object[0][]);
	}

	/** Puts the rows as an xlsx into the file service and returns its url. */
	static String upload(Object[][] rows, String name) throws Exception {
		// The path under /importlogtest/ is what the file service lookups of the delete test use.
		return Xlsx.upload(name, "/importlogtest/" + name, Xlsx.xlsx(rows));
	}

	/** importdata on the list, the file uploaded and btnok: the importing page (its task not yet dispatched). */
	static FormView startImport(ListView list, Object[][] rows, String name) throws Exception {
		return startImport(list, rows, name, "importdata");
	}

	static FormView startImport(ListView list, Object[][] rows, String name, String operateKey) throws Exception {
		String url = upload(rows, name);
		list.invokeOperation(operateKey);
		FormView start = list.getChild("bos_importstart");
		// The file has to be uploaded before btnok, which opens the importing page as a child of
		// bos_importstart.
		start.upload("btnupload", url);
		start.click("btnok");
		return start.getChild("bos_importing");
	}

	static void untilEnd(FormView importing) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Stops when progressTick returns false or after 20 seconds; a timeout fails nothing here,
		// only the later assertions.
		while (importing.progressTick("progressbarap") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	/** Ticks once (the task is dispatched) and waits until the import holds its first batch. */
	static String held(FormView importing) throws InterruptedException {
		importing.progressTick("progressbarap");
		// HELD is released by the first batch's beforeSave, so once it is acquired the task is
		// running and its first batch is not yet saved.
		assertTrue(HeldBatchImportPlugin.HELD.tryAcquire(20, TimeUnit.SECONDS));
		return importing.getPageCache().get("import_taskid");
	}

	static void untilTaskEnd(String taskId) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Polls the scheduler for at most 20 seconds.
		while (!ScheduleServiceHelper.queryTask(taskId).isTaskEnd() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	/** All cell texts of the first sheet of the xlsx the url names. */
	static String readBack(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
				XSSFWorkbook wb = new XSSFWorkbook(in)) {
			for (Row row : wb.getSheetAt(0)) {
				for (Cell cell : row) {
					// Cells are joined with '|', so the contains checks test text across the whole
					// sheet.
					sb.append(cell.toString()).append('|');
				}
			}
		}
		return sb.toString();
	}

	static String last(List<String> list, String prefix) {
		String found = null;
		for (String s : list) {
			if (s.startsWith(prefix)) {
				// Keeps overwriting, so the result is the last match, or null when none matches;
				// with prefix "" it is the last element.
				found = s.substring(prefix.length());
			}
		}
		return found;
	}

	static int stored(String billNoPrefix) {
		// Counts the stored bills whose number starts with the prefix.
		return BusinessDataServiceHelper.load("implog_bill", "billno",
				new QFilter[] { new QFilter("billno", "like", billNoPrefix + "%") }).length;
	}

	@Test
	public void importingPageDownloadsFailedRowsAndImportsAgain() throws Exception {
		ListView list = ListView.open("implog_bill");
		FormView importing = startImport(list, rows("L6A", 0), "L6A.xlsx");
		untilEnd(importing);
		// p1, p2 and p5 succeed; p3 fails on the unknown customer L6C9 and p4 on the amount "abc".
		assertEquals("3", ((Label) importing.getControl("success")).getText());
		assertEquals("2", ((Label) importing.getControl("failed")).getText());

		importing.click("btndetails");
		// The action text after "download " is a JSON string holding the file's URL, so it is
		// parsed before reading.
		String errors = readBack(JSON.parseObject(last(importing.getActions(), "download "), String.class));
		assertTrue(errors.contains("L6A3") && errors.contains("L6A4") && !errors.contains("L6A1"), errors);

		FormView firstStart = list.getChild("bos_importstart");
		importing.click("btnok");
		// btnok opens a new bos_importstart for another import and closes the importing page.
		assertNotSame(firstStart, list.getChild("bos_importstart"));
		assertTrue(importing.getMessages().contains("close"));
	}

	@Test
	public void importingPageSuspendLeavesLaterBatchesUnsaved() throws Exception {
		ListView list = ListView.open("implog_bill");
		// 405 bills in batches of 100 are held at the first batch.
		FormView importing = startImport(list, rows("L6S", 400), "L6S.xlsx", "importdata_held");
		String taskId = held(importing);
		importing.click("btnsuspend");
		importing.answerConfirm(MessageBoxResult.Yes);
		// GO is released only after the suspension is confirmed, so the held batch resumes in a
		// stopped import.
		HeldBatchImportPlugin.GO.release();
		assertTrue(list.getMessages().contains("success: 导入数据已被终止。"), list.getMessages().toString());
		untilTaskEnd(taskId);
		// Fewer than the 403 valid bills means later batches were not saved.
		assertTrue(stored("L6S") < 403, "stored " + stored("L6S"));
	}

	@Test
	public void taskCentreShowsProgressThenTheLog() throws Exception {
		ListView list = ListView.open("implog_bill");
		FormView importing = startImport(list, rows("L6T", 200), "L6T.xlsx", "importdata_held");
		String taskId = held(importing);
		// The progress id is the log's id, which the log opened later must carry.
		String logId = importing.getPageCache().get("IMPORT_PROGRESS_ID");
		// Cancelling closes only the page; the held task goes on in the background.
		importing.click("btncancel");
		importing.answerConfirm(MessageBoxResult.Yes);
		assertTrue(importing.getMessages().contains("close"));

		TaskClientProxy.clickTask(taskId);
		FormView again = list.getChild("bos_importing");
		assertNotNull(again);
		// While the task runs, clicking it reopens the importing page for the same task id.
		assertEquals(taskId, again.getFormShowParameter().getCustomParam("import_taskid"));

		HeldBatchImportPlugin.GO.release();
		untilTaskEnd(taskId);
		TaskClientProxy.clickTask(taskId);
		FormView log = list.getChild("bos_importlog");
		assertEquals(logId, log.getModel().getDataEntity().getPkValue().toString());
		// Once the task has ended, a click opens its log and removes the task from the task
		// centre.
		assertFalse(TaskClientProxy.isExistTask(taskId));
	}

	@Test
	public void taskCentreShowsTheFailureOfAFailedTask() {
		ListView list = ListView.open("implog_bill");
		TaskInfo task = ExecutorService.getInstance().getObjectFactory().getTaskDao().createTask();
		task.setStatus(TaskStatusConstant.FAILED);
		task.setFailureReason("文件无法读取");
		JobFormInfo jobFormInfo = new JobFormInfo();
		jobFormInfo.setParentPageId(list.getPageId());
		// ImportTaskClick handles the click of this hand-made failed task.
		jobFormInfo.setClickClassName(ImportTaskClick.class.getName());
		TaskClientProxy.addTask(list, jobFormInfo, task);
		TaskClientProxy.clickTask(task.getId());
		assertTrue(list.getMessages().contains("error: 文件无法读取"), list.getMessages().toString());

		// the error text that the progress left in the task's data is shown
		TaskInfo withData = ExecutorService.getInstance().getObjectFactory().getTaskDao().createTask();
		withData.setStatus(TaskStatusConstant.FAILED);
		// Without a failure reason, the message comes from "err" in the task's data.
		withData.setData("{\"err\":\"模板缺少金额列\"}");
		TaskClientProxy.addTask(list, jobFormInfo, withData);
		TaskClientProxy.clickTask(withData.getId());
		assertTrue(list.getMessages().contains("error: 模板缺少金额列"), list.getMessages().toString());
	}

	@Test
	public void logBillShowsCountsAndDownloadsItsFiles() throws Exception {
		ListView list = ListView.open("implog_bill");
		FormView importing = startImport(list, rows("L6L", 0), "L6L.xlsx");
		untilEnd(importing);
		DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bos_report_record");
		// The report record is keyed by the import's progress id, which is what btnresult finds it
		// by.
		report.set("uniquekey", importing.getPageCache().get("IMPORT_PROGRESS_ID"));
		report.set("status", "S");
		report.set("url", upload(rows("R", 0), "L6L-report.xlsx"));
		SaveServiceHelper.save(new DynamicObject[] { report });
		importing.click("btnresult");

		FormView log = list.getChild("bos_importlog");
		assertEquals("L6L.xlsx", log.getModel().getValue("filename", 0));
		assertEquals(3, log.getModel().getValue("succeedcount", 0));
		assertEquals(2, log.getModel().getValue("failedcount", 0));
		String text = (String) log.getModel().getValue("log", 0);
		// p4 is at sheet row 9, as traced in rows; the error for p3 names customer L6C9.
		assertTrue(text.contains("第9行：“金额”的值“abc”不是数字") && text.contains("L6C9"), text);

		log.hyperLinkClick("importurls", "filename", 0);
		// The file name link downloads the uploaded source file.
		String source = readBack(last(log.getMessages(), "download: "));
		assertTrue(source.contains("L6L1") && source.contains("L6L3") && source.contains("L6L5"), source);
		log.click("btnexporterror");
		String errors = readBack(JSON.parseObject(last(log.getActions(), "download "), String.class));
		assertTrue(errors.contains("L6L3") && !errors.contains("L6L1"), errors);
		log.click("btndownloadreport");
		// btndownloadreport downloads the file of the report record saved above, whose sheet holds
		// bill R1.
		assertTrue(readBack(last(log.getMessages(), "download: ")).contains("R1"));
	}

	@Test
	public void logBillSuspendsARunningImport() throws Exception {
		FormView importing = startImport(ListView.open("implog_bill"), rows("L6U", 400), "L6U.xlsx", "importdata_held");
		String taskId = held(importing);
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("bos_importlog");
		// The log is opened by the running import's progress id while its first batch is held.
		parameter.setPkId(importing.getPageCache().get("IMPORT_PROGRESS_ID"));
		FormView log = FormView.open(parameter);
		log.click("btnsuspend");
		assertEquals("success: 导入中止成功。", last(log.getMessages(), ""));
		HeldBatchImportPlugin.GO.release();
		untilTaskEnd(taskId);
		assertTrue(stored("L6U") < 403, "stored " + stored("L6U"));
	}

	/** Stores a log of the current user with this logger of /x/L6X.xlsx (1 of 1 rows failed). */
	static Object storedLog(JSONObject logger) {
		DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("bos_importlog");
		logObj.set("importstatus", "1");
		logObj.set("total", 1);
		logObj.set("failed", 1);
		logger.put("srcFile", "/x/L6X.xlsx");
		// The log's data maps "info" to the source path and that to the logger. The filename
		// column is the last part of srcFile.
		logObj.set("data", new JSONObject().fluentPut("info", new JSONObject().fluentPut("/x/L6X.xlsx", logger)).toJSONString());
		SaveServiceHelper.save(new DynamicObject[] { logObj });
		return logObj.getPkValue();
	}

	static FormView openLog(Object logId, String isFromLogMenu) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("bos_importlog");
		parameter.setPkId(logId);
		parameter.setCustomParam("isfromlogmenu", isFromLogMenu);
		return FormView.open(parameter);
	}

	static FormView openStoredLog(Object logCache) {
		return openLog(storedLog(new JSONObject().fluentPut("logCache", logCache)), null);
	}

	@Test
	public void errorFileIsForItsCreatorUnlessOpenedFromTheLogMenu() throws Exception {
		Object logId = storedLog(new JSONObject().fluentPut("logCache", "x").fluentPut("errFile", upload(rows("L6F", 0), "L6F.xlsx")));
		String user = RequestContext.get().getUserId();
		// Acts as another user; the finally block restores the original user even on failure.
		RequestContext.get().setUserId("4242");
		try {
			FormView log = openLog(logId, null);
			log.click("btnexporterror");
			// Opened outside the log menu by a user other than its creator, the log refuses the
			// error file and emits no download.
			assertTrue(log.getMessages().contains("message: No permission!") && log.getActions().isEmpty());
			log = openLog(logId, "true");
			log.click("btnexporterror");
			assertTrue(readBack(JSON.parseObject(last(log.getActions(), "download "), String.class)).contains("L6F1"));
		} finally {
			RequestContext.get().setUserId(user);
		}
	}

	@Test
	public void logBillCutsALongLogAndShowsALogItCannotReadAsStored() {
		// Row 5 logged to the logger is shown as row 6. The 6000-character message is cut to about
		// 5000 characters and ends with the note to contact an administrator.
		ImportLogger logger = new ImportLogger().log(5, String.join("", Collections.nCopies(6000, "错")));
		String text = (String) openStoredLog(logger.getLogCache()).getModel().getValue("log", 0);
		assertTrue(text.startsWith("第6行：错错") && text.length() > 5000 && text.length() < 5100
				&& text.endsWith("如需查询详细信息，请联系管理员协助查看monitor。"), text.substring(4990));

		// A plain string stored as logCache is shown unchanged.
		FormView log = openStoredLog("第2行：旧格式的日志");
		assertEquals("L6X.xlsx", log.getModel().getValue("filename", 0));
		assertEquals("第2行：旧格式的日志", log.getModel().getValue("log", 0));
	}

	@Test
	public void logListOpensFromTheBillListAndDeletesFilesAndLogs() throws Exception {
		ListView list = ListView.open("implog_bill");
		list.invokeOperation("importdetails");
		FormView logs = list.getChild("bos_list");
		assertEquals("bos_importlog", ((IListView) logs).getBillFormId());
		// The log list opened from the bill list has no delete buttons and single selection.
		assertFalse(logs.isVisible("deletefile") || logs.isVisible("deletedata"));
		assertFalse(((ListShowParameter) logs.getFormShowParameter()).isMultiSelect());

		// The switch has to be on before openLogMenu, so that the menu shows both delete buttons.
		System.setProperty("import.candeletefile", "true");
		FormView menu = openLogMenu();
		assertTrue(menu.isVisible("deletefile") && menu.isVisible("deletedata"));
		FormView importing = startImport(list, rows("L6D", 0), "L6D.xlsx");
		untilEnd(importing);
		Object logId = importing.getPageCache().get("IMPORT_PROGRESS_ID");
		DynamicObject logObj = BusinessDataServiceHelper.loadSingle(logId, "bos_importlog");
		File src = FileServiceFactory.getAttachmentFileService().getFile("/importlogtest/L6D.xlsx");
		File err = FileServiceFactory.getAttachmentFileService().getFile(JSON.parseObject(logObj.getString("data"))
				.getJSONObject("info").getJSONObject("/importlogtest/L6D.xlsx").getString("errFile"));
		assertTrue(src.exists() && err.exists());
		List<ListSelectedRow> selected = ((BillList) menu.getControl("billlistap")).getSelectedRows();
		// The row is added to the list returned by getSelectedRows, and the delete actions below
		// act on that selection.
		selected.add(new ListSelectedRow(logObj.getPkValue()));
		DynamicObject other = BusinessDataServiceHelper.newDynamicObject("bos_importlog");
		other.set("billno", "L6O");
		// A log of another entity, implog_customer, shown only when the root node is chosen.
		other.set("sourceobj_id", "implog_customer");
		SaveServiceHelper.save(new DynamicObject[] { other });
		menu.treeNodeClick("treeview", "root", "implogcloud");
		// Choosing the implogapp node under implogcloud filters the menu to implog_bill's logs.
		menu.treeNodeClick("treeview", "implogcloud", "implogapp");
		List<String> shown = billNos(menu);
		assertTrue(shown.contains(logObj.getString("billno")) && !shown.contains("L6O"), shown.toString());
		menu.treeNodeClick("treeview", null, "root");
		assertTrue(billNos(menu).containsAll(Arrays.asList(logObj.getString("billno"), "L6O")));
		shown = billNos(logs);
		// The list opened from the bill list shows only implog_bill's logs.
		assertTrue(shown.contains(logObj.getString("billno")) && !shown.contains("L6O"), shown.toString());

		menu.itemClick("toolbarap", "deletefile");
		menu.answerConfirm(MessageBoxResult.Yes);
		assertFalse(src.exists() || err.exists());
		// deletefile removes both files but keeps the log, marked with isdeleted "1".
		assertEquals("1", BusinessDataServiceHelper.loadSingle(logId, "bos_importlog").getString("isdeleted"));
		FormView deleted = openLog(logId, "true");
		deleted.hyperLinkClick("importurls", "filename", 0);
		// The link of a deleted file gives a tip instead of a download.
		assertEquals("tip: 文件已删除。", last(deleted.getMessages(), ""));

		importing = startImport(list, rows("L6E", 0), "L6E.xlsx");
		untilEnd(importing);
		logId = importing.getPageCache().get("IMPORT_PROGRESS_ID");
		src = FileServiceFactory.getAttachmentFileService().getFile("/importlogtest/L6E.xlsx");
		// Replaces the selected row with the new import's log.
		selected.set(0, new ListSelectedRow(logId));
		menu.itemClick("toolbarap", "deletedata");
		menu.answerConfirm(MessageBoxResult.Yes);
		assertNull(BusinessDataServiceHelper.loadSingle(logId, "bos_importlog"));
		// deletedata removes the log itself along with its source file.
		assertFalse(src.exists());
	}

	static List<String> billNos(FormView list) {
		List<String> billNos = new ArrayList<>();
		for (DynamicObject row : ((BillList) list.getControl("billlistap")).getData()) {
			billNos.add(row.getString("billno"));
		}
		return billNos;
	}

	static FormView openLogMenu() {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId("bos_importlog");
		// Opened as from the log menu, the difference from the list the bill list opens.
		parameter.setCustomParam("isfromlogmenu", "true");
		return FormView.open(parameter);
	}

	@Test
	public void deleteNeedsTheSwitchAndASelectedRow() {
		FormView menu = openLogMenu();
		assertFalse(menu.isVisible("deletefile"));
		menu.itemClick("toolbarap", "deletefile");
		// With the switch off, the button is hidden and a click brings neither a confirmation nor
		// a tip.
		assertEquals("[]", menu.getMessages().stream().filter(m -> m.startsWith("confirm: ") || m.startsWith("tip: "))
				.collect(Collectors.toList()).toString());

		System.setProperty("import.candeletefile", "true");
		menu = openLogMenu();
		menu.itemClick("toolbarap", "deletefile");
		// With the switch on but nothing selected, the click only asks for a selection.
		assertEquals("tip: 请选择要执行的数据。", last(menu.getMessages(), ""));
	}
}
