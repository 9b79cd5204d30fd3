// Stand-in for the host platform's class kd.bos.entity.earlywarn.kit.StringUtil.
package kd.bos.entity.earlywarn.kit;

/**
 * Text helpers.
 */
public class StringUtil {

	private StringUtil() {
	}

	public static boolean isNotEmpty(String value) {
		return value != null && !value.isEmpty();
	}
}
