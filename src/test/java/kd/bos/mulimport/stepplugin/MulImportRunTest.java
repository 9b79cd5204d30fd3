/*
 * Tests the multi-entity import wizard from its preview step onward. toPreview drives the earlier
 * steps through the MulImportWizardTest helpers: choose the entities, upload the workbook, set
 * each tree row's import type, the first entity and the field mapping, then move to the preview
 * tab. runImport clicks import and waits on the progress page for the end form. The tests check
 * stored records loaded back by number prefix, the end form's counts, the error workbook, the
 * result bill and its forms, and the background task. The error file service and the task progress
 * are also called directly. Each test uses its own number prefix, so the like filter in load only
 * finds that test's records.
 */
package kd.bos.mulimport.stepplugin;

import static kd.bos.mulimport.stepplugin.MulImportWizardTest.currentTab;
import static kd.bos.mulimport.stepplugin.MulImportWizardTest.id;
import static kd.bos.mulimport.stepplugin.MulImportWizardTest.openWizard;
import static kd.bos.mulimport.stepplugin.MulImportWizardTest.save;
import static kd.bos.mulimport.stepplugin.MulImportWizardTest.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.excel.support.ExcelTypeEnum;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.mulimport.background.MulImportProgressImpl;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportTypeEnum;
import kd.bos.mulimport.resolve.service.MulErrorFileCreateService;
import kd.bos.mulimport.result.model.MulCovertRow;
import kd.bos.mulimport.result.model.MulEntityImportResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * The multi-entity import wizard from step four on: preview, import of a base data sheet and a
 * bill with its entry (vendors first), progress, end form, result bill, error file, background.
 */
public class MulImportRunTest {

	@BeforeAll
	static void entities() {
		MulImportWizardTest.entities();
		if (BusinessDataServiceHelper.load("bos_entityobject", "number",
				new QFilter[] {new QFilter("number", "=", "mim_order")}).length == 0) {
			save("bos_entityobject", "number", "mim_order", "name", "多实体订单", "modeltype", "BillFormModel");
			save("bos_entityobject", "number", "mim_vendor", "name", "多实体供应商", "modeltype", "BaseFormModel");
		}
	}

	/**
	 * Vendors (the second one bad), two orders referring to them, three entry rows joined by the
	 * order number; numbers start with the prefix so that each test has its own.
	 */
	static Object[][][] workbook(String p) {
		// Each sheet has a title in row 0, headers in row 1 and data from row 2. Vendor V2 has the
		// text "abc" as its credit limit. Order O2 lists V1 and V3 as alternates in column 3,
		// separated by ";".
		return new Object[][][] {
			{{"多实体供应商"}, {"供应商编码", "供应商名称", "信用额度"},
				{p + "V1", "甲供应商", 100}, {p + "V2", "乙供应商", "abc"}, {p + "V3", "丙供应商", 300}},
			{{"多实体订单"}, {"订单编号", "供应商编码", "金额", "备选"},
				{p + "O1", p + "V1", 10}, {p + "O2", p + "V3", 20, p + "V1;" + p + "V3"}},
			{{"订单明细"}, {"订单编号", "物料名称", "数量"}, {p + "O1", "螺丝", 5}, {p + "O1", "螺母", 6}, {p + "O2", "垫片", 7}},
		};
	}

	@Test
	void preview() throws Exception {
		// Orders are chosen before vendors, and vendors are imported first.
		FormView wizard = toPreview(workbook("P"), new String[] {"mim_order", "mim_vendor"}, "mim_vendor");
		assertEquals("tabpageap3", currentTab(wizard));
		// the first bill's head row with its entry rows; only the first line shows the head
		DynamicObjectCollection rows = wizard.getModel().getEntryEntity("import_result_entry");
		// Two preview rows: order PO1 with its entry rows 螺丝 and 螺母. The second row has no billno.
		assertEquals(2, rows.size());
		assertEquals(Arrays.asList("PO1", "PV1", "10", null, "螺丝", "5"),
				values(rows.get(0), "billno", "vendor_number", "amount", "vendors_number", "itemname", "qty"));
		assertEquals(Arrays.asList(null, "螺母", "6"), values(rows.get(1), "billno", "itemname", "qty"));
		assertEquals("2", label(wizard, "totalnumber"));
		assertEquals("多实体订单", label(wizard, "formnameslabel"));
		// The names are joined with "、" in the order the entities were chosen.
		assertEquals("多实体订单、多实体供应商", label(wizard, "formnames"));
		assertEquals("miw_run.xlsx", label(wizard, "filename"));
		assertTrue(wizard.isVisible("bariteimport"));
	}

