package com.lanbetra.xikou.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts; the arguments are milliseconds.
 */
public class DateUtil {

	public static String format(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
	}

	public static String formatDateTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
	}

	/**
	 * For a "yyyy-MM-dd..." time: 1 today, 2 yesterday, 3 earlier, 0 when it is not a date.
	 */
	public static int decideDateifIsToday(String time) {
		try {
			Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(time);
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);
			if (!day.before(today.getTime())) {
				return 1;
			}
			today.add(Calendar.DAY_OF_MONTH, -1);
			return day.before(today.getTime()) ? 3 : 2;
		} catch (Exception e) {
			return 0;
		}
	}

	/** The current time as "yyyy-MM-dd HH:mm:ss". */
	public static String getCurrentDateTime() {
		return formatDateTime(System.currentTimeMillis());
	}

	/** Whether a "yyyy-MM-dd HH:mm:ss" time lies less than 24 hours back; false when it is not a time. */
	public static boolean decideDateifIs24Hour(String time) {
		try {
			Date then = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time);
			return System.currentTimeMillis() - then.getTime() < 24 * 60 * 60 * 1000L;
		} catch (Exception e) {
			return false;
		}
	}
}
