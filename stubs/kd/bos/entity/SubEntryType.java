// Stand-in for the host platform's class kd.bos.entity.SubEntryType.
package kd.bos.entity;

/**
 * The type of the rows of a sub-entry, held by the rows of an entry.
 */
public class SubEntryType extends EntryType {

	public SubEntryType() {
	}

	public SubEntryType(String name) {
		super(name);
	}
}
