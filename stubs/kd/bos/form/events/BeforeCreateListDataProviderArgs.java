// Stand-in for the host platform's class kd.bos.form.events.BeforeCreateListDataProviderArgs.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

/**
 * Sent before a list makes its data provider; a plug-in may hand in its own.
 */
public class BeforeCreateListDataProviderArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private ListDataProvider listDataProvider;

	public BeforeCreateListDataProviderArgs(Object source) {
		super(source);
	}

	public void setListDataProvider(ListDataProvider listDataProvider) {
		this.listDataProvider = listDataProvider;
	}

	public ListDataProvider getListDataProvider() {
		return listDataProvider;
	}
}
