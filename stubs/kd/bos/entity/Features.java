// Stand-in for the host platform's class kd.bos.entity.Features.
package kd.bos.entity;

import java.io.Serializable;

/**
 * What a form field allows; fields are importable unless turned off.
 */
public class Features implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean importable = true;

	public Features() {
	}

	public boolean isImportable() {
		return importable;
	}

	public void setImportable(boolean importable) {
		this.importable = importable;
	}
}
