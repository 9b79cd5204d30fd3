// Stand-in for the host platform's class kd.bos.entity.report.ReportQueryParam.
package kd.bos.entity.report;

/**
 * The parameters of a report query.
 */
public class ReportQueryParam {

	private FilterInfo filter;

	public FilterInfo getFilter() {
		return filter;
	}

	public void setFilter(FilterInfo filter) {
		this.filter = filter;
	}
}
