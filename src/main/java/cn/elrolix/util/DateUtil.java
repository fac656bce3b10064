/*
 * Formats the current time, or a millisecond timestamp, into the text patterns the app uses,
 * parses a date string, and names the weekday in Chinese. Each call builds its own
 * SimpleDateFormat in the default time zone and locale.
 */
package cn.elrolix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	/*
	 * 当前时间转换为 yyyyMMddHHmmss，用作文件名
	 */
	public static String TimeStamp2Date() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/*
	 * 时间戳转换为 HH:mm，与上下班时间(open_date/close_date)按文字比较
	 */
	public static String TimeStamp2Date(long timestamp) {
		// The timestamp is in milliseconds; HH:mm is zero-padded 24-hour time, so text comparison
		// follows time order, e.g. "08:59" sorts before "09:00".
		return new SimpleDateFormat("HH:mm").format(new Date(timestamp));
	}

	/*
	 * 当前时间转换为 yyyy-MM-dd HH:mm:ss
	 */
	public static String TimeStamp2Date2() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/*
	 * 当前日期转换为 yyyy-MM-dd
	 */
	public static String TimeStamp2Date3() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/*
	 * yyyy-MM-dd（后面可带时间）转换为Date
	 */
	public static Date String2Date(String str) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd").parse(str);
	}

	/*
	 * 取星期几：星期日 … 星期六
	 */
	public static String getWeekOfDate(Date date) {
		String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes the array
		// from 0 to 6.
		return weekDays[cal.get(Calendar.DAY_OF_WEEK) - 1];
	}
}
