// Stand-in for the host platform's class kd.bos.entity.datamodel.IBillModel.
package kd.bos.entity.datamodel;

import java.util.function.Supplier;

import kd.bos.entity.operate.result.OperationResult;

/**
 * The data model of a bill form.
 */
public interface IBillModel extends IDataModel {

	/**
	 * True when the model is driven by an import (web API) rather than by a user.
	 */
	boolean isFromImport();

	/**
	 * Loads the bill with the given pk, then runs the check on the loaded data.
	 */
	void load(Object pkValue, Supplier<OperationResult> afterLoad);
}
