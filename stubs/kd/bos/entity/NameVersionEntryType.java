// Stand-in for the host platform's class kd.bos.entity.NameVersionEntryType.
package kd.bos.entity;

/**
 * The type of the rows keeping the name versions of base data.
 */
public class NameVersionEntryType extends EntryType {

	public NameVersionEntryType() {
	}

	public NameVersionEntryType(String name) {
		super(name);
	}
}
