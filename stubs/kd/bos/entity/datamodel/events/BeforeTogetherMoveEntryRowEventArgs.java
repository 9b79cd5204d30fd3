// Stand-in for the host platform's class kd.bos.entity.datamodel.events.BeforeTogetherMoveEntryRowEventArgs.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * Sent before selected entry rows are dragged together to another index; a plug-in may cancel.
 */
public class BeforeTogetherMoveEntryRowEventArgs {

	private final EntryProp entryProp;
	private final int[] formIndexs;
	private final int toIndex;
	private boolean cancel;

	public BeforeTogetherMoveEntryRowEventArgs(EntryProp entryProp, int[] formIndexs, int toIndex) {
		this.entryProp = entryProp;
		this.formIndexs = formIndexs;
		this.toIndex = toIndex;
	}

	public EntryProp getEntryProp() {
		return entryProp;
	}

	public int[] getFormIndexs() {
		return formIndexs;
	}

	public int getToIndex() {
		return toIndex;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
