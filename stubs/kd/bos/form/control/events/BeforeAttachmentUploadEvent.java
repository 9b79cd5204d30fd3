// Stand-in for the host platform's class kd.bos.form.control.events.BeforeAttachmentUploadEvent.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Sent before files are uploaded to an attachment panel.
 */
public class BeforeAttachmentUploadEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public BeforeAttachmentUploadEvent(Object source) {
		super(source);
	}
}
