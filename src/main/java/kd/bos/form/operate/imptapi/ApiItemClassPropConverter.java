package kd.bos.form.operate.imptapi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ItemClassProp;

/**
 * Converter of an item class field: base data whose entity is named, row by row, by the value of
 * the field's type field. It converts after the simple fields, so the type is known.
 */
class ApiItemClassPropConverter extends ApiBasedataPropConverter {

	/**
	 * Entity types by number; an entity that is no base data is kept as null.
	 */
	private final Map<String, BasedataEntityType> refTypes = new HashMap<>();

	@Override
	public int getConvertSeq() {
		return ApiPropConvertSeq.ItemClassProp.getValue();
	}

	/**
	 * The entity named by the row's type value, or null when the row names none.
	 */
	@Override
	public BasedataEntityType getRefBDType(RowMapper row) {
		if (row == null) {
			return null;
		}
		Object typeValue = row.getValueFromSourceObj(((ItemClassProp) getProp()).getTypePropName(), false);
		if (StringUtils.isBlank(typeValue)) {
			return null;
		}
		String entityNumber = typeValue.toString();
		// containsKey rather than get, so an entity that is no base data is cached as null and not
		// looked up again.
		if (!refTypes.containsKey(entityNumber)) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			refTypes.put(entityNumber, entityType instanceof BasedataEntityType ? (BasedataEntityType) entityType : null);
		}
		return refTypes.get(entityNumber);
	}

	/**
	 * The entity of the row being converted, so that number and name map to its own properties.
	 */
	@Override
	protected BasedataEntityType getEntityType() {
		BasedataEntityType refType = getRefBDType(this.rowMapper);
		// A row that names no type falls back to the field's declared entity.
		return refType == null ? super.getEntityType() : refType;
	}

	@Override
	protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object srcVal) {
		// Stored before converting, because getEntityType takes no row and reads the type through
		// this field.
		this.rowMapper = rowMapper;
		super.execSetValue(rowMapper, activeRow, srcVal);
	}
}
