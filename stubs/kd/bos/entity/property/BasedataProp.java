// Stand-in for the host platform's class kd.bos.entity.property.BasedataProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
	private DynamicSimpleProperty refIdProp;

	public BasedataProp() {
		setPropertyType(DynamicObject.class);
	}

	/** The companion property "<name>_id" holding the pk of the referenced object, or null. */
	public DynamicSimpleProperty getRefIdProp() {
		return refIdProp;
	}

	public void setRefIdProp(DynamicSimpleProperty refIdProp) {
		this.refIdProp = refIdProp;
	}

	/**
	 * The referenced object; when only its pk was set (through the "_id" property), the object
	 * is loaded by that pk from the store on first read.
	 */
	@Override
	public Object getValueFast(Object dataEntity) {
		Object value = super.getValueFast(dataEntity);
		if (value == null && refIdProp != null && getComplexType() != null) {
			Object pk = refIdProp.getValueFast(dataEntity);
			if (pk != null && !"".equals(pk) && !Long.valueOf(0L).equals(pk)) {
				value = BusinessDataServiceHelper.loadSingleFromCache(pk, getComplexType().getName());
				super.setValueFast(dataEntity, value);
			}
		}
		return value;
	}

	/** Sets the referenced object and its pk in the "_id" property. */
	@Override
	public void setValueFast(Object dataEntity, Object value) {
		super.setValueFast(dataEntity, value);
		if (refIdProp != null) {
			refIdProp.setValueFast(dataEntity, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : null);
		}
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
