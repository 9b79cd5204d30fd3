/*
 * Builds templates of bos_importtemplate, opens the bos_downloadtemplate dialog, acts on its
 * billlistap list and buttons, and checks what the dialog emits. The dialog opens either through
 * the import dialog of a list or directly through openDialog. entityObject and template save every
 * record before the dialog opens, so the dialog's list query finds them. Downloads are read back
 * by collecting the view's messages that start with "download: ", in order. Each URL is compared
 * with an expected query string whose file name fileName rebuilds from the current date.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Downloading import templates: bos_importstart's btndownload opens bos_downloadtemplate, which lists
 * the fitting templates of bos_importtemplate and downloads the selected ones.
 */
public class DownloadTemplateTest {

	/** The demo bill of the import tests; its operation importdata_batch names an import plug-in. */
	static final String ENTITY = "imptest_bill";

	@Test
	void downloadsTheSelectedTemplatesOfTheImportDialog() throws Exception {
		DynamicObject bill = entityObject(ENTITY);
		// a1 and a4 are the only templates the assertion below expects in the list. DLTB001 falls
		// outside the DLTA% filter set further down, DLTA003 is disabled ("0"), DLTA005 is an
		// export template and DLTA002 belongs to another entity.
		long a1 = template("DLTA001", "模板 甲", bill, "IMPT", "1");
		long a4 = template("DLTA004", "模板乙", bill, "IMPT", "1");
		template("DLTB001", "过滤掉的", bill, "IMPT", "1");
		template("DLTA003", "已禁用", bill, "IMPT", "0");
		template("DLTA005", "引出模板", bill, "EXPT", "1");
		template("DLTA002", "别的实体", entityObject("apitest_bill"), "IMPT", "1");
		// The list assertion depends on these two properties, which the code under test reads. The
		// finally block clears them even when an assertion fails, so other tests see an unfiltered
		// list.
		System.setProperty("TEST_IMPORT_EXTEND_FORM", ENTITY);
		System.setProperty("TEST_IMPORT_EXTEND_FILTER", "DLTA%");
		try {
			ListView list = ListView.open(ENTITY);
			list.invokeOperation("importdata_batch");
			FormView start = list.getChild("bos_importstart");
			start.click("btndownload");
			FormView dialog = start.getChild("bos_downloadtemplate");
			BillList templates = dialog.getControl("billlistap");
			assertEquals(Arrays.asList("DLTA001", "DLTA004"), numbers(templates.getData()));

			// Only row 1 is selected here, yet two downloads are expected, with a1 first; the
			// assertions rely on row 0 being downloaded as well.
			templates.selectRows(1, false);
			dialog.click("btnok");
			// The expected plugin parameter is the Base64 of the UTF-8 bytes of the plug-in class
			// name.
			String plugin = Base64.getEncoder().encodeToString(
					"kd.bos.form.plugin.TestBatchImportPlugin".getBytes(StandardCharsets.UTF_8));
			List<String> urls = downloads(dialog);
			assertEquals(2, urls.size(), urls.toString());
			// The template was stored as "模板 甲" with a space, but the expected file name uses
			// "模板甲", so the dialog is expected to drop the space. importPluginType is expected as
			// 1 and extenddata empty.
			assertTrue(urls.get(0).startsWith("/form/export.do?templateid=" + a1 + "&formid=" + ENTITY + "&plugin="
					+ plugin + "&importPluginType=1&filename=" + fileName("模板甲") + "&extenddata=&"), urls.get(0));
			// For the second download only the template id, the form id and the file name are
			// checked.
			assertTrue(urls.get(1).startsWith("/form/export.do?templateid=" + a4 + "&formid=" + ENTITY), urls.get(1));
			assertTrue(urls.get(1).contains("&filename=" + fileName("模板乙") + "&"), urls.get(1));
		} finally {
			System.clearProperty("TEST_IMPORT_EXTEND_FORM");
			System.clearProperty("TEST_IMPORT_EXTEND_FILTER");
		}
	}

	@Test
	void refusesMoreThanTwentyAndOffersTheFullTemplateWhenNoneFits() throws Exception {
		DynamicObject many = entityObject("dltpl_many");
		// Makes 21 templates, DLTM0 to DLTM20, one more than the 20 the dialog accepts.
		for (int i = 0; i < 21; i++) {
			template("DLTM" + i, "模板" + i, many, "IMPT", "1");
		}
		FormView dialog = openDialog("dltpl_many");
		BillList templates = dialog.getControl("billlistap");
		for (int i = 0; i < 21; i++) {
			// Each call adds one row, so all 21 rows end up selected.
			templates.selectRows(i, false);
		}
		dialog.click("btnok");
		// The refusal must be the last message, and no download may have been emitted.
		assertEquals("message: 只允许同时下载20个模板。", last(dialog));
		assertTrue(downloads(dialog).isEmpty());

		// no template of apitest_srcbill: one row with id 0 for the full template made at download
		dialog = openDialog("apitest_srcbill");
		templates = dialog.getControl("billlistap");
		DynamicObjectCollection rows = templates.getData();
		assertEquals(1, rows.size());
		// The one row is the generated full template, with id 0 per the comment above.
		assertEquals("全量模板", rows.get(0).getString("name"));
		dialog.hyperLinkClick("billlistap", "name", 0);
		// Clicking the name of the generated row gives a tip instead of opening an editor.
		assertEquals("tip: 动态生成的全量模板不支持编辑", last(dialog));
		dialog.click("btnok");
		List<String> urls = downloads(dialog);
		assertEquals(1, urls.size());
		assertTrue(urls.get(0).startsWith("/form/export.do?templateid=0&formid=apitest_srcbill&"), urls.get(0));
		// "测试源单" appears nowhere in this test, so the file name of the generated template is taken
		// from the entity itself.
		assertTrue(urls.get(0).contains("&filename=" + fileName("测试源单") + "&"), urls.get(0));
	}

