// Stand-in for the host platform's class kd.bos.entity.operate.Operations.
package kd.bos.entity.operate;

/**
 * The operations of an entity; here only the key of its save operation.
 */
public class Operations {

	private String save;

	public String getSave() {
		return save;
	}

	public void setSave(String save) {
		this.save = save;
	}
}
