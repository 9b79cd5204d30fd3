// Stand-in for the host platform's class kd.bos.form.control.events.UploadListener.
package kd.bos.form.control.events;

/**
 * Listens for uploads to, and removals from, a control.
 */
public interface UploadListener {

	default void beforeUpload(BeforeUploadEvent evt) {
	}

	default void upload(UploadEvent evt) {
	}

	default void afterUpload(UploadEvent evt) {
	}

	default void remove(UploadEvent evt) {
	}

	default void afterRemove(UploadEvent evt) {
	}
}
