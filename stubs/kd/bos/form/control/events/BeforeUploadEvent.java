// Stand-in for the host platform's class kd.bos.form.control.events.BeforeUploadEvent.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * Sent before files are uploaded to a control, with their infos (name, size ...).
 */
public class BeforeUploadEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final List<Map<String, Object>> attachInfos;

	public BeforeUploadEvent(Object source, List<Map<String, Object>> attachInfos) {
		super(source);
		this.attachInfos = attachInfos;
	}

	public List<Map<String, Object>> getAttachInfos() {
		return attachInfos;
	}
}
