// Stand-in for the host platform's class kd.bos.form.plugin.FormViewPluginProxy.
package kd.bos.form.plugin;

import java.util.List;

/**
 * The plug-ins of a view, in order; a view hands it out as a service.
 */
public class FormViewPluginProxy {

	private final List<IFormPlugin> plugins;

	/** The proxy over the view's own plug-in list. */
	public FormViewPluginProxy(List<IFormPlugin> plugins) {
		this.plugins = plugins;
	}

	/** The plug-in of the given class name, or null when the view has none. */
	public IFormPlugin getPlugin(String className) {
		for (IFormPlugin plugin : plugins) {
			if (plugin.getClass().getName().equals(className)) {
				return plugin;
			}
		}
		return null;
	}
}
