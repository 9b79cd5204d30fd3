// Stand-in for the host platform's class kd.bos.servicehelper.QueryServiceHelper.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Queries over the in-memory store. Selected fields are property paths ("org.number"),
 * optionally with an alias ("org.number as orgnumber"); an entry path gives one row per entry
 * row, other fields repeated.
 */
public class QueryServiceHelper {

	/** The first matching object, or null. */
	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		for (DynamicObject obj : BusinessDataReader.loadFromCache(entityName, filters).values()) {
			return obj;
		}
		return null;
	}

	/** The matching rows with the selected fields, sorted by "field [asc|desc], ..." if given. */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		String[] fields = selectFields == null || selectFields.trim().isEmpty() ? new String[0]
				: selectFields.split(",");
		List<Row> rows = new ArrayList<>();
		for (DynamicObject obj : BusinessDataReader.loadFromCache(entityName, filters).values()) {
			List<Map<String, Object>> objRows = new ArrayList<>();
			objRows.add(new LinkedHashMap<>());
			for (String field : fields) {
				String[] parts = field.trim().split("(?i)\\s+as\\s+");
				String path = parts[0].trim();
				String name = parts.length > 1 ? parts[1].trim() : path;
				List<Object> values = BusinessDataReader.getValues(obj, path);
				if (values.size() > 1 && objRows.size() == 1) {
					// an entry field: one row per entry row
					Map<String, Object> base = objRows.get(0);
					objRows.clear();
					for (int i = 0; i < values.size(); i++) {
						objRows.add(new LinkedHashMap<>(base));
					}
				}
				for (int i = 0; i < objRows.size(); i++) {
					Object v = values.isEmpty() ? null : values.get(Math.min(i, values.size() - 1));
					if (v instanceof DynamicObject) {
						v = ((DynamicObject) v).getPkValue();
					}
					objRows.get(i).put(name, v);
				}
			}
			for (Map<String, Object> r : objRows) {
				rows.add(new Row(r));
			}
		}
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			rows.sort(comparator(orderBy));
		}
		return new DataSet(rows);
	}

	private static Comparator<Row> comparator(String orderBy) {
		Comparator<Row> result = null;
		for (String item : orderBy.split(",")) {
			String[] parts = item.trim().split("\\s+");
			final String field = parts[0];
			Comparator<Row> c = (a, b) -> BusinessDataReader.compare(a.get(field), b.get(field));
			if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
				c = c.reversed();
			}
			result = result == null ? c : result.thenComparing(c);
		}
		return result;
	}
}
