package kd.bos.form.plugin.importentry.strategy;

/**
 * 单据体引入模板下载的插件接口
 */
public interface ImportEntryTemplateListener {

	/**
	 * 写基础资料字段的下拉选项前触发，插件可在事件中给出各字段的选项
	 */
	void beforeSetBaseData(BeforeDownloadImportEntryTemplateEvent evt);
}
