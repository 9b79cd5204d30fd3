// Stand-in for the host platform's class kd.bos.form.IPageCache.
package kd.bos.form;

import java.util.Map;

/**
 * String cache of one page, shared by page id.
 */
public interface IPageCache {

	String get(String key);

	Map<String, String> getAll();

	void put(String key, String value);

	void remove(String key);

	void saveChanges();
}
