// Stand-in for the host platform's class kd.bos.list.events.BeforeShowBillFormEvent.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

/**
 * Sent before a list opens one of its bills; a plug-in may change the parameter.
 */
public class BeforeShowBillFormEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final BillShowParameter parameter;

	public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
		super(source);
		this.parameter = parameter;
	}

	public BillShowParameter getParameter() {
		return parameter;
	}
}
