// Stand-in for the host platform's class kd.bos.metadata.Plugin.
package kd.bos.metadata;

/**
 * A plug-in registered in metadata: its class name, type and whether it is enabled. Read from
 * JSON, so it has a no-argument constructor and setters.
 */
public class Plugin {

	private String className;
	private int type;
	private boolean enabled;

	public String getClassName() {
		return this.className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
