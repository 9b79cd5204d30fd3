// Stand-in for the host platform's class kd.bos.entity.EntityMetadataCache.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Operations;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The entity types and their operations by entity number: registered ones, else built once from
 * the entity's data file (MetadataDao).
 */
public class EntityMetadataCache {

	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
	private static final Map<String, Operations> OPERATIONS = new ConcurrentHashMap<>();
	private static final String CATALOGUE = "bos_entityobject";
	private static final String APPS = "bos_devportal_bizapp";
	private static final String CLOUDS = "bos_devportal_bizcloud";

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

	/** The type of this entity number, or null when it is neither registered nor in a data file. */
	public static MainEntityType getDataEntityType(String entityNumber) {
		if (entityNumber == null) {
			return null;
		}
		MainEntityType type = TYPES.get(entityNumber);
		if (type == null) {
			JSONObject form = MetadataDao.readForm(entityNumber);
			if (form == null) {
				return null;
			}
			synchronized (TYPES) {
				type = TYPES.get(entityNumber);
				if (type == null) {
					type = MetadataDao.buildEntityType(form);
					register(type);
					catalogue(type, form.getString("modelType"), form.getString("cloudId"));
				}
			}
		}
		return type;
	}

	/**
	 * Lists the entity in the platform's catalogue bos_entityobject (id and number = entity
	 * number, name, model type, app as bizappid of bos_devportal_bizapp, the app in the cloud
	 * "cloudId" of bos_devportal_bizcloud), when those entities have data files. Apps and clouds
	 * are listed on first use, named by their ids.
	 */
	private static void catalogue(MainEntityType type, String modelType, String cloudId) {
		if (CATALOGUE.equals(type.getName()) || APPS.equals(type.getName()) || CLOUDS.equals(type.getName())) {
			return;
		}
		MainEntityType catalogue = getDataEntityType(CATALOGUE);
		if (catalogue == null) {
			return;
		}
		DynamicObject row = new DynamicObject(catalogue);
		row.set("id", type.getName());
		setIfExists(row, "number", type.getName());
		setIfExists(row, "name", type.getDisplayName() == null ? null : type.getDisplayName().toString());
		setIfExists(row, "modeltype", modelType);
		MainEntityType apps = getDataEntityType(APPS);
		if (type.getAppId() != null && apps != null && row.containsProperty("bizappid")) {
			DynamicObject app = listed(APPS, type.getAppId());
			if (cloudId != null && app.containsProperty("bizcloud") && app.get("bizcloud") == null
					&& getDataEntityType(CLOUDS) != null) {
				app.set("bizcloud", listed(CLOUDS, cloudId));
				BusinessDataWriter.save(apps, new Object[] { app });
			}
			row.set("bizappid", app);
		}
		BusinessDataWriter.save(catalogue, new Object[] { row });
	}

	/** The stored row of this id of an app or cloud entity, stored first when missing. */
	private static DynamicObject listed(String entity, String id) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
		if (obj == null) {
			MainEntityType type = getDataEntityType(entity);
			obj = new DynamicObject(type);
			obj.set("id", id);
			setIfExists(obj, "number", id);
			setIfExists(obj, "name", id);
			BusinessDataWriter.save(type, new Object[] { obj });
		}
		return obj;
	}

	private static void setIfExists(DynamicObject obj, String name, Object value) {
		if (obj.containsProperty(name)) {
			obj.set(name, value);
		}
	}

	/** The operations of this entity number, or null when it is neither registered nor in a data file. */
	public static Operations getDataEntityOperations(String entityNumber) {
		if (entityNumber == null) {
			return null;
		}
		Operations operations = OPERATIONS.get(entityNumber);
		if (operations == null) {
			JSONObject form = MetadataDao.readForm(entityNumber);
			if (form == null) {
				return null;
			}
			operations = MetadataDao.buildOperations(form);
			registerOperations(entityNumber, operations);
		}
		return operations;
	}
}
