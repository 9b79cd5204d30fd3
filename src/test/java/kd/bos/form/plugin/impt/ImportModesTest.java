package kd.bos.form.plugin.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.impt.Xlsx;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Import modes, custom import plug-ins and fast import off, each from the list's import operation.
 */
public class ImportModesTest {

	static final String ENTITY = "imptest_bill";

	@Test
	void overrideUpdatesStoredBills() throws Exception {
		// The first import stores the bill, and the second one overrides it, keyed by billno.
		importFile("importdata", null, null, rows("", new Object[] {"OV01", "旧", 1, "a", 1}));
		FormView imp = importFile("importdata", "override", "billno", rows("",
				new Object[] {"OV01", "新", 2, "b", 2},
				new Object[] {"OV09", "无", 3, "c", 3}));
		// Total 2, failed 1: override only updates, so OV09, which has no stored bill, fails and
		// is not added.
		assertCounts(imp, 2, 1);
		assertLogHas(imp, "数据更新失败，系统找不到");
		// Without #OverrideEntry the new entry row is added next to the stored one, giving [a, b].
		// Compare 282.
		assertEquals("[OV01 新 2 [a, b]]", stored("OV0"));
	}

	@Test
	void overrideNewUpdatesAndAdds() throws Exception {
		importFile("importdata", null, null, rows("", new Object[] {"ON01", "旧", 1, "a", 1}));
		FormView imp = importFile("importdata", "overridenew", "billno", rows("",
				new Object[] {"ON01", "新", 2, "b", 2},
				new Object[] {"ON02", "加", 3, "c", 3}));
		// overridenew adds ON02 where override would fail it.
		assertCounts(imp, 2, 0);
		assertEquals("[ON01 新 2 [a, b], ON02 加 3 [c]]", stored("ON0"));
	}

	@Test
	void anImportOperationWithoutParametersImports() throws Exception {
		importFile("importdata_plain", null, null, rows("", new Object[] {"NP01", "好", 1, "a", 1}));
		assertEquals(1, load("NP01").length);
	}

	@Test
	void newFailsForAStoredId() throws Exception {
		importFile("importdata", null, null, rows("", new Object[] {"NW01", "旧", 1, "a", 1}));
		Object id = load("NW01")[0].getPkValue();
		// The id column carries the stored id for NW01. NW02 has no amount or entry columns, so it
		// is stored with 0 and [].
		FormView imp = importFile("importdata", null, null, new Object[][] {
				{"引入测试单 # " + ENTITY}, {""}, {"id", "billno", "textfield"}, {"内码", "单据编号", "文本"},
				{id.toString(), "NW01", "再来"}, {null, "NW02", "新的"}});
		assertCounts(imp, 2, 1);
		assertLogHas(imp, "内码已存在无法新增：" + id);
		assertEquals("[NW01 旧 1 [a], NW02 新的 0 []]", stored("NW0"));
	}

	@Test
	void overrideEntryReplacesTheEntries() throws Exception {
		importFile("importdata", null, null, rows("", new Object[] {"OE01", "旧", 1, "a", 1}));
		// The "#OverrideEntry" keyword in row two makes the file's entries replace the stored
		// ones: [b] rather than [a, b].
		FormView imp = importFile("importdata", "override", "billno", rows("引入模板 #OverrideEntry",
				new Object[] {"OE01", "新", 2, "b", 2}));
		assertCounts(imp, 1, 0);
		assertEquals("[OE01 新 2 [b]]", stored("OE0"));
	}

	@Test
	void setNullClearsAField() throws Exception {
		importFile("importdata", null, null, rows("", new Object[] {"SN01", "旧", 1, "a", 1}, new Object[] {"SN02", "旧", 1, "a", 1}));
		// With "#SetNULL" the text NULL clears textfield. Without it (289) the text is stored as
		// it is. These rows carry no entry cell, so [a] stays.
		importFile("importdata", "override", "billno", rows("引入模板 #SetNULL", new Object[] {"SN01", "NULL", 2}));
		importFile("importdata", "override", "billno", rows("引入模板", new Object[] {"SN02", "NULL", 2}));
		assertEquals("[SN01 null 2 [a], SN02 NULL 2 [a]]", stored("SN0"));
	}

