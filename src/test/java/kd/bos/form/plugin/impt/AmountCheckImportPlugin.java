/*
 * Implements IImportPlugin, and only beforeImportData does any work. A row whose textfield is
 * "BAD" is refused: a message is added to logs and false is returned, while every other row
 * returns true. The other methods return fixed values, namely null, false and an empty list, and
 * do nothing else.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;

/**
 * A custom import plug-in that is no BatchImportPlugin: it refuses bills whose text is "BAD" and
 * leaves the rest to the standard save.
 */
public class AmountCheckImportPlugin implements IImportPlugin {

	@Override
	public void init(Map<String, Object> params) {
	}

	@Override
	public MainEntityType getImportMainEntityType(String billFormId) {
		return null;
	}

	@Override
	public boolean resolve(Map<String, ImportLogger> urls,
			BiFunction<JSONObject, JSONObject, List<ImportLogger.ImportLog>> dataHandler) {
		return false;
	}

	@Override
	public boolean beforeImportData(JSONObject data, JSONObject option, List<ImportLogger.ImportLog> logs) {
		// The check is on textfield only, and "BAD" must match exactly, including case. If
		// textfield is null, the row passes.
		if ("BAD".equals(data.getString("textfield"))) {
			logs.add(new ImportLogger.ImportLog("文本不能为BAD"));
			return false;
		}
		return true;
	}

	@Override
	public List<Object> importData(JSONObject data, JSONObject option, List<ImportLogger.ImportLog> logs) {
		return new ArrayList<>();
	}

	@Override
	public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> logs) {
	}
}
