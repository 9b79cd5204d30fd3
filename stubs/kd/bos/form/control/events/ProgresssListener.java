// Stand-in for the host platform's class kd.bos.form.control.events.ProgresssListener.
package kd.bos.form.control.events;

/**
 * Listens for the ticks of a progress bar.
 */
public interface ProgresssListener {

	void onProgress(ProgressEvent evt);
}
