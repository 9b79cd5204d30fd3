// Stand-in for the host platform's class kd.bos.form.control.events.UploadResultEvent.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * The result of an attachment upload, one info per file (status ...).
 */
public class UploadResultEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final List<Map<String, Object>> attachResultInfo;

	public UploadResultEvent(Object source, List<Map<String, Object>> attachResultInfo) {
		super(source);
		this.attachResultInfo = attachResultInfo;
	}

	public List<Map<String, Object>> getAttachResultInfo() {
		return attachResultInfo;
	}
}
