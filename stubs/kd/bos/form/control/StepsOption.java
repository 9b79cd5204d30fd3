// Stand-in for the host platform's class kd.bos.form.control.StepsOption.
package kd.bos.form.control;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One step of a wizard.
 */
public class StepsOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private LocaleString title = new LocaleString();

	public LocaleString getTitle() {
		return title;
	}
}
