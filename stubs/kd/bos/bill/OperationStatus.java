// Stand-in for the host platform's class kd.bos.bill.OperationStatus.
package kd.bos.bill;

public enum OperationStatus {
	ADDNEW,
	EDIT,
	VIEW
}
