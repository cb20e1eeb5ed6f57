/*
 * Static helpers for a Monday-first calendar grid. GetStartDate finds the Monday on or before the
 * first of the current month, and GetEndDate extends that start to six full weeks. The rest give
 * month lengths, weekend tests and the current week number.
 */
package com.lanbetra.xikou.utils;

import java.util.Calendar;

public class CalendarUtil {

	/**
	 * 获取当前日期
	 */
	public static Calendar GetTodayDate() {
		Calendar cal_Today = Calendar.getInstance();
		cal_Today.set(Calendar.HOUR_OF_DAY, 0);
		cal_Today.set(Calendar.MINUTE, 0);
		cal_Today.set(Calendar.SECOND, 0);
		cal_Today.setFirstDayOfWeek(Calendar.MONDAY);
		
		return cal_Today;
	}

	/**
	 * 得到本月1号所在周的周一
	 */
	public static Calendar GetStartDate() {
		Calendar cal_Now = Calendar.getInstance();
		cal_Now.set(Calendar.DATE, 1);
		cal_Now.set(Calendar.HOUR_OF_DAY, 0);
		cal_Now.set(Calendar.MINUTE, 0);
		cal_Now.set(Calendar.SECOND, 0);
		cal_Now.setFirstDayOfWeek(Calendar.MONDAY);

		// 获得当前日期是一个星期的第几天
		int iDay = cal_Now.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;

		// Calendar.SUNDAY is 1 and MONDAY is 2, so Sunday yields -1 and must go back 6 days; a
		// Wednesday yields 4 - 2 = 2.
		if (iDay < 0)
			iDay = 6;

		// 得到周一
		cal_Now.add(Calendar.DATE, -iDay);
		return cal_Now;
	}

	/**
	 * 获取六周后周日的日期
	 */
	public static Calendar GetEndDate(Calendar startDate) {
		Calendar cal_Now = Calendar.getInstance();
		// Cloning leaves startDate unchanged; 41 days after a Monday is the Sunday closing the
		// sixth week.
		Calendar endDate = (Calendar) startDate.clone();
		
		//六周后周日
		endDate.add(Calendar.DATE, 41);
		return endDate;
	}

	/**
	 * 得到一个月的天数
	 * 
	 * @param year 年
	 * @param month 月
	 */
	public static int getDayNumOfMonth(int year,int month) {
		Calendar cal = Calendar.getInstance();
		// 先置为1号，避免当前日期超出目标月份天数时月份被顺延
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.YEAR,year);
		// The month argument is 1-based while Calendar.MONTH is 0-based, so month 2 selects
		// February.
		cal.set(Calendar.MONTH,month - 1);
		
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * 判断阳历是否是周末
	 */
	public static boolean isWeekend(Calendar calCalendar) {
		int iDayOfWeek = calCalendar.get(Calendar.DAY_OF_WEEK);
		
		// Calendar.SATURDAY is 7 and Calendar.SUNDAY is 1.
		return iDayOfWeek == 7 || iDayOfWeek == 1;
	}
	
	/**
	 * 得到当前是哪一周
	 */
	public static int getCurrentWeekIndex(){
		Calendar calendar = Calendar.getInstance();
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		// The week number follows the Monday week start and the locale's minimal days in the first
		// week.
		return calendar.get(Calendar.WEEK_OF_YEAR);
	}
}
