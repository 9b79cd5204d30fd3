// Stand-in for the host platform's class kd.bos.log.api.OpLogAppInfo.
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/** A log entry of an operation, whose name and description are multilingual texts. */
public class OpLogAppInfo extends AppLogInfo {
	private String opKey;

	public void setOpName(String opKey, MultiLangEnumBridge opName) {
		this.opKey = opKey;
		setOpName(opName.loadKDString());
	}

	public void setOpKey(String opKey) {
		this.opKey = opKey;
	}

	/** The description text filled with the arguments. */
	public void setOpDesc(MultiLangEnumBridge opDesc, String... args) {
		String text = opDesc.loadKDString();
		setOpDescription(args == null || args.length == 0 ? text : String.format(text, (Object[]) args));
	}
}
