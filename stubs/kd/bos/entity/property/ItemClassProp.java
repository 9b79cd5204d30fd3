// Stand-in for the host platform's class kd.bos.entity.property.ItemClassProp.
package kd.bos.entity.property;

/**
 * A field referring to base data whose entity is chosen by another field (the type field).
 */
public class ItemClassProp extends BasedataProp {

	private String typePropName;

	public ItemClassProp() {
	}

	/** The name of the field holding the referenced entity number. */
	public String getTypePropName() {
		return typePropName;
	}

	public void setTypePropName(String typePropName) {
		this.typePropName = typePropName;
	}
}
