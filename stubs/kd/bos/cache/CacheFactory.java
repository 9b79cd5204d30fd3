// Stand-in for the host platform's class kd.bos.cache.CacheFactory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();

	private final TempFileCache tempFileCache = new TempFileCache();
	private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

	private CacheFactory() {
	}

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public TempFileCache getTempFileCache() {
		return tempFileCache;
	}

	/** The in-memory cache of a region; the policy is not needed here. */
	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return caches.computeIfAbsent(region, k -> new DistributeSessionlessCache());
	}
}
