// Stand-in for the host platform's class kd.bos.algo.Row.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a DataSet: values by field name, in field order.
 */
public class Row {

	private final Map<String, Object> values;

	public Row(Map<String, Object> values) {
		this.values = new LinkedHashMap<>(values);
	}

	public Object get(String field) {
		return values.get(field);
	}

	public Object get(int index) {
		return new ArrayList<>(values.values()).get(index);
	}

	public String getString(String field) {
		Object v = values.get(field);
		return v == null ? null : v.toString();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
