// Stand-in for the host platform's class kd.bos.service.MultiLangEnumBridge.
package kd.bos.service;

import kd.bos.dataentity.resource.ResManager;

/** A text kept with its resource id, loaded in the current language when needed. */
public class MultiLangEnumBridge {
	private final String description;
	private final String resourceID;
	private final String systemType;

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}

	public String loadKDString() {
		return ResManager.loadKDString(description, resourceID, systemType);
	}
}
