/*
 * Deletes the files recorded in import log entries and marks those logs as cleaned.
 * collectPathsAndNeedUpdateLogS gathers the file paths and the logs that have any.
 * deleteFileInFileServer removes the files and reports which logs had a failure, and
 * updateDeletedLogS then flags the remaining logs. The three are called in that order, with the
 * failure set passed on.
 */
package kd.bos.form.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 删除引入日志记下的文件（引入文件与错误文件）
 */
public class DeleteImpExtFileUtil {

	private static final Log log = LogFactory.getLog(DeleteImpExtFileUtil.class);

	private static final String IS_DELETED = "isdeleted";
	// isdeleted = 1：文件已删除
	private static final String DELETED = "1";

	private DeleteImpExtFileUtil() {
	}

	/**
	 * 取各日志 data 中每个文件的引入文件与错误文件路径；有文件的日志加入 needUpdateLogs。
	 * skipDeleted 为 true 时跳过文件已删除的日志。
	 */
	public static List<LogPath> collectPathsAndNeedUpdateLogS(DynamicObject[] logs, List<DynamicObject> needUpdateLogs,
			boolean skipDeleted) {
		List<LogPath> paths = new ArrayList<>();
		for (DynamicObject logObj : logs) {
			if (skipDeleted && DELETED.equals(logObj.getString(IS_DELETED))) {
				continue;
			}
			String data = logObj.getString("data");
			if (StringUtils.isBlank(data)) {
				continue;
			}
			// Each key of info is a file path, and each object value may name a source file and an
			// error file. The set removes repeats within one log, and the blank check below drops
			// missing names.
			JSONObject info = JSON.parseObject(data).getJSONObject("info");
			if (info == null) {
				continue;
			}
			Set<String> files = new LinkedHashSet<>();
			for (Map.Entry<String, Object> entry : info.entrySet()) {
				files.add(entry.getKey());
				if (entry.getValue() instanceof JSONObject) {
					JSONObject logger = (JSONObject) entry.getValue();
					files.add(logger.getString("srcFile"));
					files.add(logger.getString("errFile"));
				}
			}
			boolean hasFile = false;
			for (String file : files) {
				if (StringUtils.isNotBlank(file)) {
					// Example: info {a.xlsx: {srcFile: a.xlsx, errFile: e.xlsx}} yields two paths
					// for this log, and the log is listed once however many files it has.
					paths.add(new LogPath(logObj.getPkValue(), logObj.getString("billno"), file));
					hasFile = true;
				}
			}
			if (hasFile) {
				needUpdateLogs.add(logObj);
			}
		}
		return paths;
	}

	/**
	 * 从文件服务器删除文件，返回有文件删除失败的日志内码。
	 * writeLog 为 true 时，每个删除成功的日志记一条操作日志，描述格式中的 %s 为日志编号。
	 */
	public static Set<Object> deleteFileInFileServer(List<LogPath> logPaths, boolean writeLog, String opName,
			String opDescFormat, String formId, String bizAppId) {
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		Set<Object> failPks = new HashSet<>();
		Map<Object, String> billNos = new LinkedHashMap<>();
		for (LogPath logPath : logPaths) {
			billNos.put(logPath.getPkId(), logPath.getBillNo());
			// Each path is tried even after a failure, and one failed file marks its whole log as
			// failed.
			try {
				fileService.delete(logPath.getPath());
			} catch (Exception e) {
				log.error(e);
				failPks.add(logPath.getPkId());
			}
		}
		if (writeLog) {
			ILogService logService = ServiceFactory.getService(ILogService.class);
			// One operation log is written per log entry in first-seen order, not one per file.
			for (Map.Entry<Object, String> billNo : billNos.entrySet()) {
				if (failPks.contains(billNo.getKey())) {
					continue;
				}
				AppLogInfo logInfo = new AppLogInfo();
				logInfo.setBizAppID(bizAppId);
				logInfo.setBizObjID(formId);
				logInfo.setOpName(opName);
				logInfo.setOpDescription(String.format(opDescFormat, billNo.getValue()));
				logService.addLog(logInfo);
			}
		}
		return failPks;
	}

	/**
	 * 文件删除成功的日志标为文件已删除，不改修改时间
	 */
	public static void updateDeletedLogS(List<DynamicObject> logs, Set<Object> failDeletePks) {
		List<DynamicObject> updates = new ArrayList<>(logs.size());
		for (DynamicObject logObj : logs) {
			// A null failure set marks every log, and the flag is set on the passed objects
			// themselves.
			if (failDeletePks == null || !failDeletePks.contains(logObj.getPkValue())) {
				logObj.set(IS_DELETED, DELETED);
				updates.add(logObj);
			}
		}
		if (updates.isEmpty()) {
			return;
		}
		OperateOption option = OperateOption.create();
		// Keeps the log's modification date unchanged; each object is saved with its own update
		// call.
		option.setVariableValue("updateModifyDate", "false");
		for (DynamicObject logObj : updates) {
			SaveServiceHelper.update(logObj, option);
		}
	}
}
