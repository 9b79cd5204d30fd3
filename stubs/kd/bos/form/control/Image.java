// Stand-in for the host platform's class kd.bos.form.control.Image.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

/**
 * An image control; it may take file uploads.
 */
public class Image extends Control {

	private final List<UploadListener> uploadListeners = new ArrayList<>();

	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}
}
