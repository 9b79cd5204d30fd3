/*
 * Immutable record tying one file path in an import log to that log's primary key and bill number.
 */
package kd.bos.form.util;

/**
 * 引入日志中的一个文件：所属日志的内码、编号与文件路径
 */
public class LogPath {

	private final Object pkId;
	private final String billNo;
	private final String path;

	public LogPath(Object pkId, String billNo, String path) {
		this.pkId = pkId;
		this.billNo = billNo;
		this.path = path;
	}

	public Object getPkId() {
		return pkId;
	}

	public String getBillNo() {
		return billNo;
	}

	public String getPath() {
		return path;
	}
}
