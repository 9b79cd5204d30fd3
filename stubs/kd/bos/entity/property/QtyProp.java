// Stand-in for the host platform's class kd.bos.entity.property.QtyProp.
package kd.bos.entity.property;

/**
 * A quantity field.
 */
public class QtyProp extends DecimalProp {

	public QtyProp() {
	}
}
