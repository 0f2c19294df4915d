/*
 * Maps one period-log row to and from the content provider and holds the date arithmetic around
 * it. restore copies all eight PROJECTION columns and toContentValues writes back every column but
 * _ID. The PROJECTION_COLUMN_* indices must therefore follow PROJECTION's order. The static
 * helpers query the resolver for the newest log, for the averages behind STAT_CONTENT_URI, or for
 * one row by id, and close each cursor in a finally block. updatePeriods rewrites stored cycle
 * lengths from the gaps between consecutive start times, and predictNextPeriodStart projects the
 * next start from a previous one.
 */
package com.galvaza.lovelydate.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.Preferences;

import java.util.Calendar;

public class PeriodLog extends Entity {

	public static final String TABLE_NAME = "PeriodLog";

	public static final String TYPE = "vnd.android.cursor.item/periodLog";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/periodLog");
	public static final Uri STAT_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/periodLog/stat");
	public static final Uri DELETE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/periodLog/delete");

	/**
	 * The period column defaults to 28, and started and upsync default to 0, matching mPeriod's
	 * field default; booleans are kept as 0/1 integers.
	 */
	static final String CREATE_TABLE = "create table if not exists " + TABLE_NAME + " (" //
			+ Entity._ID + " integer primary key autoincrement, " //
			+ PeriodLog.START_TIME + " integer, " + PeriodLog.END_TIME + " integer, " //
			+ PeriodLog.PERIOD + " integer default 28, " //
			+ PeriodLog.DAYS + " integer, " //
			+ PeriodLog.STARTED + " integer default 0," //
			+ PeriodLog.UPSYNC + " integer default 0, " //
			+ PeriodLog.EXT_ID + " integer);";

	/**
	 * Holds only the extId of removed rows; INSERT_DELETE fills it.
	 */
	static final String CREATE_DELETE_TABLE = "create table if not exists " + PeriodLog.DELETE_TABLE_NAME + " (" //
			+ Entity._ID + " integer primary key autoincrement, " //
			+ PeriodLog.EXT_ID + " integer);";


	//stat view
	public static final String STAT_VIEW = "(select avg(" + PeriodLog.PERIOD + ") as " + PeriodLog.STAT_AVG_PERIOD
			+ ", avg(" + PeriodLog.DAYS + ") as " + PeriodLog.STAT_AVG_DAYS + " from " + TABLE_NAME + " where "
			+ PeriodLog.SELECTION_BY_ENDED + ")";

	/**
	 * Rows whose started flag is 0 count as ended logs; used by the stat view and by getMostRecent
	 * when stopLogOnly is set.
	 */
	public static final String SELECTION_BY_ENDED = PeriodLog.STARTED + "=0";

	public static final String STAT_AVG_PERIOD = "avgPeriod";

	public static final String STAT_AVG_DAYS = "avgDays";

	public static final String[] STAT_PROJECTION = { STAT_AVG_PERIOD, STAT_AVG_DAYS };

	public static final int STAT_PROJECTION_COLUMN_AVG_PERIOD = 0;

	public static final int STAT_PROJECTION_COLUMN_AVG_DAYS = 1;

	public static final String DELETE_TABLE_NAME = "PeriodLogDelete";

	/**
	 * Ends with '=' so the caller appends a row id. It copies that row's extId into
	 * PeriodLogDelete, so it has to run before the row itself is deleted.
	 */
	public static final String INSERT_DELETE = "insert into " + DELETE_TABLE_NAME + " (" + PeriodLog.EXT_ID
			+ ") select " + PeriodLog.EXT_ID + " from " + TABLE_NAME + " where " + _ID + "=";

	public static final String START_TIME = "startTime";

	public static final String END_TIME = "endTime";

	public static final String PERIOD = "period";

	public static final String DAYS = "days";

	public static final String STARTED = "started";

	public static final String UPSYNC = "upsync";

	public static final String EXT_ID = "extId";

	public static final String SELECTION_BY_UPSYNC = UPSYNC + "=1";

