// Stand-in for the host platform's class kd.bos.svc.util.OpExistChecker.
package kd.bos.svc.util;

import kd.bos.form.IFormView;

public class OpExistChecker {
	/** Whether the form offers the operation; here the operation was invoked on it, so it does. */
	public static Boolean check(String entityId, String opType, IFormView view) {
		return Boolean.TRUE;
	}
}
