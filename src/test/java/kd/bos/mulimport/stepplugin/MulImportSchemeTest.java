/*
 * Drives the multi-entity import wizard through the steps and saves its mapping as a scheme.
 * toStepFour leads a fresh wizard through steps one to three with fixed choices, and saveScheme
 * saves the result through the save dialog. The tests then reopen the scheme from the scheme list
 * or from step one and check that the entities, start rows, sheet choices and BILL_MAPPING come
 * back as saved. imported waits for the progress page and reads the end page, and stored reads the
 * bill that was written. Each test passes its own prefix to workbook, so their bills and customers
 * never share a number. The entity records come from MulImportWizardTest.entities, whose flag
 * saves them once per JVM.
 */
package kd.bos.mulimport.stepplugin;

import static kd.bos.mulimport.stepplugin.MulImportWizardTest.chosen;
import static kd.bos.mulimport.stepplugin.MulImportWizardTest.column;
import static kd.bos.mulimport.stepplugin.MulImportWizardTest.currentTab;
import static kd.bos.mulimport.stepplugin.MulImportWizardTest.id;
import static kd.bos.mulimport.stepplugin.MulImportWizardTest.last;
import static kd.bos.mulimport.stepplugin.MulImportWizardTest.mapping;
import static kd.bos.mulimport.stepplugin.MulImportWizardTest.openWizard;
import static kd.bos.mulimport.stepplugin.MulImportWizardTest.panel;
import static kd.bos.mulimport.stepplugin.MulImportWizardTest.save;
import static kd.bos.mulimport.stepplugin.MulImportWizardTest.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.list.BillList;
import kd.bos.mulimport.extplugin.IMulImportPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Multi-entity import schemes: a mapping of the wizard saved as a scheme (and imported), the
 * scheme list opening the wizard with a scheme, a scheme chosen on step one, and uploads that
 * don't fit the scheme.
 */
public class MulImportSchemeTest {

	/**
	 * The message an upload gets when its sheets don't fit the chosen scheme. The tests compare it
	 * with the view's last message, and after it the attachment panel is empty again.
	 */
	static final String REFUSED = "error: 上传文件与选择方案文件的页签顺序、页签名称、字段个数或字段名称不一致，请更正后重新上传。";

	/** The bill's mapping the wizard makes for the workbook (and the scheme keeps). */
	static final List<String> BILL_MAPPING = Arrays.asList("单据编号(billno)=0", "备注(remark)=1", "金额(amount)=2",
			"客户.内码(customer.id)=null", "客户.客户编码(customer.number)=3", "客户.客户名称(customer.name)=null");

	@BeforeAll
	static void entities() {
		// Shares the entity records with the wizard tests. The stored flag there keeps them from
		// being saved a second time when both classes run together.
		MulImportWizardTest.entities();
	}

	/**
	 * A bill with an entry row and its customer (the customers' headers below a title row);
	 * numbers start with the prefix.
	 */
	static Object[][][] workbook(String p) {
		// The first row of each sheet array is its name, and upload writes the remaining rows from
		// sheet row 0. The customers' headers therefore sit one row lower, under the title row,
		// which is why toStepFour sets that sheet's start row to 2. The bill's customer column and
		// the customers sheet share the number p + "C1".
		return new Object[][][] {
			{{"多实体单据"}, {"*单据编号", "备注", "金额", "客户编码", "联系电话"}, {p + "B1", "甲", 10, p + "C1", "123"}},
			{{"多实体明细"}, {"单据编号", "物料的名称", "数量"}, {p + "B1", "螺丝", 5}},
			{{"多实体客户"}, {"客户资料"}, {"客户编码", "客户名称简体中文", "备用"}, {p + "C1", "甲客户", "x"}},
		};
	}

