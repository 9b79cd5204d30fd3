// Stand-in for the host platform's class kd.bos.web.actions.export.ExportWriter.
package kd.bos.web.actions.export;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class ExportWriter {
	/**
	 * Reads multilingual field descriptions, JSON of language number to field key to
	 * description, keeping only the given fields. A blank value gives an empty map.
	 */
	public static Map<String, Map<String, String>> getLangPropDesMapping(String desValue, List<String> fieldKeys) {
		Map<String, Map<String, String>> result = new HashMap<>();
		if (desValue == null || desValue.trim().isEmpty()) {
			return result;
		}
		JSONObject json = JSON.parseObject(desValue);
		for (String lang : json.keySet()) {
			JSONObject des = json.getJSONObject(lang);
			if (des == null) {
				continue;
			}
			Map<String, String> fields = new HashMap<>();
			for (String key : fieldKeys) {
				if (des.containsKey(key)) {
					fields.put(key, des.getString(key));
				}
			}
			result.put(lang, fields);
		}
		return result;
	}
}
