// Stand-in for the host platform's class kd.bos.form.events.HyperLinkClickArgs.
package kd.bos.form.events;

/**
 * A hyperlink click on a list, sent to list plug-ins. A plug-in may cancel the default handling.
 */
public class HyperLinkClickArgs {

	private final HyperLinkClickEvent hyperLinkClickEvent;
	private boolean cancel;

	public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
		this.hyperLinkClickEvent = hyperLinkClickEvent;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
