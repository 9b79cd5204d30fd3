// Stand-in for the host platform's class kd.bos.form.control.Vector.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

/**
 * A vector icon control; it may take file uploads.
 */
public class Vector extends Control {

	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}
}
