// Stand-in for the host platform's class kd.bos.db.DB.
package kd.bos.db;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Database access: ids from a counter. The stand-in host keeps its data in memory and has no
 * SQL tables, so a plain SQL query finds no rows.
 */
public class DB {

	/** Starts past the int range, as the host's ids are (a JSON number read back is a Long). */
	private static final AtomicLong IDS = new AtomicLong(1L << 32);

	private DB() {
	}

	public static long genGlobalLongId() {
		return IDS.incrementAndGet();
	}

	public static String[] genStringIds(String tableName, int count) {
		String[] ids = new String[count];
		for (int i = 0; i < count; i++) {
			ids[i] = String.valueOf(genGlobalLongId());
		}
		return ids;
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return new DataSet(Collections.<Row>emptyList());
	}
}
