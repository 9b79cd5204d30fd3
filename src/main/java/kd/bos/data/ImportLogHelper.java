/*
 * Updates an existing bos_importlog record when an import ends or breaks off. logAll overwrites
 * the stored result JSON and the two counts. append merges one error message into every file
 * logger already kept in that JSON. Both load the record by id and return without effect when the
 * id is null or blank or finds no record. Both then go through save, which marks the import
 * finished and stamps the modify time before writing.
 */
package kd.bos.data;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 写引入日志（bos_importlog）的结果
 */
public class ImportLogHelper {

	private static final String FORM_ID = "bos_importlog";
	private static final String DATA = "data";
	private static final String INFO = "info";
	// 引入状态：0 进行中，1 已完成
	private static final String STATUS_DONE = "1";

	private ImportLogHelper() {
	}

	/**
	 * 引入结束：写入结果数据（JSON，info 下为每个文件的 ImportLogger）与总数、失败数
	 */
	public static void logAll(Object logId, String data, int total, int failed) {
		DynamicObject logObj = load(logId);
		if (logObj == null) {
			return;
		}
		logObj.set(DATA, data);
		logObj.set("total", total);
		logObj.set("failed", failed);
		save(logObj);
	}

	/**
	 * 引入中断：把错误信息追加到日志中每个文件的第 0 行，没有文件时记在一个空文件名下
	 */
	public static void append(Object logId, String errMsg) {
		DynamicObject logObj = load(logId);
		if (logObj == null) {
			return;
		}
		String data = logObj.getString(DATA);
		// A blank data field starts an empty object, so append also works for an import that broke
		// before any result was written.
		JSONObject json = StringUtils.isBlank(data) ? new JSONObject() : JSON.parseObject(data);
		JSONObject info = json.getJSONObject(INFO);
		if (info == null) {
			info = new JSONObject();
		}
		// With no file logger stored, the message goes under an empty file name so it still
		// appears in the log.
		if (info.isEmpty()) {
			info.put("", new ImportLogger(""));
		}
		for (Map.Entry<String, Object> entry : info.entrySet()) {
			// Values parsed from stored JSON are generic objects, so they are round-tripped
			// through JSON into ImportLogger, and the converted logger replaces the entry value.
			ImportLogger logger = entry.getValue() instanceof ImportLogger ? (ImportLogger) entry.getValue()
					: JSON.parseObject(JSON.toJSONString(entry.getValue()), ImportLogger.class);
			// Row 0 holds messages that belong to no row; ImportLogger.toString prints them
			// without a row prefix.
			logger.log(0, errMsg);
			entry.setValue(logger);
		}
		json.put("complete", Boolean.TRUE);
		json.put(INFO, info);
		logObj.set(DATA, JSON.toJSONString(json));
		save(logObj);
	}

	private static DynamicObject load(Object logId) {
		if (logId == null || StringUtils.isBlank(logId.toString())) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingle(logId, FORM_ID);
	}

	private static void save(DynamicObject logObj) {
		logObj.set("importstatus", STATUS_DONE);
		logObj.set("modifytime", new TimeService().now());
		BusinessDataWriter.save(logObj.getDataEntityType(), new Object[] { logObj });
	}
}
