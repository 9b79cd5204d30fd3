// Stand-in for the host platform's class kd.bos.limiter.exception.AcquireFailedException.
package kd.bos.limiter.exception;

/** Thrown when a limiter refuses. */
public class AcquireFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public AcquireFailedException(String message) {
		super(message);
	}
}
