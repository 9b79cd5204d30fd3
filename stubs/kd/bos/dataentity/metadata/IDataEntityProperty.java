// Stand-in for the host platform's class kd.bos.dataentity.metadata.IDataEntityProperty.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A property of an entity type; reads and writes its value on a data entity.
 */
public interface IDataEntityProperty {

	String getName();

	LocaleString getDisplayName();

	IDataEntityType getParent();

	Class<?> getPropertyType();

	String getAlias();

	boolean isDbIgnore();

	Object getValue(Object dataEntity);

	void setValue(Object dataEntity, Object value);

	Object getValueFast(Object dataEntity);

	void setValueFast(Object dataEntity, Object value);
}
