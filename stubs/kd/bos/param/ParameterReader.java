// Stand-in for the host platform's class kd.bos.param.ParameterReader.
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParameterReader {

	/** The bill parameters of a form; the stand-in keeps none, so null. */
	public static DynamicObject getBillParameter(String formId) {
		return null;
	}

	/** The public system parameters: all system properties, true/false as Booleans. */
	public static Map<String, Object> loadPublicParameterFromCache() {
		Map<String, Object> result = new HashMap<>();
		for (String name : System.getProperties().stringPropertyNames()) {
			result.put(name, SystemParamServiceHelper.getParameter(name));
		}
		return result;
	}
}
