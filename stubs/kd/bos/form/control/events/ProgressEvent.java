// Stand-in for the host platform's class kd.bos.form.control.events.ProgressEvent.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * A tick of a running progress bar; the listener sets the progress to show.
 */
public class ProgressEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int progress;
	private String text;

	public ProgressEvent(Object source) {
		super(source);
	}

	public int getProgress() {
		return progress;
	}

	public String getText() {
		return text;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/** Text shown with the progress. */
	public void setText(String text) {
		this.text = text;
	}
}
