// Stand-in for the host platform's class kd.bos.entity.filter.FilterParameter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The filters of a query: one main filter and a list of further filters.
 */
public class FilterParameter {

	private QFilter filter;
	private final List<QFilter> qFilters = new ArrayList<>();

	public FilterParameter() {
	}

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}
}
