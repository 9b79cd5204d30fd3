// Stand-in for the host platform's class kd.bos.util.CollectionUtils.
package kd.bos.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {
	public static boolean isEmpty(Collection<?> coll) {
		return coll == null || coll.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> coll) {
		return !isEmpty(coll);
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}
}
