// Stand-in for the host platform's class kd.bos.data.BusinessDataWriter.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;

/**
 * Writes data entities to the in-memory store: one table per entity, rows keyed by the
 * primary key as text. The store keeps copies, so later changes to a saved object are not
 * stored until it is saved again.
 */
public class BusinessDataWriter {
	/** Entity name to rows by primary key text, in saving order. */
	static final Map<String, Map<String, DynamicObject>> STORE = new ConcurrentHashMap<>();

	/** Saves the objects; empty primary keys (also of entry rows) get new ids first. */
	public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
		DynamicObject[] saved = new DynamicObject[dataEntities.length];
		Map<String, DynamicObject> table = table(type.getName());
		synchronized (table) {
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject obj = (DynamicObject) dataEntities[i];
				fillPrimaryKeys(obj);
				obj.getDataEntityState().setFromDatabase(true);
				table.put(String.valueOf(obj.getPkValue()), (DynamicObject) OrmUtils.clone(obj, false, false));
				saved[i] = obj;
			}
		}
		return saved;
	}

	/** Removes the rows with the given primary keys and returns how many there were. */
	public static int delete(DynamicObjectType type, Object[] pks) {
		Map<String, DynamicObject> table = table(type.getName());
		int count = 0;
		synchronized (table) {
			for (Object pk : pks) {
				if (table.remove(String.valueOf(pk)) != null) {
					count++;
				}
			}
		}
		return count;
	}

	static Map<String, DynamicObject> table(String entityName) {
		return STORE.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
	}

	private static void fillPrimaryKeys(DynamicObject obj) {
		ISimpleProperty pk = obj.getDynamicObjectType().getPrimaryKey();
		if (pk != null && isEmpty(obj.getPkValue())) {
			Class<?> t = pk.getPropertyType();
			Object id = (t == String.class) ? DB.genStringIds(obj.getDynamicObjectType().getName(), 1)[0]
					: (Object) DB.genGlobalLongId();
			if (t == Integer.class || t == int.class) {
				id = ((Long) id).intValue();
			}
			obj.set(pk.getName(), id);
		}
		for (Object value : obj.getDataStorage().values()) {
			if (value instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) value) {
					fillPrimaryKeys(row);
				}
			}
		}
	}

	private static boolean isEmpty(Object pk) {
		if (pk == null) {
			return true;
		}
		if (pk instanceof Number) {
			return ((Number) pk).longValue() == 0;
		}
		return pk.toString().trim().isEmpty();
	}
}
