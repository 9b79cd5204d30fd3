// Stand-in for the host platform's class kd.bos.list.ListFilterParameter.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

/**
 * The filter a list is opened with: as serialized text, or as a filter.
 */
public class ListFilterParameter {

	private String qFilter;
	private QFilter filter;

	public String getQFilter() {
		return qFilter;
	}

	public void setQFilter(String qFilter) {
		this.qFilter = qFilter;
	}

	public QFilter getFilter() {
		return filter;
	}

	/** Adds a condition: the filters set one after another all apply. */
	public void setFilter(QFilter filter) {
		this.filter = this.filter == null ? filter : this.filter.and(filter);
	}
}
