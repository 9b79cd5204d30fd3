// Stand-in for the host platform's class kd.bos.session.SystemPropertyUtils.
package kd.bos.session;

public class SystemPropertyUtils {
	/** The JVM system property; there are no per-tenant values here. */
	public static String getProptyByTenant(String key, String tenantId) {
		return System.getProperty(key);
	}
}
