// Stand-in for the host platform's class kd.bos.entity.validate.BillStatus.
package kd.bos.entity.validate;

/**
 * Bill status: A saved, B submitted, C audited.
 */
public enum BillStatus {
	A("暂存"),
	B("已提交"),
	C("已审核");

	private final String value;

	BillStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
