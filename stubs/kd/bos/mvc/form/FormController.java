// Stand-in for the host platform's class kd.bos.mvc.form.FormController.
package kd.bos.mvc.form;

import kd.bos.form.IFormView;

/**
 * Handles the requests of one form view.
 */
public class FormController {

	private final IFormView view;

	public FormController(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}
}
