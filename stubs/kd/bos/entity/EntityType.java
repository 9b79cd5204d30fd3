// Stand-in for the host platform's class kd.bos.entity.EntityType.
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.PKFieldProp;

/**
 * An entity (a bill head or an entry): a dynamic object type whose properties are fields and
 * entries, held in memory.
 */
public class EntityType extends DynamicObjectType implements Cloneable {

	public EntityType() {
	}

	public EntityType(String name) {
		super(name);
	}

	@Override
	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) super.getProperty(name);
	}

	@Override
	public PKFieldProp getPrimaryKey() {
		return (PKFieldProp) super.getPrimaryKey();
	}

	public void registerSimpleProperty(DynamicSimpleProperty property) {
		addProperty(property);
	}

	/**
	 * The property of this name: one of this entity, else one of its entries and sub-entries
	 * (searched in order); null if none.
	 */
	public IDataEntityProperty findProperty(String name) {
		IDataEntityProperty prop = getProperties().get(name);
		if (prop != null) {
			return prop;
		}
		for (IDataEntityProperty p : getProperties()) {
			if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
				prop = ((EntityType) ((EntryProp) p).getItemType()).findProperty(name);
				if (prop != null) {
					return prop;
				}
			}
		}
		return null;
	}

	/** The fields of this entity by name, in order, without the primary key and the entries. */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			if (p instanceof IFieldHandle && p != getPrimaryKey()) {
				fields.put(p.getName(), p);
			}
		}
		return fields;
	}

	/**
	 * A copy of this type with its own property list. Entry types and fields are copied too, so
	 * that properties can be registered on the copy.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy(null);
	}

	/** A copy holding the primary key and, when names is not null, only the named properties. */
	protected EntityType copy(Collection<String> names) throws CloneNotSupportedException {
		EntityType copy;
		try {
			copy = getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			CloneNotSupportedException ex = new CloneNotSupportedException(getClass().getName());
			ex.initCause(e);
			throw ex;
		}
		copyTo(copy);
		for (IDataEntityProperty p : getProperties()) {
			if (names != null && p != getPrimaryKey() && !names.contains(p.getName())) {
				continue;
			}
			if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
				EntryProp entryProp = (EntryProp) p;
				EntityType item = ((EntityType) entryProp.getItemType()).copy(null);
				item.setParent(copy);
				copy.addProperty(copyEntryProp(entryProp, item));
			} else if (names == null && p instanceof DynamicProperty) {
				// a whole copy holds copies of the fields, so that they belong to it
				DynamicProperty own = ((DynamicProperty) p).clone();
				copy.addProperty(own);
				if (p == getPrimaryKey()) {
					copy.setPrimaryKey((ISimpleProperty) own);
				}
			} else {
				// shared: the field keeps its own parent
				copy.getProperties().add(p);
			}
		}
		return copy;
	}

	/** Copies the settings of this type (not its properties) to the copy; subclasses add theirs. */
	protected void copyTo(EntityType copy) {
		copy.setName(getName());
		LocaleString displayName = getDisplayName();
		copy.setDisplayName(displayName);
		copy.setParent(getParent());
		copy.setPrimaryKey(getPrimaryKey());
	}

	private static DynamicCollectionProperty copyEntryProp(EntryProp prop, EntityType item) throws CloneNotSupportedException {
		EntryProp copy;
		try {
			copy = prop.getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			CloneNotSupportedException ex = new CloneNotSupportedException(prop.getClass().getName());
			ex.initCause(e);
			throw ex;
		}
		copy.setName(prop.getName());
		copy.setDisplayName(prop.getDisplayName());
		copy.setPropertyType(prop.getPropertyType());
		copy.setAlias(prop.getAlias());
		copy.setDbIgnore(prop.isDbIgnore());
		copy.setDefaultValue(prop.getDefaultValue());
		copy.setItemType(item);
		return copy;
	}
}
