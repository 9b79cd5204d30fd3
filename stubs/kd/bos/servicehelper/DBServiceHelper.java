// Stand-in for the host platform's class kd.bos.servicehelper.DBServiceHelper.
package kd.bos.servicehelper;

import kd.bos.db.DB;

/** New ids from the shared id counter. */
public class DBServiceHelper {
	public static long genGlobalLongId() {
		return DB.genGlobalLongId();
	}

	public static String genStringId() {
		return DB.genStringIds("", 1)[0];
	}
}
