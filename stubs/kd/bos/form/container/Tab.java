// Stand-in for the host platform's class kd.bos.form.container.Tab.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/**
 * A tab control; its items are the tab pages, one of them current.
 */
public class Tab extends Container {

	private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
	private String currentTab;
	private String activated;

	public void addTabSelectListener(TabSelectListener listener) {
		tabSelectListeners.add(listener);
	}

	/** The current tab page; at first the first of its items. */
	public String getCurrentTab() {
		if (currentTab == null && !getItems().isEmpty()) {
			return getItems().get(0).getKey();
		}
		return currentTab;
	}

	/** The user selects a tab page: it becomes current and the listeners get tabSelected. */
	public void select(String tabKey) {
		this.currentTab = tabKey;
		TabSelectEvent evt = new TabSelectEvent(this, tabKey);
		for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
			listener.tabSelected(evt);
		}
	}

	/**
	 * Asks the client to show the tab page with the given key. The client shows it and answers
	 * with its tab select once the request is done (selectActivated); till then the current page
	 * stays the one the client last selected.
	 */
	public void activeTab(String tabKey) {
		activated = tabKey.equals(getCurrentTab()) ? null : tabKey;
	}

	/** The client's tab select for the page last activated by activeTab, if any. */
	public void selectActivated() {
		String tabKey = activated;
		activated = null;
		if (tabKey != null) {
			select(tabKey);
		}
	}
}
