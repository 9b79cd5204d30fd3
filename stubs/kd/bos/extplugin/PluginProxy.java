// Stand-in for the host platform's class kd.bos.extplugin.PluginProxy.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.TypesContainer;
import kd.bos.metadata.dao.MetadataDao;

/**
 * The plug-ins registered for an extension point: the classes named in "plugins" of the data
 * file "<extPoint>.json", created as the plug-ins of a form are; none without such a file.
 */
public class PluginProxy<T> {
	private final List<T> plugins;

	private PluginProxy(List<T> plugins) {
		this.plugins = plugins;
	}

	public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPoint) {
		List<T> plugins = new ArrayList<>();
		JSONObject registry = MetadataDao.readForm(extPoint);
		JSONArray names = registry == null ? null : registry.getJSONArray("plugins");
		for (int i = 0; names != null && i < names.size(); i++) {
			plugins.add(type.cast(TypesContainer.createInstance(names.getString(i))));
		}
		return new PluginProxy<>(plugins);
	}

	public List<T> getPlugins() {
		return plugins;
	}
}
