// Stand-in for the host platform's class kd.bos.entity.property.VarcharProp.
package kd.bos.entity.property;

/**
 * A text field kept as a varchar column; as primary key, blank is the empty key.
 */
public class VarcharProp extends PKFieldProp {

	public VarcharProp() {
		setPropertyType(String.class);
		setDbType(java.sql.Types.VARCHAR);
	}
}
