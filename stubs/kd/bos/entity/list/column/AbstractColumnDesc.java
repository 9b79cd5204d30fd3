// Stand-in for the host platform's class kd.bos.entity.list.column.AbstractColumnDesc.
package kd.bos.entity.list.column;

/**
 * A column of a list, known by its field key.
 */
public abstract class AbstractColumnDesc {

	private final String key;

	protected AbstractColumnDesc(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
