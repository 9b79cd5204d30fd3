/*
 * Batch import plugin that makes isForceBatch return true and reports a batch import size of
 * 10000. Its other overrides only delegate to BatchImportPlugin, and save passes the parent's
 * result back unchanged.
 */
package kd.bos.form.plugin;

import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 批量导入的测试实现
 *
 */
@Deprecated
public class TestBatchImportPlugin extends BatchImportPlugin {
	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		ApiResult ret = super.save(rowdatas, logger);
		if (ret.getSuccess()) {
		}
		
		return ret;
	}
	
	@Override
	protected boolean isForceBatch() {
		return true;
	}
	
	@Override
	protected int getBatchImportSize() {
		return 10000;
	}
	
	@Override
	public AbstractOperateWebApi getSaveWebApi() {
		return super.getSaveWebApi();
	}
	
	@Override
	protected void importData() throws Throwable {
		super.importData();
	}
	
	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
	}
}
