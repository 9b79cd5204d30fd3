/*
 * Carries, for the template download, a map from basedata field key to the drop-down choices of
 * that column. Listeners fill the map returned by the getter, which keeps insertion order.
 */
package kd.bos.form.plugin.importentry.strategy;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 单据体引入模板下载前事件：基础资料字段标识 -> 模板中该列的下拉选项
 */
public class BeforeDownloadImportEntryTemplateEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Map<String, List<String>> baseDataDropDownValues = new LinkedHashMap<>();

	public BeforeDownloadImportEntryTemplateEvent(Object source) {
		super(source);
	}

	public Map<String, List<String>> getBaseDataDropDownValues() {
		return baseDataDropDownValues;
	}
}
