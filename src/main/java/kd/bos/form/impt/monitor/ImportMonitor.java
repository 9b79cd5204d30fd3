package kd.bos.form.impt.monitor;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportCotent;
import kd.bos.entity.report.ReportData;
import kd.bos.entity.report.ReportItems;

/**
 * Collects a report of one import while monitoring is on: the import parameters, the data before
 * and after plug-in events, and the steps of the import. Each part is one report content whose
 * rows are lists of texts. With monitoring off nothing is collected.
 */
public class ImportMonitor {

	/**
	 * Files with more rows than this are not monitored, so the report stays small.
	 */
	private static final int MONITOR_ROW_LIMIT = 1000;

	/**
	 * Volatile because one thread may turn monitoring off while others add rows.
	 */
	private volatile boolean monitorEnable;

	/**
	 * While null, nothing is recorded even with monitoring on.
	 */
	private Map<ReportMoudleEnum, ReportCotent> reportCotentMap;

	public boolean isMonitorEnable() {
		return monitorEnable;
	}

	public void setMonitorEnable(boolean monitorEnable) {
		this.monitorEnable = monitorEnable;
	}

	public Map<ReportMoudleEnum, ReportCotent> getReportCotentMap() {
		return reportCotentMap;
	}

	public void setReportCotentMap(Map<ReportMoudleEnum, ReportCotent> reportCotentMap) {
		this.reportCotentMap = reportCotentMap;
	}

	/**
	 * An empty report part for the import log logId.
	 *
	 * @param order position of the part in the report
	 * @param moudleCount number of parts of the report
	 */
	public ReportCotent buildReportCotent(int order, String logId, int moudleCount, ReportMoudleEnum moudle) {
		ReportItems reportItems = new ReportItems();
		reportItems.setOrder(order);
		reportItems.setPartTitle(moudle.getTitle());
		// Cells start as an empty mutable list so addRow can append to it.
		reportItems.setCells(new ArrayList<>());
		ReportData reportData = new ReportData();
		reportData.setReportTitle(moudle.getTitle());
		reportData.setReportItems(reportItems);
		ReportCotent reportCotent = new ReportCotent();
		reportCotent.setUniqueKey(logId);
		reportCotent.setMoudleKey(moudle.getKey());
		reportCotent.setMoudleCount(moudleCount);
		reportCotent.setData(reportData);
		return reportCotent;
	}

	/**
	 * Records one import parameter: its key, what it means and its value.
	 */
	public void addParam(String key, Object value, String desc) {
		// Cells are key, desc, value, in a different order from the parameters. A null value shows
		// as "null".
		addRow(ReportMoudleEnum.IMPORTPARM, key, desc, String.valueOf(value));
	}

	/**
	 * Records data around a plug-in event, e.g. the rows before and after it.
	 */
	public void addPluginMonitor(String title, String content) {
		addRow(ReportMoudleEnum.PLUGINMONITOR, title, content);
	}

	/**
	 * Records one step of the import.
	 */
	public void addImportLog(String title, String content) {
		addRow(ReportMoudleEnum.IMPORTLOG, title, content);
	}

	/**
	 * Turns monitoring off for a file of more than MONITOR_ROW_LIMIT rows; the report then says
	 * why it stops.
	 */
	public void checkImportMonitorRowLimit(int rowCount) {
		// E.g. 1001 rows turns monitoring off, but 1000 keeps it on. The log row is added first,
		// since addRow drops rows once monitoring is off.
		if (monitorEnable && rowCount > MONITOR_ROW_LIMIT) {
			addImportLog(ResManager.loadKDString("监控行数超出限制", "ImportMonitor_0", "bos-import"),
					String.format(ResManager.loadKDString("文件共%1$s行，超过监控上限%2$s行，停止收集监控信息。", "ImportMonitor_1", "bos-import"),
							rowCount, MONITOR_ROW_LIMIT));
			monitorEnable = false;
		}
	}

	/**
	 * JSON text of the object for the report. Nothing is serialized while monitoring is off, and
	 * an object that cannot be serialized is shown by its toString.
	 */
	public String safeToJsonStrng(Object obj) {
		if (!monitorEnable) {
			// Returns an empty string so callers can pass texts to the report without paying for
			// serialization.
			return "";
		}
		try {
			return JSON.toJSONString(obj);
		} catch (Throwable e) {
			// Falls back to toString; a null object gives "null".
			return String.valueOf(obj);
		}
	}

	private void addRow(ReportMoudleEnum moudle, String... texts) {
		// Rows are dropped without notice when monitoring is off, no map is set, or the part is
		// missing.
		if (!monitorEnable || reportCotentMap == null) {
			return;
		}
		ReportCotent reportCotent = reportCotentMap.get(moudle);
		if (reportCotent == null) {
			return;
		}
		List<List<String>> cells = reportCotent.getData().getReportItems().getCells();
		// Rows come from the Excel reading thread and the saving thread at the same time.
		synchronized (this) {
			cells.add(new ArrayList<>(Arrays.asList(texts)));
		}
	}
}
