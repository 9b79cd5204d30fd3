// Stand-in for the host platform's class kd.bos.servicehelper.operation.OperationServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Runs an operation on objects of an entity over the in-memory store: "delete" removes them,
 * any other operation (save, submit, ...) stores them, unless the option "onlyvalidate" is "true". The host's validators and operation
 * plug-ins are not run, so no row fails here.
 */
public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber,
			DynamicObject[] dataEntities, OperateOption option) {
		OperationResult result = new OperationResult();
		if (dataEntities.length == 0) {
			return result;
		}
		if ("delete".equals(operationKey)) {
			Object[] pks = new Object[dataEntities.length];
			for (int i = 0; i < pks.length; i++) {
				pks[i] = dataEntities[i].getPkValue();
			}
			BusinessDataWriter.delete(dataEntities[0].getDynamicObjectType(), pks);
		} else if (option == null || !"true".equals(option.getVariableValue("onlyvalidate"))) {
			// with "onlyvalidate" the operation only checks the objects and stores nothing
			BusinessDataWriter.save(dataEntities[0].getDynamicObjectType(), dataEntities);
		}
		for (DynamicObject obj : dataEntities) {
			result.getSuccessPkIds().add(obj.getPkValue());
		}
		return result;
	}
}
