// Stand-in for the host platform's class kd.bos.dataentity.utils.StringUtils.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public class StringUtils {

	private StringUtils() {
	}

	/** True for null, and for a value whose text is empty or only whitespace. */
	public static boolean isBlank(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object value) {
		return !isBlank(value);
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** True when the text is not empty and all its characters are digits. */
	public static boolean isNumeric(String value) {
		if (value == null || value.isEmpty()) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static String join(Object[] items, String separator) {
		if (items == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0 && separator != null) {
				sb.append(separator);
			}
			if (items[i] != null) {
				sb.append(items[i]);
			}
		}
		return sb.toString();
	}

	public static String join(Object[] items, char separator) {
		return join(items, String.valueOf(separator));
	}

	/**
	 * Splits at any of the separator characters; empty parts are dropped. A null separator
	 * splits at whitespace.
	 */
	public static String[] split(String value, String separatorChars) {
		if (value == null) {
			return null;
		}
		List<String> parts = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			boolean sep = separatorChars == null ? Character.isWhitespace(c) : separatorChars.indexOf(c) >= 0;
			if (sep) {
				if (cur.length() > 0) {
					parts.add(cur.toString());
					cur.setLength(0);
				}
			} else {
				cur.append(c);
			}
		}
		if (cur.length() > 0) {
			parts.add(cur.toString());
		}
		return parts.toArray(new String[0]);
	}
}
