// Stand-in for the host platform's class kd.sdk.kingscript.host.HostObjectUtil.
package kd.sdk.kingscript.host;

public class HostObjectUtil {
	/** The Java object behind a script proxy; other objects are their own host object. */
	public static Object getHostObject(Object proxy) {
		return proxy;
	}
}
