// Stand-in for the host platform's class kd.bos.form.ConfirmCallBackListener.
package kd.bos.form;

import java.io.Serializable;

/**
 * Callback id and plug-in to call when a confirm box is answered.
 */
public class ConfirmCallBackListener implements Serializable {

	private static final long serialVersionUID = 1L;

	private String callBackId;
	private transient Object plugin;

	public ConfirmCallBackListener(String callBackId, Object plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public Object getPlugin() {
		return plugin;
	}
}
