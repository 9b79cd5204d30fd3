// Stand-in for the host platform's class kd.bos.form.operate.webapi.FlexEntityTypeReader.
package kd.bos.form.operate.webapi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;

/**
 * Reads the flex entity type (the dimensions) a base data object gives a flex field of an
 * entity. The stand-in host keeps no flex dimension setup, so no object has one.
 */
public class FlexEntityTypeReader {

	private final String entityName;

	public FlexEntityTypeReader(String entityName) {
		this.entityName = entityName;
	}

	public FlexEntityType read(FlexProp flexProp, BasedataProp baseProp, DynamicObject baseObj) {
		return null;
	}

	/**
	 * The flex entity types by base data pk, for the objects that have one.
	 */
	public Map<Object, FlexEntityType> read(FlexProp flexProp, BasedataProp baseProp, DynamicObject[] baseObjs) {
		Map<Object, FlexEntityType> types = new HashMap<>();
		for (DynamicObject baseObj : baseObjs) {
			if (baseObj == null) {
				continue;
			}
			FlexEntityType type = read(flexProp, baseProp, baseObj);
			if (type != null) {
				types.put(baseObj.getPkValue(), type);
			}
		}
		return types;
	}
}
