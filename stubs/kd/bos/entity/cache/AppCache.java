// Stand-in for the host platform's class kd.bos.entity.cache.AppCache.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

/**
 * The application caches, one per application id. Values are kept as JSON text, as a shared
 * cache keeps them, and read back as the type asked for.
 */
public class AppCache implements IAppCache {

	private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();

	private final Map<String, String> values = new ConcurrentHashMap<>();

	private AppCache() {
	}

	/** The cache of the application. */
	public static IAppCache get(String appId) {
		return CACHES.computeIfAbsent(String.valueOf(appId), k -> new AppCache());
	}

	@Override
	public void put(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, JSON.toJSONString(value));
		}
	}

	@Override
	public <T> T get(String key, Class<T> type) {
		String text = values.get(key);
		return text == null ? null : JSON.parseObject(text, type);
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}
}
