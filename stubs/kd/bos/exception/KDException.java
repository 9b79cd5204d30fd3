// Stand-in for the host platform's class kd.bos.exception.KDException.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public KDException(String message) {
		super(message);
		this.errorCode = null;
	}

	public KDException(ErrorCode errorCode, Object... args) {
		super(format(errorCode, args));
		this.errorCode = errorCode;
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(format(errorCode, args), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	/** The error code's message, filled with the arguments when there are any. */
	static String format(ErrorCode errorCode, Object... args) {
		if (errorCode == null) {
			return null;
		}
		String msg = errorCode.getMessage();
		if (msg != null && args != null && args.length > 0) {
			msg = String.format(msg, args);
		}
		return msg;
	}
}
