// Stand-in for the host platform's class kd.bos.form.CloseCallBack.
package kd.bos.form;

import java.io.Serializable;

/**
 * What to call back when a child form closes: a plug-in instance or a class name, and an action id.
 */
public class CloseCallBack implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient Object plugin;
	private String className;
	private String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.plugin = plugin;
		this.className = plugin == null ? null : plugin.getClass().getName();
		this.actionId = actionId;
	}

	public CloseCallBack(String className, String actionId) {
		this.className = className;
		this.actionId = actionId;
	}

	public Object getPlugin() {
		return plugin;
	}

	public String getClassName() {
		return className;
	}

	public String getActionId() {
		return actionId;
	}
}
