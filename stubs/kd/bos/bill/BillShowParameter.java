// Stand-in for the host platform's class kd.bos.bill.BillShowParameter.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * The parameter to open a single bill: its pk and the status it opens in.
 */
public class BillShowParameter extends FormShowParameter {

	private Object pkId;
	private OperationStatus status = OperationStatus.ADDNEW;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}
}
