// Stand-in for the host platform's class kd.bos.entity.operate.result.IOperateInfo.
package kd.bos.entity.operate.result;

/**
 * One message of an operation: an error or a validation failure.
 */
public interface IOperateInfo {

	String getMessage();

	Object getPkValue();
}
