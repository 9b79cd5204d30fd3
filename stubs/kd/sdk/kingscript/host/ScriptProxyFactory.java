// Stand-in for the host platform's class kd.sdk.kingscript.host.ScriptProxyFactory.
package kd.sdk.kingscript.host;

import java.util.function.BooleanSupplier;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/** Creates script plug-ins; the stand-in has no script engine, so it refuses. */
public class ScriptProxyFactory {
	public static Object createPluginProxy(String scriptName, BooleanSupplier autoDebug) {
		throw new KDException(new ErrorCode("scriptNotSupported", "Script plug-ins are not supported: " + scriptName));
	}
}
