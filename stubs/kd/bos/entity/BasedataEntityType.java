// Stand-in for the host platform's class kd.bos.entity.BasedataEntityType.
package kd.bos.entity;

/**
 * The head entity of base data, with its number, name, status and master data fields.
 */
public class BasedataEntityType extends BillEntityType {

	private String numberProperty;
	private String nameProperty;
	private String forbidStatus;
	private String masteridPropName;
	private int masteridType;

	public BasedataEntityType() {
	}

	public BasedataEntityType(String name) {
		super(name);
	}

	@Override
	protected void copyTo(EntityType copy) {
		super.copyTo(copy);
		BasedataEntityType type = (BasedataEntityType) copy;
		type.numberProperty = numberProperty;
		type.nameProperty = nameProperty;
		type.forbidStatus = forbidStatus;
		type.masteridPropName = masteridPropName;
		type.masteridType = masteridType;
	}

	/** The name of the number field, or null. */
	public String getNumberProperty() {
		return numberProperty;
	}

	public void setNumberProperty(String numberProperty) {
		this.numberProperty = numberProperty;
	}

	/** The name of the name field, or null. */
	public String getNameProperty() {
		return nameProperty;
	}

	public void setNameProperty(String nameProperty) {
		this.nameProperty = nameProperty;
	}

	/** The name of the enable/disable status field, or null. */
	public String getForbidStatus() {
		return forbidStatus;
	}

	public void setForbidStatus(String forbidStatus) {
		this.forbidStatus = forbidStatus;
	}

	/** The name of the field referring to the master data, or null. */
	public String getMasteridPropName() {
		return masteridPropName;
	}

	public void setMasteridPropName(String masteridPropName) {
		this.masteridPropName = masteridPropName;
	}

	/** The kind of master data id of the type; 0 when it has none. */
	public int getMasteridType() {
		return masteridType;
	}

	public void setMasteridType(int masteridType) {
		this.masteridType = masteridType;
	}
}
