// Stand-in for the host platform's class kd.bos.entity.property.BooleanProp.
package kd.bos.entity.property;

/**
 * A check box field.
 */
public class BooleanProp extends FieldProp {

	public BooleanProp() {
		setPropertyType(Boolean.class);
		setDefaultValue(Boolean.FALSE);
		setDbType(java.sql.Types.CHAR);
	}
}
