// Stand-in for the host platform's class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property of a DynamicObjectType. It keeps its value in the DynamicObject's storage under
 * its name; a value never set reads as the default value.
 */
public class DynamicProperty implements IDataEntityProperty, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String name;
	private LocaleString displayName;
	private IDataEntityType parent;
	private Class<?> propertyType;
	private String alias;
	private boolean dbIgnore;
	private Object defaultValue;

	public DynamicProperty() {
	}

	/** A copy of this property with the same settings (for a copied entity type). */
	@Override
	public DynamicProperty clone() throws CloneNotSupportedException {
		return (DynamicProperty) super.clone();
	}

	public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
		this.name = name;
		this.propertyType = propertyType;
		this.defaultValue = defaultValue;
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

	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(Class<?> propertyType) {
		this.propertyType = propertyType;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		this.dbIgnore = dbIgnore;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public Object getValue(Object dataEntity) {
		return getValueFast(dataEntity);
	}

	@Override
	public void setValue(Object dataEntity, Object value) {
		setValueFast(dataEntity, value);
	}

	@Override
	public Object getValueFast(Object dataEntity) {
		DynamicObject obj = (DynamicObject) dataEntity;
		if (obj.getDataStorage().containsKey(name)) {
			return obj.getDataStorage().get(name);
		}
		return defaultValue;
	}

	@Override
	public void setValueFast(Object dataEntity, Object value) {
		((DynamicObject) dataEntity).getDataStorage().put(name, value);
	}

	@Override
	public String toString() {
		return name;
	}
}
