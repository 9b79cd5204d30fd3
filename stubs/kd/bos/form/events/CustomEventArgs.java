// Stand-in for the host platform's class kd.bos.form.events.CustomEventArgs.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * A custom event sent from the client.
 */
public class CustomEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	public CustomEventArgs(Object source) {
		super(source);
	}
}
