// Stand-in for the host platform's class kd.bos.web.actions.utils.FilePathUtil.
package kd.bos.web.actions.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.util.PermissionParam;

public class FilePathUtil {
	/**
	 * The file service path of a url: the "path" parameter of a download or preview url (see
	 * UrlService), else the value itself. The file type is not needed here.
	 */
	public static String dealPath(String url, String type) {
		if (url == null) {
			return null;
		}
		int i = url.indexOf("?path=");
		if (i < 0) {
			i = url.indexOf("&path=");
		}
		if (i < 0) {
			int a = url.indexOf("attachId=");
			return a < 0 ? url : dealPath(logFile(url.substring(a + 9).split("&")[0]), type);
		}
		String path = url.substring(i + 6);
		int end = path.indexOf('&');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		try {
			return URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The file of an import log that an attachment id names: "pk@entity", with "@srcFile" for the
	 * source file, else the error file; or the parameters of PermissionParam.genAttacId.
	 */
	private static String logFile(String attachId) {
		Map<String, Object> param = PermissionParam.getPermissionParamList(attachId).get(0);
		String[] parts = param.containsKey("attachId") ? param.get("attachId").toString().split("@")
				: new String[] { (String) param.get("logPkId"), (String) param.get("logEntityNum"), (String) param.get("fileType") };
		DynamicObject log = BusinessDataServiceHelper.loadSingle(parts[0], parts[1]);
		if (log == null || log.getString("data") == null) {
			return null;
		}
		JSONObject info = JSON.parseObject(log.getString("data")).getJSONObject("info");
		JSONObject logger = info.isEmpty() ? new JSONObject() : (JSONObject) info.values().iterator().next();
		return logger.getString(parts.length > 2 && "srcFile".equals(parts[2]) ? "srcFile" : "errFile");
	}
}
