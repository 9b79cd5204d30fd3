// Stand-in for the host platform's class kd.bos.entity.flex.FlexProperty.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One dimension of a flex field: its number and its name.
 */
public class FlexProperty {

	private String number;
	private LocaleString name;

	public FlexProperty() {
	}

	public FlexProperty(String number, LocaleString name) {
		this.number = number;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public LocaleString getName() {
		return name;
	}
}
