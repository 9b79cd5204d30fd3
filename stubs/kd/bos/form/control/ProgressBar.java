// Stand-in for the host platform's class kd.bos.form.control.ProgressBar.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/**
 * A progress bar. While started, the host ticks it and asks its listeners for the progress.
 */
public class ProgressBar extends Control {

	private final List<ProgresssListener> progressListeners = new ArrayList<>();
	private boolean running;
	private int percent;
	private String text;

	/** A listener added again (each request re-registers on the host) is kept once. */
	public void addProgressListener(ProgresssListener listener) {
		if (!progressListeners.contains(listener)) {
			progressListeners.add(listener);
		}
	}

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
	}

	/**
	 * A tick of the host while the bar is started: onProgress to the listeners, whose progress
	 * and text the bar then shows; at 100 the bar is complete and stops. False, and no event,
	 * when the bar is stopped.
	 */
	public boolean tick() {
		if (!running) {
			return false;
		}
		ProgressEvent evt = new ProgressEvent(this);
		for (ProgresssListener listener : new ArrayList<>(progressListeners)) {
			listener.onProgress(evt);
		}
		percent = evt.getProgress();
		text = evt.getText();
		if (percent >= 100) {
			running = false;
		}
		return true;
	}

	public boolean isRunning() {
		return running;
	}

	public int getPercent() {
		return percent;
	}

	public String getText() {
		return text;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public void setPercent(int percent, String text) {
		this.percent = percent;
		this.text = text;
	}
}
