// Stand-in for the host platform's class kd.bos.limiter.impl.ConcurrencyLimiter.
package kd.bos.limiter.impl;

import java.util.UUID;

import kd.bos.limiter.exception.AcquireFailedException;

/** Limits concurrent runs of a kind of work; the stand-in always grants. */
public class ConcurrencyLimiter {
	private final String concurrentID;

	private ConcurrencyLimiter(String concurrentID) {
		this.concurrentID = concurrentID;
	}

	public static ConcurrencyLimiter acquire(String type, String name) throws AcquireFailedException {
		return new ConcurrencyLimiter(UUID.randomUUID().toString());
	}

	/** The id to release the slot with. */
	public String getConcurrentID() {
		return concurrentID;
	}

	/**
	 * An empty body in this stub, since acquire holds no slot here; the platform's limiter frees
	 * the slot of this id, so callers still have to release what they acquired.
	 */
	public static void release(String concurrentID) {
	}
}
