// Stand-in for the host platform's class kd.bos.extplugin.PluginProxy.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;

/** The plug-ins registered for an extension point; the stand-in registers none. */
public class PluginProxy<T> {
	private final List<T> plugins;

	private PluginProxy(List<T> plugins) {
		this.plugins = plugins;
	}

	public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPoint) {
		return new PluginProxy<>(new ArrayList<T>());
	}

	public List<T> getPlugins() {
		return plugins;
	}
}
