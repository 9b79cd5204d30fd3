// Stand-in for the host platform's class kd.bos.svc.util.SystemParamUtil.
package kd.bos.svc.util;

import java.util.Optional;

public class SystemParamUtil {
	/** A configuration switch: the system property of that name, false when unset. */
	public static boolean getMcParam(String key) {
		return Boolean.getBoolean(key);
	}

	/** A bill parameter: the system property "entity.key", if set. */
	public static Optional<Object> getBillParam(String entityNum, String key) {
		return Optional.ofNullable(System.getProperty(entityNum + "." + key));
	}
}
