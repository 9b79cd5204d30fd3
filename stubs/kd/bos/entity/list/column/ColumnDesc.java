// Stand-in for the host platform's class kd.bos.entity.list.column.ColumnDesc.
package kd.bos.entity.list.column;

/**
 * A column of a list showing one field.
 */
public class ColumnDesc extends AbstractColumnDesc {

	public ColumnDesc(String key) {
		super(key);
	}
}
