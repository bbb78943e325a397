/*
 * Parses and formats "yyyy-MM-dd HH:mm:ss" strings in the default time zone, and does simple day
 * and minute arithmetic on Dates.
 */
package com.zalvavex.spinning.unit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** "yyyy-MM-dd HH:mm:ss" 转 Date，无法解析时为现在 */
	public static Date stringToDate(String time) {
		try {
			return new SimpleDateFormat(PATTERN).parse(time);
		} catch (ParseException e) {
			// Falls back to the current time, so callers cannot tell a bad string apart from now.
			return new Date();
		}
	}

	/** a-b 的 {天数，小时，分钟}，各自为整的总数 */
	public static long[] compareTimes(Date a, Date b) {
		long diff = a.getTime() - b.getTime();
		// Truncates toward zero: 1 day 2 h 30 min gives {1, 26, 1590}, and a earlier than b gives
		// negative values.
		long minutes = diff / (60 * 1000);
		return new long[] { minutes / (24 * 60), minutes / 60, minutes };
	}

	/** "yyyy-MM-dd HH:mm:ss" 转 "MM-dd HH:mm" */
	public static String stringToDateMontMinute(String time) {
		return new SimpleDateFormat("MM-dd HH:mm").format(stringToDate(time));
	}

	public static Date dateAddDay(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar rolls months and years, so adding 1 to a month's last day gives the 1st of the
		// next month; negative days go back.
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}
}
