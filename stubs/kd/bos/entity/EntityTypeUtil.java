// Stand-in for the host platform's class kd.bos.entity.EntityTypeUtil.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.IBasedataField;

/**
 * Finds properties by key.
 */
public class EntityTypeUtil {

	private EntityTypeUtil() {
	}

	/**
	 * The property of a key: a property name, or a path "field.property" through base data
	 * fields. Null if there is none, or an IllegalArgumentException when throwIfMissing.
	 */
	public static IDataEntityProperty getDataEntityProperty(String key, EntityType entityType, boolean throwIfMissing) {
		IDataEntityProperty prop = null;
		if (key != null && entityType != null) {
			String[] parts = key.split("\\.");
			prop = entityType.findProperty(parts[0]);
			for (int i = 1; i < parts.length && prop != null; i++) {
				DynamicObjectType refType = prop instanceof IBasedataField ? ((IBasedataField) prop).getComplexType() : null;
				prop = refType == null ? null : refType.getProperties().get(parts[i]);
			}
		}
		if (prop == null && throwIfMissing) {
			throw new IllegalArgumentException("No property " + key + " in " + (entityType == null ? null : entityType.getName()));
		}
		return prop;
	}
}
