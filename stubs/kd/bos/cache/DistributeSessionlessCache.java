// Stand-in for the host platform's class kd.bos.cache.DistributeSessionlessCache.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A cache shared by all sessions, kept in memory; entries expire after their timeout. */
public class DistributeSessionlessCache {
	private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

	DistributeSessionlessCache() {
	}

	/** Puts a value that expires after timeoutSeconds. */
	public void put(String key, String value, int timeoutSeconds) {
		entries.put(key, new Object[] { value, System.currentTimeMillis() + timeoutSeconds * 1000L });
	}
}
