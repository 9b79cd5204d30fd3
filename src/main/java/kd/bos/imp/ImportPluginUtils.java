/*
 * Runs the import extension plugins registered on one extension point and combines the template
 * filters of those targeting a given entity into one filter.
 */
package kd.bos.imp;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.imp.events.TemplateFilterArgs;
import kd.bos.imp.ext.IImportExtendPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 调用引入扩展插件：登记在扩展点 BOS_IMPORT_EXTEND_PLUGIN 上的 IImportExtendPlugin。
 */
public class ImportPluginUtils {

	private static final Log log = LogFactory.getLog(ImportPluginUtils.class);

	private static final String EXT_POINT = "BOS_IMPORT_EXTEND_PLUGIN";

	private ImportPluginUtils() {
	}

	/**
	 * 作用于 entityId 的各插件给出的过滤条件取“且”，都没有时返回 null
	 */
	public static QFilter fireGetTemplateCustomFilter(TemplateFilterArgs args, String entityId) {
		QFilter result = null;
		// The proxy is created with no target object and collects every plugin on the extension
		// point; plugins for other entities are skipped.
		for (IImportExtendPlugin plugin : PluginProxy.create(null, IImportExtendPlugin.class, EXT_POINT).getPlugins()) {
			if (!StringUtils.equals(entityId, plugin.getBizObjectNumber())) {
				continue;
			}
			QFilter filter;
			try {
				filter = plugin.getTemplateCustomFilter(args);
			} catch (RuntimeException e) {
				log.error(e);
				continue;
			}
			if (filter != null) {
				result = result == null ? filter : result.and(filter);
			}
		}
		return result;
	}
}
