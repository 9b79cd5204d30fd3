/*
 * Drives steps one to three of the multi-entity import wizard, reached through a bill list's
 * import dialog. entities saves the test entity records once per JVM. openWizard and upload give
 * each test a fresh wizard and a workbook in the file service. The page cache, the entry rows of
 * the step forms, the current tab and the last message are read through the static helpers, which
 * MulImportSchemeTest imports too. similarityRule checks the string matching that maps headers to
 * fields on step three.
 */
package kd.bos.mulimport.stepplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.impt.Xlsx;
import kd.bos.list.ListShowParameter;
import kd.bos.mulimport.stepplugin.util.impl.JaccardStringSimilarity;
import kd.bos.mulimport.stepplugin.util.proxy.StrSimilarityProxy;
import kd.bos.mulimport.stepplugin.util.proxy.StrSimilarityResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The multi-entity import wizard, steps one to three, opened from the import dialog of a bill
 * list: choose entities, upload a workbook, map sheets to entities, map columns to fields.
 */
public class MulImportWizardTest {

	/**
	 * Set by the first entities call so that both test classes share one set of entity records.
	 */
	static boolean stored;

	@BeforeAll
	static void entities() {
		if (stored) {
			return;
		}
		stored = true;
		// A request context is created before the first save, which runs through the service
		// helpers.
		RequestContext.getOrCreate();
		// One bill, one base data entity, one dynamic form and one bill that is later hidden. The
		// F7 filter must list only the first two.
		save("bos_entityobject", "number", "miw_bill", "name", "多实体单据", "modeltype", "BillFormModel");
		save("bos_entityobject", "number", "miw_customer", "name", "多实体客户", "modeltype", "BaseFormModel");
		save("bos_entityobject", "number", "miw_form", "name", "多实体动态表单", "modeltype", "DynamicFormModel");
		save("bos_entityobject", "number", "miw_hidden", "name", "多实体隐藏单据", "modeltype", "BillFormModel");
		// Records miw_hidden as hidden from the wizard.
		save("bos_multi_hided_entity", "entitynumber", "miw_hidden");
	}

	/**
	 * The workbook: a sheet for the bill head, one for its entry, one for the customers (headers
	 * below a title row). Headers are named like the fields' captions with small differences;
	 * "联系电话" and "备用" belong to no field.
	 */
	static final Object[][][] WORKBOOK = {
		{{"多实体单据"}, {"*单据编号", "备注", "金额", "客户编码", "联系电话"}, {"B1", "甲", 10, "C1", "123"}},
		{{"多实体明细"}, {"单据编号", "物料的名称", "数量"}, {"B1", "螺丝", 5}},
		{{"多实体客户"}, {"客户资料"}, {"客户编码", "客户名称简体中文", "备用"}, {"C1", "甲客户", "x"}},
	};

	@Test
	void chooseEntities() {
		FormView wizard = openWizard();
		// The wizard starts with the entity of the list it was opened from.
		assertEquals(Collections.singletonList("miw_bill"), chosen(wizard));

		wizard.click("mulbasedatafield");
		ListShowParameter f7 = (ListShowParameter) wizard.getChild("bos_listf7").getFormShowParameter();
		assertEquals("bos_entityobject", f7.getBillFormId());
		// bills and base data only, none hidden from the wizard
		QFilter filter = f7.getListFilterParameter().getFilter();
		Set<String> listed = new TreeSet<>();
		for (DynamicObject o : BusinessDataServiceHelper.load("bos_entityobject", "number",
				new QFilter[] {filter, new QFilter("number", "like", "miw_%")})) {
			listed.add(o.getString("number"));
		}
		assertEquals(new TreeSet<>(Arrays.asList("miw_bill", "miw_customer")), listed);
	}

