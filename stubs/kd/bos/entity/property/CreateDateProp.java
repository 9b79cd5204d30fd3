// Stand-in for the host platform's class kd.bos.entity.property.CreateDateProp.
package kd.bos.entity.property;

/**
 * The creation time of a bill.
 */
public class CreateDateProp extends DateTimeProp {

	public CreateDateProp() {
	}
}
