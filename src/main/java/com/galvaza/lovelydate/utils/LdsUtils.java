/*
 * Converts between epoch milliseconds and UTC date or date-time strings through two shared
 * SimpleDateFormat instances, both set to UTC in the static block. Every method that touches those
 * formats is synchronized on the class, because a SimpleDateFormat keeps mutable state while
 * parsing and formatting.
 */
package com.galvaza.lovelydate.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LdsUtils {

	private static final String TAG = LogHelper.getTag(LdsUtils.class);

	private static final String UTC = "UTC";

	// Not thread-safe: used only in the synchronized methods below.
	private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	static {
		sTimeFormat.setTimeZone(TimeZone.getTimeZone(UTC));
		sDateFormat.setTimeZone(TimeZone.getTimeZone(UTC));
	}

	/**
	 * Picks the format by length: a 10-character string in the yyyy-MM-dd form is parsed as
	 * midnight UTC, and anything else as a full timestamp. Null or unparsable input returns 0
	 * instead of throwing, and a parse failure is logged.
	 */
	public static synchronized long parseTime(String timeString) {
		try {
			long time = 0;
			if (timeString != null) {
				if (timeString.length() == 10) {
					time = sDateFormat.parse(timeString).getTime();
				} else {
					time = sTimeFormat.parse(timeString).getTime();
				}
			}
			return time;
		} catch (ParseException e) {
			Log.e(TAG, "parse time error:" + timeString, e);
			return 0;
		}
	}

	/**
	 * Needs no lock of its own because it delegates to the synchronized Date overload.
	 */
	public static String getUTCTimestamp() {
		return getUTCTimestamp(new Date());
	}

	public static synchronized String getUTCTimestamp(Date time) {
		return sTimeFormat.format(time);
	}

	public static synchronized String getUTCTimestamp(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return sTimeFormat.format(cal.getTime());
	}

	public static synchronized String getUTCDate(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return sDateFormat.format(cal.getTime());
	}
}