	@Test
	void uploadWorkbook() throws Exception {
		FormView wizard = openWizard();
		wizard.itemClick("toolbarap", "baritenext");
		// Next without a file shows an error and stays on step one, "tabpageap".
		assertEquals("error: 请上传需要导入的数据。", last(wizard));
		assertEquals("tabpageap", currentTab(wizard));

		// One sheet named "空" with no rows at all: the wizard refuses it, keeps no attachment and
		// caches no sheet names.
		wizard.upload("attachmentpanelap", upload("miw_empty.xlsx", new Object[][][] {{{"空"}}}));
		assertEquals("error: 上传的文件无有效数据，请重新上传。", last(wizard));
		assertTrue(panel(wizard).getAttachmentData().isEmpty());
		assertNull(wizard.getPageCache().get("mul_import_sheet_name"));

		wizard.upload("attachmentpanelap", upload("miw.xlsx", WORKBOOK));
		// Sheet names are cached as a JSON array, in workbook order.
		assertEquals("[\"多实体单据\",\"多实体明细\",\"多实体客户\"]", wizard.getPageCache().get("mul_import_sheet_name"));
		String path = wizard.getPageCache().get("mul_import_file_path");
		assertTrue(FileServiceFactory.getAttachmentFileService().getFile(path).isFile());
		assertEquals(1, panel(wizard).getAttachmentData().size());

		wizard.removeAttachment("attachmentpanelap", 0);
		// Removing the attachment deletes the uploaded file and its cached path.
		assertFalse(FileServiceFactory.getAttachmentFileService().getFile(path).isFile());
		assertNull(wizard.getPageCache().get("mul_import_file_path"));
		assertTrue(panel(wizard).getAttachmentData().isEmpty());

		wizard.upload("attachmentpanelap", upload("miw.xlsx", WORKBOOK));
		// With a file but no entities, next shows an error.
		wizard.getModel().setValue("mulbasedatafield", null);
		wizard.itemClick("toolbarap", "baritenext");
		assertEquals("error: “将数据导入到”参数未填，请选择需导入数据的业务单据或者基础资料", last(wizard));
		wizard.getModel().setValue("mulbasedatafield", new Object[] {id("miw_bill")});
		wizard.itemClick("toolbarap", "baritenext");
		assertEquals("tabpageap1", currentTab(wizard));
	}

	@Test
	void mapSheets() throws Exception {
		FormView wizard = toSheetMapping();
		DynamicObjectCollection rows = wizard.getModel().getEntryEntity("treeentryentity");
		assertEquals(3, rows.size());
		// head, its entry (a child row), the base data head; each sheet picked by its name
		assertEquals(Arrays.asList("多实体单据", "多实体明细", "多实体客户"), column(rows, "importentity"));
		// Each row's sheet is chosen as a sheet index kept as a string, matched by the sheet name.
		assertEquals(Arrays.asList("0", "1", "2"), column(rows, "detailsheetchoose"));
		// The head row is a root, with pid 0, and the entry row's pid is the head row's key.
		assertEquals(0L, rows.get(0).getLong("pid"));
		assertEquals(rows.get(0).getPkValue(), rows.get(1).get("pid"));

		wizard.itemClick("toolbarap", "baritenext");
		// One line per sheet that has no import type, each ending in "\r\n".
		assertEquals("error: 请选择“多实体单据”的“导入方式”。\r\n请选择“多实体明细”的“导入方式”。\r\n请选择“多实体客户”的“导入方式”。\r\n",
				last(wizard));
		assertEquals("tabpageap1", currentTab(wizard));
		// two import-type edits of the head in a row: each updates its entry's row
		wizard.edit("importtypechoose", "1", 0);
		assertEquals(Arrays.asList("1", ""), column(rows, "importtypechoose").subList(0, 2));
		wizard.edit("importtypechoose", "0", 0);
		assertEquals(Arrays.asList("0", "0"), column(rows, "importtypechoose").subList(0, 2));

		// back on step one the user keeps only the bill: step two is built anew
		wizard.itemClick("toolbarap", "bariteprev");
		assertEquals("tabpageap", currentTab(wizard));
		wizard.getModel().setValue("mulbasedatafield", new Object[] {id("miw_bill")});
		wizard.itemClick("toolbarap", "baritenext");
		assertEquals(Arrays.asList("多实体单据", "多实体明细"), column(wizard.getModel().getEntryEntity("treeentryentity"), "importentity"));

		setImportTypes(wizard, 2);
		wizard.itemClick("toolbarap", "baritenext");
		assertEquals("tabpageap2", currentTab(wizard));
	}

