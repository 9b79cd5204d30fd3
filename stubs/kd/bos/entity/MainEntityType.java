// Stand-in for the host platform's class kd.bos.entity.MainEntityType.
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * The head entity of a bill or base data: its entries hang below it as entry properties.
 */
public class MainEntityType extends EntityType {

	private String appId;
	private String mainOrg;
	private String inheritPath;
	private String versionControl;

	public MainEntityType() {
	}

	public MainEntityType(String name) {
		super(name);
	}

	/** This entity and all its entries and sub-entries by name, the head first. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> entities = new LinkedHashMap<>();
		addEntities(this, entities);
		return entities;
	}

	private static void addEntities(EntityType type, Map<String, EntityType> entities) {
		entities.put(type.getName(), type);
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
				addEntities((EntityType) ((EntryProp) p).getItemType(), entities);
			}
		}
	}

	/** The fields of this entity and of all its entries by name. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (EntityType type : getAllEntities().values()) {
			fields.putAll(type.getFields());
		}
		return fields;
	}

	/**
	 * A type of this entity with only the primary key and the named properties, for loading
	 * part of the objects.
	 */
	public DynamicObjectType getSubEntityType(Collection<String> properties) {
		try {
			return copy(properties);
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void copyTo(EntityType copy) {
		super.copyTo(copy);
		MainEntityType type = (MainEntityType) copy;
		type.appId = appId;
		type.mainOrg = mainOrg;
		type.inheritPath = inheritPath;
		type.versionControl = versionControl;
	}

	/** The id of the application the entity belongs to. */
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/** The name of the main organisation field, or null. */
	public String getMainOrg() {
		return mainOrg;
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}

	/** The ids of the entities this one inherits from, comma separated, or null. */
	public String getInheritPath() {
		return inheritPath;
	}

	public void setInheritPath(String inheritPath) {
		this.inheritPath = inheritPath;
	}

	/** The name of the date field that selects the name version of base data, or null. */
	public String getVersionControl() {
		return versionControl;
	}

	public void setVersionControl(String versionControl) {
		this.versionControl = versionControl;
	}
}
