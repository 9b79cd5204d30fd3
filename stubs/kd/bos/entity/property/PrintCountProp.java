// Stand-in for the host platform's class kd.bos.entity.property.PrintCountProp.
package kd.bos.entity.property;

/**
 * The number of times a bill was printed.
 */
public class PrintCountProp extends FieldProp {

	public PrintCountProp() {
		setPropertyType(Integer.class);
		setDefaultValue(0);
		setDbType(java.sql.Types.INTEGER);
	}
}