	@Test
	void saveMappingAsScheme() throws Exception {
		FormView wizard = toStepFour(workbook("SS"));
		wizard.itemClick("toolbarap", "importandsave");
		FormView dialog = wizard.getChild("bos_mulimport_scheme_save");
		dialog.click("btnok");
		// OK with no name only gives a tip, and the dialog stays open for the name to be filled
		// in.
		assertEquals("tip: “名称”不能为空。", last(dialog));
		dialog.getModel().setValue("name", "存为方案");
		dialog.getModel().setValue("describe", "单据和客户");
		dialog.click("btnok");
		assertEquals("success: 保存成功。", last(wizard));

		DynamicObject scheme = scheme(wizard);
		// The number is filled in by the dialog itself; the test never sets it.
		assertEquals(dialog.getModel().getValue("number"), scheme.getString("number"));
		assertEquals("单据和客户", scheme.getString("schemedesc"));
		assertEquals(Arrays.asList("miw_bill", "miw_customer"), entities(scheme));
		assertEquals("miw_customer", scheme.getString("firstimportform"));
		DynamicObjectCollection sheets = scheme.getDynamicObjectCollection("setentryentity");
		assertEquals(Arrays.asList("多实体单据", "多实体明细", "多实体客户"), column(sheets, "sheetname"));
		// The bill and entry sheets keep start row 1, while the customers keep the 2 that
		// toStepFour set.
		assertEquals(Arrays.asList(1, 1, 2), column(sheets, "startrow"));
		// The bill head links to its entry by column 0, the bill number, and the entry links back
		// to the head by the same column. Sheets with no link hold -1.
		assertEquals(Arrays.asList(0, -1, -1), column(sheets, "lowerconcatefield"));
		assertEquals(Arrays.asList(-1, 0, -1), column(sheets, "superconcatefield"));
		List<String> fields = new ArrayList<>();
		for (DynamicObject field : sheets.get(0).getDynamicObjectCollection("subentryentity")) {
			fields.add(field.getString("entityfieldnumber") + "=" + field.getString("excelfieldname"));
		}
		// Fields left unmapped are saved with an empty Excel field name rather than being dropped.
		assertEquals(Arrays.asList("billno=*单据编号", "remark=备注", "amount=金额", "customer.id=", "customer.number=客户编码",
				"customer.name="), fields);

		// the import ran with the mapping, and the workbook stays with the scheme
		assertEquals(Arrays.asList("多实体客户 1/0", "多实体单据 1/0"), imported(wizard));
		assertEquals("SSB1 甲 10.00 SSC1 [螺丝 5]", stored("SS"));
		String path = scheme.getString("filepath");
		wizard.close();
		// Checked after the wizard is closed: the uploaded workbook is still in the file service
		// under the path the scheme keeps.
		assertTrue(FileServiceFactory.getAttachmentFileService().getFile(path).isFile());
	}