	@Test
	void importAll() throws Exception {
		FormView wizard = toPreview(workbook("I"), new String[] {"mim_order", "mim_vendor"}, "mim_vendor");
		FormView end = runImport(wizard);

		// the vendors are stored before the orders; the bad vendor is left out
		DynamicObject[] vendors = load("mim_vendor", "I");
		// IV2 is missing because its "abc" credit limit fails the format check.
		assertEquals(Arrays.asList("IV1", "IV3"), numbers(vendors, "number"));
		DynamicObject[] orders = load("mim_order", "I");
		assertEquals(Arrays.asList("IO1", "IO2"), numbers(orders, "billno"));
		// Every vendor key is below every order key. This holds only if keys grow in save order,
		// and shows the vendors were stored first.
		assertTrue(Math.max((Long) vendors[0].getPkValue(), (Long) vendors[1].getPkValue())
				< Math.min((Long) orders[0].getPkValue(), (Long) orders[1].getPkValue()));
		assertEquals("IV1", orders[0].getDynamicObject("vendor").getString("number"));
		// Entry rows are joined to their order by order number: IO1 gets two rows and IO2 one.
		assertEquals(Arrays.asList("螺丝", "螺母"), numbers(orders[0].getDynamicObjectCollection("mim_orderentry").toArray(new DynamicObject[0]), "itemname"));
		assertEquals(1, orders[1].getDynamicObjectCollection("mim_orderentry").size());
		// a multi-select cell holds several numbers split by ";"
		List<String> alternates = new ArrayList<>();
		for (DynamicObject item : orders[1].getDynamicObjectCollection("vendors")) {
			alternates.add(item.getDynamicObject("fbasedataid").getString("number"));
		}
		assertEquals(Arrays.asList("IV1", "IV3"), alternates);

		// per main entity: success and failed
		assertEquals(Arrays.asList("多实体供应商 2/1", "多实体订单 2/0"), counts(end));
		assertTrue(end.isVisible("importfailflex"));

		// the error file: a sheet per rule, the message column before the data
		try (XSSFWorkbook wb = new XSSFWorkbook(errorFile(end))) {
			Sheet sheet = wb.getSheet("多实体供应商");
			// Row 0 is the title and row 1 the headers, whose message cell is blank. Row 2 is
			// IV2's row: column 0 holds the message ending in CRLF, and the data starts in column
			// 1.
			assertEquals("“信用额度”值为“abc”，不符合映射的实体字段“信用额度”的格式要求。\r\n", text(sheet.getRow(2).getCell(0)));
			assertEquals("IV2", text(sheet.getRow(2).getCell(1)));
			assertEquals("", text(sheet.getRow(1).getCell(0)));
			assertEquals(4, wb.getSheet("订单明细").getPhysicalNumberOfRows());
		}

		// the result bill: a row per rule, the failure under its rule
		DynamicObject result = BusinessDataServiceHelper.loadSingle(
				end.getFormShowParameter().getCustomParam("importResultPk"), "bos_multi_import_result");
		DynamicObjectCollection ruleRows = result.getDynamicObjectCollection("multi_import_result_tree");
		assertEquals(Arrays.asList("多实体供应商", "多实体订单", "订单明细"), numbers(ruleRows.toArray(new DynamicObject[0]), "datasheetname"));
		assertEquals(1, ruleRows.get(0).getInt("failednumber"));
		DynamicObject failure = ruleRows.get(0).getDynamicObjectCollection("multi_import_res_subtree").get(0);
		// The failure keeps the zero-based index 2 of its sheet row; the detail form shows it as
		// "第3行".
		assertEquals(2, failure.getInt("row"));
		assertTrue(failure.getString("failreason_tag").startsWith("“信用额度”值为“abc”"));
		// The entry's rule row points to the order's rule row through pid, so the entry nests
		// under its bill.
		assertEquals(ruleRows.get(1).getPkValue(), ruleRows.get(2).get("pid"));
		assertEquals(1, result.getInt("failed"));
	}

