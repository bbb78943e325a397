/*
 * Date helpers built on Calendar: the number of days in a month, and Monday-first weekday numbers
 * for yyyy-MM-dd strings.
 */
package com.zalvavex.spinning.unit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalenderUtil {
	/** 某月的天数，month 1-12 */
	public static int getMonthDays(int year, int month) {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time fields; for example, a leap-year February gives 29.
		c.clear();
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** yyyy-MM-dd 是星期几：1=星期一 ... 7=星期日 */
	public static int dayForWeek(String date) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
		} catch (ParseException e) {
			LogUtil.i("CalenderUtil", "dayForWeek", date);
		}
		// DAY_OF_WEEK is 1 for Sunday, so Sunday maps 1→0→7 and Monday 2→1; an unparsable string
		// leaves c at now, giving today's weekday.
		int day = c.get(Calendar.DAY_OF_WEEK) - 1;
		return day == 0 ? 7 : day;
	}
}
