// Stand-in for the host platform's class kd.bos.entity.report.ReportCotent.
package kd.bos.entity.report;

/**
 * One package of a monitor report sent to the report queue.
 */
public class ReportCotent {

	private String uniqueKey;
	private String moudleKey;
	private int moudleCount;
	private ReportData data;

	public String getUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	public String getMoudleKey() {
		return moudleKey;
	}

	public void setMoudleKey(String moudleKey) {
		this.moudleKey = moudleKey;
	}

	public int getMoudleCount() {
		return moudleCount;
	}

	public void setMoudleCount(int moudleCount) {
		this.moudleCount = moudleCount;
	}

	public ReportData getData() {
		return data;
	}

	public void setData(ReportData data) {
		this.data = data;
	}
}
