// Stand-in for the host platform's class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a DynamicObject: its name, parent type and properties.
 */
public class DynamicObjectType implements IDataEntityType, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private LocaleString displayName;
	private IDataEntityType parent;
	private ISimpleProperty primaryKey;
	private String version;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	/** Version of the metadata the type was built from. */
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public IDataEntityProperty getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public ISimpleProperty getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(ISimpleProperty primaryKey) {
		this.primaryKey = primaryKey;
	}

	/** Adds the property, replacing one of the same name. */
	public void addProperty(IDataEntityProperty property) {
		IDataEntityProperty old = properties.get(property.getName());
		if (old != null) {
			properties.set(properties.indexOf(old), property);
		} else {
			properties.add(property);
		}
		if (property instanceof DynamicProperty) {
			((DynamicProperty) property).setParent(this);
		}
	}

	@Override
	public Object createInstance() {
		return new DynamicObject(this);
	}

	@Override
	public String toString() {
		return name;
	}
}
