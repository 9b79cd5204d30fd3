// Stand-in for the host platform's class kd.bos.limiter.DuplicateLimiter.
package kd.bos.limiter;

/** Guards against a repeated request; the stand-in always grants. */
public class DuplicateLimiter {
	public static boolean acquire(String type, String... keys) {
		return true;
	}
}
