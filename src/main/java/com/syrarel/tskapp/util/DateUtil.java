package com.syrarel.tskapp.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	public static String courseExpiredDate(Date date) {
		return toDateString(date);
	}

	/**
	 * yyyy-MM-dd
	 */
	public static String toDateString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * yyyy-MM-dd HH:mm
	 */
	public static String toDateTimeString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	/**
	 * yyyy-MM-dd HH:mm:ss, as stored in SQLite timestamp columns.
	 */
	public static String toLongDateString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * True if the yyyy-MM-dd date is yesterday.
	 */
	public static boolean isPreDay(String date) {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		return toDateString(yesterday.getTime()).equals(date);
	}

	/**
	 * HH:mm for today, MM-dd HH:mm for other days.
	 */
	public static String chatFormDate(Date date) {
		if (toDateString(date).equals(toDateString(new Date()))) {
			return new SimpleDateFormat("HH:mm").format(date);
		}
		return new SimpleDateFormat("MM-dd HH:mm").format(date);
	}

	/**
	 * The current time to the millisecond, used as a cache key.
	 */
	public static String getTempFileName() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}
}
