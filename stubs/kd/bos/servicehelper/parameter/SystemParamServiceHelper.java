// Stand-in for the host platform's class kd.bos.servicehelper.parameter.SystemParamServiceHelper.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;

/** System parameters, read from the JVM system properties. */
public class SystemParamServiceHelper {

	/** Whether error messages show stack traces: the property "showStackTrace". */
	public static boolean isShowStackTrace() {
		return Boolean.getBoolean("showStackTrace");
	}

	/** The custom parameters: all system properties by name. */
	public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
		Map<String, String> result = new HashMap<>();
		for (String name : System.getProperties().stringPropertyNames()) {
			result.put(name, System.getProperty(name));
		}
		return result;
	}

	/** A system property as a parameter value: true/false as a Boolean, else the text, or null. */
	public static Object getParameter(String key) {
		String value = System.getProperty(key);
		if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
			return Boolean.valueOf(value);
		}
		return value;
	}
}
