// Stand-in for the host platform's class kd.bos.entity.ValueMapItem.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One item of a combo field: the stored value and its shown name.
 */
public class ValueMapItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value;
	private LocaleString name;
	private boolean itemVisible = true;

	public ValueMapItem() {
	}

	public ValueMapItem(String value, LocaleString name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public LocaleString getName() {
		return name;
	}

	public boolean isItemVisible() {
		return itemVisible;
	}

	public void setItemVisible(boolean itemVisible) {
		this.itemVisible = itemVisible;
	}
}
