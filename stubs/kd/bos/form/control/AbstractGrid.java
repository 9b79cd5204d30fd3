// Stand-in for the host platform's class kd.bos.form.control.AbstractGrid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

/**
 * A grid: its selected rows, its row click listeners and its cell styles.
 */
public class AbstractGrid extends Container {

	private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
	private final List<CellStyle> cellStyles = new ArrayList<>();
	private final EntryState entryState = new EntryState();

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public void setCellStyle(List<CellStyle> styles) {
		cellStyles.addAll(styles);
	}

	public EntryState getEntryState() {
		return entryState;
	}

	/** A click by the user on a row: entryRowClick to the row click listeners. */
	public void rowClick(int row) {
		RowClickEvent evt = new RowClickEvent(this, row);
		for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
			listener.entryRowClick(evt);
		}
	}

	/** Selects the given rows and puts the focus on focusRow. */
	public void selectRows(int[] rows, int focusRow) {
		entryState.selectedRows = rows == null ? new int[0] : rows.clone();
		entryState.focusRow = focusRow;
	}

	/**
	 * Selection state of the grid.
	 */
	public static class EntryState {

		private int[] selectedRows = new int[0];
		private int focusRow = -1;

		public int[] getSelectedRows() {
			return selectedRows.clone();
		}
	}
}
