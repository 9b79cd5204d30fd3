// Stand-in for the host platform's class kd.bos.form.control.AttachmentPanel.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentResultListener;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/**
 * An attachment panel: the attachments it shows (one map each) and its upload listeners.
 */
public class AttachmentPanel extends Control {

	private final List<Map<String, Object>> attachmentData = new ArrayList<>();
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

	/**
	 * Files uploaded by the user (urls of the file service): upload to the listeners with the file
	 * infos (name, url); unless one cancelled it (its message shown as an error) the files are
	 * shown in the panel, then afterUpload.
	 */
	@Override
	public void upload(String... urls) {
		List<Map<String, Object>> infos = new ArrayList<>();
		for (String url : urls) {
			Map<String, Object> info = new HashMap<>();
			info.put("name", url.substring(url.lastIndexOf('/') + 1));
			info.put("url", url);
			info.put("status", "success");
			infos.add(info);
		}
		UploadEvent evt = new UploadEvent(this, infos.toArray(), getKey());
		for (UploadListener listener : new ArrayList<>(uploadListeners)) {
			listener.upload(evt);
		}
		if (evt.isCancel()) {
			getView().showErrorNotification(evt.getCancelMsg());
			return;
		}
		attachmentData.addAll(infos);
		for (UploadListener listener : new ArrayList<>(uploadListeners)) {
			listener.afterUpload(evt);
		}
	}

	/** The user removes the attachment at the index: remove, it leaves the panel, afterRemove. */
	public void removeByUser(int index) {
		Map<String, Object> attachment = attachmentData.get(index);
		UploadEvent evt = new UploadEvent(this, new Object[] { attachment }, getKey());
		for (UploadListener listener : new ArrayList<>(uploadListeners)) {
			listener.remove(evt);
		}
		attachmentData.remove(attachment);
		for (UploadListener listener : new ArrayList<>(uploadListeners)) {
			listener.afterRemove(evt);
		}
	}

	/**
	 * Shows the given (already stored) attachments in the panel; the client answers with the
	 * upload event of them to the listeners.
	 */
	public void upload(List<Map<String, Object>> attachments) {
		attachmentData.addAll(attachments);
		UploadEvent evt = new UploadEvent(this, attachments.toArray(), getKey());
		for (UploadListener listener : new ArrayList<>(uploadListeners)) {
			listener.upload(evt);
		}
	}

	/** Removes the given attachment from the panel. */
	public void remove(Map<String, Object> attachment) {
		attachmentData.remove(attachment);
	}
}
