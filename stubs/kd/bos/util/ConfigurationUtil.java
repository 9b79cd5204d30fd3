// Stand-in for the host platform's class kd.bos.util.ConfigurationUtil.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Watches configuration keys; configuration here is the JVM system properties, which do not notify changes. */
public class ConfigurationUtil {
	private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

	public static void observeChange(String key, ConfigurationChangeListener listener) {
		LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
	}
}