	@Test
	void forUpdateMultiLangFieldsFiresNoImportEvents() throws Exception {
		importFile("importdata", null, null, rows("", new Object[] {"ML01", "旧", 1, "a", 1}, new Object[] {"ML02", "旧", 1, "a", 1}));
		FormView imp = importFile("importdata_own", "override", "billno", rows("引入模板 #ForUpdateMultiLangFields",
				new Object[] {"ML01", "CANCEL_INIT", 2},
				new Object[] {"ML02", "BAD", 2}));
		// the default plug-in takes the place of the own one (which refuses "BAD"), and the form
		// plug-in's initImportData is not fired (it cancels "CANCEL_INIT")
		assertCounts(imp, 2, 0);
		assertEquals("[ML01 CANCEL_INIT 2 [a], ML02 BAD 2 [a]]", stored("ML0"));
	}

	@Test
	void batchImportPluginSubclassSavesAndLogs() throws Exception {
		FormView imp = importFile("importdata_batch", null, null, rows("",
				new Object[] {"PA01", "好", 1, "a", 1},
				new Object[] {"PA02", "坏", "abc", "b", 2}));
		assertCounts(imp, 2, 1);
		assertEquals("[PA01 好 1 [a]]", stored("PA0"));
	}

	@Test
	void otherImportPluginRunsThroughImportDataTask() throws Exception {
		// Total 4, failed 2: the own plug-in refuses PB02 and PB03 fails on its amount.
		List<Object[]> bills = new ArrayList<>(Arrays.asList(
				new Object[] {"PB01", "好", 1, "a", 1},
				new Object[] {"PB02", "BAD", 2, "b", 2},
				new Object[] {"PB04", "末", 4, "d", 4},
				new Object[] {"PB03", "坏", "abc", "c", 3}));
		// the last bill fails while it is read; its rows keep the reader busy after the others are
		// saved, short of the reader's own 500-row report
		for (int i = 0; i < 480; i++) {
			bills.add(new Object[] {null, null, null, "c", 3});
		}
		FormView imp = importFile("importdata_own", null, null, rows("", bills.toArray(new Object[0][])));
		assertCounts(imp, 4, 2);
		assertLogHas(imp, "文本不能为BAD");
		assertEquals("[PB01 好 1 [a], PB04 末 4 [d]]", stored("PB0"));
		// the page ends with the log's counts, also when the last bill fails while it is read
		assertEquals("2 2", ((Label) imp.getControl("success")).getText() + " " + ((Label) imp.getControl("failed")).getText());
	}

	@Test
	void otherImportPluginTakesRowOneKeywords() throws Exception {
		importFile("importdata_own", null, null, rows("", new Object[] {"PK01", "旧", 1, "a", 1}));
		FormView imp = importFile("importdata_own", "override", "billno", rows("引入模板 #OverrideEntry",
				new Object[] {"PK01", "新", 2, "b", 2}));
		assertCounts(imp, 1, 0);
		assertEquals("[PK01 新 2 [b]]", stored("PK0"));
	}

