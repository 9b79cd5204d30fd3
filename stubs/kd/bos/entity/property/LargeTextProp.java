// Stand-in for the host platform's class kd.bos.entity.property.LargeTextProp.
package kd.bos.entity.property;

/**
 * A long text field.
 */
public class LargeTextProp extends TextProp {

	public LargeTextProp() {
		setMaxLenth(0);
		setDbType(java.sql.Types.CLOB);
	}
}
