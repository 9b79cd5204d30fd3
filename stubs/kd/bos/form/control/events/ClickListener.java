// Stand-in for the host platform's class kd.bos.form.control.events.ClickListener.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Listens for clicks on a control.
 */
public interface ClickListener {

	default void beforeClick(BeforeClickEvent evt) {
	}

	default void click(EventObject evt) {
	}
}