	@Test
	void opensTheTemplateFormAndDownloadsTheSamples() throws Exception {
		DynamicObject sample = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
		sample.set("name", "示例.xlsx");
		sample.set("url", "/dltpl/示例.xlsx");
		// The attachment is saved first so that the template's attachment entry can refer to it.
		SaveServiceHelper.save(new DynamicObject[] {sample});
		DynamicObject bill = entityObject("dltpl_sample");
		long id = template("DLTS001", "带示例", bill, "IMPT", "1");
		// The template is reloaded by the id that template returned, given a sample in its
		// attachmentfield entry through fbasedataid, and saved again.
		DynamicObject tpl = BusinessDataServiceHelper.loadSingle(id, "bos_importtemplate");
		tpl.getDynamicObjectCollection("attachmentfield").addNew().set("fbasedataid", sample);
		SaveServiceHelper.save(new DynamicObject[] {tpl});

		FormView dialog = openDialog("dltpl_sample");
		// Clicking temporaryfield of row 0 downloads the sample. The expected URL carries the
		// URL-encoded stored path plus fId and appId.
		dialog.hyperLinkClick("billlistap", "temporaryfield", 0);
		assertEquals("download: http://localhost/attachment/download.do?path=" + URLEncoder.encode("/dltpl/示例.xlsx", "UTF-8")
				+ "&fId=bos_importtemplate&appId=bos", last(dialog));

		dialog.hyperLinkClick("billlistap", "name", 0);
		// Clicking the name opens the stored template itself in bos_importtemplate.
		FormView edit = dialog.getChild("bos_importtemplate");
		assertEquals("DLTS001", edit.getModel().getValue("number"));

		dialog.click("newtemplate");
		FormView added = dialog.getChild("bos_importtemplate");
		// newtemplate opens an empty template form tied to the dialog's entity through
		// bindEntityId.
		assertEquals("dltpl_sample", added.getFormShowParameter().getCustomParam("bindEntityId"));
		added.close();
		// closing it refreshes the list with no row selected
		assertTrue(((BillList) dialog.getControl("billlistap")).getSelectedRows().isEmpty());
	}

	/** The dialog as the import dialog opens it, for the templates of the entity. */
	static FormView openDialog(String entityId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_downloadtemplate");
		// The entity number travels as BillFormId; only import templates are requested.
		parameter.setCustomParam("BillFormId", entityId);
		parameter.setCustomParam("TemplateType", "IMPT");
		return FormView.open(parameter);
	}

	/** The stored business object of an entity number (what bizobject refers to). */
	static DynamicObject entityObject(String number) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
		obj.set("number", number);
		// The name equals the number, so a dialog that shows entity names shows the number here.
		obj.set("name", number);
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return obj;
	}

	/** Stores a template for everyone and returns its id. */
	static long template(String number, String name, DynamicObject bizObject, String type, String enable) {
		DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bos_importtemplate");
		tpl.set("number", number);
		tpl.set("name", name);
		tpl.set("bizobject", bizObject);
		tpl.set("TemplateType", type);
		tpl.set("applyscope", "0");
		tpl.set("enable", enable);
		SaveServiceHelper.save(new DynamicObject[] {tpl});
		// The primary key is assigned by the save, so it is read only after it.
		return (Long) tpl.getPkValue();
	}

	/** The file name the dialog gives a template, as it travels in the URL. */
	static String fileName(String name) throws Exception {
		LocalDate now = LocalDate.now();
		// A month or day below 10 is zero-padded to two digits, as in the names the dialog builds.
		return URLEncoder.encode("数据模板_" + name + "_" + String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth())
				+ ".xlsx", "UTF-8").replaceAll("\\+", "%20");
	}

	static List<String> numbers(DynamicObjectCollection rows) {
		List<String> numbers = new ArrayList<>();
		for (DynamicObject row : rows) {
			// Collects the numbers in the order of the list rows, so the comparison also checks
			// order.
			numbers.add(row.getString("number"));
		}
		return numbers;
	}

	static List<String> downloads(FormView view) {
		List<String> urls = new ArrayList<>();
		for (String m : view.getMessages()) {
			if (m.startsWith("download: ")) {
				// Strips the prefix, leaving the URL exactly as the dialog emitted it.
				urls.add(m.substring("download: ".length()));
			}
		}
		return urls;
	}

	static String last(FormView view) {
		List<String> messages = view.getMessages();
		// Throws IndexOutOfBoundsException when the view has no messages.
		return messages.get(messages.size() - 1);
	}
}
