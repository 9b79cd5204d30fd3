// Stand-in for the host platform's class kd.bos.orm.query.QFilter.
package kd.bos.orm.query;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * A query condition "property cp value" (cp: =, !=, in, not in, like, >, <, is null ...) with
 * nested conditions joined by and/or. Nests apply left to right: a.and(b).or(c) is
 * ((a and b) or c). and/or add to this filter and return it.
 */
public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest("and", filter));
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest("or", filter));
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	/** The nested conditions; with includeChild also those nested inside them, depth first. */
	public List<QFilterNest> getNests(boolean includeChild) {
		List<QFilterNest> list = new ArrayList<>();
		for (QFilterNest nest : nests) {
			list.add(nest);
			if (includeChild) {
				list.addAll(nest.getFilter().getNests(true));
			}
		}
		return list;
	}

	/** The filter as text, read back with SerializationUtils.deSerializeFromBase64. */
	public String toSerializedString() {
		return SerializationUtils.serializeToBase64(this);
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(property).append(' ').append(cp);
		if (value != null) {
			sb.append(' ').append(valueText(value));
		}
		for (QFilterNest nest : nests) {
			sb.append(' ').append(nest.getOp().toUpperCase()).append(" (").append(nest.getFilter()).append(')');
		}
		return sb.toString();
	}

	private static String valueText(Object v) {
		if (v instanceof Collection) {
			return listText(((Collection<?>) v).toArray());
		}
		if (v instanceof Object[]) {
			return listText((Object[]) v);
		}
		if (v instanceof Date) {
			return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
		}
		if (v instanceof Number || v instanceof Boolean) {
			return v.toString();
		}
		return "'" + v + "'";
	}

	private static String listText(Object[] items) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(valueText(items[i]));
		}
		return sb.append(')').toString();
	}

	/**
	 * A condition joined to a filter with "and" or "or".
	 */
	public static class QFilterNest implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String op;
		private final QFilter filter;

		public QFilterNest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}

		public String getOp() {
			return op;
		}

		public QFilter getFilter() {
			return filter;
		}

		@Override
		public String toString() {
			return op + " (" + filter + ")";
		}
	}
}
