// Stand-in for the host platform's class kd.bos.entity.EntryType.
package kd.bos.entity;

/**
 * The type of the rows of an entry of a bill.
 */
public class EntryType extends EntityType {

	public EntryType() {
	}

	public EntryType(String name) {
		super(name);
	}
}
