// Stand-in for the host platform's class kd.bos.form.control.Search.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/**
 * A search box.
 */
public class Search extends Control {

	private final List<SearchEnterListener> enterListeners = new ArrayList<>();

	public void addEnterListener(SearchEnterListener listener) {
		enterListeners.add(listener);
	}

	/** The user enters a text in the box: search to the listeners. */
	public void enter(String text) {
		SearchEnterEvent evt = new SearchEnterEvent(this, text);
		for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
			listener.search(evt);
		}
	}
}
