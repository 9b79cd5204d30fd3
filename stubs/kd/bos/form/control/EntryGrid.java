// Stand-in for the host platform's class kd.bos.form.control.EntryGrid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * The grid of an entry: the entry key, its model, column properties and listeners.
 */
public class EntryGrid extends AbstractGrid {

	private String entryKey;
	private IDataModel model;
	private boolean stopUpdateCell;
	private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();
	private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
	private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}

	public void setModel(IDataModel model) {
		this.model = model;
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperClickListeners.add(listener);
	}

	/** A click by the user on a hyperlink cell: hyperLinkClick to the listeners. */
	public void hyperLinkClick(String fieldName, int rowIndex) {
		HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, rowIndex);
		for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
			listener.hyperLinkClick(evt);
		}
	}

	/** Listeners called for each cell value before it is sent to the client. */
	public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
		packageDataListeners.add(listener);
	}

	public void setColumnProperty(String columnKey, String property, Object value) {
		columnProperties.computeIfAbsent(columnKey, k -> new HashMap<>()).put(property, value);
	}

	/** What the client shows of a column: the property set with setColumnProperty, or null. */
	public Object getColumnProperty(String columnKey, String property) {
		return columnProperties.getOrDefault(columnKey, new HashMap<>()).get(property);
	}

	public void setStopUpdateCell(boolean stopUpdateCell) {
		this.stopUpdateCell = stopUpdateCell;
	}

	public int[] getSelectRows() {
		return getEntryState().getSelectedRows();
	}

	/** Moves the client focus to a cell; only the client shows it. */
	public void focus(int row, int column) {
	}
}
