/*
 * Holds one bill parsed from Excel: its JSON data, the start and end row indexes it spans, an
 * optional column mapping, and counters set while importing.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/**
 * Excel 解析出的一张单据的数据包：数据、所占的起止行与列映射
 */
public class ImportBillData {

	/**
	 * Holds the caller's object as given, so changes made through getData apply to the same
	 * object.
	 */
	private final JSONObject data;
	private final int startIndex;
	private final int endIndex;
	private final ImportEntityMapping entityMapping;
	// 在本文件单据中的序号
	private int dataIndex;
	// 分录分批时，本批起始行相对单据起始行的偏移
	private int startRowIndex;
	// 本单据中的空行数
	private int emptyRowNum;

	/**
	 * Used where no column mapping is attached; getEntityMapping then returns null.
	 */
	public ImportBillData(JSONObject data, int startIndex, int endIndex) {
		this(data, startIndex, endIndex, null);
	}

	public ImportBillData(JSONObject data, int startIndex, int endIndex, ImportEntityMapping entityMapping) {
		this.data = data;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.entityMapping = entityMapping;
	}

	public JSONObject getData() {
		return data;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public ImportEntityMapping getEntityMapping() {
		return entityMapping;
	}

	/**
	 * 没有数据（出错或占位的数据包）
	 */
	public boolean isEmpty() {
		return data == null || data.isEmpty();
	}

	public int getDataIndex() {
		return dataIndex;
	}

	public void setDataIndex(int dataIndex) {
		this.dataIndex = dataIndex;
	}

	public int getStartRowIndex() {
		return startRowIndex;
	}

	public void setStartRowIndex(int startRowIndex) {
		this.startRowIndex = startRowIndex;
	}

	public int getEmptyRowNum() {
		return emptyRowNum;
	}

	public void setEmptyRowNum(int emptyRowNum) {
		this.emptyRowNum = emptyRowNum;
	}
}
