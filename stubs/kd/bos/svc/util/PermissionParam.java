// Stand-in for the host platform's class kd.bos.svc.util.PermissionParam.
package kd.bos.svc.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Permission parameters of a file download: an attachment id carries the app, entity, log
 * entity, log id and file type as Base64 JSON.
 */
public class PermissionParam {
	private static final Map<String, Map<String, Object>> CACHE = new ConcurrentHashMap<>();

	public static String genAttacId(String appId, String entityNum, String logEntityNum, Object logPkId,
			String fileType) {
		Map<String, Object> param = new HashMap<>();
		param.put("appId", appId);
		param.put("entityNum", entityNum);
		param.put("logEntityNum", logEntityNum);
		param.put("logPkId", logPkId == null ? null : logPkId.toString());
		param.put("fileType", fileType);
		return Base64.getEncoder().encodeToString(JSON.toJSONString(param).getBytes(StandardCharsets.UTF_8));
	}

	/** The parameters in an attachment id; an id that is not one of genAttacId gives its text only. */
	public static List<Map<String, Object>> getPermissionParamList(String attachId) {
		List<Map<String, Object>> list = new ArrayList<>();
		Map<String, Object> cached = attachId == null ? null : CACHE.get(attachId);
		if (cached != null) {
			list.add(new HashMap<>(cached));
			return list;
		}
		Map<String, Object> param = new HashMap<>();
		try {
			String text = new String(Base64.getDecoder().decode(attachId), StandardCharsets.UTF_8);
			if (text.startsWith("{")) {
				param.putAll(JSONObject.parseObject(text));
			} else {
				param.put("attachId", text);
			}
		} catch (RuntimeException e) {
			param.put("attachId", attachId);
		}
		list.add(param);
		return list;
	}

	/** Keeps the parameters and returns a new attachment id for them. */
	public static String cachePermissionParam(Map<String, Object> param) {
		String id = UUID.randomUUID().toString().replace("-", "");
		CACHE.put(id, new HashMap<>(param));
		return id;
	}

	/** Whether import files are deleted after importing: the property "clearImpExpFiles". */
	public static boolean isClearImpExpFiles() {
		return Boolean.getBoolean("clearImpExpFiles");
	}
}
