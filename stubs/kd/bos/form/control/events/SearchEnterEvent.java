// Stand-in for the host platform's class kd.bos.form.control.events.SearchEnterEvent.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Enter pressed in a search box, with the text searched for.
 */
public class SearchEnterEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String text;

	public SearchEnterEvent(Object source, String text) {
		super(source);
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
