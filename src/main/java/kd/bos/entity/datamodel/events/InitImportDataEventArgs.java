/*
 * Arguments of the initialization event raised before conversion. The model is the event source,
 * and the package list, options and conversion order are the caller's own objects. Cancellations
 * are filed under the row number read from each package's rowNum value. getCancelMessage must
 * therefore be queried with that row number, not with the list index.
 */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 引入数据初始化事件：转换前插件可查看、修改全部源数据包，并按行取消引入
 */
public class InitImportDataEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private static final String ROW_NUM = "rowNum";
	// 没有行号的数据包按第 3 行处理，与转换时的缺省一致
	private static final int DEFAULT_ROW_NUM = 3;

	private final List<Map<String, Object>> sourceDataList;
	private final Map<String, Object> option;
	private final List<String> dataConvertOrder;
	// 数据包行号 -> (行号 -> 取消原因)
	private final Map<Integer, Map<Integer, List<String>>> cancelMessages = new HashMap<>();

	public InitImportDataEventArgs(IDataModel model, List<Map<String, Object>> sourceDataList,
			Map<String, Object> option, List<String> dataConvertOrder) {
		super(model);
		this.sourceDataList = sourceDataList;
		this.option = option;
		this.dataConvertOrder = dataConvertOrder;
	}

	public IDataModel getModel() {
		return (IDataModel) getSource();
	}

	public List<Map<String, Object>> getSourceDataList() {
		return sourceDataList;
	}

	public Map<String, Object> getOption() {
		return option;
	}

	public List<String> getDataConvertOrder() {
		return dataConvertOrder;
	}

	/**
	 * 取消第 row 个数据包的引入。entryRow、subEntryRow 标明触发取消的分录行、子分录行，
	 * 原因记在该数据包的行号下。
	 */
	public void addCancelMessage(int row, int entryRow, int subEntryRow, String message) {
		// The list index is turned into the package's row number: a package at index 2 with rowNum
		// 7 files its reason under 7, and one without a numeric rowNum files it under 3.
		int rowNum = getRowNum(sourceDataList.get(row));
		cancelMessages.computeIfAbsent(rowNum, k -> new LinkedHashMap<>())
				.computeIfAbsent(rowNum, k -> new ArrayList<>()).add(message);
	}

	/**
	 * 行号为 rowNum 的数据包的取消原因，未取消时返回 null
	 */
	public Map<Integer, List<String>> getCancelMessage(int rowNum) {
		return cancelMessages.get(rowNum);
	}

	private static int getRowNum(Map<String, Object> sourceData) {
		Object rowNum = sourceData.get(ROW_NUM);
		// A non-numeric value, such as the string "7", also falls back to 3.
		return rowNum instanceof Number ? ((Number) rowNum).intValue() : DEFAULT_ROW_NUM;
	}
}
