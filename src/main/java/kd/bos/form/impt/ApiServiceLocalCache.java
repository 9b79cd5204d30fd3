package kd.bos.form.impt;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BasedataItem;

/**
 * Local (this JVM) cache shared by API imports of one entity: base data keys and objects already
 * looked up, and a blank data entity per entity, org and user. Callers get and store copies, so
 * imports running at the same time never share a map.
 */
public class ApiServiceLocalCache {

	/**
	 * Keyed by entity number. Each value is a copy made on put, so later changes to the caller's
	 * map do not reach the cache.
	 */
	private static final Map<String, Map<BasedataItem, Object>> BASE_PKS = new ConcurrentHashMap<>();

	private static final Map<String, Map<String, Map<Object, DynamicObject>>> BASE_OBJS = new ConcurrentHashMap<>();

	private static final Map<String, DynamicObject> BLANK_DATA_ENTITIES = new ConcurrentHashMap<>();

	private ApiServiceLocalCache() {
	}

	/**
	 * A copy of the cached base data keys of the entity, or null when none are cached.
	 */
	public static Map<BasedataItem, Object> getBasePKs(String entityNumber) {
		// The caller gets a new map, so keys it adds are not seen by other imports. The keys and
		// values inside are still the same objects.
		Map<BasedataItem, Object> basePKs = BASE_PKS.get(entityNumber);
		return basePKs == null ? null : new HashMap<>(basePKs);
	}

	public static void putBasePKs(String entityNumber, Map<BasedataItem, Object> basePKs) {
		// A null entity number or map leaves any cached entry as it is; it does not remove it.
		if (entityNumber == null || basePKs == null) {
			return;
		}
		BASE_PKS.put(entityNumber, new HashMap<>(basePKs));
	}

	/**
	 * A copy of the cached base data objects of the entity, grouped by base data entity name, or
	 * null when none are cached.
	 */
	public static Map<String, Map<Object, DynamicObject>> getBaseOBJs(String entityNumber) {
		Map<String, Map<Object, DynamicObject>> baseObjs = BASE_OBJS.get(entityNumber);
		return baseObjs == null ? null : copy(baseObjs);
	}

	public static void putBaseOBJs(String entityNumber, Map<String, Map<Object, DynamicObject>> baseObjs) {
		if (entityNumber == null || baseObjs == null) {
			return;
		}
		BASE_OBJS.put(entityNumber, copy(baseObjs));
	}

	/**
	 * The cached blank data entity; callers must clone it before use.
	 */
	public static DynamicObject getBlankDataEntity(String entityNumber, String orgId, String userId) {
		return BLANK_DATA_ENTITIES.get(blankKey(entityNumber, orgId, userId));
	}

	public static void putBlankDataEntity(String entityNumber, String orgId, String userId, DynamicObject blankDataEntity) {
		if (blankDataEntity == null) {
			return;
		}
		// Unlike the other two maps, the object is stored as given, not copied.
		BLANK_DATA_ENTITIES.put(blankKey(entityNumber, orgId, userId), blankDataEntity);
	}

	private static String blankKey(String entityNumber, String orgId, String userId) {
		// Null parts become "null" in the key, e.g. ("e1", "100", null) gives "e1|100|null".
		return entityNumber + "|" + orgId + "|" + userId;
	}

	private static Map<String, Map<Object, DynamicObject>> copy(Map<String, Map<Object, DynamicObject>> baseObjs) {
		Map<String, Map<Object, DynamicObject>> copy = new HashMap<>(baseObjs.size());
		for (Map.Entry<String, Map<Object, DynamicObject>> entry : baseObjs.entrySet()) {
			// Only the map levels are copied; the DynamicObjects are shared. A null group stays
			// null.
			copy.put(entry.getKey(), entry.getValue() == null ? null : new HashMap<>(entry.getValue()));
		}
		return copy;
	}
}
