/*
 * Opens the format combo (bos_popcombo) and the multilingual description dialog
 * (bos_multilang_des_setting) as children of a dltpl_parent page through openFromParent. The close
 * callback set there stores whatever a dialog returns in returned, keyed by the action id "combo"
 * or "des". Tests act on the child's entryentity grid and btnok, then assert on returned or on the
 * child's messages. A missing key means the dialog gave nothing back to the parent.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

/**
 * The small dialogs of templates: the format combo (bos_popcombo) and the multilingual descriptions
 * (bos_multilang_des_setting), each opened from a parent page that reads what it returns.
 */
public class ImportDialogsTest {

	/** What the parent's close callback got, by action id. */
	private final Map<String, Object> returned = new LinkedHashMap<>();

	@Test
	void formatComboReturnsTheSelectedValues() {
		FormView combo = openCombo(null);
		// The second item's caption is a language map; the row shows its zh_CN text.
		assertEquals("编码", combo.getModel().getValue("formatname", 0));
		assertEquals("名称", combo.getModel().getValue("formatname", 1));
		// "name" was passed as selected: the grid shows it selected
		assertEquals(1, ((EntryGrid) combo.getControl("entryentity")).getSelectRows()[0]);
		((EntryGrid) combo.getControl("entryentity")).selectRows(new int[] {0, 1}, 0);
		// The returned list holds the item values in row order, not their captions.
		combo.click("btnok");
		assertEquals(Arrays.asList("number", "name"), returned.get("combo"));
	}

	@Test
	void formatComboRules() {
		// an edited row: the display names are returned
		FormView combo = openCombo(null);
		// Row 1 ("name") is selected by default; after its display name is edited, that edited
		// text is returned instead of the value.
		combo.getModel().setValue("formatname", "物料名称", 1);
		combo.click("btnok");
		// remove clears the key so that the absence checks further down only see what the next
		// dialogs return.
		assertEquals(Arrays.asList("物料名称"), returned.remove("combo"));

		// an export template needs at least one selection
		combo = openCombo("EXPT");
		((EntryGrid) combo.getControl("entryentity")).selectRows(new int[0], -1);
		// With templatetype EXPT and nothing selected, the dialog reports an error and does not
		// close back.
		combo.click("btnok");
		assertTrue(combo.getMessages().contains("error: 请至少选择一条数据。"), combo.getMessages().toString());
		assertFalse(returned.containsKey("combo"));

		// more than maxselect (2) rows
		combo = openCombo(null);
		((EntryGrid) combo.getControl("entryentity")).selectRows(new int[] {0, 1, 2}, 0);
		// Three rows exceed maxselect of 2, so a tip is shown and nothing is returned.
		combo.click("btnok");
		assertTrue(combo.getMessages().contains("tip: 最多支持选择2条数据。"), combo.getMessages().toString());
		assertFalse(returned.containsKey("combo"));
	}

	@Test
	void multilangDescriptionsReturnOneMapPerLanguage() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_multilang_des_setting");
		parameter.setCustomParam("entitydescription", "{\"zh_CN\":{\"number\":\"编码说明\",\"qty\":\"数量说明\"},"
				+ "\"en_US\":{\"number\":\"Number note\"}}");
		// The key "entryentity.qty" labels the qty column "数量". With two properties, entryfield2
		// is the last visible column and entryfield3 stays hidden.
		parameter.setCustomParam("exportPropMap", "{\"number\":\"编码\",\"entryentity.qty\":\"数量\"}");
		FormView dialog = openFromParent(parameter, "des");
		EntryGrid grid = dialog.getControl("entryentity");
		assertEquals("数量", String.valueOf(grid.getColumnProperty("entryfield2", "header")));
		assertTrue(dialog.isVisible("entryfield2"));
		assertFalse(dialog.isVisible("entryfield3"));
		// Three rows are expected: zh_CN and en_US from the descriptions plus a third language
		// without any, zh_TW in the result below.
		assertEquals(3, dialog.getModel().getEntryRowCount("entryentity"));
		assertEquals("zh_CN", dialog.getModel().getValue("languagenumber", 0));
		assertEquals("数量说明", dialog.getModel().getValue("entryfield2", 0));
		assertEquals("Number note", dialog.getModel().getValue("entryfield1", 1));

		// Fills the en_US row's qty description, which was missing from the input.
		dialog.getModel().setValue("entryfield2", "Quantity note", 1);
		dialog.click("btnok");
		// The return value is a JSON string. It is compared as parsed maps, so key order does not
		// matter, and the undescribed language comes back with empty strings.
		Map<?, ?> result = JSON.parseObject((String) returned.get("des"));
		assertEquals(JSON.parseObject("{\"zh_CN\":{\"number\":\"编码说明\",\"qty\":\"数量说明\"},"
				+ "\"en_US\":{\"number\":\"Number note\",\"qty\":\"Quantity note\"},"
				+ "\"zh_TW\":{\"number\":\"\",\"qty\":\"\"}}"), result);
	}

	/** bos_popcombo with two plain and one multilingual caption, "name" selected, at most 2. */
	FormView openCombo(String templateType) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_popcombo");
		parameter.setCustomParam("items", JSONArray.parseArray("[{\"caption\":\"编码\",\"value\":\"number\"},"
				+ "{\"caption\":{\"zh_CN\":\"名称\",\"en_US\":\"Name\"},\"value\":\"name\"},"
				+ "{\"caption\":\"数量\",\"value\":\"qty\"}]"));
		// Preselects "name", which the first test sees as grid row 1.
		parameter.setCustomParam("values", JSONArray.parseArray("[\"name\"]"));
		parameter.setCustomParam("maxselect", 2);
		// null for most tests; only the EXPT case sets a type.
		parameter.setCustomParam("templatetype", templateType);
		return openFromParent(parameter, "combo");
	}

	/** Opens the dialog from a parent page whose close callback keeps the returned data. */
	FormView openFromParent(FormShowParameter parameter, String actionId) {
		FormShowParameter parentParameter = new FormShowParameter();
		parentParameter.setFormId("dltpl_parent");
		FormView parent = FormView.open(parentParameter);
		// The callback has to be on the child's parameter before showForm, so that closing the
		// child calls it.
		parameter.setCloseCallBack(new CloseCallBack((ICloseCallBack) e -> returned.put(e.getActionId(), e.getReturnData()),
				actionId));
		parent.showForm(parameter);
		// The child is found by its form id.
		return parent.getChild(parameter.getFormId());
	}
}
