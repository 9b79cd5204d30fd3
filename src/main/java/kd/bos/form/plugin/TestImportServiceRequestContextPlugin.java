/*
 * Runs the parent's beforeSave first, then writes the current request's business partner ID into
 * the "org" key of each bill's JSON data. This replaces any org value that was imported, for every
 * bill in the batch.
 */
package kd.bos.form.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 测试：保存前将当前请求上下文的业务伙伴ID写入各单据的org字段
 */
public class TestImportServiceRequestContextPlugin extends BatchImportPlugin {
	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		RequestContext requestContext=RequestContext.get();
		Long bizPartnerId=requestContext.getBizPartnerId();
		
		for(ImportBillData billdata :billdatas){
			JSONObject data = billdata.getData();
			data.put("org", bizPartnerId);
		}
	}
}