	@Test
	void openSchemeFromList() throws Exception {
		FormView first = toStepFour(workbook("LO"));
		// The import started by "importandsave" already stored the bill, and saveScheme waits for
		// it to finish.
		DynamicObject scheme = saveScheme(first, "importandsave", "从列表打开");
		assertEquals("LOB1 甲 10.00 LOC1 [螺丝 5]", stored("LO"));
		// Deleting the imported bill and customer lets the second import start from none.
		// Otherwise stored would find two bills and its count assertion would fail.
		DeleteServiceHelper.delete("miw_bill", new QFilter[] {new QFilter("billno", "=", "LOB1")});
		DeleteServiceHelper.delete("miw_customer", new QFilter[] {new QFilter("number", "=", "LOC1")});

		ListView list = ListView.open("bos_multi_import_scheme");
		BillList rows = list.getControl("billlistap");
		rows.selectRows(row(rows, scheme), true);
		list.itemClick("toolbarap", "tblimport");
		FormView wizard = list.getChild("bos_multi_importstart");
		// the scheme's entities (locked) and workbook; steps two and three as saved
		assertEquals(Arrays.asList("miw_bill", "miw_customer"), chosen(wizard));
		assertFalse(wizard.isEnabled("mulbasedatafield"));
		assertEquals(scheme.getString("filename"), panel(wizard).getAttachmentData().get(0).get("name"));
		wizard.itemClick("toolbarap", "baritenext");
		DynamicObjectCollection tree = wizard.getModel().getEntryEntity("treeentryentity");
		// Step two is rebuilt from the scheme: each row's sheet index, import type "0", and start
		// rows 1, 1, 2.
		assertEquals(Arrays.asList("0", "1", "2"), column(tree, "detailsheetchoose"));
		assertEquals(Arrays.asList("0", "0", "0"), column(tree, "importtypechoose"));
		assertEquals(Arrays.asList(1, 1, 2), column(tree, "startrow"));
		assertEquals("miw_customer", wizard.getModel().getValue("firstimportsheetcombo"));
		wizard.itemClick("toolbarap", "baritenext");
		assertEquals(BILL_MAPPING, mapping(wizard));
		assertEquals("0", wizard.getModel().getValue("withlowerrelation"));
		// Clicking the entry node shows its link field, which the scheme restored as column 0.
		wizard.treeNodeClick("entitychoosetree", "0", "1");
		assertEquals("0", wizard.getModel().getValue("withsuperrelation"));
		wizard.itemClick("toolbarap", "baritenext");
		// With the scheme's links restored, step three passes straight to step four, tabpageap3.
		assertEquals("tabpageap3", currentTab(wizard));

		wizard.itemClick("toolbarap", "bariteimport");
		assertEquals(Arrays.asList("多实体客户 1/0", "多实体单据 1/0"), imported(wizard));
		assertEquals("LOB1 甲 10.00 LOC1 [螺丝 5]", stored("LO"));
	}

	/** The scheme number AliasPlugin is registered for (BOS_MUL_IMPORT_PLUGIN.json). */
	static final String ALIAS_SCHEME = "MIW-ALIAS";

	/** The extension plug-in of the scheme ALIAS_SCHEME: a customer "…别名" is the customer of the number before it. */
	public static class AliasPlugin implements IMulImportPlugin {
		/**
		 * Binds the plug-in to the scheme whose number is ALIAS_SCHEME, so the test has to
		 * renumber its scheme to that value before importing.
		 */
		@Override
		public String getSchemeNumber() {
			return ALIAS_SCHEME;
		}

		@Override
		public DynamicObject setBaseData(Map<Integer, String> curRowData, String value) {
			// Strips the suffix and loads the customer by the rest. The cell value "EPC1别名"
			// becomes "EPC1".
			return BusinessDataServiceHelper.loadSingleFromCache("miw_customer",
					new QFilter[] {new QFilter("number", "=", value.replace("别名", ""))});
		}
	}

	@Test
	void importWithSchemeRunsItsPlugin() throws Exception {
		Object[][][] workbook = workbook("EP");
		// Sheet 0, array row 2 (the data row after the name row), column 3: the bill's customer
		// number, given the alias suffix.
		workbook[0][2][3] = "EPC1别名";
		// "savescheme" saves without importing, so the alias is first resolved on the import
		// below.
		DynamicObject scheme = saveScheme(toStepFour(workbook), "savescheme", "扩展插件");
		scheme.set("number", ALIAS_SCHEME);
		// Saving the scheme under ALIAS_SCHEME is what makes AliasPlugin apply to it.
		SaveServiceHelper.save(new DynamicObject[] {scheme});

		ListView list = ListView.open("bos_multi_import_scheme");
		BillList rows = list.getControl("billlistap");
		rows.selectRows(row(rows, scheme), true);
		list.itemClick("toolbarap", "tblimport");
		FormView wizard = list.getChild("bos_multi_importstart");
		// Three clicks go from step one to step four with every setting taken from the scheme.
		for (int i = 0; i < 3; i++) {
			wizard.itemClick("toolbarap", "baritenext");
		}
		wizard.itemClick("toolbarap", "bariteimport");
		assertEquals(Arrays.asList("多实体客户 1/0", "多实体单据 1/0"), imported(wizard));
		// The bill's customer is EPC1, so the plug-in turned the alias into a stored customer.
		assertEquals("EPB1 甲 10.00 EPC1 [螺丝 5]", stored("EP"));
	}

