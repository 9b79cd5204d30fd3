// Stand-in for the host platform's class kd.bos.entity.property.DateTimeProp.
package kd.bos.entity.property;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A date and time field; two of them can form a range.
 */
public class DateTimeProp extends FieldProp {

	private String relateDateTimeRange;
	private boolean startDateTimeRange;

	public DateTimeProp() {
		setPropertyType(Date.class);
		setDbType(java.sql.Types.TIMESTAMP);
	}

	/** A new, not lenient format of the field's date pattern. */
	public DateFormat getDateFormat() {
		return newFormat(getDatePattern());
	}

	protected String getDatePattern() {
		return "yyyy-MM-dd HH:mm:ss";
	}

	protected static DateFormat newFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		return format;
	}

	/**
	 * The format fitting the given text: date only, with hours and minutes, or with seconds;
	 * "/" may stand for "-".
	 */
	public DateFormat getDateFormat(String value) {
		String text = value == null ? "" : value.trim();
		String date = text.indexOf('/') >= 0 ? "yyyy/MM/dd" : "yyyy-MM-dd";
		int colons = 0;
		for (char c : text.toCharArray()) {
			if (c == ':') {
				colons++;
			}
		}
		if (colons == 0) {
			return newFormat(date);
		}
		return newFormat(colons == 1 ? date + " HH:mm" : date + " HH:mm:ss");
	}

	/** Parses the text with the format that fits it. */
	public Date parse(DynamicObject dataEntity, String value) throws ParseException {
		return getDateFormat(value).parse(value.trim());
	}

	/** The name of the other field of the range, or null. */
	public String getRelateDateTimeRange() {
		return relateDateTimeRange;
	}

	public void setRelateDateTimeRange(String relateDateTimeRange) {
		this.relateDateTimeRange = relateDateTimeRange;
	}

	/** True when this field is the start of the range. */
	public boolean isStartDateTimeRange() {
		return startDateTimeRange;
	}

	public void setStartDateTimeRange(boolean startDateTimeRange) {
		this.startDateTimeRange = startDateTimeRange;
	}
}
