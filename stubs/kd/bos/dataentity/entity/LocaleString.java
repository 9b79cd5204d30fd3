// Stand-in for the host platform's class kd.bos.dataentity.entity.LocaleString.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/**
 * A multi-language text; the plain value is the one of the current language.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

	private static final long serialVersionUID = 1L;

	/** Language read when the current one has no text. */
	static final String DEFAULT_LANG = "zh_CN";

	public LocaleString() {
	}

	public LocaleString(String value) {
		setLocaleValue(value);
	}

	public static LocaleString fromMap(Map<String, String> map) {
		LocaleString s = new LocaleString();
		if (map != null) {
			s.putAll(map);
		}
		return s;
	}

	static String currentLang() {
		return Lang.get().name();
	}

	@Override
	public String getLocaleValue() {
		String v = get(currentLang());
		if (v == null) {
			v = get(DEFAULT_LANG);
		}
		return v;
	}

	@Override
	public void setLocaleValue(String value) {
		put(currentLang(), value);
	}

	@Override
	public String getItem(String lang) {
		return get(lang);
	}

	@Override
	public void setItem(String lang, String value) {
		put(lang, value);
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}
