package kd.bos.form.impt.basecache;

import java.util.Map;

/**
 * One level of imported source data: a bill, entry or sub-entry row map, linked to the row it is
 * nested in. The head row has no parent.
 */
public class ImportSourceObject {

	private final Map<String, Object> sourceObj;

	/**
	 * Null only for the head row. An entry row points to its bill, a sub-entry row to its entry
	 * row, so walking up reaches the head.
	 */
	private final ImportSourceObject parent;

	public ImportSourceObject(Map<String, Object> sourceObj, ImportSourceObject parent) {
		this.sourceObj = sourceObj;
		this.parent = parent;
	}

	public Map<String, Object> getSourceObj() {
		return sourceObj;
	}

	public ImportSourceObject getParent() {
		return parent;
	}
}
