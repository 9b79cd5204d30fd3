/*
 * Drives the entry-import template forms end to end: each test opens a new entrytest_bill, goes
 * through its entry-import dialog to the template dialog or the template list, and works on the
 * template form's tree of entity rows. The helpers run in a fixed order: templateDialog, then
 * newTemplate, then tick, then saveAndSelect and the dialog's buttons. row, ticks and select turn
 * tree rows and list rows into indexes and maps that the assertions can compare. Downloads come
 * back as a "download: " message; lastDownload and downloaded turn that message into a POI
 * workbook read from the attachment file service. The last two tests open the template chooser in
 * export mode and the import operation's parameter form directly through FormShowParameter.
 */
package kd.bos.form.plugin.importentry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Entry import templates: created from the template dialog of the entry import, saved, loaded,
 * downloaded as a file the entry import reads; and the entry import operation's parameter form.
 */
public class ImportEntryTemplateTest {

	/**
	 * The form id of the template, which is also the entity that loadSingle and ListView.open use.
	 */
	static final String TEMPLATE = "bos_importentry_template";

	/** The entry import dialog of a new entrytest_bill and its template dialog (btndownload). */
	static FormView templateDialog(FormView bill) {
		// The order matters: the importentry operation opens the start dialog, and only its
		// btndownload opens the template dialog this method returns.
		bill.invokeOperation("importentry");
		FormView start = bill.getChild("bos_importentry_start");
		start.click("btndownload");
		return start.getChild("bos_downloadentrytemplate");
	}

	/** A new template from the template dialog (newtemplate), named. */
	static FormView newTemplate(FormView dialog, String name) {
		// newtemplate opens the template form as a child of the dialog, so the form is found there
		// and not on the bill.
		dialog.click("newtemplate");
		FormView template = dialog.getChild(TEMPLATE);
		template.getModel().setValue("name", name);
		return template;
	}

	/** The tree row of the template whose entitynumber is the given one. */
	static int row(FormView template, String entityNumber) {
		DynamicObjectCollection rows = template.getModel().getEntryEntity("treeentryentity");
		// This is a linear search that returns the first row with that entitynumber. A missing row
		// raises an AssertionError, so the test fails and names the row it did not find.
		for (int i = 0; i < rows.size(); i++) {
			if (entityNumber.equals(rows.get(i).getString("entitynumber"))) {
				return i;
			}
		}
		throw new AssertionError("no row " + entityNumber);
	}

	/** entitynumber -> [isimport, ismustinput] of the tree rows, in order. */
	static Map<String, List<Boolean>> ticks(FormView template) {
		// The LinkedHashMap keeps the tree order, so its key list also checks the order of the
		// rows. If two rows had the same entitynumber, the later one would replace the earlier.
		Map<String, List<Boolean>> ticks = new LinkedHashMap<>();
		for (DynamicObject row : template.getModel().getEntryEntity("treeentryentity")) {
			ticks.put(row.getString("entitynumber"), Arrays.asList(row.getBoolean("isimport"), row.getBoolean("ismustinput")));
		}
		return ticks;
	}

	static void tick(FormView template, String entityNumber) {
		// Only isimport is set here. Changes that follow from it, such as the parent row getting
		// ticked, come from the form reacting to the new value.
		template.getModel().setValue("isimport", true, row(template, entityNumber));
	}

