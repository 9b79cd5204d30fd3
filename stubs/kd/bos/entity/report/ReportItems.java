// Stand-in for the host platform's class kd.bos.entity.report.ReportItems.
package kd.bos.entity.report;

import java.util.List;

/**
 * A part of a monitor report: its title, order and rows of cells.
 */
public class ReportItems {

	private int order;
	private String partTitle;
	private List<List<String>> cells;

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getPartTitle() {
		return partTitle;
	}

	public void setPartTitle(String partTitle) {
		this.partTitle = partTitle;
	}

	public List<List<String>> getCells() {
		return cells;
	}

	public void setCells(List<List<String>> cells) {
		this.cells = cells;
	}
}
