// Stand-in for the host platform's class kd.bos.entity.property.DateProp.
package kd.bos.entity.property;

/**
 * A date field: a date and time field whose own pattern is the date only.
 */
public class DateProp extends DateTimeProp {

	public DateProp() {
	}

	@Override
	protected String getDatePattern() {
		return "yyyy-MM-dd";
	}
}
