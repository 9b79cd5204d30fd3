// Stand-in for the host platform's class kd.bos.id.ID.
package kd.bos.id;

import kd.bos.db.DB;

/** New ids from the shared id counter. */
public class ID {
	public static long genLongId() {
		return DB.genGlobalLongId();
	}

	public static String genStringId() {
		return DB.genStringIds("", 1)[0];
	}
}
