package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 引入数据包转换前事件：插件可取消本数据包、关闭可引入检查或关闭引入后事件
 */
public class BeforeImportDataEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient IDataModel model;
	private final Map<String, Object> sourceData;
	private final Map<BasedataItem, Object> basePKs;
	private final Map<String, Object> option;
	private boolean cancel;
	private boolean checkImportable = true;
	private boolean fireAfterImportData = true;
	// 行号 -> 取消原因
	private final Map<Integer, List<String>> cancelMessages = new HashMap<>();

	public BeforeImportDataEventArgs(IDataModel model, Map<String, Object> sourceData,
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

	public boolean isCheckImportable() {
		return checkImportable;
	}

	public void setCheckImportable(boolean checkImportable) {
		this.checkImportable = checkImportable;
	}

	public boolean isFireAfterImportData() {
		return fireAfterImportData;
	}

	public void setFireAfterImportData(boolean fireAfterImportData) {
		this.fireAfterImportData = fireAfterImportData;
	}

	public Map<Integer, List<String>> getCancelMessages() {
		return cancelMessages;
	}

	/**
	 * 取消本数据包，并记下该行的取消原因
	 */
	public void addCancelMessage(int rowNum, String message) {
		this.cancel = true;
		cancelMessages.computeIfAbsent(rowNum, k -> new ArrayList<>()).add(message);
	}
}
