// Stand-in for the host platform's class kd.bos.orm.ORM.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Entity queries and ids; queries go to the stand-in data store.
 */
public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBy);
	}

	public long[] genLongIds(IDataEntityType type, int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = DB.genGlobalLongId();
		}
		return ids;
	}
}
