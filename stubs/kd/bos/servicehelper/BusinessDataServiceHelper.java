// Stand-in for the host platform's class kd.bos.servicehelper.BusinessDataServiceHelper.
package kd.bos.servicehelper;

import java.util.Iterator;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Loads and creates bills and base data through the in-memory store (BusinessDataReader).
 * Loaded objects are whole copies; the field lists the host uses to load only some fields are
 * not needed here.
 */
public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return (DynamicObject) EntityMetadataCache.getDataEntityType(entityName).createInstance();
	}

	/** A new object; the host's default values and option are not applied here. */
	public static DynamicObject newDynamicObject(String entityName, boolean setDefault, OperateOption option) {
		return newDynamicObject(entityName);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return BusinessDataReader.loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
		return BusinessDataReader.loadFromCache(entityName, filters).values().toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return first(BusinessDataReader.loadFromCache(new Object[] { pk }, entityName));
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return loadSingle(pk, type.getName());
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
		return loadSingle(pk, entityName);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		return BusinessDataReader.loadFromCache(pks, entityName);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields,
			QFilter[] filters) {
		return BusinessDataReader.loadFromCache(entityName, filters);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
		return loadSingle(pk, type.getName());
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return first(BusinessDataReader.loadFromCache(entityName, filters));
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
		return loadSingleFromCache(entityName, filters);
	}

	private static DynamicObject first(Map<Object, DynamicObject> objs) {
		Iterator<DynamicObject> it = objs.values().iterator();
		return it.hasNext() ? it.next() : null;
	}
}
