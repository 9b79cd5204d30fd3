/*
 * Event arguments handed to plugins before a data package is converted. On top of the cancel flag
 * and per-row reasons inherited from ImportDataEventArgs, they carry two switches, both on by
 * default, that a plugin may turn off.
 */
package kd.bos.entity.datamodel.events;

import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 引入数据包转换前事件：插件可取消本数据包、关闭可引入检查或关闭引入后事件
 */
public class BeforeImportDataEventArgs extends ImportDataEventArgs {

	private static final long serialVersionUID = 1L;

	private boolean checkImportable = true;
	private boolean fireAfterImportData = true;

	public BeforeImportDataEventArgs(IDataModel model, Map<String, Object> sourceData,
			Map<BasedataItem, Object> basePKs, Map<String, Object> option) {
		super(model, sourceData, basePKs, option);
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
}
