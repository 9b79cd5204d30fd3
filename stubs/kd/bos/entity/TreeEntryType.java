// Stand-in for the host platform's class kd.bos.entity.TreeEntryType.
package kd.bos.entity;

/**
 * The type of the rows of a tree entry, whose rows point to their parent row by "pid".
 */
public class TreeEntryType extends EntryType {

	public TreeEntryType() {
	}

	public TreeEntryType(String name) {
		super(name);
	}
}
