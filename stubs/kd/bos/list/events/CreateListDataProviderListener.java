// Stand-in for the host platform's class kd.bos.list.events.CreateListDataProviderListener.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

/**
 * Listens for a list making its data provider.
 */
public interface CreateListDataProviderListener {

	void createListDataProvider(BeforeCreateListDataProviderArgs evt);
}
