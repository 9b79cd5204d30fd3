// Stand-in for the host platform's class kd.bos.data.BusinessDataWriter.
package kd.bos.data;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;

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
				fillAuditFields(obj);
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

	/**
	 * Fills the audit fields of a bill as the platform does on save: creator and create time when
	 * empty, modifier and modify time always, with the user of the current request.
	 */
	private static void fillAuditFields(DynamicObject obj) {
		Date now = new Date();
		for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
			if (p instanceof CreaterProp && obj.get(p) == null) {
				obj.set(p, currentUser());
			} else if (p instanceof ModifierProp) {
				obj.set(p, currentUser());
			} else if (p instanceof CreateDateProp && obj.get(p) == null) {
				obj.set(p, now);
			} else if (p instanceof ModifyDateProp) {
				obj.set(p, now);
			}
		}
	}

	/**
	 * The bos_user object of the current request's user; the stand-in's user table holds that
	 * user (id = the context's user id) once asked for. Null without a context or user entity.
	 */
	private static DynamicObject currentUser() {
		RequestContext rc = RequestContext.get();
		MainEntityType userType = EntityMetadataCache.getDataEntityType("bos_user");
		if (rc == null || userType == null) {
			return null;
		}
		Long userId = Long.valueOf(rc.getUserId());
		Map<String, DynamicObject> users = table(userType.getName());
		synchronized (users) {
			DynamicObject user = users.get(String.valueOf(userId));
			if (user == null) {
				user = new DynamicObject(userType);
				user.set(userType.getPrimaryKey().getName(), userId);
				user.set("number", rc.getUserId());
				user.set("name", rc.getUserId());
				user.getDataEntityState().setFromDatabase(true);
				users.put(String.valueOf(userId), user);
			}
			return (DynamicObject) OrmUtils.clone(user, false, false);
		}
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