	@Test
	void fastImportOffGivesTheFastResult() throws Exception {
		Object[][] file = {{"引入测试单 # " + ENTITY, null, null, null, "明细 # entryentity"}, {""},
				{"billno", "textfield", "amount", "org.number", "entry_textfield"}, {"*单据编号", "文本", "金额", "组织.编码", "分录文本"},
				{"FF01", "新", 2, null, "b"},
				{"FF02", "加", 3, null, "c"},
				{"FF03", "坏", "abc", null, "d"},
				{"FF04", "CANCEL_INIT", 5, null, "e"},
				{"FF05", "无组织", 6, "NO_ORG", "f"}};
		// the same file on the same stored bill: once with IMPORT_FAST=true (ImportDataSaveNew), once
		// with it unset, which the stand-in reads as false (ImportDataSave)
		List<String> results = new ArrayList<>();
		// The property is saved and restored in finally, so the tests after this one keep the
		// class-wide setting.
		String before = System.getProperty("IMPORT_FAST");
		try {
			// null stands for clearing the property.
			for (String fast : new String[] {"true", null}) {
				// Each pass first removes the FF bills, so both passes start from the same single
				// stored FF01.
				DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("billno", "like", "FF0%")});
				importFile("importdata", null, null, rows("", new Object[] {"FF01", "旧", 1, "a", 1}));
				if (fast != null) {
					System.setProperty("IMPORT_FAST", fast);
				} else {
					System.clearProperty("IMPORT_FAST");
				}
				FormView imp = importFile("importdata", "overridenew", "billno", file);
				// and a save that fails as a whole (the key field is not in the file); its message is
				// logged at the first row of each batch
				FormView failed = importFile("importdata", "override", "qty", file);
				assertLogHas(failed, "根据数据替换规则的唯一值，匹配不到数据");
				results.add(log(imp).get("total") + "/" + log(imp).get("failed") + " " + messages(imp) + " " + stored("FF0")
						+ " " + log(failed).get("total") + "/" + log(failed).get("failed"));
			}
		} finally {
			if (before != null) {
				System.setProperty("IMPORT_FAST", before);
			} else {
				System.clearProperty("IMPORT_FAST");
			}
		}
		// Both passes must produce the same counts, messages and stored bills.
		assertEquals(results.get(0), results.get(1));
		// The message keys 6, 7 and 8 are the 0-based sheet indexes of FF03, FF04 and FF05. FF01
		// is updated and FF02 added, while the failing override logs all 5 rows as failed.
		assertEquals("5/3 {\"6\":[{\"msg\":\"“金额”的值“abc”不是数字；\"}],\"7\":[{\"msg\":\"检测到单头中 CANCEL_INIT 标识, 此行取消导入。\"}],"
				+ "\"8\":[{\"msg\":\"导入失败，导入时找不到组织.编码=NO_ORG的组织。\"}]} [FF01 新 2 [a, b], FF02 加 3 [c]] 5/5", results.get(1));
	}

	@Test
	void requestContextPluginReplacesTheOrg() throws Exception {
		DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
		org.set("number", "RC_ORG");
		SaveServiceHelper.save(new DynamicObject[] {org});
		Object[][] file = {{"引入测试单 # " + ENTITY}, {""}, {"billno", "org.number"}, {"单据编号", "组织.编码"},
				{"RC01", "RC_ORG"}};
		importFile("importdata", null, null, file);
		assertEquals("RC_ORG", load("RC01")[0].getDynamicObject("org").getString("number"));
		// The same file is reused under a new billno, so RC01 stays as the reference.
		file[4][0] = "RC02";
		// The partner id is cleared in finally so that no later import sees it.
		RequestContext.getOrCreate().setBizPartnerId(4711L);
		try {
			assertCounts(importFile("importdata_ctx", null, null, file), 1, 0);
		} finally {
			RequestContext.getOrCreate().setBizPartnerId(null);
		}
		// the plug-in puts the bare partner id in place of the file's org; the org converter
		// assigns only looked-up objects (ApiBasedataPropConverter.execSetValue), so org stays empty
		assertNull(load("RC02")[0].getDynamicObject("org"));
	}

	@Test
	void otherImportPluginEndsWhenTheSaveFails() throws Exception {
		// the key field is not in the file: the save fails as a whole
		Object[][] file = {{"引入测试单 # " + ENTITY}, {""}, {"billno", "amount"}, {"单据编号", "金额"}, {"LT01", 5}, {"LT02", 6}};
		FormView imp = importFile("importdata_own", "override", "textfield", file);
		// the scheduled task (ImportService.execute) is released and ends
		TaskInfo task = ScheduleServiceHelper.queryTask(imp.getPageCache().get("import_taskid"));
		// Waits up to 20 s. The assert below fails if the task has not ended by then.
		long end = System.currentTimeMillis() + 20000;
		while (!task.isTaskEnd() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(task.isTaskEnd());
		// Both rows count as failed because the save fails as a whole.
		assertCounts(imp, 2, 2);
		assertLogHas(imp, "根据数据替换规则的唯一值，匹配不到数据");
	}

	@Test
	void initImportDataCancelPluginCancelsRows() throws Exception {
		FormView imp = importFile("importdata", null, null, new Object[][] {
				{"引入测试单 # " + ENTITY, null, "明细 # entryentity", "子明细 # subentryentity"}, {""},
				{"billno", "textfield", "entry_textfield", "subentry_textfield"}, {"*单据编号", "文本", "分录文本", "子分录文本"},
				{"IC01", "CANCEL_INIT", "a", "x"},
				{"IC02", "好", "CANCEL_INIT", "x"},
				{"IC03", "好", "c", "CANCEL_INIT"},
				{"IC04", "好", "d", "x"}});
		// Total 4, failed 3: a CANCEL_INIT in the head, entry or subentry cell cancels the whole
		// bill, so only IC04 is stored. Its amount is 0 because there is no amount column.
		assertCounts(imp, 4, 3);
		assertLogHas(imp, "检测到单头中 CANCEL_INIT 标识, 此行取消导入");
		assertLogHas(imp, "检测到分录中 CANCEL_INIT 标识, 此行取消导入");
		assertEquals("[IC04 好 0 [d]]", stored("IC0"));
	}

	static void assertCounts(FormView imp, int total, int failed) {
		DynamicObject log = log(imp);
		// On a mismatch the log's row messages are shown as the failure message.
		assertEquals(total + "/" + failed, log.get("total") + "/" + log.get("failed"), String.valueOf(log.get("data")));
	}

	static void assertLogHas(FormView imp, String text) {
		String data = String.valueOf(log(imp).get("data"));
		assertTrue(data.contains(text), data);
	}

	/** The row messages of the log: Excel row -> messages. */
	static String messages(FormView imp) {
		JSONObject info = JSON.parseObject(String.valueOf(log(imp).get("data"))).getJSONObject("info");
		// Takes the first logger under "info" and returns its logCache, which is keyed by sheet
		// row.
		return String.valueOf(((JSONObject) info.values().iterator().next()).get("logCache"));
	}

	/** The stored bills of a billno prefix: number, text, amount and entry texts. */
	static String stored(String prefix) {
		List<String> bills = new ArrayList<>();
		DynamicObject[] objs = load(prefix);
		// Sorted by billno so that the compared string has a fixed order.
		Arrays.sort(objs, (a, b) -> a.getString("billno").compareTo(b.getString("billno")));
		for (DynamicObject o : objs) {
			List<String> entries = new ArrayList<>();
			for (DynamicObject e : o.getDynamicObjectCollection("entryentity")) {
				entries.add(e.getString("entry_textfield"));
			}
			bills.add(o.getString("billno") + " " + o.getString("textfield") + " " + o.get("amount") + " " + entries);
		}
		return bills.toString();
	}

	/** The import log the job wrote: total, failed and the row messages (in "data"). */
	static DynamicObject log(FormView imp) {
		return BusinessDataServiceHelper.loadSingle(imp.getPageCache().get("IMPORT_PROGRESS_ID"), "bos_importlog");
	}

	static DynamicObject[] load(String prefix) {
		return BusinessDataServiceHelper.load(ENTITY, "billno,textfield,amount,org,entryentity.entry_textfield",
				new QFilter[] {new QFilter("billno", "like", prefix + "%")});
	}

	/** Template rows: entity row, keyword row, field keys, captions, then the data rows. */
	static Object[][] rows(String keywords, Object[]... data) {
		List<Object[]> rows = new ArrayList<>();
		// The entry header is placed in column 3, where entry_textfield starts in the keys row.
		rows.add(new Object[] {"引入测试单 # " + ENTITY, null, null, "明细 # entryentity"});
		// The keyword row: "" sets no keyword, and a value such as "引入模板 #OverrideEntry" sets one.
		rows.add(new Object[] {keywords});
		rows.add(new Object[] {"billno", "textfield", "amount", "entry_textfield", "qty"});
		rows.add(new Object[] {"*单据编号", "文本", "金额", "分录文本", "数量"});
		for (Object[] r : data) {
			rows.add(r);
		}
		return rows.toArray(new Object[0][]);
	}

	/** Opens the list, runs the import operation, uploads the file, picks the type and key fields, clicks OK and waits. */
	static FormView importFile(String opKey, String importType, String keyFields, Object[][] rows) throws Exception {
		ListView list = ListView.open(ENTITY);
		list.invokeOperation(opKey);
		FormView start = list.getChild("bos_importstart");
		start.upload("btnupload", upload(rows));
		// The type and key fields are set together. null keeps the form's default, a new import.
		if (importType != null) {
			start.getModel().setValue("importtype", importType);
			start.getModel().setValue("keyfields", keyFields);
		}
		start.click("btnok");
		List<String> messages = start.getMessages();
		// Answers Yes when the last message after OK is a confirmation.
		if (messages.get(messages.size() - 1).startsWith("confirm: ")) {
			start.answerConfirm(MessageBoxResult.Yes);
		}
		FormView imp = start.getChild("bos_importing");
		// Waits up to 20 s for the progress to stop ticking.
		long end = System.currentTimeMillis() + 20000;
		while (imp.progressTick("progressbarap") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return imp;
	}

	/** Each import gets a file of its own path, so that no import reads the file of another. */
	static String upload(Object[][] rows) throws Exception {
		return Xlsx.upload(ENTITY + ".xlsx", "/imptest/" + UUID.randomUUID() + "/" + ENTITY + ".xlsx", Xlsx.xlsx(rows));
	}
}
