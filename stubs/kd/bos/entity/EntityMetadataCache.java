// Stand-in for the host platform's class kd.bos.entity.EntityMetadataCache.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.operate.Operations;

/**
 * The entity types and their operations, registered by entity number.
 */
public class EntityMetadataCache {

	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
	private static final Map<String, Operations> OPERATIONS = new ConcurrentHashMap<>();

	private EntityMetadataCache() {
	}

	/** Registers the type under its name, replacing one of the same name. */
	public static void register(MainEntityType type) {
		TYPES.put(type.getName(), type);
	}

	/** Registers the operations of an entity. */
	public static void registerOperations(String entityNumber, Operations operations) {
		OPERATIONS.put(entityNumber, operations);
	}

	/** The registered type of this entity number, or null. */
	public static MainEntityType getDataEntityType(String entityNumber) {
		return entityNumber == null ? null : TYPES.get(entityNumber);
	}

	/** The registered operations of this entity number, or null. */
	public static Operations getDataEntityOperations(String entityNumber) {
		return entityNumber == null ? null : OPERATIONS.get(entityNumber);
	}
}
