// Stand-in for the host platform's class kd.bos.metadata.form.control.EntryAp.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.AbstractElement;

/**
 * The layout of an entry grid: its field columns.
 */
public class EntryAp extends AbstractElement {

	private final List<FieldAp> items = new ArrayList<>();
	private boolean showSeq;

	public List<FieldAp> getItems() {
		return this.items;
	}

	public void setShowSeq(boolean showSeq) {
		this.showSeq = showSeq;
	}

	/**
	 * An entry grid holding the edit control of each column.
	 */
	public Control buildRuntimeControl() {
		EntryGrid grid = new EntryGrid();
		grid.setKey(getKey());
		for (FieldAp item : items) {
			if (item != null) {
				grid.getItems().add(item.buildRuntimeControl());
			}
		}
		return grid;
	}

	/**
	 * The client description of the grid, with its columns.
	 */
	public Map<String, Object> createControl() {
		Map<String, Object> control = new HashMap<>();
		control.put("id", getKey());
		control.put("showSeq", showSeq);
		List<Map<String, Object>> columns = new ArrayList<>();
		for (FieldAp item : items) {
			if (item != null) {
				columns.add(item.createControl());
			}
		}
		control.put("columns", columns);
		return control;
	}
}
