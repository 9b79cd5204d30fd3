// Stand-in for the host platform's class kd.bos.form.field.events.BeforeF7SelectEvent.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/**
 * Sent before the lookup list of a base-data field opens, with the parameter it will be shown
 * with.
 */
public class BeforeF7SelectEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final FormShowParameter formShowParameter;

	public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
		super(source);
		this.formShowParameter = formShowParameter;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}
}
