// Stand-in for the host platform's class kd.bos.entity.report.ReportData.
package kd.bos.entity.report;

/**
 * The data of a monitor report: a title and its items.
 */
public class ReportData {

	private String reportTitle;
	private ReportItems reportItems;

	public String getReportTitle() {
		return reportTitle;
	}

	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}

	public ReportItems getReportItems() {
		return reportItems;
	}

	public void setReportItems(ReportItems reportItems) {
		this.reportItems = reportItems;
	}
}
