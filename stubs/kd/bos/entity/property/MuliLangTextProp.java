// Stand-in for the host platform's class kd.bos.entity.property.MuliLangTextProp.
package kd.bos.entity.property;

import java.util.Map;

/**
 * A text field with one value per language.
 */
public class MuliLangTextProp extends TextProp {

	public MuliLangTextProp() {
	}

	/** True when the text of every language passes the length check. */
	public boolean checkScope(Map<String, String> values) {
		if (values == null) {
			return true;
		}
		for (String value : values.values()) {
			if (!checkScope(value)) {
				return false;
			}
		}
		return true;
	}
}
