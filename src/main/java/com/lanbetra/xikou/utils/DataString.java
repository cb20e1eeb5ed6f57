/*
 * Builds the date from a Calendar for the current moment in the default time zone.
 */
package com.lanbetra.xikou.utils;

import java.util.Calendar;

/**
 * 锁屏上的日期：今天的月、日和星期，如“12月16日 星期三”。
 */
public class DataString {
	private static final String[] WEEKDAYS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	public static String StringData() {
		Calendar c = Calendar.getInstance();
		// MONTH counts from 0 and DAY_OF_WEEK from 1 for Sunday, hence the +1 and −1; December
		// gives 11 + 1 = 12.
		return (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日 "
				+ WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
	}
}
