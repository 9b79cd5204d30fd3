/*
 * Collects per-row error messages and counters for one import file. The import code calls log,
 * fail, tick and signTotalRow, possibly from several threads, because those methods are
 * synchronized on the logger. The logger is stored as JSON through its getters and setters and
 * read back later, after which toString renders the text shown in the log. A skip-list map keeps
 * the rows sorted, so that text lists rows in ascending order.
 */
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import kd.bos.dataentity.resource.ResManager;

/**
 * 一个引入文件的日志：按行收集错误信息，统计总数、失败数与处理进度。
 * 以 JSON 保存到引入日志中，再读回时 toString 给出展示的日志文本。
 */
public class ImportLogger {

	// 缺省最多记下的出错行数
	private static final int DEFAULT_LIMIT_FOR_ERROR_MESSAGE = 5000;

	private String srcFile;
	private String errFile;
	private int total;
	private int failed;
	private int totalRow;
	private int rowIndex;
	private int lastRowIndex;
	private int limitForErrorMessage = DEFAULT_LIMIT_FOR_ERROR_MESSAGE;
	// 引入成功的行区间 [起始行, 结束行]
	private List<int[]> delRows = new ArrayList<>();
	// 行号 -> 该行的错误信息，按行号排序
	private Map<Integer, List<ImportLog>> logCache = new ConcurrentSkipListMap<>();

	public ImportLogger() {
	}

	public ImportLogger(String srcFile) {
		this.srcFile = srcFile;
	}

	/**
	 * 记下第 row 行的错误信息。已记满 limitForErrorMessage 行后，新行的信息不再保存。
	 */
	public synchronized ImportLogger log(int row, String msg) {
		return log(row, new ImportLog(msg));
	}

	public synchronized ImportLogger log(int row, Throwable e) {
		return log(row, new ImportLog(e));
	}

	/**
	 * 记下第 row 行的一组错误信息
	 */
	public synchronized ImportLogger logAll(int row, List<ImportLog> logs) {
		for (ImportLog importLog : logs) {
			log(row, importLog);
		}
		return this;
	}

	/**
	 * Only the synchronized public methods call this, so the lock is held while the row's list
	 * grows.
	 */
	private ImportLogger log(int row, ImportLog importLog) {
		List<ImportLog> logs = logCache.get(row);
		if (logs == null) {
			// The cap counts distinct rows, not messages. With a limit of 2 and rows 5 and 7
			// logged, a message for row 9 is dropped, while further messages for row 5 are still
			// added.
			if (logCache.size() >= limitForErrorMessage) {
				return this;
			}
			logs = new ArrayList<>();
			logCache.put(row, logs);
		}
		logs.add(importLog);
		return this;
	}

	/**
	 * 失败数加一
	 */
	public synchronized ImportLogger fail() {
		failed++;
		return this;
	}

	/**
	 * 失败数加 count
	 */
	public synchronized ImportLogger fail(int count) {
		failed += count;
		return this;
	}

	/**
	 * 已处理的数据数加一
	 */
	public synchronized ImportLogger tick() {
		total++;
		return this;
	}

	/**
	 * 累加处理过的 Excel 行数
	 */
	public synchronized void signTotalRow(int rows) {
		totalRow += rows;
	}

	public static String formatException(Throwable e) {
		StringWriter writer = new StringWriter();
		// The whole stack trace, causes included, becomes the message text.
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public String getSrcFile() {
		return srcFile;
	}

	public void setSrcFile(String srcFile) {
		this.srcFile = srcFile;
	}

	public String getErrFile() {
		return errFile;
	}

	public void setErrFile(String errFile) {
		this.errFile = errFile;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	public int getTotalRow() {
		return totalRow;
	}

	public void setTotalRow(int totalRow) {
		this.totalRow = totalRow;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public int getLastRowIndex() {
		return lastRowIndex;
	}

	public void setLastRowIndex(int lastRowIndex) {
		this.lastRowIndex = lastRowIndex;
	}

	public void setLimitForErrorMessage(int limitForErrorMessage) {
		this.limitForErrorMessage = limitForErrorMessage;
	}

	public List<int[]> getDelRows() {
		return delRows;
	}

	public void setDelRows(List<int[]> delRows) {
		// Null becomes an empty list, so getDelRows never returns null after this setter.
		this.delRows = delRows == null ? new ArrayList<>() : delRows;
	}

	public Map<Integer, List<ImportLog>> getLogCache() {
		return logCache;
	}

	public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
		// Any incoming map, for example one built by JSON parsing, is copied into a fresh
		// skip-list map, so rows stay sorted and later log calls still work on a concurrent map.
		this.logCache = new ConcurrentSkipListMap<>();
		if (logCache != null) {
			this.logCache.putAll(logCache);
		}
	}

	/**
	 * 日志文本：每个出错行一行，行号按 Excel 行（从 1 起）给出；第 0 行的信息不带行号。
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, List<ImportLog>> entry : logCache.entrySet()) {
			// Keys are zero-based: key 4 gets the localized prefix for row 5, and key 0 gets no
			// prefix.
			if (entry.getKey() != null && entry.getKey() > 0) {
				sb.append(String.format(ResManager.loadKDString("第%s行：", "ImportLogger_0", "bos-import"), entry.getKey() + 1));
			}
			List<ImportLog> logs = entry.getValue();
			if (logs != null) {
				for (int i = 0; i < logs.size(); i++) {
					// Messages on one row are joined by single spaces, and each row ends with a
					// newline.
					sb.append(i > 0 ? " " : "").append(logs.get(i));
				}
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * 一条错误信息
	 */
	public static class ImportLog {

		public String msg;

		public ImportLog() {
		}

		public ImportLog(String msg) {
			this.msg = msg;
		}

		public ImportLog(Throwable e) {
			this.msg = formatException(e);
		}

		@Override
		public String toString() {
			return msg == null ? "" : msg;
		}
	}
}
