/*
 * Shared checks and logging for deleting and downloading files of the import log. It covers four
 * things: whether the page came from the log menu, whether the current user holds a permission
 * item, whether file deletion is enabled by a system property, and writing an operation-log entry
 * with op key "delete". checkDeletePermission resolves a blank app id to the entity's own app
 * through getBizAppId. createAppLog takes the app id as given.
 */
package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

/**
 * 引入日志中删除文件、下载文件的公共判断与操作日志
 */
public class ImportLogDeleteFileUtil {

	private static final String BOS_IMPORT = "bos-import";
	private static final String IS_FROM_LOG_MENU = "isfromlogmenu";
	// 开关：是否允许删除引入日志的文件
	private static final String CAN_DELETE_FILE_PARAM = "import.candeletefile";
	private static final String OP_KEY = "delete";

	private ImportLogDeleteFileUtil() {
	}

	/**
	 * 是否从系统的引入日志菜单打开（自定义参数 isfromlogmenu 为 "true"）
	 */
	public static boolean isFromLogMenu(FormShowParameter showParameter) {
		Object isFromMenu = showParameter.getCustomParam(IS_FROM_LOG_MENU);
		// Compares the text form, so both Boolean.TRUE and the string "true" count as from the
		// menu.
		return isFromMenu != null && StringUtils.equals("true", isFromMenu.toString());
	}

	/**
	 * 当前用户对引入日志是否有该权限项
	 */
	public static boolean checkDeletePermission(String appId, String formId, String permItemId) {
		// The context user id must be numeric text, or Long.parseLong throws
		// NumberFormatException.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		List<Long> orgIds = new ArrayList<>(1);
		// A single org id 0 is passed together with the dimension type "DIM_NONE".
		orgIds.add(0L);
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		// Only a result of exactly 1 counts as granted; any other code is a denial.
		return permissionService.checkPermission(userId, "DIM_NONE", orgIds, getBizAppId(appId, formId), formId,
				permItemId) == 1;
	}

	public static String getNoDeletePermissionMsg(String formId) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
		// Falls back to the form id when the entity has no display name.
		String name = entityType.getDisplayName() != null ? entityType.getDisplayName().getLocaleValue() : formId;
		return String.format(ResManager.loadKDString("您没有“%s”的“删除”操作的功能权限。", "ImportLogDeleteFileUtil_0", BOS_IMPORT),
				name);
	}

	/**
	 * 是否允许删除引入日志的文件：与日志列表显示删除按钮的开关相同（-Dimport.candeletefile），未设置时不允许
	 */
	public static boolean isCanDeleteFile() {
		// An unset property defaults to "false" and disables deletion; any other value, e.g.
		// "true", enables it.
		return !StringUtils.equals("false", System.getProperty(CAN_DELETE_FILE_PARAM, "false"));
	}

	/**
	 * 从引入日志菜单打开时，下载地址带上该标识
	 */
	public static String wrapUrl(FormShowParameter showParameter, String url) {
		// A blank url is returned as is, so no bare query string is built.
		if (StringUtils.isBlank(url) || !isFromLogMenu(showParameter)) {
			return url;
		}
		// E.g. "/f?a=1" becomes "/f?a=1&isfromlogmenu=true" and "/f" becomes
		// "/f?isfromlogmenu=true".
		return url + (url.contains("?") ? "&" : "?") + IS_FROM_LOG_MENU + "=true";
	}

	/**
	 * 页面的应用为空时取业务对象所属的应用
	 */
	public static String getBizAppId(String appId, String formId) {
		if (StringUtils.isNotBlank(appId)) {
			return appId;
		}
		return EntityMetadataCache.getDataEntityType(formId).getAppId();
	}

	public static void createAppLog(String formId, String bizAppId, MultiLangEnumBridge opName,
			MultiLangEnumBridge opDescFormat, String[] args) {
		OpLogAppInfo appLogInfo = new OpLogAppInfo();
		appLogInfo.setBizAppID(bizAppId);
		appLogInfo.setBizObjID(formId);
		// Entries are recorded under op key "delete", unlike ImportOperationLog's "import".
		appLogInfo.setOpName(OP_KEY, opName);
		appLogInfo.setOpDesc(opDescFormat, args);
		ILogService service = ServiceFactory.getService(ILogService.class);
		service.addLog(appLogInfo);
	}
}
