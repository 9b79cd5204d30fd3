/*
 * Wraps a mutable int so several methods can read and update one shared value.
 */
package kd.bos.form.plugin.impt;

/**
 * 可在方法间共享、修改的整数，校验数据时用作当前行号
 */
public class ReferenceInteger {

	private int value;

	public ReferenceInteger(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
