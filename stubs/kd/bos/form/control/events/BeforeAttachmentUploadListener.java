// Stand-in for the host platform's class kd.bos.form.control.events.BeforeAttachmentUploadListener.
package kd.bos.form.control.events;

/**
 * Listens for uploads about to start on an attachment panel.
 */
public interface BeforeAttachmentUploadListener {

	void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt);
}
