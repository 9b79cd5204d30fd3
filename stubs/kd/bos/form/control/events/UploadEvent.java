// Stand-in for the host platform's class kd.bos.form.control.events.UploadEvent.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Files uploaded to, or removed from, a control: their URLs and the callback key.
 */
public class UploadEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Object[] urls;
	private final String callbackKey;
	private boolean cancel;
	private String cancelMsg;

	public UploadEvent(Object source, Object[] urls, String callbackKey) {
		super(source);
		this.urls = urls;
		this.callbackKey = callbackKey;
	}

	public Object[] getUrls() {
		return urls;
	}

	public String getCallbackKey() {
		return callbackKey;
	}

	public boolean isCancel() {
		return cancel;
	}

	public String getCancelMsg() {
		return cancelMsg;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	/** Message shown when the upload is cancelled. */
	public void setCancelMsg(String cancelMsg) {
		this.cancelMsg = cancelMsg;
	}
}
