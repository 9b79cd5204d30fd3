// Stand-in for the host platform's class kd.bos.form.field.MulBasedataEdit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * The edit control of a multi-select base-data field.
 */
public class MulBasedataEdit extends FieldEdit {

	private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		beforeF7SelectListeners.add(listener);
	}
}
