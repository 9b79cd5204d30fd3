// Stand-in for the host platform's class kd.bos.metadata.entity.operation.CustOperationParameter.
package kd.bos.metadata.entity.operation;

/**
 * The custom parameter of an operation, kept as text (JSON).
 */
public class CustOperationParameter {

	private String parameter;

	public String getParameter() {
		return this.parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
}
