/*
 * During initImportData, scans each source row and cancels its import when a head, entry or
 * sub-entry text field equals CANCEL_INIT. initImportData passes each row to checkHead and
 * checkEntry. checkEntry walks the entryentity array and hands each entry object to checkSubEntry,
 * which walks that entry's subentryentity array. Each match adds one cancel message addressed by
 * row, entry index and sub-entry index, with 0 for the levels below the match.
 */
package kd.bos.form.plugin.test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 初始化数据后（initImportData）, 取消行导入示例
 */
@Deprecated
public class TestInitImportDataCancelPlugin extends AbstractFormPlugin {

	/**
	 * Matched with equals, so case and spacing must be exact; for example ' CANCEL_INIT' does not
	 * cancel the row.
	 */
	private static final String CANCEL_TAG = "CANCEL_INIT";

	// 检查单头字段
	private static final String CHECK_FIELD_FROM_HEAD = "textfield";

	// 检查分录字段
	private static final String CHECK_FIELD_FROM_ENTRY = "entry_textfield";

	// 检查子分录字段
	private static final String CHECK_FIELD_FROM_SUBENTRY = "subentry_textfield";

	public TestInitImportDataCancelPlugin() {
		super();
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {

		List<Map<String, Object>> sourceDataList = e.getSourceDataList();

		// 行具体数据
		for (int row = 0; row < sourceDataList.size(); row++) {
			Map<String, Object> sourceData = sourceDataList.get(row);

			// 单头检查
			checkHead(e, row, sourceData);

			// 分录打循环检查
			checkEntry(e, row, sourceData);
		}
	}

	public void checkHead(InitImportDataEventArgs e, int row, Map<String, Object> sourceData) {
		Object field = sourceData.get(CHECK_FIELD_FROM_HEAD);
		// toString lets non-string values match if their text equals the tag; a missing key is
		// passed over by the null check.
		if (field != null && field.toString().equals(CANCEL_TAG)) {
			// 取消行导入
			e.addCancelMessage(row, 0, 0, ResManager.loadKDString("检测到单头中 CANCEL_INIT 标识, 此行取消导入",
					"TestInitImportDataCancelPlugin_0", "bos-import", new Object[0]));
		}
	}

	public void checkEntry(InitImportDataEventArgs e, int row, Map<String, Object> sourceData) {

		// Entries must be a fastjson JSONArray of JSONObject items; any other value, including
		// null, produces no message.
		Object entryEntity = sourceData.get("entryentity");
		if (entryEntity instanceof JSONArray) {
			for (int entryRow = 0; entryRow < ((JSONArray) entryEntity).size(); entryRow++) {
				Object entryObj = ((JSONArray) entryEntity).get(entryRow);
				if (entryObj instanceof JSONObject) {

					Object entryField = ((JSONObject) entryObj).get(CHECK_FIELD_FROM_ENTRY);
					if (entryField != null && entryField.toString().equals(CANCEL_TAG)) {
						// 取消行导入
						e.addCancelMessage(row, entryRow, 0, ResManager.loadKDString("检测到分录中 CANCEL_INIT 标识, 此行取消导入",
								"TestInitImportDataCancelPlugin_1", "bos-import", new Object[0]));
					}

					// Sub-entries are checked even if this entry already matched, so one row can
					// collect several cancel messages.
					checkSubEntry(e, row, entryRow, (JSONObject) entryObj);
				}

			}
		}
	}

	public void checkSubEntry(InitImportDataEventArgs e, int row, int entryRow, JSONObject entryObj) {

		Object subEntryEntity = entryObj.get("subentryentity");
		if (subEntryEntity instanceof JSONArray) {
			for (int subEntryRow = 0; subEntryRow < ((JSONArray) subEntryEntity).size(); subEntryRow++) {
				Object subEntryObj = ((JSONArray) subEntryEntity).get(subEntryRow);
				if (subEntryObj instanceof JSONObject) {

					Object subEntryField = ((JSONObject) subEntryObj).get(CHECK_FIELD_FROM_SUBENTRY);
					// Reuses resource key _1 from the entry check, so both levels show the same
					// text; only the index arguments tell them apart.
					if (subEntryField != null && subEntryField.toString().equals(CANCEL_TAG)) {
						// 取消行导入
						e.addCancelMessage(row, entryRow, subEntryRow,
								ResManager.loadKDString("检测到分录中 CANCEL_INIT 标识, 此行取消导入",
										"TestInitImportDataCancelPlugin_1", "bos-import", new Object[0]));
					}
				}

			}
		}
	}

}
