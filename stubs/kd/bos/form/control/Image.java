// Stand-in for the host platform's class kd.bos.form.control.Image.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

/**
 * An image control; it may take file uploads.
 */
public class Image extends Control {

	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}
}
