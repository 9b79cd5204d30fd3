// Stand-in for the host platform's class kd.bos.entity.property.BasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

/**
 * A field referring to one base data object of another entity; its value is that object.
 */
public class BasedataProp extends FieldProp implements IBasedataField {

	private String baseEntityId;
	private DynamicObjectType complexType;
	private String orgProp;
	private String numberProp;
	private String displayProp;
	private boolean showUsed;

	public BasedataProp() {
		setPropertyType(DynamicObject.class);
	}

	@Override
	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/** The referenced entity type: the one set, else the registered type of the base entity id. */
	@Override
	public DynamicObjectType getComplexType() {
		if (complexType == null && baseEntityId != null) {
			complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
		}
		return complexType;
	}

	public void setComplexType(DynamicObjectType complexType) {
		this.complexType = complexType;
	}

	public DynamicObjectType getDynamicComplexPropertyType() {
		return getComplexType();
	}

	@Override
	public String getOrgProp() {
		return orgProp;
	}

	public void setOrgProp(String orgProp) {
		this.orgProp = orgProp;
	}

	/** The number property set on the field, else the one of the referenced base data type. */
	@Override
	public String getNumberProp() {
		if (numberProp == null && getComplexType() instanceof BasedataEntityType) {
			return ((BasedataEntityType) getComplexType()).getNumberProperty();
		}
		return numberProp;
	}

	public void setNumberProp(String numberProp) {
		this.numberProp = numberProp;
	}

	/** The property shown for the reference, else the name property of the referenced type. */
	@Override
	public String getDisplayProp() {
		if (displayProp == null && getComplexType() instanceof BasedataEntityType) {
			return ((BasedataEntityType) getComplexType()).getNameProperty();
		}
		return displayProp;
	}

	public void setDisplayProp(String displayProp) {
		this.displayProp = displayProp;
	}

	@Override
	public boolean isShowUsed() {
		return showUsed;
	}

	public void setShowUsed(boolean showUsed) {
		this.showUsed = showUsed;
	}

	/** The id converted to the primary key type of the given type (Long, Integer or String). */
	public Object convertPKValueType(BasedataEntityType type, Object id) {
		return convertPKValue(type, id);
	}

	static Object convertPKValue(DynamicObjectType type, Object id) {
		if (id == null || type == null || type.getPrimaryKey() == null) {
			return id;
		}
		ISimpleProperty pk = type.getPrimaryKey();
		Class<?> pkType = pk.getPropertyType();
		String text = id.toString().trim();
		if (pkType == Long.class || pkType == long.class) {
			return id instanceof Long ? id : Long.valueOf(text);
		}
		if (pkType == Integer.class || pkType == int.class) {
			return id instanceof Integer ? id : Integer.valueOf(text);
		}
		if (pkType == String.class) {
			return text;
		}
		return id;
	}
}
