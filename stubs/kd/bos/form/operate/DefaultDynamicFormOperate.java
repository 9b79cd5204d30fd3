// Stand-in for the host platform's class kd.bos.form.operate.DefaultDynamicFormOperate.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;

/**
 * Operation of a dynamic form with no work of its own.
 */
public class DefaultDynamicFormOperate extends FormOperate {

	@Override
	public OperationResult invokeOperation() {
		return new OperationResult();
	}
}
