// Stand-in for the host platform's class kd.bos.entity.cache.CacheKeyUtil.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/**
 * Parts of cache and file keys.
 */
public class CacheKeyUtil {

	private CacheKeyUtil() {
	}

	/** The account id of the current request. */
	public static String getAcctId() {
		return RequestContext.get().getAccountId();
	}
}
