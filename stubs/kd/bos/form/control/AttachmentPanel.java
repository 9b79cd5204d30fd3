// Stand-in for the host platform's class kd.bos.form.control.AttachmentPanel.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentResultListener;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadListener;

/**
 * An attachment panel: the attachments it shows (one map each) and its upload listeners.
 */
public class AttachmentPanel extends Control {

	private final List<Map<String, Object>> attachmentData = new ArrayList<>();
	private final List<UploadListener> uploadListeners = new ArrayList<>();
	private final List<AttachmentResultListener> resultListeners = new ArrayList<>();
	private final List<BeforeAttachmentUploadListener> beforeUploadListeners = new ArrayList<>();

	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}

	public void addResultListeners(AttachmentResultListener listener) {
		resultListeners.add(listener);
	}

	public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
		beforeUploadListeners.add(listener);
	}

	/** A copy of the attachments shown, so callers may remove while they go through it. */
	public List<Map<String, Object>> getAttachmentData() {
		return new ArrayList<>(attachmentData);
	}

	/** Adds the given attachments to the panel. */
	public void upload(List<Map<String, Object>> attachments) {
		attachmentData.addAll(attachments);
	}

	/** Removes the given attachment from the panel. */
	public void remove(Map<String, Object> attachment) {
		attachmentData.remove(attachment);
	}
}
