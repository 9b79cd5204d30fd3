// Stand-in for the host platform's class kd.bos.mvc.cache.PageCache.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/**
 * The string cache of a page, kept by page id: every PageCache of the same page id, in any
 * thread, sees the same values.
 */
public class PageCache implements IPageCache {

	private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

	private final Map<String, String> values;

	public PageCache(String pageId) {
		this.values = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
	}

	@Override
	public String get(String key) {
		return key == null ? null : values.get(key);
	}

	@Override
	public Map<String, String> getAll() {
		return new HashMap<>(values);
	}

	@Override
	public void put(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}

	/** Values are kept as they are put, so there is nothing to save. */
	@Override
	public void saveChanges() {
	}
}
