// Stand-in for the host platform's class kd.bos.service.KDDateUtils.
package kd.bos.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class KDDateUtils {
	/** Parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". */
	public static Date parseDate(String text) throws ParseException {
		String pattern = text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		return format.parse(text.trim());
	}
}