	@Test
	void chooseSchemeOnStepOne() throws Exception {
		DynamicObject scheme = saveScheme(toStepFour(workbook("CS")), "savescheme", "第一步选择");
		FormView wizard = openWizard();
		// Choosing a scheme on step one fills in and locks its entities. It also puts the scheme
		// number into the form's custom params.
		wizard.getModel().setValue("choosescheme", scheme.getPkValue());
		assertEquals(Arrays.asList("miw_bill", "miw_customer"), chosen(wizard));
		assertFalse(wizard.isEnabled("mulbasedatafield"));
		assertEquals(scheme.getString("number"), wizard.getFormShowParameter().getCustomParam("schemeNumber"));

		// a workbook without the customers' sheet doesn't fit the scheme
		wizard.upload("attachmentpanelap", upload("miw_cs.xlsx", noCustomers("CS")));
		assertEquals(REFUSED, last(wizard));
		assertTrue(panel(wizard).getAttachmentData().isEmpty());
		wizard.upload("attachmentpanelap", upload("miw_cs.xlsx", workbook("CS")));
		wizard.itemClick("toolbarap", "baritenext");
		// After the fitting workbook, step two takes the scheme's start rows and not the defaults.
		assertEquals(Arrays.asList(1, 1, 2), column(wizard.getModel().getEntryEntity("treeentryentity"), "startrow"));
		wizard.itemClick("toolbarap", "baritenext");
		assertEquals(BILL_MAPPING, mapping(wizard));
		wizard.treeNodeClick("entitychoosetree", "0", "1");
		wizard.itemClick("toolbarap", "baritenext");
		assertEquals("tabpageap3", currentTab(wizard));
	}

	@Test
	void uploadAfterRemovingTheFileIsStillCheckedAgainstTheScheme() throws Exception {
		DynamicObject scheme = saveScheme(toStepFour(workbook("RU")), "savescheme", "重新上传");
		// the scheme chosen on step one: the file removed, another uploaded
		FormView wizard = openWizard();
		wizard.getModel().setValue("choosescheme", scheme.getPkValue());
		wizard.upload("attachmentpanelap", upload("miw_ru.xlsx", workbook("RU")));
		// Removing the file and uploading again must still check the new file against the chosen
		// scheme.
		wizard.removeAttachment("attachmentpanelap", 0);
		wizard.upload("attachmentpanelap", upload("miw_ru.xlsx", noCustomers("RU")));
		assertEquals(REFUSED, last(wizard));
		assertTrue(panel(wizard).getAttachmentData().isEmpty());
		wizard.upload("attachmentpanelap", upload("miw_ru.xlsx", workbook("RU")));
		wizard.itemClick("toolbarap", "baritenext");
		assertEquals(Arrays.asList(1, 1, 2), column(wizard.getModel().getEntryEntity("treeentryentity"), "startrow"));

		// opened from the list to import: the scheme's file removed, another uploaded
		ListView list = ListView.open("bos_multi_import_scheme");
		BillList rows = list.getControl("billlistap");
		rows.selectRows(row(rows, scheme), true);
		list.itemClick("toolbarap", "tblimport");
		FormView opened = list.getChild("bos_multi_importstart");
		String schemeFile = scheme.getString("filepath");
		// Removing the attachment in a wizard opened from the list leaves the scheme's own file in
		// the file service. It also shows the "schemeoldfile" control.
		opened.removeAttachment("attachmentpanelap", 0);
		assertTrue(FileServiceFactory.getAttachmentFileService().getFile(schemeFile).isFile());
		assertTrue(opened.isVisible("schemeoldfile"));
		opened.upload("attachmentpanelap", upload("miw_ru.xlsx", noCustomers("RU")));
		assertEquals(REFUSED, last(opened));
		assertTrue(panel(opened).getAttachmentData().isEmpty());
	}