	@Test
	void mapColumns() throws Exception {
		FormView wizard = toSheetMapping();
		setImportTypes(wizard, 3);
		wizard.itemClick("toolbarap", "baritenext");

		// the first node is shown: close headers matched, base data as .id/.number/.name
		assertEquals(Arrays.asList("单据编号(billno)=0", "备注(remark)=1", "金额(amount)=2", "客户.内码(customer.id)=null",
				"客户.客户编码(customer.number)=3", "客户.客户名称(customer.name)=null"), mapping(wizard));
		// The bill's two fields with no column are customer.id and customer.name.
		assertTrue(((Label) wizard.getControl("mappingtips")).getText().startsWith("多实体单据存在2个字段无法自动映射"));
		wizard.treeNodeClick("entitychoosetree", "0", "1");
		// "物料的名称" in column 1 matches "物料名称" at 0.8, above the 0.75 threshold.
		assertEquals(Arrays.asList("物料名称(itemname)=1", "数量(qty)=2"), mapping(wizard));
		// the customers' headers are read from the start row the user set; a multilingual name
		// has a row per language
		wizard.treeNodeClick("entitychoosetree", "", "2");
		// The customers' headers come from start row 2. Only the simplified Chinese name row finds
		// a column; the other languages stay unmapped.
		assertEquals(Arrays.asList("客户编码(number)=0", "客户名称.简体中文(name.zh_CN)=1", "客户名称.English(name.en_US)=null",
				"客户名称.繁體中文(name.zh_TW)=null"), mapping(wizard));
		// A search for "明细" shows the entry node's mapping again.
		wizard.searchEnter("searchap", "明细");
		assertEquals(Arrays.asList("物料名称(itemname)=1", "数量(qty)=2"), mapping(wizard));

		wizard.itemClick("toolbarap", "baritenext");
		// Here the lines are joined by System.lineSeparator, not the fixed "\r\n" of step two. The
		// unmapped-field warning goes with the missing link fields.
		assertEquals("error: 请选择“多实体单据”的“与下级实体的关联字段”。" + System.lineSeparator()
				+ "请选择“多实体明细”的“与上级实体的关联字段”。" + System.lineSeparator()
				+ "“多实体单据、多实体客户”存在字段未映射，会导致未映射字段无法导入，若无需导入该映射字段，可忽略该提示。", last(wizard));
		assertEquals("tabpageap2", currentTab(wizard));

		wizard.treeNodeClick("entitychoosetree", "", "0");
		wizard.getModel().setValue("withlowerrelation", "0");
		// Puts column 4 on row 5 (customer.name), which sets its ismapping flag to 1. customer.id
		// is still unmapped, so the bill stays in the warning.
		wizard.getModel().setValue("excelfield", "4", 5);
		assertEquals(1, wizard.getModel().getValue("ismapping", 5));
		wizard.treeNodeClick("entitychoosetree", "0", "1");
		wizard.getModel().setValue("withsuperrelation", "0");
		wizard.itemClick("toolbarap", "baritenext");
		// With the links set, unmapped fields only give a tip and the wizard moves on to step
		// four.
		assertTrue(wizard.getMessages().contains(
				"tip: “多实体单据、多实体客户”存在字段未映射，会导致未映射字段无法导入，若无需导入该映射字段，可忽略该提示。"));
		assertEquals("tabpageap3", currentTab(wizard));
	}

	@Test
	void similarityRule() {
		JaccardStringSimilarity jaccard = JaccardStringSimilarity.INSTANCE;
		assertEquals(1d, jaccard.calcStrSimilarity("客户编码", "客户编码"));
		// Jaccard over characters: {客,户,.,编,码} and {客,户,编,码} share 4 of 5, so the score is 0.8.
		assertEquals(0.8d, jaccard.calcStrSimilarity("客户.编码", "客户编码"));
		// No shared character gives 0.
		assertEquals(0d, jaccard.calcStrSimilarity("金额", "数量"));
		assertEquals(0d, jaccard.calcStrSimilarity("", ""));

		// the best header at 0.75 or more that no field has yet
		List<String> headers = Arrays.asList("物料", "物料的名称", "物料名称", null);
		Set<Integer> used = new HashSet<>();
		StrSimilarityResult best = StrSimilarityProxy.getSimilaritiesWord("物料名称", headers, used);
		// The best header is at index 2, "物料名称", with a score of 1.
		assertEquals(2, best.getFillIndex());
		used.add(2);
		// With index 2 used, the next best above the threshold is index 1 at 0.8.
		assertEquals(1, StrSimilarityProxy.getSimilaritiesWord("物料名称", headers, used).getFillIndex());
		used.add(1);
		// Only "物料" at 0.5 is left, below 0.75, so no result.
		assertNull(StrSimilarityProxy.getSimilaritiesWord("物料名称", headers, used));
	}

