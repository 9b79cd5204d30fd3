// Stand-in for the host platform's class kd.bos.form.control.events.SearchEnterListener.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for searches in a search box. The lists are the suggestions offered for the text;
 * by default there are none.
 */
public interface SearchEnterListener {

	void search(SearchEnterEvent evt);

	default List<String> getSearchList(SearchEnterEvent evt) {
		return new ArrayList<>();
	}

	default List<Object> getComPlexSearchList(SearchEnterEvent evt) {
		return new ArrayList<>();
	}
}
