// Stand-in for the host platform's class kd.bos.entity.property.RefBillProp.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetadataDao;

/**
 * A field referring to a bill of another entity; its value is that bill.
 */
public class RefBillProp extends FieldProp implements IRefBillField {

	private String billEntityId;
	private DynamicObjectType complexType;
	private String orgProp;

	public RefBillProp() {
		setPropertyType(DynamicObject.class);
	}

	public void setBillEntityId(String billEntityId) {
		this.billEntityId = billEntityId;
	}

	/**
	 * The referenced entity type: the one set, else a base data view of the bill entity (its bill
	 * number as number property) built from its data file, else its registered type.
	 */
	public DynamicObjectType getComplexType() {
		if (complexType == null && billEntityId != null) {
			DynamicObjectType type = EntityMetadataCache.getDataEntityType(billEntityId);
			if (!(type instanceof BasedataEntityType) && MetadataDao.readForm(billEntityId) != null) {
				type = MetadataDao.buildRefBillType(MetadataDao.readForm(billEntityId));
			}
			complexType = type;
		}
		return complexType;
	}

	public void setComplexType(DynamicObjectType complexType) {
		this.complexType = complexType;
	}

	@Override
	public String getOrgProp() {
		return orgProp;
	}

	public void setOrgProp(String orgProp) {
		this.orgProp = orgProp;
	}

	/** The id converted to the primary key type of the given type (Long, Integer or String). */
	public Object convertPKValueType(BasedataEntityType type, Object id) {
		return BasedataProp.convertPKValue(type, id);
	}
}
