// Stand-in for the host platform's class kd.bos.dataentity.utils.OrmUtils.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * Data entity helpers.
 */
public class OrmUtils {

	private OrmUtils() {
	}

	/**
	 * Copies a DynamicObject with its entry rows. onlyDbProperty leaves out properties not kept
	 * in the store; clearPrimaryKeyValue leaves the primary keys of the copy and its rows unset.
	 * Referenced objects (base data) are shared, multi-language values copied.
	 */
	public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		if (!(dataEntity instanceof DynamicObject)) {
			return dataEntity;
		}
		DynamicObject source = (DynamicObject) dataEntity;
		DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
		ISimpleProperty pk = source.getDynamicObjectType().getPrimaryKey();
		Map<String, Object> values = source.getDataStorage();
		for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
			if (!values.containsKey(p.getName())
					|| (onlyDbProperty && p.isDbIgnore())
					|| (clearPrimaryKeyValue && pk != null && pk.getName().equals(p.getName()))) {
				continue;
			}
			Object v = values.get(p.getName());
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection src = (DynamicObjectCollection) v;
				DynamicObjectCollection rows = src instanceof MulBasedataDynamicObjectCollection
						? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), copy)
						: new DynamicObjectCollection(src.getDynamicObjectType(), copy);
				for (DynamicObject row : src) {
					rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
				}
				copy.getDataStorage().put(p.getName(), rows);
			} else if (v instanceof LocaleString) {
				LocaleString s = v instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
				s.putAll((LocaleString) v);
				copy.getDataStorage().put(p.getName(), s);
			} else {
				copy.getDataStorage().put(p.getName(), v);
			}
		}
		return copy;
	}
}
