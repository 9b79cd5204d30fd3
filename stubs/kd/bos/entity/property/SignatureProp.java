// Stand-in for the host platform's class kd.bos.entity.property.SignatureProp.
package kd.bos.entity.property;

/**
 * A signature field, holding the picture path as text.
 */
public class SignatureProp extends FieldProp {

	public SignatureProp() {
		setPropertyType(String.class);
		setDbType(java.sql.Types.VARCHAR);
	}
}