	/** The wizard on step two for the bill and the customers, the customers' start row set to 2. */
	static FormView toSheetMapping() throws Exception {
		FormView wizard = openWizard();
		wizard.getModel().setValue("mulbasedatafield", new Object[] {id("miw_bill"), id("miw_customer")});
		wizard.upload("attachmentpanelap", upload("miw.xlsx", WORKBOOK));
		wizard.itemClick("toolbarap", "baritenext");
		// Row 2 of the sheet tree is the customers, whose headers are under a title row.
		wizard.getModel().setValue("startrow", 2, 2);
		return wizard;
	}

	static void setImportTypes(FormView wizard, int rows) {
		for (int i = 0; i < rows; i++) {
			wizard.edit("importtypechoose", "0", i);
		}
	}

	static List<String> mapping(FormView wizard) {
		List<String> list = new ArrayList<>();
		for (DynamicObject row : wizard.getModel().getEntryEntity("fieldmapppingentry")) {
			// Each row is "caption(field)=column index", and the column is null when unmapped.
			list.add(row.get("formfieldshow") + "=" + row.get("excelfield"));
		}
		return list;
	}

	static List<Object> column(DynamicObjectCollection rows, String field) {
		List<Object> list = new ArrayList<>();
		for (DynamicObject row : rows) {
			list.add(row.get(field));
		}
		return list;
	}

	static List<String> chosen(FormView wizard) {
		List<String> numbers = new ArrayList<>();
		// The multi-select field's value is a collection of rows, each holding the selected entity
		// record.
		for (DynamicObject item : (DynamicObjectCollection) wizard.getModel().getValue("mulbasedatafield")) {
			numbers.add(item.getDynamicObject("fbasedataid").getString("number"));
		}
		return numbers;
	}

	static String currentTab(FormView wizard) {
		return ((Tab) wizard.getControl("guidecontent")).getCurrentTab();
	}

	static AttachmentPanel panel(FormView wizard) {
		return wizard.getControl("attachmentpanelap");
	}

	static String last(FormView view) {
		List<String> messages = view.getMessages();
		// The last message shown. It throws when the view has shown none.
		return messages.get(messages.size() - 1);
	}

	static void save(String entity, Object... keyValues) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		// The arguments alternate field name and value, so an even count is expected.
		for (int i = 0; i < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], keyValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}

	static Object id(String number) {
		return BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject",
				new QFilter[] {new QFilter("number", "=", number)}).getPkValue();
	}

	/** The wizard as the bill list's import dialog opens it with its multi-entity link. */
	static FormView openWizard() {
		ListView list = ListView.open("miw_bill");
		list.invokeOperation("importdata");
		// The import dialog's multi-entity link opens the wizard as a child of the list.
		list.getChild("bos_importstart").click("usecustplabel");
		return list.getChild("bos_multi_importstart");
	}

	/** A workbook of the sheets (name, then rows) put in the file service; its url. */
	static String upload(String name, Object[][][] sheets) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			for (Object[][] rows : sheets) {
				// The first row of each sheet array holds only the sheet name, and the remaining
				// rows are written from sheet row 0.
				Xlsx.writeRows(wb.createSheet(rows[0][0].toString()), Arrays.copyOfRange(rows, 1, rows.length));
			}
			wb.write(out);
		}
		// Each file is stored under /miw/ and its name, and the returned url is what the wizard's
		// upload takes.
		return Xlsx.upload(name, "/miw/" + name, out.toByteArray());
	}
}
