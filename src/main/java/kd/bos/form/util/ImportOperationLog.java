/*
 * Writes operation-log entries about import actions, such as file upload, import start, result and
 * template download, under the business object being imported. The three createAppLog overloads
 * all end in the one taking an app id. That overload fills an OpLogAppInfo with op key "import",
 * the name bridge and a description built from the format bridge and args, then passes it to
 * ILogService. The two shorter overloads differ only in where the app id comes from: the open
 * page's show parameter, or the metadata of billFormId. OperationEnum holds, for each action, a
 * name bridge and a description-format bridge matching the opName and opDescFormat parameters.
 */
package kd.bos.form.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.service.ServiceFactory;

/**
 * 引入相关的操作日志（上传、开始、结果、下载模板……），记在被引入的业务对象下
 */
public class ImportOperationLog {

	/**
	 * Resource project for every localized text here, including all the enum constants' bridges.
	 */
	private static final String BOS_IMPORT = "bos-import";
	/**
	 * Operation key stamped on every entry written by createAppLog; reBuildAppInfo takes the
	 * caller's key instead.
	 */
	private static final String OP_KEY = "import";

	/**
	 * Single eager instance; the class has no instance fields, so one object serves every caller.
	 */
	private static final ImportOperationLog INSTANCE = new ImportOperationLog();

	private ImportOperationLog() {
	}

	public static ImportOperationLog getInstance() {
		return INSTANCE;
	}

	/**
	 * 应用取当前页面的应用
	 */
	public void createAppLog(IFormView view, String billFormId, MultiLangEnumBridge opName,
			MultiLangEnumBridge opDescFormat, String... args) {
		// Logs under the app of the page that is open, which may differ from the entity's own app;
		// view and its show parameter must be non-null.
		createAppLog(view.getFormShowParameter().getAppId(), billFormId, opName, opDescFormat, args);
	}

	/**
	 * 应用取业务对象所属的应用
	 */
	public void createAppLog(String billFormId, MultiLangEnumBridge opName, MultiLangEnumBridge opDescFormat,
			String... args) {
		// Looks up the entity metadata of billFormId to get its app, so billFormId must name a
		// known entity.
		createAppLog(EntityMetadataCache.getDataEntityType(billFormId).getAppId(), billFormId, opName, opDescFormat,
				args);
	}

	public void createAppLog(String appId, String billFormId, MultiLangEnumBridge opName,
			MultiLangEnumBridge opDescFormat, String... args) {
		OpLogAppInfo appLogInfo = new OpLogAppInfo();
		appLogInfo.setBizAppID(appId);
		appLogInfo.setBizObjID(billFormId);
		appLogInfo.setOpName(OP_KEY, opName);
		// Args fill the format's placeholders in order, e.g. IMPORT_RESULT with args "8","2" puts
		// 8 in the success slot and 2 in the failure slot.
		appLogInfo.setOpDesc(opDescFormat, args);
		// The log service is looked up on each call, not cached.
		ILogService service = ServiceFactory.getService(ILogService.class);
		service.addLog(appLogInfo);
	}

	/**
	 * 把操作的普通日志改成带操作标识的日志
	 */
	public OpLogAppInfo reBuildAppInfo(String operateKey, LocaleString operateName, AppLogInfo logInfo) {
		OpLogAppInfo appLogInfo = new OpLogAppInfo();
		appLogInfo.setBizAppID(logInfo.getBizAppID());
		appLogInfo.setBizObjID(logInfo.getBizObjID());
		appLogInfo.setOpKey(operateKey);
		// Without operateName the original log's name is kept; a given name is resolved to its
		// text for the current locale.
		appLogInfo.setOpName(operateName != null ? operateName.getLocaleValue() : logInfo.getOpName());
		appLogInfo.setOpDescription(logInfo.getOpDescription());
		return appLogInfo;
	}

	/**
	 * 引入的各项操作：操作名与描述格式
	 */
	public enum OperationEnum {

