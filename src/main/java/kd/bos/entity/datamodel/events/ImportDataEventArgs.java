/*
 * Event arguments for one data package: the model, the source package (also the event source), the
 * base data keys and the options, all kept as given, plus a cancel flag and reasons per row.
 * addCancelMessage sets the flag and files the message in one step. A later setCancel(false)
 * clears the flag but keeps the collected messages.
 */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 引入数据包转换后事件：数据已填入模型，插件可再次取消本数据包
 */
public class ImportDataEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient IDataModel model;
	private final Map<String, Object> sourceData;
	private final Map<BasedataItem, Object> basePKs;
	private final Map<String, Object> option;
	private boolean cancel;
	// 行号 -> 取消原因
	private final Map<Integer, List<String>> cancelMessages = new HashMap<>();

	public ImportDataEventArgs(IDataModel model, Map<String, Object> sourceData,
			Map<BasedataItem, Object> basePKs, Map<String, Object> option) {
		super(sourceData);
		this.model = model;
		this.sourceData = sourceData;
		this.basePKs = basePKs;
		this.option = option;
	}

	public IDataModel getModel() {
		return model;
	}

	public Map<String, Object> getSourceData() {
		return sourceData;
	}

	public Map<BasedataItem, Object> getBasePKs() {
		return basePKs;
	}

	public Map<String, Object> getOption() {
		return option;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public Map<Integer, List<String>> getCancelMessages() {
		return cancelMessages;
	}

	/**
	 * 取消本数据包，并记下该行的取消原因
	 */
	public void addCancelMessage(int rowNum, String message) {
		this.cancel = true;
		// Messages for one row pile up in call order; two calls for row 5 give {5: [first,
		// second]}.
		cancelMessages.computeIfAbsent(rowNum, k -> new ArrayList<>()).add(message);
	}
}
