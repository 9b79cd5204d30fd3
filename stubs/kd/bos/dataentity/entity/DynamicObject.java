// Stand-in for the host platform's class kd.bos.dataentity.entity.DynamicObject.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A data entity whose values are kept by property name; the properties come from its type.
 * Properties read and write the values (see DynamicProperty); a value never set reads as the
 * property's default.
 */
public class DynamicObject extends DataEntityBase {

	private final DynamicObjectType dynamicObjectType;
	private final Map<String, Object> dataStorage = new HashMap<>();
	private Object parent;

	public DynamicObject(DynamicObjectType dynamicObjectType) {
		this.dynamicObjectType = dynamicObjectType;
	}

	public DynamicObjectType getDynamicObjectType() {
		return dynamicObjectType;
	}

	@Override
	public DynamicObjectType getDataEntityType() {
		return dynamicObjectType;
	}

	/** The values by property name, as the properties store them. */
	public Map<String, Object> getDataStorage() {
		return dataStorage;
	}

	/** The owning object of an entry row, or null. */
	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	@Override
	public Object getPkValue() {
		ISimpleProperty pk = dynamicObjectType.getPrimaryKey();
		return pk == null ? null : pk.getValueFast(this);
	}

	public boolean containsProperty(String name) {
		return dynamicObjectType.getProperties().containsKey(name);
	}

	private IDataEntityProperty property(String name) {
		IDataEntityProperty p = dynamicObjectType.getProperties().get(name);
		if (p == null) {
			throw new IllegalArgumentException(
					"Entity " + dynamicObjectType.getName() + " has no property " + name);
		}
		return p;
	}

	/** The value of the property; "ref.field" reads a field of the object that ref holds. */
	public Object get(String name) {
		int dot = name.indexOf('.');
		if (dot > 0 && !containsProperty(name)) {
			Object ref = get(name.substring(0, dot));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
		}
		return property(name).getValue(this);
	}

	public Object get(IDataEntityProperty property) {
		return property.getValue(this);
	}

	/** The value of the property at this position in the type. */
	public Object get(int index) {
		return get(dynamicObjectType.getProperties().get(index));
	}

	public void set(int index, Object value) {
		set(dynamicObjectType.getProperties().get(index), value);
	}

	public void set(String name, Object value) {
		property(name).setValue(this, value);
	}

	public void set(IDataEntityProperty property, Object value) {
		property.setValue(this, value);
	}

	public String getString(String name) {
		return toStr(get(name));
	}

	public String getString(IDataEntityProperty property) {
		return toStr(get(property));
	}

	public int getInt(String name) {
		return toNumber(get(name)).intValue();
	}

	public int getInt(IDataEntityProperty property) {
		return toNumber(get(property)).intValue();
	}

	public long getLong(String name) {
		return toNumber(get(name)).longValue();
	}

	public long getLong(IDataEntityProperty property) {
		return toNumber(get(property)).longValue();
	}

	public boolean getBoolean(String name) {
		return toBool(get(name));
	}

	public boolean getBoolean(IDataEntityProperty property) {
		return toBool(get(property));
	}

	public BigDecimal getBigDecimal(String name) {
		return toDecimal(get(name));
	}

	public BigDecimal getBigDecimal(IDataEntityProperty property) {
		return toDecimal(get(property));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public Date getDate(IDataEntityProperty property) {
		return (Date) get(property);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObject getDynamicObject(IDataEntityProperty property) {
		return (DynamicObject) get(property);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
		return (DynamicObjectCollection) get(property);
	}

	public ILocaleString getLocaleString(String name) {
		return toLocale(get(name));
	}

	public ILocaleString getLocaleString(IDataEntityProperty property) {
		return toLocale(get(property));
	}

	private static String toStr(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		return v.toString();
	}

	private static Number toNumber(Object v) {
		if (v == null) {
			return 0;
		}
		if (v instanceof Number) {
			return (Number) v;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1 : 0;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? 0 : new BigDecimal(s);
	}

	private static boolean toBool(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	private static BigDecimal toDecimal(Object v) {
		if (v == null) {
			return BigDecimal.ZERO;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		String s = v.toString().trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	private static ILocaleString toLocale(Object v) {
		if (v == null || v instanceof ILocaleString) {
			return (ILocaleString) v;
		}
		return new LocaleString(v.toString());
	}

	@Override
	public String toString() {
		return dynamicObjectType.getName() + dataStorage;
	}
}
