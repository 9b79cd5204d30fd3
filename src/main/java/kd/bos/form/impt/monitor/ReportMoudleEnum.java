package kd.bos.form.impt.monitor;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * The parts of an import monitor report; each part is sent as one report content.
 */
public enum ReportMoudleEnum {
	/**
	 * 导入参数
	 */
	IMPORTPARM("importparam", new MultiLangEnumBridge("导入参数", "ReportMoudleEnum_0", "bos-import")),
	/**
	 * 插件处理前后的数据
	 */
	PLUGINMONITOR("pluginmonitor", new MultiLangEnumBridge("插件监控", "ReportMoudleEnum_1", "bos-import")),
	/**
	 * 导入过程日志
	 */
	IMPORTLOG("importlog", new MultiLangEnumBridge("导入日志", "ReportMoudleEnum_2", "bos-import"));

	/**
	 * Key under which this part's content is sent; it is the same in every language, unlike the
	 * title loaded from the bridge.
	 */
	private final String key;

	private final MultiLangEnumBridge bridge;

	ReportMoudleEnum(String key, MultiLangEnumBridge bridge) {
		this.key = key;
		this.bridge = bridge;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return bridge.loadKDString();
	}
}
