// Stand-in for the host platform's class kd.bos.data.BusinessDataReader.
package kd.bos.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;

/**
 * Reads data entities from the in-memory store of BusinessDataWriter. Every read returns
 * copies. Filters are evaluated for =, !=, <>, in, not in, like, not like, >, >=, <, <=,
 * is null and is not null, with their and/or nests taken from left to right.
 */
public class BusinessDataReader {

	/** The objects with the given primary keys, in that order; missing keys are left out. */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
		return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
	}

	/** As load; start and limit page the entry rows in the host and are not used here. */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData, int start,
			int limit) {
		return load(pks, type, loadReferenceData);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
		return loadFromCache(pks, type.getName());
	}

	/** The objects with the given primary keys by primary key, in the order of the keys. */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		Map<String, DynamicObject> table = BusinessDataWriter.table(entityName);
		synchronized (table) {
			for (Object pk : pks) {
				DynamicObject obj = table.get(String.valueOf(pk));
				if (obj != null) {
					result.put(obj.getPkValue(), copy(obj));
				}
			}
		}
		return result;
	}

	/** The objects matching all filters by primary key, in saving order. */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		Map<String, DynamicObject> table = BusinessDataWriter.table(entityName);
		synchronized (table) {
			for (DynamicObject obj : table.values()) {
				if (matches(obj, filters)) {
					result.put(obj.getPkValue(), copy(obj));
				}
			}
		}
		return result;
	}

	private static DynamicObject copy(DynamicObject obj) {
		DynamicObject copy = (DynamicObject) OrmUtils.clone(obj, false, false);
		copy.getDataEntityState().setFromDatabase(true);
		return copy;
	}

	/**
	 * The values at a property path such as "org.number" or "entry.qty": a base data
	 * reference is followed, an entry gives the values of all its rows, a multilingual
	 * text gives its text in each language, and "id" of a referenced object is its primary key.
	 */
	public static List<Object> getValues(DynamicObject obj, String path) {
		List<Object> current = Collections.<Object>singletonList(obj);
		for (String name : path.split("\\.")) {
			List<Object> next = new ArrayList<>();
			for (Object o : current) {
				if (o instanceof DynamicObjectCollection) {
					for (DynamicObject row : (DynamicObjectCollection) o) {
						next.add(value(row, name));
					}
				} else if (o instanceof DynamicObject) {
					next.add(value((DynamicObject) o, name));
				} else {
					next.add(null);
				}
			}
			current = next;
		}
		List<Object> flat = new ArrayList<>();
		for (Object o : current) {
			if (o instanceof DynamicObjectCollection) {
				flat.addAll((DynamicObjectCollection) o);
			} else if (o instanceof Map) {
				// a multilingual text: its text in each language
				flat.addAll(((Map<?, ?>) o).values());
			} else {
				flat.add(o);
			}
		}
		return flat;
	}

	private static Object value(DynamicObject obj, String name) {
		if (obj.containsProperty(name)) {
			return obj.get(name);
		}
		if ("id".equals(name)) {
			return obj.getPkValue();
		}
		return null;
	}

	static boolean matches(DynamicObject obj, QFilter[] filters) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !matches(obj, f)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean matches(DynamicObject obj, QFilter filter) {
		boolean result = matchesOwn(obj, filter);
		for (QFilter.QFilterNest nest : filter.getNests(false)) {
			if ("or".equalsIgnoreCase(nest.getOp())) {
				result = result || matches(obj, nest.getFilter());
			} else {
				result = result && matches(obj, nest.getFilter());
			}
		}
		return result;
	}

	/** True when any value at the filter's path meets its condition. */
	private static boolean matchesOwn(DynamicObject obj, QFilter filter) {
		String cp = filter.getCP() == null ? "=" : filter.getCP().trim().toLowerCase();
		boolean negative = cp.equals("!=") || cp.equals("<>") || cp.startsWith("not ") || cp.equals("is not null");
		List<Object> values = getValues(obj, filter.getProperty());
		if (negative) {
			// A negative condition holds when no value meets its positive form.
			String positive = cp.equals("is not null") ? "is null"
					: cp.startsWith("not ") ? cp.substring(4).trim() : "=";
			for (Object v : values) {
				if (test(v, positive, filter.getValue())) {
					return false;
				}
			}
			return true;
		}
		for (Object v : values) {
			if (test(v, cp, filter.getValue())) {
				return true;
			}
		}
		return false;
	}

	private static boolean test(Object v, String cp, Object expected) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		switch (cp) {
			case "=":
				return equal(v, expected);
			case "in":
				for (Object e : items(expected)) {
					if (equal(v, e)) {
						return true;
					}
				}
				return false;
			case "like":
				return v != null && expected != null && like(v.toString(), expected.toString());
			case ">":
				return compare(v, expected) > 0;
			case ">=":
				return compare(v, expected) >= 0 && v != null;
			case "<":
				return compare(v, expected) < 0 && v != null;
			case "<=":
				return compare(v, expected) <= 0 && v != null;
			case "is null":
				return v == null || v.toString().isEmpty();
			default:
				throw new IllegalArgumentException("Unsupported filter operator: " + cp);
		}
	}

	private static Collection<?> items(Object value) {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value != null && value.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
				list.add(java.lang.reflect.Array.get(value, i));
			}
			return list;
		}
		return Collections.singletonList(value);
	}

	/** Numbers compare by value, booleans also with 1/0, everything else as text. */
	private static boolean equal(Object a, Object b) {
		if (b instanceof DynamicObject) {
			b = ((DynamicObject) b).getPkValue();
		}
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return bool(a) == bool(b);
		}
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		if (x != null && y != null) {
			return x.compareTo(y) == 0;
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).getTime() == ((Date) b).getTime();
		}
		return a.toString().equals(b.toString());
	}

	private static boolean bool(Object o) {
		String s = o.toString();
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	/** Null sorts first; numbers and dates by value, the rest as text. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		if (x != null && y != null) {
			return x.compareTo(y);
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	private static BigDecimal number(Object o) {
		if (o instanceof BigDecimal) {
			return (BigDecimal) o;
		}
		if (o instanceof Number) {
			return new BigDecimal(o.toString());
		}
		if (o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?")) {
			return new BigDecimal((String) o);
		}
		return null;
	}

	/** SQL like: % any text, _ one character. */
	private static boolean like(String text, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
	}
}
