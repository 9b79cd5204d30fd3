// Stand-in for the host platform's class kd.bos.form.MessageTypes.
package kd.bos.form;

/**
 * Kind of a message box.
 */
public enum MessageTypes {
	Default(0);

	private final int value;

	MessageTypes(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
