// Stand-in for the host platform's class kd.bos.svc.util.TimeFilterLimitUtils.
package kd.bos.svc.util;

import java.util.List;

import kd.bos.orm.query.QFilter;

/** Limits the time range of log queries; the stand-in sets no limit. */
public class TimeFilterLimitUtils {
	public static boolean check(List<QFilter> filters, List<String> timeFields) {
		return true;
	}

	/** The longest time range in months, from the property "queryMonthInterval", 3 when unset. */
	public static int getQueryMonthInterval() {
		return Integer.getInteger("queryMonthInterval", 3);
	}
}