		/**
		 * In each constant the first bridge is the operation name and the second the description
		 * format; success and failure variants share one name key, so both appear under the same
		 * operation name.
		 */
		UPLOAD_FILE_SUCCESS(new MultiLangEnumBridge("上传文件", "ImportOperationLog_0", BOS_IMPORT),
				new MultiLangEnumBridge("上传文件%s成功", "ImportOperationLog_1", BOS_IMPORT)),
		UPLOAD_FILE_FAIL(new MultiLangEnumBridge("上传文件", "ImportOperationLog_0", BOS_IMPORT),
				new MultiLangEnumBridge("上传文件%s失败", "ImportOperationLog_2", BOS_IMPORT)),
		IMPORT_START_SUCCESS(new MultiLangEnumBridge("开始导入", "ImportOperationLog_3", BOS_IMPORT),
				new MultiLangEnumBridge("开始导入成功", "ImportOperationLog_4", BOS_IMPORT)),
		IMPORT_START_FAIL(new MultiLangEnumBridge("开始导入", "ImportOperationLog_3", BOS_IMPORT),
				new MultiLangEnumBridge("开始导入失败", "ImportOperationLog_5", BOS_IMPORT)),
		IMPORT_NOPERMISSION_FAIL(new MultiLangEnumBridge("开始导入", "ImportOperationLog_3", BOS_IMPORT),
				new MultiLangEnumBridge("没有导入权限，开始导入失败", "ImportOperationLog_6", BOS_IMPORT)),
		DOWNLOAD_CLICK_SUCCESS(new MultiLangEnumBridge("下载模板", "ImportOperationLog_7", BOS_IMPORT),
				new MultiLangEnumBridge("下载导入模板成功", "ImportOperationLog_8", BOS_IMPORT)),
		DOWNLOAD_CLICK_FAIL(new MultiLangEnumBridge("下载模板", "ImportOperationLog_7", BOS_IMPORT),
				new MultiLangEnumBridge("下载导入模板失败", "ImportOperationLog_9", BOS_IMPORT)),
		/**
		 * Takes two args, success count then failure count.
		 */
		IMPORT_RESULT(new MultiLangEnumBridge("导入结果", "ImportOperationLog_10", BOS_IMPORT),
				new MultiLangEnumBridge("导入完成，成功%1$s条，失败%2$s条", "ImportOperationLog_11", BOS_IMPORT)),
		/**
		 * Uses only the first arg, so the count of all rows goes first.
		 */
		IMPORT_RESULT_SUCCESS(new MultiLangEnumBridge("导入结果", "ImportOperationLog_10", BOS_IMPORT),
				new MultiLangEnumBridge("导入完成，全部成功，共%1$s条", "ImportOperationLog_12", BOS_IMPORT)),
		/**
		 * Uses only %2$s, so the failure count must still come second, e.g. args "0","5" give a
		 * description of all failed, 5 rows.
		 */
		IMPORT_RESULT_FAIL(new MultiLangEnumBridge("导入结果", "ImportOperationLog_10", BOS_IMPORT),
				new MultiLangEnumBridge("导入完成，全部失败，共%2$s条", "ImportOperationLog_13", BOS_IMPORT)),
		IMPORT_RESULT_VIEW(new MultiLangEnumBridge("查看导入结果", "ImportOperationLog_14", BOS_IMPORT),
				new MultiLangEnumBridge("查看导入结果详情", "ImportOperationLog_15", BOS_IMPORT)),
		VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_SUCCESS(new MultiLangEnumBridge("查看导入结果", "ImportOperationLog_14", BOS_IMPORT),
				new MultiLangEnumBridge("导入中止后查看导入结果成功", "ImportOperationLog_16", BOS_IMPORT)),
		VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_FAIL(new MultiLangEnumBridge("查看导入结果", "ImportOperationLog_14", BOS_IMPORT),
				new MultiLangEnumBridge("导入中止后查看导入结果失败", "ImportOperationLog_17", BOS_IMPORT)),
		/**
		 * The %s slot takes one arg, placed inside the description of the exported error data.
		 */
		EXPORT_ERROR_DATA_FROM_IMPORT_STOP_SUCCESS(new MultiLangEnumBridge("导出错误数据", "ImportOperationLog_18", BOS_IMPORT),
				new MultiLangEnumBridge("导入中止后导出错误数据%s成功", "ImportOperationLog_19", BOS_IMPORT)),
		EXPORT_ERROR_DATA_FROM_IMPORT_STOP_FAIL(new MultiLangEnumBridge("导出错误数据", "ImportOperationLog_18", BOS_IMPORT),
				new MultiLangEnumBridge("导入中止后导出错误数据%s失败", "ImportOperationLog_20", BOS_IMPORT)),
		IMPORT_AGAIN_FROMIMPORT_STOP_SUCCESS(new MultiLangEnumBridge("继续导入", "ImportOperationLog_21", BOS_IMPORT),
				new MultiLangEnumBridge("导入中止后继续导入成功", "ImportOperationLog_22", BOS_IMPORT)),
		IMPORT_AGAIN_FROMIMPORT_STOP_FAIL(new MultiLangEnumBridge("继续导入", "ImportOperationLog_21", BOS_IMPORT),
				new MultiLangEnumBridge("导入中止后继续导入失败", "ImportOperationLog_23", BOS_IMPORT)),
		IMPORT_SUSPEND(new MultiLangEnumBridge("中止导入", "ImportOperationLog_24", BOS_IMPORT),
				new MultiLangEnumBridge("中止导入成功", "ImportOperationLog_25", BOS_IMPORT));

		/**
		 * Name and format are fixed per constant and never change after construction.
		 */
		private final MultiLangEnumBridge opNameBridge;
		private final MultiLangEnumBridge opDescFormatBridge;

		OperationEnum(MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescFormatBridge) {
			this.opNameBridge = opNameBridge;
			this.opDescFormatBridge = opDescFormatBridge;
		}

		public MultiLangEnumBridge getOpNameBridge() {
			return opNameBridge;
		}

		public MultiLangEnumBridge getOpDescFormatBridge() {
			return opDescFormatBridge;
		}
	}
}
