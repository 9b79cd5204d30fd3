// Stand-in for the host platform's class kd.bos.entity.property.DateProp.
package kd.bos.entity.property;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date field.
 */
public class DateProp extends FieldProp {

	public DateProp() {
		setPropertyType(Date.class);
		setDbType(java.sql.Types.TIMESTAMP);
	}

	/** A new, not lenient format of the field's date pattern. */
	public DateFormat getDateFormat() {
		return newFormat(getDatePattern());
	}

	protected String getDatePattern() {
		return "yyyy-MM-dd";
	}

	protected static DateFormat newFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		return format;
	}
}
