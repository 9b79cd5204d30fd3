// Stand-in for the host platform's class kd.bos.form.container.Tab.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectListener;

/**
 * A tab control; its items are the tab pages, one of them current.
 */
public class Tab extends Container {

	private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
	private String currentTab;

	public void addTabSelectListener(TabSelectListener listener) {
		tabSelectListeners.add(listener);
	}

	public String getCurrentTab() {
		return currentTab;
	}

	/** Makes the tab page with the given key the current one. */
	public void activeTab(String tabKey) {
		this.currentTab = tabKey;
	}
}
