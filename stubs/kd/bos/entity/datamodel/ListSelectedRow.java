// Stand-in for the host platform's class kd.bos.entity.datamodel.ListSelectedRow.
package kd.bos.entity.datamodel;

/**
 * A selected row of a list, known by the pk of its bill.
 */
public class ListSelectedRow {

	private final Object primaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}
}