	@Test
	void anEntryRowAboveTheRowsOfAnEarlierBatchIsImported() throws Exception {
		// the head sheet is read in batches of 5000 rows: LB5001 is in the second
		Object[][] orders = new Object[5003][];
		orders[0] = new Object[] {"多实体订单"};
		orders[1] = new Object[] {"订单编号", "供应商编码", "金额", "备选"};
		for (int i = 1; i <= 5001; i++) {
			orders[i + 1] = new Object[] {"LB" + i, null, 1};
		}
		Object[][][] workbook = {{{"多实体供应商"}, {"供应商编码", "供应商名称", "信用额度"}, {"LBV1", "甲供应商", 100}},
			orders, {{"订单明细"}, {"订单编号", "物料名称", "数量"}, {"LB5001", "垫片", 7}, {"LB1", "螺丝", 5}}};
		runImport(toPreview(workbook, new String[] {"mim_order", "mim_vendor"}, "mim_vendor"));

		assertEquals(1, load("mim_order", "LB5001")[0].getDynamicObjectCollection("mim_orderentry").size());
	}

	@Test
	void updateStoredBill() throws Exception {
		runImport(toPreview(workbook("U"), new String[] {"mim_order", "mim_vendor"}, "mim_vendor"));
		// in one pass: the vendors' sheet first, as a new import; then the order and its entry
		// update the stored bill
		Object[][][] changes = {
			{{"多实体供应商"}, {"供应商编码", "供应商名称", "信用额度"}, {"UV4", "丁供应商", 400}},
			{{"多实体订单"}, {"订单编号", "供应商编码", "金额", "备选"}, {"UO1", "UV3", 99}},
			{{"订单明细"}, {"订单编号", "物料名称", "数量"}, {"UO1", "螺母", 60}},
		};
		// Tree rows get types 0, 1 and 1: vendors new, order and entry updated. Per toPreview, the
		// order is keyed by billno and the entry by itemname.
		FormView end = runImport(toPreview(changes, new String[] {"mim_vendor", "mim_order"}, null, "0", "1", "1"));
		assertEquals(Arrays.asList("多实体供应商 1/0", "多实体订单 1/0"), counts(end));
		DynamicObject order = load("mim_order", "UO1")[0];
		// compareTo rather than equals, because BigDecimal.equals also compares scale, and 99 and
		// 99.00 differ in scale.
		assertEquals(0, order.getBigDecimal("amount").compareTo(new java.math.BigDecimal(99)));
		assertEquals("UV3", order.getDynamicObject("vendor").getString("number"));
		DynamicObjectCollection entries = order.getDynamicObjectCollection("mim_orderentry");
		// The 螺母 row is matched by item name and updated to 60. The 螺丝 row, not in the file, keeps
		// its quantity.
		assertEquals(Arrays.asList("螺丝 5", "螺母 60"), Arrays.asList(entries.get(0).getString("itemname") + " " + entries.get(0).getInt("qty"),
				entries.get(1).getString("itemname") + " " + entries.get(1).getInt("qty")));
	}

