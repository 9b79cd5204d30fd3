// Stand-in for the host platform's class kd.bos.entity.property.AssistantProp.
package kd.bos.entity.property;

/**
 * A field referring to assistant data of one assistant data type.
 */
public class AssistantProp extends BasedataProp {

	private String asstTypeId;

	public AssistantProp() {
	}

	/** The id of the assistant data type. */
	public String getAsstTypeId() {
		return asstTypeId;
	}

	public void setAsstTypeId(String asstTypeId) {
		this.asstTypeId = asstTypeId;
	}
}
