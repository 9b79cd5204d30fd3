// Stand-in for the host platform's class kd.bos.mvc.bill.BillView.
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.mvc.form.FormView;

/**
 * The view of a single bill: a form view whose data is a new bill, or the stored bill of the
 * pk it is opened with.
 */
public class BillView extends FormView implements IBillView {
}
