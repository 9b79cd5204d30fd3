// Stand-in for the host platform's class kd.bos.form.operate.webapi.FlexValueReader.
package kd.bos.form.operate.webapi;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Looks up the dimension base data and the stored flex values of flex fields. The stand-in host
 * keeps no flex value table, so no stored flex value is found.
 */
public class FlexValueReader {

	private final ApiPropConvertContext context;

	public FlexValueReader(ApiPropConvertContext context) {
		this.context = context;
	}

	public Object getFlexValue(BasedataProp baseProp, FlexProp flexProp, FlexEntityType flexEntityType,
			Map<String, Object> flexValue, Object basePk) {
		return null;
	}

	/**
	 * Loads the base data of a dimension that match the filters into baseObjMap, by entity and pk.
	 */
	public void getBaseValues(Map<String, Map<Object, DynamicObject>> baseObjMap, String entityName, String searchKey,
			QFilter[] filters) {
		DynamicObject[] objs = BusinessDataServiceHelper.load(entityName, "id," + searchKey, filters);
		Map<Object, DynamicObject> objMap = baseObjMap.computeIfAbsent(entityName, k -> new HashMap<>());
		for (DynamicObject obj : objs) {
			objMap.put(obj.getPkValue(), obj);
		}
	}

	/**
	 * As getBaseValues, for assistant data of one assistant type; the type is in the filters.
	 */
	public void getAssistBaseValues(Map<String, Map<Object, DynamicObject>> baseObjMap, String entityName,
			String searchKey, String asstTypeId, QFilter[] filters) {
		getBaseValues(baseObjMap, entityName, searchKey, filters);
	}

	/**
	 * Reads the stored flex values of the keys; with no flex value table there are none.
	 */
	public void getFlexValues(Map<String, Map<Object, DynamicObject>> baseObjMap, Set<FlexValueCacheKey> cacheKeys) {
	}
}
