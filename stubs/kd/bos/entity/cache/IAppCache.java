// Stand-in for the host platform's class kd.bos.entity.cache.IAppCache.
package kd.bos.entity.cache;

/**
 * The cache of one application, shared by all pages and threads.
 */
public interface IAppCache {

	void put(String key, Object value);

	/** The value of the key as the given type, or null. */
	<T> T get(String key, Class<T> type);

	void remove(String key);
}
