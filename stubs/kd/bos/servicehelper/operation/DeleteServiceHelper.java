// Stand-in for the host platform's class kd.bos.servicehelper.operation.DeleteServiceHelper.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Deletes objects from the in-memory store; returns how many were deleted. */
public class DeleteServiceHelper {

	public static int delete(DynamicObjectType type, Object[] pks) {
		return BusinessDataWriter.delete(type, pks);
	}

	public static int delete(String entityName, QFilter[] filters) {
		Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(entityName, filters);
		if (objs.isEmpty()) {
			return 0;
		}
		return BusinessDataWriter.delete(objs.values().iterator().next().getDynamicObjectType(),
				objs.keySet().toArray());
	}
}
