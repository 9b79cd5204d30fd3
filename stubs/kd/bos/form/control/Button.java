// Stand-in for the host platform's class kd.bos.form.control.Button.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

/**
 * A button; it may also take file uploads.
 */
public class Button extends Control {

	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}
}
