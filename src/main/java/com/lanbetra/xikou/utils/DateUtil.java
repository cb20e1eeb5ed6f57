package com.lanbetra.xikou.utils;

import java.text.ParseException;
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

	public static String getDateToString(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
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

	/** How long ago a time in unix seconds was: "刚刚", "5分钟前", "3小时前", "2天前", or the date. */
	public static String getSignUpTimeToNow(long unixSeconds) {
		long minutes = (System.currentTimeMillis() / 1000 - unixSeconds) / 60;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return minutes / 60 + "小时前";
		} else if (minutes < 30 * 24 * 60) {
			return minutes / (24 * 60) + "天前";
		}
		return format(unixSeconds * 1000);
	}

	/**
	 * Seconds from one "yyyy-MM-dd HH:mm" time to another.
	 */
	public static long getDiff(String from, String to) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		return (format.parse(to).getTime() - format.parse(from).getTime()) / 1000;
	}

	/**
	 * Whole minutes from a "yyyy-MM-dd HH:mm:ss" time until now, 0 when it is not such a time.
	 */
	public static long getBetweenMinute(String time) {
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time);
			return (System.currentTimeMillis() - date.getTime()) / 60000;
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
