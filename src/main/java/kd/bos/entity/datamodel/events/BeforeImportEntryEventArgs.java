/*
 * Carries the pending entry rows, grouped by entry key, as the event source. It also holds a map
 * from entry key to that entry's log list, and the getter returns that same map object, so a
 * plugin's changes reach the caller's map.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.importentry.resolving.ImportEntryData;

/**
 * 单据体引入前事件：事件源是按分录标识分组的待引入行，插件可增删其中的行
 */
public class BeforeImportEntryEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	// 分录标识 -> 该分录的引入日志
	private final Map<String, List<Object>> entryDataMap;

	public BeforeImportEntryEventArgs(Map<String, List<ImportEntryData>> source, Map<String, List<Object>> entryDataMap) {
		super(source);
		this.entryDataMap = entryDataMap;
	}

	public Map<String, List<Object>> getEntryDataMap() {
		return entryDataMap;
	}
}
