// Stand-in for the host platform's class kd.bos.dataentity.entity.ILocaleString.
package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * A text in several languages, keyed by language code (zh_CN, en_US ...).
 */
public interface ILocaleString extends Map<String, String> {

	String getLocaleValue();

	void setLocaleValue(String value);

	String getItem(String lang);

	void setItem(String lang, String value);
}
