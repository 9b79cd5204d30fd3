// Stand-in for the host platform's class kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs.
package kd.bos.entity.datamodel.events;

/**
 * Sent after entry rows were moved up or down; the row indexes are the moved rows before the move.
 */
public class AfterMoveEntryEventArgs {

	private final int[] rowIndexs;

	public AfterMoveEntryEventArgs(int[] rowIndexs) {
		this.rowIndexs = rowIndexs;
	}

	public int[] getRowIndexs() {
		return rowIndexs;
	}
}
