// Stand-in for the host platform's class kd.bos.entity.property.AdminDivisionProp.
package kd.bos.entity.property;

/**
 * An administrative division field, holding the division id as text.
 */
public class AdminDivisionProp extends FieldProp {

	public AdminDivisionProp() {
		setPropertyType(String.class);
		setDbType(java.sql.Types.VARCHAR);
	}
}