	/** The file a "download: <url>" message names, read from the file service. */
	static XSSFWorkbook downloaded(String message) throws Exception {
		String url = message.substring("download: ".length());
		// The url is the text after "path=", up to the first "&", then URL-decoded. For example, a
		// url ending in ?path=%2Ft%2Ff.xlsx&x=1 gives /t/f.xlsx.
		String path = URLDecoder.decode(url.substring(url.indexOf("path=") + 5).split("&")[0], "UTF-8");
		// The stream is closed once XSSFWorkbook has read the whole file. The workbook is returned
		// open, and the caller must close it.
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
			return new XSSFWorkbook(in);
		}
	}

	static List<String> cells(Sheet sheet, int r) {
		List<String> cells = new ArrayList<>();
		Row row = sheet.getRow(r);
		DataFormatter f = new DataFormatter();
		// getLastCellNum is one past the last cell index and is negative for a row with no cells,
		// so such a row gives an empty list. A row that does not exist at all also gives an empty
		// list, and a missing cell inside a row gives null.
		for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
			cells.add(row.getCell(c) == null ? null : f.formatCellValue(row.getCell(c)));
		}
		return cells;
	}

	static String lastDownload(FormView view) {
		List<String> messages = view.getMessages();
		// The messages are scanned from the newest back, so after several downloads the latest one
		// is returned.
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i).startsWith("download: ")) {
				return messages.get(i);
			}
		}
		throw new AssertionError("no download in " + messages);
	}

	@Test
	public void createsSavesAndLoadsATemplateWithTheSameTicks() {
		FormView dialog = templateDialog(ImportEntryTest.openBill(null));
		FormView template = newTemplate(dialog, "九号模板");

		// The number is derived from the business object as entrytest_bill followed by
		// _IMPT_ENTRY. bizobject is locked because the dialog passes the bill it was opened from.
		assertEquals("entrytest_bill_IMPT_ENTRY", template.getModel().getValue("number"));
		assertFalse(template.isEnabled("bizobject"));
		assertEquals("entrytest_bill", ((DynamicObject) template.getModel().getValue("bizobject")).getPkValue());
		// mulcombo holds the entry keys separated by commas, with a trailing comma after the last
		// one.
		assertEquals("entryentity,entryentity11,", template.getModel().getValue("mulcombo"));
		Map<String, List<Boolean>> created = ticks(template);
		// There are 15 rows: the bill's root row, and for each entry its $matchid$ row followed by
		// its fields. The sub-entry and its own rows come inside entryentity.
		assertEquals(Arrays.asList("entrytest_bill", "entryentity", "entryentity.$matchid$", "itemname", "qty", "material",
				"basedatafield1", "unit", "subentryentity", "subentryentity.$matchid$", "lotno", "lotqty", "entryentity11",
				"entryentity11.$matchid$", "note11"), new ArrayList<>(created.keySet()));
		// the must-input field comes ticked, both as imported and must-input
		assertEquals(Arrays.asList(true, true), created.get("itemname"));
		// Because itemname is must-input, its tree caption ends with an asterisk.
		assertEquals("物料名称*", template.getModel().getValue("entityname", row(template, "itemname")));
		// material imports by number.
		assertEquals("number", template.getModel().getValue("importprop", row(template, "material")));

		// ticking every field of the sub-entry ticks the sub-entry row too
		tick(template, "subentryentity.$matchid$");
		tick(template, "lotno");
		tick(template, "lotqty");
		// Ticking all three children of subentryentity ticks the subentryentity row as well.
		assertTrue((Boolean) template.getModel().getValue("isimport", row(template, "subentryentity")));
		tick(template, "material");
		// Ticking ismustinput on qty also ticks its isimport, which the next line checks.
		template.getModel().setValue("ismustinput", true, row(template, "qty"));
		assertTrue((Boolean) template.getModel().getValue("isimport", row(template, "qty")));

		// plug-ins chosen on ide_plugins are kept as JSON
		template.click("plugin");
		FormView plugins = template.getChild("ide_plugins");
		assertEquals("importEntryTemplatePlugin", plugins.getFormShowParameter().getCustomParam("scriptfiltertype"));
		Map<String, Object> plugin = new HashMap<>();
		plugin.put("ClassName", "kd.bos.form.plugin.importentry.strategy.TestImportEntryBaseDataPlugin");
		plugin.put("Enabled", true);
		Map<String, Object> chosen = new HashMap<>();
		chosen.put("value", Arrays.asList(plugin));
		// The picker answers with a map whose "value" holds the chosen plug-ins. Closing the
		// picker hands this map to the template, which keeps it as a JSON string in plugin.
		plugins.returnDataToParent(chosen);
		plugins.close();
		assertEquals("kd.bos.form.plugin.importentry.strategy.TestImportEntryBaseDataPlugin",
				JSON.parseArray((String) template.getModel().getValue("plugin")).getJSONObject(0).getString("ClassName"));

		template.invokeOperation("save");
		Object pk = template.getModel().getDataEntity().getPkValue();
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, TEMPLATE);
		// The template is stored as enabled ("1"), and all 15 tree rows are saved with it.
		assertEquals("1", stored.getString("enable"));
		assertEquals(15, stored.getDynamicObjectCollection("treeentryentity").size());

		// opened again from the list of the dialog: the same rows and ticks
		template.close();
		// select returns the template's index in the dialog list, and a click on its name opens
		// the stored template again.
		dialog.hyperLinkClick("billlistap", "name", select(dialog, pk));
		FormView loaded = dialog.getChild(TEMPLATE);
		assertEquals(pk, loaded.getModel().getDataEntity().getPkValue());
		assertEquals(ticks(template), ticks(loaded));
		assertEquals(Arrays.asList(true, true), ticks(loaded).get("qty"));
		// Loading the template leaves it marked as unchanged.
		assertFalse(loaded.getModel().getDataChanged());

		// copied: a new template of the same tree and ticks
		loaded.invokeOperation("copy");
		// After copy, the entity is not from the database, so the next save stores a new template.
		assertFalse(loaded.getModel().getDataEntity().getDataEntityState().getFromDatabase());
		assertEquals(ticks(template), ticks(loaded));
		// rows of its own, each under a row of the copy
		List<Object> ids = new ArrayList<>();
		loaded.getModel().getEntryEntity("treeentryentity").forEach(r -> ids.add(r.getPkValue()));
		// Each pid is either 0, for a root row, or the pk of a row in the copy. So no row points
		// at a row id of the template it was copied from.
		loaded.getModel().getEntryEntity("treeentryentity").forEach(r -> assertTrue(r.getLong("pid") == 0 || ids.contains(r.get("pid"))));
		loaded.invokeOperation("save");
		Object copyPk = loaded.getModel().getDataEntity().getPkValue();
		assertNotEquals(pk, copyPk);
		assertEquals(15, BusinessDataServiceHelper.loadSingle(copyPk, TEMPLATE).getDynamicObjectCollection("treeentryentity").size());
	}

	@Test
	public void createsATemplateFromTheTemplateList() {
		// The bill is opened, but its view is not used here; the template comes from the template
		// list instead.
		ImportEntryTest.openBill(null);
		ListView list = ListView.open(TEMPLATE);
		list.invokeOperation("new");
		FormView template = list.getChild(TEMPLATE);
		// the list hands on no bindEntityId: the business object is the user's to choose
		assertFalse(template.isEnabled("mulcombo"));
		assertTrue(template.isEnabled("bizobject"));

		// Choosing the business object fills in the number and builds the 15-row tree, just as the
		// dialog does.
		template.getModel().setValue("bizobject", "entrytest_bill");
		template.getModel().setValue("name", "九号列表");
		assertEquals("entrytest_bill_IMPT_ENTRY", template.getModel().getValue("number"));
		assertEquals(15, template.getModel().getEntryRowCount("treeentryentity"));
		assertEquals(Arrays.asList(true, true), ticks(template).get("itemname"));
		template.invokeOperation("save");
		Object pk = template.getModel().getDataEntity().getPkValue();
		template.close();

		// the list shows the templates of the objects open to import
		list.refresh();
		List<Object> pks = new ArrayList<>();
		((BillList) list.getControl("billlistap")).getData().forEach(row -> pks.add(row.getPkValue()));
		assertTrue(pks.contains(pk), pks.toString());
	}

	/** Saves the template, closes it and selects it in the list of the dialog; its pk. */
	static Object saveAndSelect(FormView template, FormView dialog) {
		// The save comes before close so the pk can still be read from the form. The selection
		// comes after close, because the list belongs to the dialog.
		template.invokeOperation("save");
		Object pk = template.getModel().getDataEntity().getPkValue();
		template.close();
		select(dialog, pk);
		return pk;
	}

	/** Selects the template alone in the list of the dialog; its row. */
	static int select(FormView dialog, Object pk) {
		BillList list = dialog.getControl("billlistap");
		List<Object> pks = new ArrayList<>();
		list.getData().forEach(row -> pks.add(row.getPkValue()));
		// If the template is not in the list, the assertion fails and prints the pks that are
		// there.
		assertTrue(pks.contains(pk), pks.toString());
		// selectRows is given the template's index and true, so that only this row is selected.
		list.selectRows(pks.indexOf(pk), true);
		return pks.indexOf(pk);
	}

	@Test
	public void downloadsTheTemplateFileWhichTheEntryImportReadsFilledWithTwoRows() throws Exception {
		// The customer E9M01 is the base data that the material column refers to by number.
		Object material = ImportEntryTest.save("apitest_customer", "number", "E9M01", "name", "九号物料");
		FormView bill = ImportEntryTest.openBill(null);
		FormView dialog = templateDialog(bill);
		FormView template = newTemplate(dialog, "九号下载");
		tick(template, "qty");
		tick(template, "material");
		tick(template, "basedatafield1");
		tick(template, "unit");
		tick(template, "lotno");
		// The plug-in JSON is written straight into plugin, without going through the ide_plugins
		// picker.
		template.getModel().setValue("plugin",
				"[{\"ClassName\":\"kd.bos.form.plugin.importentry.strategy.TestImportEntryBaseDataPlugin\",\"Enabled\":true}]");
		saveAndSelect(template, dialog);

		// btnok on the dialog, with the template selected, posts the "download: " message that
		// lastDownload finds.
		dialog.click("btnok");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook book = downloaded(lastDownload(dialog))) {
			XSSFSheet sheet = book.getSheet("明细");
			assertEquals(Arrays.asList("明细 # entryentity"), cells(sheet, 0));
			// Row 2 holds the captions, where a must-input field has a leading asterisk. Row 3
			// holds the field keys, where base data fields carry ".number".
			assertEquals(Arrays.asList("*物料名称", "数量", "物料", "客户", "单位", "批号"), cells(sheet, 2));
			assertEquals(Arrays.asList("itemname", "qty", "material.number", "basedatafield1.number", "unit", "lotno"),
					cells(sheet, 3));
			assertNull(book.getSheet("附表"));
			Sheet table = book.getSheet("table");
			assertEquals(Arrays.asList("单据体引入测试单#entrytest_bill"), cells(table, 0));
			assertEquals(Arrays.asList("entryentity_$matchid$", "0"), cells(table, 1));
			// the template's plug-in gives the choices of basedatafield1, a list on its column
			Sheet items = book.getSheet("basedata_items_sheet");
			assertEquals(Arrays.asList("basedatafield1.number"), cells(items, 0));
			assertEquals(Arrays.asList("客户"), cells(items, 1));
			assertEquals(Arrays.asList("0007"), cells(items, 7));
			assertTrue(book.isSheetHidden(book.getSheetIndex(items)));
			// the captions of a combo field, a list on its column
			Sheet combos = book.getSheet("dropdown_items_sheet");
			assertEquals(Arrays.asList("unit"), cells(combos, 0));
			assertEquals(Arrays.asList("箱"), cells(combos, 2));
			// The columns are itemname 0, qty 1, material 2, basedatafield1 3 and unit 4. The
			// first validation is on column 4 (unit) and points at A2:A3 of the dropdown sheet,
			// which holds two captions. The second is on column 3 and points at A2:A8 of the base
			// data sheet, which is sheet rows 1 to 7; that is why row 7 holds the last item, 0007.
			assertEquals(2, sheet.getDataValidations().size());
			assertEquals("'dropdown_items_sheet'!$A$2:$A$3", sheet.getDataValidations().get(0).getValidationConstraint().getFormula1());
			assertEquals(4, sheet.getDataValidations().get(0).getRegions().getCellRangeAddress(0).getFirstColumn());
			assertEquals("'basedata_items_sheet'!$A$2:$A$8", sheet.getDataValidations().get(1).getValidationConstraint().getFormula1());
			assertEquals(3, sheet.getDataValidations().get(1).getRegions().getCellRangeAddress(0).getFirstColumn());

			// The data starts at row 4, right after the key row, with values in the same column
			// order. The second row leaves unit empty.
			ImportEntryTest.write(sheet, 4, "螺丝", 10, "E9M01", null, "箱", "L1");
			ImportEntryTest.write(sheet, 5, "垫圈", 3, "E9M01", null, null, "L2");
			book.write(out);
		}
		// nanoTime makes the name unique, so one run's upload does not overwrite another's.
		String name = "filled" + System.nanoTime() + ".xlsx";
		String url = FileServiceFactory.getAttachmentFileService()
				.upload(new FileItem(name, "/test/" + name, new ByteArrayInputStream(out.toByteArray())));

		FormView result = ImportEntryTest.runImport(bill, url, "new");

		DynamicObjectCollection rows = bill.getModel().getEntryEntity("entryentity");
		assertEquals(2, rows.size());
		assertEquals("螺丝", rows.get(0).getString("itemname"));
		assertEquals(10, rows.get(0).getInt("qty"));
		assertEquals(material, rows.get(0).getDynamicObject("material").getPkValue());
		// The caption 箱 written in the file is stored as the combo value "box".
		assertEquals("box", rows.get(0).getString("unit"));
		assertEquals("L1", rows.get(0).getDynamicObjectCollection("subentryentity").get(0).getString("lotno"));
		assertEquals("垫圈", rows.get(1).getString("itemname"));
		assertEquals("L2", rows.get(1).getDynamicObjectCollection("subentryentity").get(0).getString("lotno"));
		assertEquals("[2, 0]", String.valueOf(ImportEntryTest.counts(result).get("明细")));
	}

	@Test
	public void refusesTemplatesWithoutImportedFieldsOrWithASubEntryAlone() {
		FormView template = newTemplate(templateDialog(ImportEntryTest.openBill(null)), "九号空");
		// Unticking itemname, the only ticked field, also unticks the entryentity row, which
		// leaves nothing to import.
		template.getModel().setValue("isimport", false, row(template, "itemname"));
		assertFalse((Boolean) template.getModel().getValue("isimport", row(template, "entryentity")));
		template.invokeOperation("save");
		assertTrue(template.getMessages().contains("error: 至少需要开启一个字段的“是否导入”属性。"), template.getMessages().toString());

		// A ticked sub-entry field under an entry with no ticked field of its own is refused as
		// well. Because the save fails, the template stays unsaved.
		tick(template, "lotno");
		template.invokeOperation("save");
		assertTrue(template.getMessages().contains(
				"error: 单据体“明细(entryentity)”下存在子单据体开启了某字段的属性，则父单据体必须至少开启一个字段的“是否导入”属性。"),
				template.getMessages().toString());
		assertFalse(template.getModel().getDataEntity().getDataEntityState().getFromDatabase());

		// the template's own download asks for a saved template
		template.itemClick("tbmain", "btndownload");
		assertTrue(template.getMessages().contains("tip: 请保存模板后下载。"), template.getMessages().toString());
	}

	@Test
	public void downloadsTheOpenTemplateAndReturnsTheChosenOneForExport() throws Exception {
		FormView bill = ImportEntryTest.openBill(null);
		FormView dialog = templateDialog(bill);
		FormView template = newTemplate(dialog, "九号引出");
		// Ticking entryentity.$matchid$ puts its column in front of itemname in the downloaded
		// sheet.
		tick(template, "entryentity.$matchid$");
		template.invokeOperation("save");
		Object pk = template.getModel().getDataEntity().getPkValue();

		template.itemClick("tbmain", "btndownload");
		try (XSSFWorkbook book = downloaded(lastDownload(template))) {
			assertEquals(Arrays.asList("entryentity.$matchid$", "itemname"), cells(book.getSheet("明细"), 3));
			assertEquals(Arrays.asList("匹配id", "*物料名称"), cells(book.getSheet("明细"), 2));
		}

		// chosen for an entry export: btnsure returns the selected template
		List<Object> returned = new ArrayList<>();
		FormShowParameter p = new FormShowParameter();
		p.setFormId("bos_downloadentrytemplate");
		p.setCustomParam("BillFormId", "entrytest_bill");
		// isForExportEntry switches the chooser to btnsure. The close callback collects what the
		// chooser returns.
		p.setCustomParam("isForExportEntry", "true");
		p.setCloseCallBack(new CloseCallBack((ICloseCallBack) e -> returned.add(e.getReturnData()), "export"));
		bill.showForm(p);
		FormView chooser = bill.getChild("bos_downloadentrytemplate");
		assertTrue(chooser.isVisible("btnsure"));
		assertFalse(chooser.isVisible("btnok"));
		select(chooser, pk);
		chooser.click("btnsure");
		assertEquals(1, returned.size());
		// The return data is an Object[] that holds the pk of each selected template; here it is
		// only one.
		assertEquals(Arrays.asList(pk), Arrays.asList((Object[]) returned.get(0)));
	}

	@Test
	public void theOperationParameterFormMapsFirePlugin() {
		List<Object> returned = new ArrayList<>();
		FormView bill = ImportEntryTest.openBill(null);
		FormShowParameter p = new FormShowParameter();
		p.setFormId("bos_importentry_opparam");
		// The parameter is passed as JSON: firePlugin fills the fireplugin field, and btnok writes
		// the field back into the same JSON shape.
		p.setCustomParam("parameter", "{\"firePlugin\":true}");
		p.setCloseCallBack(new CloseCallBack((ICloseCallBack) e -> returned.add(e.getReturnData()), "param"));
		bill.showForm(p);
		FormView form = bill.getChild("bos_importentry_opparam");
		assertEquals(true, form.getModel().getValue("fireplugin"));

		form.getModel().setValue("fireplugin", false);
		form.click("btnok");

		assertEquals(Arrays.asList("{\"firePlugin\":false}"), returned);
	}
}