	@Test
	void schemeListOpensTheWizardByButton() throws Exception {
		DynamicObject scheme = saveScheme(toStepFour(workbook("SL")), "savescheme", "列表按钮");
		// A second scheme, so that two can be selected below.
		save("bos_multi_import_scheme", "number", "SL2", "name", "另一方案");
		ListView list = ListView.open("bos_multi_import_scheme");
		BillList rows = list.getControl("billlistap");
		// copy and import need exactly one scheme
		list.itemClick("toolbarap", "tblcopy");
		assertEquals("tip: 请选择要执行的数据。", last(list));
		rows.selectRows(row(rows, scheme), true);
		// The second call adds the other scheme to the selection, leaving two selected, and import
		// refuses with no wizard opened.
		rows.selectRows(row(rows, BusinessDataServiceHelper.loadSingleFromCache("bos_multi_import_scheme",
				new QFilter[] {new QFilter("number", "=", "SL2")})), false);
		list.itemClick("toolbarap", "tblimport");
		assertEquals("tip: 只能选择一条方案进行操作。", last(list));
		assertNull(list.getChild("bos_multi_importstart"));

		// "New" opens an empty wizard: entities editable, no file, open type 1, and newScheme set
		// to "1" in schemeParam.
		list.itemClick("toolbarap", "tblnew");
		FormView created = list.getChild("bos_multi_importstart");
		assertEquals("1", ((Map<?, ?>) created.getFormShowParameter().getCustomParam("schemeParam")).get("newScheme"));
		assertEquals(1, (int) created.getFormShowParameter().getCustomParam("schemeOpenType"));
		assertEquals("自定义导入方案_新增", created.getFormShowParameter().getCaption());
		assertTrue(created.isEnabled("mulbasedatafield") && panel(created).getAttachmentData().isEmpty());

		// the link opens the scheme to edit: its save button saves it in place
		list.hyperLinkClick("billlistap", "number", row(rows, scheme));
		FormView opened = list.getChild("bos_multi_importstart");
		assertEquals(4, (int) opened.getFormShowParameter().getCustomParam("schemeOpenType"));
		opened.itemClick("toolbarap", "baritenext");
		// Moves the customers' start row, row index 2, from 2 to 3, so the save below can be seen.
		opened.getModel().setValue("startrow", 3, 2);
		opened.itemClick("toolbarap", "baritenext");
		opened.treeNodeClick("entitychoosetree", "0", "1");
		opened.itemClick("toolbarap", "baritenext");
		assertTrue(opened.isVisible("savescheme1") && !opened.isVisible("bariteimport"));
		opened.itemClick("toolbarap", "savescheme1");
		// Saving an opened scheme asks for no name. The stored scheme is updated in place to start
		// rows 1, 1, 3.
		assertNull(opened.getChild("bos_mulimport_scheme_save"));
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "bos_multi_import_scheme");
		assertEquals(Arrays.asList(1, 1, 3), column(saved.getDynamicObjectCollection("setentryentity"), "startrow"));
	}

	/**
	 * The wizard of the import dialog on step four for the workbook: the customers' start row 2,
	 * every sheet added as new data, the customers first, the bill and its entry joined by the
	 * bill number.
	 */
	static FormView toStepFour(Object[][][] workbook) throws Exception {
		// Entities are chosen before the upload, and step two is built from both.
		FormView wizard = openWizard();
		wizard.getModel().setValue("mulbasedatafield", new Object[] {id("miw_bill"), id("miw_customer")});
		wizard.upload("attachmentpanelap", upload("miw_scheme.xlsx", workbook));
		wizard.itemClick("toolbarap", "baritenext");
		// Row 2 of the tree is the customers' sheet. Its headers are under a title row, so its
		// start row moves to 2.
		wizard.getModel().setValue("startrow", 2, 2);
		for (int i = 0; i < 3; i++) {
			// Every row needs an import type before next; mapSheets shows the error when one is
			// missing. "0" is the value the tests use for new data.
			wizard.edit("importtypechoose", "0", i);
		}
		// The customers are imported before the bill, as the end page's order shows.
		wizard.getModel().setValue("firstimportsheetcombo", "miw_customer");
		wizard.itemClick("toolbarap", "baritenext");
		// The head and its entry are both linked by column 0, the bill number. Without these
		// fields step three refuses to go on, as mapColumns shows.
		wizard.getModel().setValue("withlowerrelation", "0");
		wizard.treeNodeClick("entitychoosetree", "0", "1");
		wizard.getModel().setValue("withsuperrelation", "0");
		wizard.itemClick("toolbarap", "baritenext");
		return wizard;
	}

	/** Saves the wizard's mapping as a new scheme of the name with the button of step four. */
	static DynamicObject saveScheme(FormView wizard, String button, String name) throws Exception {
		// The button is "importandsave" or "savescheme", and only the first starts an import.
		wizard.itemClick("toolbarap", button);
		FormView dialog = wizard.getChild("bos_mulimport_scheme_save");
		dialog.getModel().setValue("name", name);
		dialog.click("btnok");
		// The progress page exists only after an import was started. The test waits for it so that
		// nothing still runs when the wizard closes.
		if (wizard.getChild("bos_multi_import_progress") != null) {
			imported(wizard);
		}
		wizard.close();
		// Read after close: scheme takes the new id from the wizard's page cache, which is still
		// read here.
		return scheme(wizard);
	}

	static DynamicObject scheme(FormView wizard) {
		// The page cache holds, as a string, the id of the scheme the save dialog created.
		return BusinessDataServiceHelper.loadSingle(Long.parseLong(wizard.getPageCache().get("mul_import_scheme_new_create_id")),
				"bos_multi_import_scheme");
	}

	/** Waits for the import the wizard started; the success/failed rows per entity of its end page. */
	static List<String> imported(FormView wizard) throws Exception {
		// Blocks until the progress page ends. It then returns lines such as "多实体客户 1/0"
		// (success/failed) in the order the end page lists them.
		MulImportRunTest.waitFor(wizard.getChild("bos_multi_import_progress"));
		return MulImportRunTest.counts(wizard.getChild("bos_multi_import_end"));
	}

	/** The stored bill of the prefix: number, remark, amount, customer, entry rows. */
	static String stored(String p) {
		// Loads only billno to count the bills of the number; exactly one is required, so a
		// repeated import fails here.
		DynamicObject[] bills = BusinessDataServiceHelper.load("miw_bill", "billno",
				new QFilter[] {new QFilter("billno", "=", p + "B1")});
		assertEquals(1, bills.length);
		// Loaded again in full, because the first load holds only billno and the entry and
		// customer are needed.
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(bills[0].getPkValue(), "miw_bill");
		List<String> entry = new ArrayList<>();
		for (DynamicObject row : bill.getDynamicObjectCollection("miw_entry")) {
			entry.add(row.getString("itemname") + " " + row.getInt("qty"));
		}
		// setScale(2) makes the amount 10 print as "10.00" whatever scale was stored.
		return bill.getString("billno") + " " + bill.getString("remark") + " " + bill.getBigDecimal("amount").setScale(2) + " "
				+ bill.getDynamicObject("customer").getString("number") + " " + entry;
	}

	static Object[][][] noCustomers(String p) {
		Object[][][] workbook = workbook(p);
		// Keeps the bill and entry sheets and drops the customers.
		return new Object[][][] {workbook[0], workbook[1]};
	}

	static List<String> entities(DynamicObject scheme) {
		List<String> numbers = new ArrayList<>();
		for (DynamicObject item : scheme.getDynamicObjectCollection("mulbasedatafield")) {
			// The numbers of the entities in the scheme's multi-select field, in stored order.
			numbers.add(item.getDynamicObject("fbasedataid").getString("number"));
		}
		return numbers;
	}

	/** The index of the scheme among the rows the list shows. */
	static int row(BillList list, DynamicObject scheme) {
		// Searches only the rows the list shows, and returns -1 when the scheme is not among them.
		DynamicObjectCollection rows = list.getData();
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getPkValue().equals(scheme.getPkValue())) {
				return i;
			}
		}
		return -1;
	}
}
