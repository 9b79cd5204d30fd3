// Stand-in for the host platform's class kd.bos.form.control.events.AttachmentResultListener.
package kd.bos.form.control.events;

/**
 * Listens for the results of attachment uploads.
 */
public interface AttachmentResultListener {

	void uploadResult(UploadResultEvent evt);
}
