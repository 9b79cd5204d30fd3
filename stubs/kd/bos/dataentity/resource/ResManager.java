// Stand-in for the host platform's class kd.bos.dataentity.resource.ResManager.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Localized texts. There are no resource files here, so a text is the one given by the caller.
 */
public class ResManager {

	private ResManager() {
	}

	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		return text;
	}

	/** The text with %1, %2 ... replaced by the arguments. */
	public static String loadResFormat(String text, String resourceId, String project, Object... args) {
		if (text == null || args == null) {
			return text;
		}
		String result = text;
		// From the highest number down, so %1 does not eat the start of %10.
		for (int i = args.length; i >= 1; i--) {
			result = result.replace("%" + i, String.valueOf(args[i - 1]));
		}
		return result;
	}

	/** The text as a multi-language value in the current language. */
	public static LocaleString getLocaleString(String text, String resourceId, String project) {
		return new LocaleString(text);
	}
}
