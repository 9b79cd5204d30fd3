// Stand-in for the host platform's class kd.bos.entity.plugin.support.util.CollectionUtils.
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

/**
 * Collection helpers.
 */
public class CollectionUtils {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
