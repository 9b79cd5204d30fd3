// Stand-in for the host platform's class kd.bos.entity.LinkEntryType.
package kd.bos.entity;

/**
 * The type of the rows linking a bill to the bills it was made from.
 */
public class LinkEntryType extends EntryType {

	public LinkEntryType() {
	}

	public LinkEntryType(String name) {
		super(name);
	}
}
