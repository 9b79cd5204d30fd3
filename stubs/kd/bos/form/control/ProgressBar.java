// Stand-in for the host platform's class kd.bos.form.control.ProgressBar.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

/**
 * A progress bar. While started, the host ticks it and asks its listeners for the progress.
 */
public class ProgressBar extends Control {

	private final List<ProgresssListener> progressListeners = new ArrayList<>();
	private boolean running;
	private int percent;
	private String text;

	public void addProgressListener(ProgresssListener listener) {
		progressListeners.add(listener);
	}

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public void setPercent(int percent, String text) {
		this.percent = percent;
		this.text = text;
	}
}
