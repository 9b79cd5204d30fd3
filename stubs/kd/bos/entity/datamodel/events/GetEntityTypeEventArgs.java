// Stand-in for the host platform's class kd.bos.entity.datamodel.events.GetEntityTypeEventArgs.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

/**
 * Sent when a form fetches its entity type; a plug-in may hand in another one (e.g. with added
 * columns).
 */
public class GetEntityTypeEventArgs {

	private final MainEntityType originalEntityType;
	private MainEntityType newEntityType;

	public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
		this.originalEntityType = originalEntityType;
	}

	public MainEntityType getOriginalEntityType() {
		return originalEntityType;
	}

	public MainEntityType getNewEntityType() {
		return newEntityType;
	}

	public void setNewEntityType(MainEntityType newEntityType) {
		this.newEntityType = newEntityType;
	}
}
