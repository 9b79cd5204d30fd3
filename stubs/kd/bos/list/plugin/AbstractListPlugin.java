// Stand-in for the host platform's class kd.bos.list.plugin.AbstractListPlugin.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

/**
 * Base of list plug-ins: the list events, each a no-op here for subclasses to override.
 */
public class AbstractListPlugin extends AbstractFormPlugin {

	public void setFilter(SetFilterEvent e) {
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
	}

	public void beforeShowBill(BeforeShowBillFormEvent e) {
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}

	public void packageData(PackageDataEvent e) {
	}
}
