// Stand-in for the host platform's class kd.bos.cache.DistributeCacheHAPolicy.
package kd.bos.cache;

/** How a distributed cache behaves when its server fails; not used by the in-memory cache. */
public class DistributeCacheHAPolicy {
	private final boolean allowFailover;
	private final boolean allowFailback;

	public DistributeCacheHAPolicy(boolean allowFailover, boolean allowFailback) {
		this.allowFailover = allowFailover;
		this.allowFailback = allowFailback;
	}
}
