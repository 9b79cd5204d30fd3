// Stand-in for the host platform's class kd.bos.entity.property.TimeProp.
package kd.bos.entity.property;

import kd.bos.exception.KDBizException;

/**
 * A time of day field, kept as the seconds since midnight; two of them can form a range.
 */
public class TimeProp extends FieldProp {

	private String relateTimeRange;
	private boolean startTimeRange;

	public TimeProp() {
		setPropertyType(Integer.class);
		setDbType(java.sql.Types.INTEGER);
	}

	/**
	 * The seconds since midnight of a time text "H:mm" or "H:mm:ss"; -1 for null or blank.
	 * Other text throws a KDBizException naming the field.
	 */
	public static int timeToSecond(Object value, String fieldName) {
		if (value == null || value.toString().trim().isEmpty()) {
			return -1;
		}
		String text = value.toString().trim();
		String[] parts = text.split(":");
		if (parts.length < 2 || parts.length > 3) {
			throw new KDBizException(fieldName + ": " + text);
		}
		try {
			int hour = Integer.parseInt(parts[0].trim());
			int minute = Integer.parseInt(parts[1].trim());
			int second = parts.length == 3 ? Integer.parseInt(parts[2].trim()) : 0;
			if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59) {
				throw new KDBizException(fieldName + ": " + text);
			}
			return hour * 3600 + minute * 60 + second;
		} catch (NumberFormatException e) {
			throw new KDBizException(fieldName + ": " + text);
		}
	}

	/** The name of the other field of the range, or null. */
	public String getRelateTimeRange() {
		return relateTimeRange;
	}

	public void setRelateTimeRange(String relateTimeRange) {
		this.relateTimeRange = relateTimeRange;
	}

	/** True when this field is the start of the range. */
	public boolean isStartTimeRange() {
		return startTimeRange;
	}

	public void setStartTimeRange(boolean startTimeRange) {
		this.startTimeRange = startTimeRange;
	}
}
