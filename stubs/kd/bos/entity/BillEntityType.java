// Stand-in for the host platform's class kd.bos.entity.BillEntityType.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MainOrgProp;

/**
 * The head entity of a bill, with its number and status fields.
 */
public class BillEntityType extends MainEntityType {

	private String billNo;
	private String billStatus;

	public BillEntityType() {
	}

	public BillEntityType(String name) {
		super(name);
	}

	@Override
	protected void copyTo(EntityType copy) {
		super.copyTo(copy);
		BillEntityType type = (BillEntityType) copy;
		type.billNo = billNo;
		type.billStatus = billStatus;
	}

	/** The name of the bill number field, or null. */
	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	/** The name of the bill status field, or null. */
	public String getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(String billStatus) {
		this.billStatus = billStatus;
	}

	/** The main organisation field, or null. */
	public MainOrgProp getMainOrgProperty() {
		if (getMainOrg() == null) {
			return null;
		}
		IDataEntityProperty prop = getProperties().get(getMainOrg());
		return prop instanceof MainOrgProp ? (MainOrgProp) prop : null;
	}
}
