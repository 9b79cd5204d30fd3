// Stand-in for the host platform's class kd.bos.entity.property.ModifyDateProp.
package kd.bos.entity.property;

/**
 * The time of the last change of a bill, filled in on save.
 */
public class ModifyDateProp extends DateTimeProp {

	public ModifyDateProp() {
	}
}