	/**
	 * Newest start first, so moveToFirst lands on the latest log.
	 */
	public static final String ORDER_BY = START_TIME + " desc";

	/**
	 * The order here defines the PROJECTION_COLUMN_* indices below; restore reads by index, so any
	 * cursor passed to it must use this projection.
	 */
	public static final String[] PROJECTION = { Entity._ID, //0
			START_TIME, //1
			END_TIME, //2
			PERIOD, //3
			DAYS, //4
			STARTED, //5
			UPSYNC, //6
			EXT_ID, //7
	};

	public static final String[] EXT_ID_PROJECTION = { EXT_ID };

	public static final String[] DELETE_PROJECTION = { Entity._ID, EXT_ID };

	public static final int PROJECTION_COLUMN_ID = 0;

	public static final int PROJECTION_COLUMN_START_TIME = 1;

	public static final int PROJECTION_COLUMN_END_TIME = 2;

	public static final int PROJECTION_COLUMN_PERIOD = 3;

	public static final int PROJECTION_COLUMN_DAYS = 4;

	public static final int PROJECTION_COLUMN_STARTED = 5;

	public static final int PROJECTION_COLUMN_UPSYNC = 6;

	public static final int PROJECTION_COLUMN_EXT_ID = 7;


	public static final int DELETE_PROJECTION_COLUMN_ID = 0;

	public static final int DELETE_PROJECTION_COLUMN_EXT_ID = 1;

	public long mStartTime;

	public long mEndTime;

	/**
	 * Same default of 28 as the period column, so a new unsaved log matches a row inserted without
	 * a period.
	 */
	public int mPeriod = 28;

	public int mDays;

	public boolean mStarted;

	public boolean mUpsync;

	public long mExtId;

	public PeriodLog() {
		mBaseUri = CONTENT_URI;
	}

	public PeriodLog(Cursor cursor) {
		this();
		restore(cursor);
	}

	@Override
	public ContentValues toContentValues() {
		// _ID is not written, and booleans become 1 or 0.
		ContentValues cv = new ContentValues();
		cv.put(START_TIME, mStartTime);
		cv.put(END_TIME, mEndTime);
		cv.put(PERIOD, mPeriod);
		cv.put(DAYS, mDays);
		cv.put(STARTED, mStarted ? 1 : 0);
		cv.put(UPSYNC, mUpsync ? 1 : 0);
		cv.put(EXT_ID, mExtId);
		return cv;
	}

	@Override
	public void restore(Cursor cursor) {
		super.restore(cursor);
		// Only a stored 1 reads as true; any other value of started or upsync is false.
		mStarted = (cursor.getInt(PROJECTION_COLUMN_STARTED) == 1);
		mStartTime = cursor.getLong(PROJECTION_COLUMN_START_TIME);
		mEndTime = cursor.getLong(PROJECTION_COLUMN_END_TIME);
		mPeriod = cursor.getInt(PROJECTION_COLUMN_PERIOD);
		mDays = cursor.getInt(PROJECTION_COLUMN_DAYS);
		mUpsync = cursor.getInt(PROJECTION_COLUMN_UPSYNC) == 1;
		mExtId = cursor.getLong(PROJECTION_COLUMN_EXT_ID);
	}

