// Stand-in for the host platform's class kd.bos.form.MessageBoxResult.
package kd.bos.form;

/**
 * Button the user pressed in a confirm box.
 */
public enum MessageBoxResult {
	/**
	 * This stub has only two of the platform's results.
	 */
	Yes(6),
	Cancel(2);

	private final int value;

	MessageBoxResult(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
