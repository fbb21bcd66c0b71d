package com.mx.brisarex.text;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期工具类
 */
public class DateUtils {

	/**
	 * 常用的日期、时间格式
	 */
	public final static String DATE_FORMAT_DAYS = "yyyy-MM-dd";
	public final static String DATE_FORMAT_MOUTHS = "yyyy-MM";
	public final static String DATE_FORMAT_SECONDS = "yyyy-MM-dd HH:mm:ss";
	public final static String DATE_FORMAT_MINUTES = "yyyy-MM-dd HH:mm";

	/**
	 * 使用用户格式化日期
	 * 
	 * @param pattern
	 *            日期格式
	 * @param time
	 *            当前用户地区日期、时间
	 * @return String
	 */
	public static String format(String pattern, long time) {
		return format(pattern, new Date(time));
	}

	/**
	 * 使用用户格式化日期
	 * 
	 * @param pattern
	 *            日期格式
	 * @param date
	 *            当前用户地区日期、时间
	 * @return String
	 */
	public static String format(String pattern, Date date) {
		// A new SimpleDateFormat per call, since instances are not thread-safe; uses the default
		// locale and time zone.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * 格式化日期时间
	 * 
	 * @param dateTime
	 *            格式化日期时间
	 * @return String
	 */
	public static String formatDateTime(Date dateTime) {
		return format(DATE_FORMAT_SECONDS, dateTime);
	}

	/**
	 * 格式化日期时间
	 * 
	 * @param dateTime
	 *            格式化日期时间
	 */
	public static String formatDateTime(long dateTime) {
		return formatDateTime(new Date(dateTime));
	}

	/**
	 * 格式化日期时间
	 * 
	 * @param dateTime
	 *            格式化日期时间
	 * @return String
	 */
	public static String formatMinutes(Date dateTime) {
		return format(DATE_FORMAT_MINUTES, dateTime);
	}

	/**
	 * 格式化日期时间
	 * 
	 * @param dateTime
	 *            格式化日期时间
	 */
	public static String formatMinutes(long dateTime) {
		return formatMinutes(new Date(dateTime));
	}

	/**
	 * 将日期格式化为yyyy-MM-dd
	 * 
	 * @param date
	 *            日期
	 * @return String
	 */
	public static String formatDays(Date date) {
		return format(DATE_FORMAT_DAYS, date);
	}

	/**
	 * 将日期格式化为yyyy-MM-dd
	 */
	public static String formatDays(long time) {
		return formatDays(new Date(time));
	}

	/**
	 * 将日期格式化为yyyy-MM
	 */
	public static String formatMonths(Date time) {
		return format(DATE_FORMAT_MOUTHS, time);
	}

	/**
	 * 获取当前系统时间，以毫秒为单位
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * 获取当前系统时间，以秒为单位
	 */
	public static int currentTimeSeconds() {
		// Whole seconds since the epoch; for example, 1500000000123 ms gives 1500000000.
		return (int) (currentTimeMillis() / 1000);
	}

	/**
	 * 获取当前日期时间
	 * 
	 * @return String
	 */
	public static String formatDateTimeNow() {
		return formatDateTime(new Date());
	}

	/**
	 * 获取当前日期时间
	 * 
	 * @param format
	 *            格式化格式
	 * @return String
	 */
	public static String formatNow(String format) {
		return formatNow(format, null);
	}

	/**
	 * 获取当前日期时间
	 * 
	 * @param format
	 *            格式化格式
	 * @param timezone
	 *            时区
	 * @return String
	 */
	public static String formatNow(String format, TimeZone timezone) {
		// No locale is given, so the default locale applies; a null time zone keeps the default
		// zone.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		if (timezone != null)
			sdf.setTimeZone(timezone);
		return sdf.format(new Date());
	}

	/**
	 * 获取当前日期
	 * 
	 * @return String
	 */
	public static String formatDaysNow() {
		return formatDays(new Date());
	}

	/**
	 * 获取当前月份
	 */
	public static String formatMonthsNow() {
		return formatMonths(new Date());
	}

	/**
	 * 获取一天开始时间
	 * 
	 * @param millis
	 *            格式化日期时间
	 * @return 日期开始时间
	 */
	public static long startOfDay(long millis) {
		final Time time = new Time();
		time.set(millis);

		// Keeps the local day, month and year and zeroes hour, minute and second, giving local
		// midnight. toMillis(true) ignores the isDst field and works daylight time out itself.
		time.set(0, 0, 0, time.monthDay, time.month, time.year);
		// normalize
		return time.toMillis(true);
	}

	/**
	 * 创建一个日期
	 * 
	 * @param year
	 *            -公元年份
	 * @param month
	 *            -月份 1 2 3 4 5 6等
	 * @param day
	 *            -日期
	 * @return 日期时间
	 */
	public static Date createDate(int year, int month, int day) {
		Calendar cl = Calendar.getInstance();
		// Calendar months are zero-based, so month 3 becomes index 2 (March). Time of day and
		// milliseconds are kept from the current moment.
		cl.set(year, month - 1, day);
		return cl.getTime();
	}

	/**
	 * 判断两个时间是否是同一天
	 * 
	 * @param time1
	 *            时间1
	 * @param time2
	 *            时间2
	 * @return 是否是同一天
	 */
	public static boolean isSameDay(long time1, long time2) {
		// Both instants are compared in the default time zone, so instants on the same UTC day can
		// still land on different local days.
		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(time1);
		int time1year = calendar.get(Calendar.YEAR);
		int time1month = calendar.get(Calendar.MONTH);
		int time1day = calendar.get(Calendar.DAY_OF_MONTH);

		calendar.setTimeInMillis(time2);
		int time2year = calendar.get(Calendar.YEAR);
		int time2month = calendar.get(Calendar.MONTH);
		int time2day = calendar.get(Calendar.DAY_OF_MONTH);
		return time1day == time2day && time1month == time2month
				&& time1year == time2year;
	}
}