	@Test
	void aStoredBillIsFoundByTheNameOfItsBaseDataWhenTheNumberIsBlank() throws Exception {
		Object[][][] stored = {
			{{"多实体供应商"}, {"供应商编码", "供应商名称", "信用额度"}, {"NV1", "N甲供应商", 100}},
			{{"多实体订单"}, {"订单编号", "供应商编码", "金额", "备选"}, {"NO1", "NV1", 10}},
			{{"订单明细"}, {"订单编号", "物料名称", "数量"}, {"NO1", "螺丝", 5}},
		};
		runImport(toPreview(stored, new String[] {"mim_order", "mim_vendor"}, "mim_vendor"));
		// the order is keyed by its vendor, which the row gives by its name alone
		Object[][][] changes = {
			{{"多实体供应商"}, {"供应商编码", "供应商名称", "信用额度"}, {"NV2", "N乙供应商", 200}},
			{{"多实体订单"}, {"订单编号", "供应商编码", "金额", "备选", "供应商名称"}, {"NO1", null, 99, null, "N甲供应商"}},
			{{"订单明细"}, {"订单编号", "物料名称", "数量"}, {"NO1", "螺母", 6}},
		};
		// The first tree row updates, keyed by the vendor field; the other rows import as new.
		FormView end = runImport(toPreview(changes, new String[] {"mim_order", "mim_vendor"}, null, "vendor", new String[] {"1", "0", "0"}));
		assertEquals(Arrays.asList("多实体订单 1/0", "多实体供应商 1/0"), counts(end));
		DynamicObject[] orders = load("mim_order", "NO");
		// A single NO order shows the row updated the stored bill instead of adding a second one.
		assertEquals(1, orders.length);
		assertEquals(0, orders[0].getBigDecimal("amount").compareTo(new java.math.BigDecimal(99)));
	}

	@Test
	void results() throws Exception {
		FormView wizard = toPreview(workbook("R"), new String[] {"mim_order", "mim_vendor"}, "mim_vendor");
		FormView end = runImport(wizard);
		String url = (String) end.getFormShowParameter().getCustomParam("errorFileUrl");
		end.click("downloaderrorfile");
		// The download action holds the error file url in quotes.
		assertTrue(end.getActions().get(end.getActions().size() - 1).startsWith("download \"http"));

		// the failed results open the result bill from the wizard; the end form closes and its
		// error file goes
		end.click("importfailedresult");
		// Opening the failed results deletes the error file the end form held.
		assertFalse(FileServiceFactory.getAttachmentFileService().getFile(url).isFile());
		FormView result = wizard.getChild("bos_multi_import_result");
		// the entities' names (read back as a set: in no set order)
		assertEquals(new TreeSet<>(Arrays.asList("多实体订单", "多实体供应商")),
				new TreeSet<>(Arrays.asList(((String) result.getModel().getValue("objname")).split("、"))));
		assertEquals("多实体供应商", result.getModel().getValue("name", 0));
		assertEquals("查看详情", result.getModel().getValue("failedreasonlink", 0));
		// The link text is empty on a rule row without failures.
		assertEquals("", result.getModel().getValue("failedreasonlink", 1));
		result.hyperLinkClick("multi_import_result_tree", "failedreasonlink", 0);
		FormView detail = result.getChild("bos_mul_imp_result_detail");
		assertEquals("第3行", detail.getModel().getValue("row", 0));
		assertTrue(((String) detail.getModel().getValue("failreason", 0)).startsWith("“信用额度”值为“abc”"));
		// the result list shows the entities' names in place of their numbers
		Object shown = null;
		// Scans the list's shown rows for the row whose id is this result bill's key.
		for (Map<String, Object> row : ((BillList) ListView.open("bos_multi_import_result").getControl("billlistap")).getShownRows()) {
			if (row.get("id").equals(result.getModel().getDataEntity().getPkValue())) {
				shown = row.get("objname");
			}
		}
		assertEquals(result.getModel().getValue("objname"), shown);

		// continue importing: back to the wizard's first step
		assertTrue(result.isVisible("continueimport"));
		result.itemClick("tbmain", "continueimport");
		// "tabpageap" is the wizard's first step.
		assertEquals("tabpageap", currentTab(wizard));
	}

