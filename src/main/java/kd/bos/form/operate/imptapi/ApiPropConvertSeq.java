/*
 * Ranks property kinds by conversion order: main org 10, basedata 50, simple fields 100, entries
 * 200. Lower values sort first under ApiPropConvertItemSort.
 */
package kd.bos.form.operate.imptapi;

/**
 * 属性值转换器的排序方式
 *
 */
public enum ApiPropConvertSeq {
	MainOrgProp(10),
	BillTypeProp(15),
	OrgProp(20),
	BasedataProp(50),
	RefBilldataProp(60),
	SimpleProp(100),
	ItemClassProp(110),

	DecimalProp(120),
	
	FlexProp(130),
	
	
	
	EntryProp(200);

	private final int value;

	ApiPropConvertSeq(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
