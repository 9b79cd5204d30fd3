// Stand-in for the host platform's class kd.bos.entity.datamodel.events.ModelEventProxy.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;

/**
 * Hands the events of a data model on to the plug-ins of its form, in plug-in order. The list is
 * the view's own, so plug-ins added later get the events too.
 */
public class ModelEventProxy {

	private final List<? extends IFormPlugin> plugins;

	public ModelEventProxy(List<? extends IFormPlugin> plugins) {
		this.plugins = plugins;
	}

	private List<AbstractFormPlugin> formPlugins() {
		List<AbstractFormPlugin> formPlugins = new ArrayList<>();
		for (IFormPlugin plugin : plugins) {
			if (plugin instanceof AbstractFormPlugin) {
				formPlugins.add((AbstractFormPlugin) plugin);
			}
		}
		return formPlugins;
	}

	public void firePropertyChanged(PropertyChangedArgs e) {
		for (AbstractFormPlugin plugin : formPlugins()) {
			plugin.propertyChanged(e);
		}
	}

	public void fireLoadData(LoadDataEventArgs e) {
		for (AbstractFormPlugin plugin : formPlugins()) {
			plugin.loadData(e);
		}
	}

	public void fireAfterCopyData(EventObject e) {
		for (AbstractFormPlugin plugin : formPlugins()) {
			plugin.afterCopyData(e);
		}
	}

	public void fireInitImportData(InitImportDataEventArgs e) {
		for (AbstractFormPlugin plugin : formPlugins()) {
			plugin.initImportData(e);
		}
	}

	/**
	 * No form plug-in here handles this event.
	 */
	public void fireBeforeImportData(BeforeImportDataEventArgs e) {
	}

	/**
	 * No form plug-in here handles this event.
	 */
	public void fireAfterImportData(ImportDataEventArgs e) {
	}

	public void fireQueryImportBasedata(QueryImportBasedataEventArgs e) {
		for (AbstractFormPlugin plugin : formPlugins()) {
			plugin.queryImportBasedata(e);
		}
	}

	public void fireBeforeImportEntry(BeforeImportEntryEventArgs e) {
		for (AbstractFormPlugin plugin : formPlugins()) {
			plugin.beforeImportEntry(e);
		}
	}
}