	@Test
	void background() throws Exception {
		FormView wizard = toPreview(workbook("B"), new String[] {"mim_order", "mim_vendor"}, "mim_vendor");
		wizard.itemClick("toolbarap", "bariteimport");
		FormView progress = wizard.getChild("bos_multi_import_progress");
		// One tick starts the import. The task id is then in the wizard's page cache.
		progress.progressTick("progressbarap");
		String taskId = wizard.getPageCache().get("mul_import_taskid");
		assertNotNull(taskId);
		// closing while it runs asks to go on in the background
		progress.close();
		assertTrue(progress.getMessages().contains("confirm: 您确认要把导入转为后台执行？"));
		progress.answerConfirm(MessageBoxResult.Yes);
		assertTrue(TaskClientProxy.isExistTask(taskId));

		// clicking the task reopens the progress while it runs, the result once it ended
		boolean running = !ScheduleServiceHelper.queryTask(taskId).isTaskEnd();
		TaskClientProxy.clickTask(taskId);
		if (running) {
			FormView reopened = wizard.getChild("bos_multi_import_progress");
			assertNotSame(progress, reopened);
			assertEquals(taskId, reopened.getFormShowParameter().getCustomParam("mul_import_taskid"));
			waitFor(reopened);
			assertNotNull(wizard.getChild("bos_multi_import_end"));
		}
		// Waits up to 30 seconds for the task to end, so the second click takes the ended-task
		// path.
		long until = System.currentTimeMillis() + 30000;
		while (!ScheduleServiceHelper.queryTask(taskId).isTaskEnd() && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		TaskClientProxy.clickTask(taskId);
		FormView result = wizard.getChild("bos_multi_import_result");
		assertEquals(wizard.getPageCache().get("import_result_pk"), String.valueOf(result.getModel().getDataEntity().getPkValue()));
		// Opening the result from an ended task removes the task.
		assertFalse(TaskClientProxy.isExistTask(taskId));
		assertEquals(Arrays.asList("BV1", "BV3"), numbers(load("mim_vendor", "B"), "number"));
	}

	@Test
	void importFailsWithoutTheFile() throws Exception {
		FormView wizard = toPreview(workbook("F"), new String[] {"mim_order", "mim_vendor"}, "mim_vendor");
		// Deleting the uploaded file, whose path the wizard keeps in its page cache, makes the
		// background read fail.
		FileServiceFactory.getAttachmentFileService().delete(wizard.getPageCache().get("mul_import_file_path"));
		wizard.itemClick("toolbarap", "bariteimport");
		FormView progress = wizard.getChild("bos_multi_import_progress");
		waitFor(progress);
		assertTrue(progress.getMessages().contains("error: 后台事务异常，请查后台日志处理。"));
		assertNull(wizard.getChild("bos_multi_import_end"));
		// closing after the failure asks nothing
		progress.close();
		// After the failure, closing the progress page closes it without the background confirm.
		assertFalse(progress.getMessages().contains("confirm: 您确认要把导入转为后台执行？"));
	}

	@Test
	void errorFileKeepsEveryRow() throws Exception {
		// a sheet of 6000 rows, the last one bad: the error file holds it with its message
		Object[][] rows = new Object[6002][];
		rows[0] = new Object[] {"多实体供应商"};
		rows[1] = new Object[] {"供应商编码", "供应商名称"};
		for (int i = 2; i < rows.length; i++) {
			rows[i] = new Object[] {"EV" + i, "供应商"};
		}
		MulImportDataMappingRule rule = MulImportDataMappingRule.createMulImportDataMappingRule("mim_vendor", "mim_vendor",
				-1, "", 0, "多实体供应商", 1, 1, new ArrayList<>(), -1, -1, new ArrayList<>(), new DualHashBidiMap<>(),
				MulImportTypeEnum.NEW_IMPORT, "");
		MulImportContext context = new MulImportContext(upload("miw_big.xlsx", new Object[][][] {rows}),
				ExcelTypeEnum.XLSX, null, Collections.singletonList(rule));
		context.setFileName("miw_big.xlsx");
		MulEntityImportResult result = new MulEntityImportResult();
		// Marks rows 1 to 6000 as converted. Only row 6000 gets an error message.
		for (int i = 1; i <= 6000; i++) {
			result.getTotalRowsIndex().add(i);
			result.getCovertRows().add(new MulCovertRow(i, null, null, true));
		}
		result.recodeErrorInfo(6000, "坏行");
		context.getEntityImportResult().put("mim_vendor", result);
		new MulErrorFileCreateService(context, context.getEntityImportResult()).creatErrorFile();

		try (XSSFWorkbook wb = new XSSFWorkbook(FileServiceFactory.getAttachmentFileService().getInputStream(context.getErrorFileUrl()))) {
			Sheet sheet = wb.getSheet("多实体供应商");
			// getLastRowNum is zero-based, so 6000 means 6001 rows. Row 6000 holds the last
			// vendor, EV6001, with the message in column 0.
			assertEquals(6000, sheet.getLastRowNum());
			assertEquals("坏行\r\n", text(sheet.getRow(6000).getCell(0)));
			assertEquals("EV6001", text(sheet.getRow(6000).getCell(1)));
		}
	}

	@Test
	void progressOfTheTask() {
		TaskInfo task = ExecutorService.getInstance().getObjectFactory().getTaskDao().createTask();
		MulImportProgressImpl progress = new MulImportProgressImpl(task.getId());
		// 3 of 12 gives 25, since 3 × 100 / 12 = 25.
		progress.feedbackProgress(3, 12, false, false);
		assertEquals(25, task.getProgress());
		assertEquals("已处理 3 条/12 张单据", task.getDesc());
		// with a first entity chosen its phase ends at 40, the rest starts there
		progress.feedbackProgress(12, 12, true, true);
		assertEquals(40, task.getProgress());
		progress.feedbackProgress(1, 12, false, true);
		assertEquals(40, task.getProgress());
		progress.feedbackProgress(0, 0, false, false);
		// 0 of 0 gives progress 0 with no division by zero.
		assertEquals(0, task.getProgress());
	}

	/**
	 * The wizard on step four for the workbook and the entities (in the order chosen), the given
	 * entity imported first; import types by tree row (default all new), update rows keyed by
	 * the number field.
	 */
	static FormView toPreview(Object[][][] workbook, String[] entities, String first, String... types) throws Exception {
		// Update head rows are keyed by billno. Empty varargs leave every tree row as a new
		// import.
		return toPreview(workbook, entities, first, "billno", types);
	}

	/** As above, update head rows keyed by the given field. */
	static FormView toPreview(Object[][][] workbook, String[] entities, String first, String headReplaceField, String[] types) throws Exception {
		// Entity ids are set in the given order, which sets the order of the tree rows and of the
		// names the wizard shows.
		FormView wizard = openWizard();
		Object[] ids = new Object[entities.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = id(entities[i]);
		}
		wizard.getModel().setValue("mulbasedatafield", ids);
		wizard.upload("attachmentpanelap", upload("miw_run.xlsx", workbook));
		wizard.itemClick("toolbarap", "baritenext");
		DynamicObjectCollection tree = wizard.getModel().getEntryEntity("treeentryentity");
		int order = -1;
		int entry = -1;
		for (int i = 0; i < tree.size(); i++) {
			// Rows past the given types default to "0", new import. An update row gets its key
			// field: itemname for the entry, headReplaceField for the rest. The order and entry
			// rows' indexes are kept for the tree clicks below.
			String type = types.length > i ? types[i] : "0";
			wizard.edit("importtypechoose", type, i);
			String number = tree.get(i).getString("entitynumber");
			if ("1".equals(type)) {
				wizard.edit("datareplacevalueshow", "mim_orderentry".equals(number) ? "itemname" : headReplaceField, i);
			}
			if ("mim_order".equals(number)) {
				order = i;
			} else if ("mim_orderentry".equals(number)) {
				entry = i;
			}
		}
		if (first != null) {
			wizard.getModel().setValue("firstimportsheetcombo", first);
		}
		wizard.itemClick("toolbarap", "baritenext");
		// the order is joined to its entry by the order number; the alternates by their numbers
		wizard.treeNodeClick("entitychoosetree", "", String.valueOf(order));
		wizard.getModel().setValue("withlowerrelation", "0");
		DynamicObjectCollection fields = wizard.getModel().getEntryEntity("fieldmapppingentry");
		for (int i = 0; i < fields.size(); i++) {
			if ("vendors.number".equals(fields.get(i).getString("formfield"))) {
				wizard.getModel().setValue("excelfield", "3", i);
			}
		}
		// Selects the entry node under the order and sets its upper relation to "0".
		wizard.treeNodeClick("entitychoosetree", String.valueOf(order), String.valueOf(entry));
		wizard.getModel().setValue("withsuperrelation", "0");
		wizard.itemClick("toolbarap", "baritenext");
		return wizard;
	}

	/** Imports from step four and waits for the end form. */
	static FormView runImport(FormView wizard) throws Exception {
		wizard.itemClick("toolbarap", "bariteimport");
		waitFor(wizard.getChild("bos_multi_import_progress"));
		FormView end = wizard.getChild("bos_multi_import_end");
		// When no end form appears, the failure message shows the wizard's messages.
		assertNotNull(end, String.valueOf(wizard.getMessages()));
		return end;
	}

	static void waitFor(FormView progress) throws InterruptedException {
		long until = System.currentTimeMillis() + 30000;
		// Ticks until progressTick returns false or 30 seconds pass.
		while (progress.progressTick("progressbarap") && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
	}

	static InputStream errorFile(FormView end) {
		String url = (String) end.getFormShowParameter().getCustomParam("errorFileUrl");
		return FileServiceFactory.getAttachmentFileService().getInputStream(url);
	}

	/**
	 * One line per result card: "entity name succeeded/failed", in the form's row order.
	 */
	static List<String> counts(FormView end) {
		List<String> list = new ArrayList<>();
		for (DynamicObject row : end.getModel().getEntryEntity("result_card_entry")) {
			list.add(row.getString("entity_name") + " " + row.getInt("success_rows") + "/" + row.getInt("fail_rows"));
		}
		return list;
	}

	static DynamicObject[] load(String entity, String prefix) {
		// Vendors are matched by number and orders by billno, using like prefix%. Results are
		// sorted by that field, then each is loaded in full so its entries and references are
		// present.
		String field = "mim_vendor".equals(entity) ? "number" : "billno";
		DynamicObject[] objs = BusinessDataServiceHelper.load(entity, field,
				new QFilter[] {new QFilter(field, "like", prefix + "%")});
		Arrays.sort(objs, (a, b) -> a.getString(field).compareTo(b.getString(field)));
		DynamicObject[] full = new DynamicObject[objs.length];
		for (int i = 0; i < full.length; i++) {
			full[i] = BusinessDataServiceHelper.loadSingle(objs[i].getPkValue(), entity);
		}
		return full;
	}

	static List<String> numbers(DynamicObject[] objs, String field) {
		List<String> list = new ArrayList<>();
		for (DynamicObject o : objs) {
			list.add(o.getString(field));
		}
		return list;
	}

	static List<String> values(DynamicObject row, String... fields) {
		List<String> list = new ArrayList<>();
		for (String f : fields) {
			// Each value is cast to String. A field holding any other type would throw
			// ClassCastException.
			list.add((String) row.get(f));
		}
		return list;
	}

	static String label(FormView view, String key) {
		return ((Label) view.getControl(key)).getText();
	}

	static String text(Cell cell) {
		// A missing cell gives null. In POI, getStringCellValue throws on a numeric cell.
		return cell == null ? null : cell.getStringCellValue();
	}
}
