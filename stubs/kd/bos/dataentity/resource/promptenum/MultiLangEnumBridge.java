// Stand-in for the host platform's class kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

/**
 * A localizable text of an enum item: the text with its resource id and project.
 */
public class MultiLangEnumBridge {

	private final String description;
	private final String resourceId;
	private final String systemType;

	public MultiLangEnumBridge(String description, String resourceId, String systemType) {
		this.description = description;
		this.resourceId = resourceId;
		this.systemType = systemType;
	}

	public String loadKDString() {
		return ResManager.loadKDString(description, resourceId, systemType);
	}
}
