// Stand-in for the host platform's class kd.bos.entity.validate.ValidPromtType.
package kd.bos.entity.validate;

public enum ValidPromtType {
	NOT_NULL(0);

	private final int type;

	ValidPromtType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
