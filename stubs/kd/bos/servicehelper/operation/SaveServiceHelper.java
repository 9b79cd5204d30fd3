// Stand-in for the host platform's class kd.bos.servicehelper.operation.SaveServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/** Saves objects to the in-memory store, without running the save operation's plug-ins. */
public class SaveServiceHelper {

	/** Saves the objects (all of one entity) and returns them as a DynamicObject array. */
	public static Object[] save(DynamicObject[] dataEntities) {
		if (dataEntities.length == 0) {
			return dataEntities;
		}
		return BusinessDataWriter.save(dataEntities[0].getDynamicObjectType(), dataEntities);
	}

	public static void update(DynamicObject dataEntity, OperateOption option) {
		BusinessDataWriter.save(dataEntity.getDynamicObjectType(), new Object[] { dataEntity });
	}
}