	/**
	 * @return previous period logs, null if there is no such one.
	 */
	public static PeriodLog getMostRecent(Context context, boolean stopLogOnly) {
		PeriodLog result = null;
		// With stopLogOnly, only started = 0 rows are searched; the descending start order makes
		// the first row the most recent, and an empty result leaves null.
		Cursor cursor = context.getContentResolver().query(CONTENT_URI, PROJECTION,
				stopLogOnly ? SELECTION_BY_ENDED : null, null, ORDER_BY);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					result = new PeriodLog(cursor);
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * @return averages over ended period logs, null if the query yields nothing.
	 */
	public static PeriodStat getStat(Context context) {
		PeriodStat result = null;
		Cursor cursor = context.getContentResolver().query(STAT_CONTENT_URI, STAT_PROJECTION, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					result = new PeriodStat(cursor);
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	public static PeriodLog restoreWithId(Context context, long id) {
		return restoreContentWithId(context, PeriodLog.class, CONTENT_URI, PROJECTION, id);
	}

	/**
	 * Rounds each SQL average to the nearest int: an average period of 28.5 becomes 29, and 28.4
	 * becomes 28.
	 */
	public static class PeriodStat {

		public final int mAvgPeriod;

		public final int mAvgDays;

		public PeriodStat(Cursor cursor) {
			mAvgPeriod = Math.round(cursor.getFloat(STAT_PROJECTION_COLUMN_AVG_PERIOD));
			mAvgDays = Math.round(cursor.getFloat(STAT_PROJECTION_COLUMN_AVG_DAYS));
		}
	};

	/**
	 * Whole-day date of the next expected period start. When when7DaysEnabled is set, it skips
	 * ahead by enough whole periods to reach or pass today; period must then be nonzero. For
	 * example, if getDaysBetween gives 40 and period is 28, daysBetween is 41 and
	 * occurrences is (41 + 27) / 28 = 2, so the result is the previous start plus 56 days.
	 */
	public static long predictNextPeriodStart(long previousStartTime, int period, boolean when7DaysEnabled) {
		// when enabled, skip ahead by whole periods so the predicted start lies after today
		Calendar cal = Calendar.getInstance();
		CalendarUtils.makeHourOnly(cal, 0);
		long todayZero = cal.getTimeInMillis();
		// Without the flag, the result is exactly one period after the previous start.
		int occurrences = 1; 
		if (when7DaysEnabled) {
			int daysBetween = 1 + CalendarUtils.getDaysBetween(previousStartTime, todayZero);
			// Ceiling division: daysBetween 28 with period 28 gives 1 and 29 gives 2; a
			// daysBetween of 0 gives 0, which leaves the previous start unchanged.
			occurrences = (daysBetween + period - 1 ) / period;
		}
		// Today and the previous start both pass through makeHourOnly(cal, 0), so the added days
		// start from the same time of day.
		cal.setTimeInMillis(previousStartTime);
		CalendarUtils.makeHourOnly(cal, 0);
		cal.add(Calendar.DATE, period * occurrences);
		return cal.getTimeInMillis();
	}

	public static void updatePeriods(Context context) {
		ContentResolver resolver = context.getContentResolver();
		// Ascending start order here, unlike ORDER_BY, so each row is compared with the one that
		// began just before it.
		Cursor c = resolver.query(CONTENT_URI, PROJECTION, null, null, START_TIME);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					long previousPeriodStartTime = c.getLong(PROJECTION_COLUMN_START_TIME);
					// One ContentValues holding only PERIOD is reused; each put overwrites the
					// last value, so every update touches just that column.
					ContentValues values = new ContentValues();
					// The oldest row has no predecessor, so its period comes from the user's cycle
					// preference instead of a measured gap.
					int userPeriod = Preferences.getInstance(context).getPeriodLogsCycle();
					if (userPeriod != c.getInt(PROJECTION_COLUMN_PERIOD)) {
						values.put(PERIOD, userPeriod);
						resolver.update(ContentUris.withAppendedId(CONTENT_URI, c.getLong(PROJECTION_COLUMN_ID)),
								values, null, null);
					}

					while (c.moveToNext()) {
						// A row's period is the day count from the previous start to its own, plus
						// one: if getDaysBetween returns 27, period becomes 28.
						int period = CalendarUtils.getDaysBetween(previousPeriodStartTime,
								c.getLong(PROJECTION_COLUMN_START_TIME)) + 1;
						// Rows that already hold the right value are not rewritten.
						if (period != c.getInt(PROJECTION_COLUMN_PERIOD)) {
							values.put(PERIOD, period);
							resolver.update(ContentUris.withAppendedId(CONTENT_URI, c.getLong(PROJECTION_COLUMN_ID)),
									values, null, null);
						}
						// The reference start advances even when no update was needed.
						previousPeriodStartTime = c.getLong(PROJECTION_COLUMN_START_TIME);
					}
				}
			} finally {
				c.close();
			}
		}
	}
}
