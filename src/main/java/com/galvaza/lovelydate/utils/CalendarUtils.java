/*
 * Date helpers for a month view drawn as 42 cells in 6 rows of 7 days. Dates and months are packed
 * into sortable ints as year*10000+month*100+day or year*100+month, using Calendar's 0-based
 * months.
 */
package com.galvaza.lovelydate.utils;

import java.util.Calendar;

public class CalendarUtils {
    public static final int MONTH_DAYS = 42;

    public static final int WEEKDAYS = 7;

    /**
     * 42 / 7 = 6 grid rows.
     */
    public static final int CELL_ROWS = MONTH_DAYS / WEEKDAYS;

    public static final int THEME_CYCLE_SIZE = 6;

    private static final long A_DAY = 1000L * 60 * 60 * 24;

    private static final String TAG = CalendarUtils.class.getSimpleName();

    /**
     * Only the year, month and day are copied. The time of day in the result is the current time,
     * not the source's.
     */
    public static final Calendar cloneCalendar(Calendar calendar) {
        Calendar c = Calendar.getInstance();
        c.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        return c;
    }

    public static final Calendar getCalendar(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return calendar;
    }

    public static final boolean isSameDay(Calendar day1, Calendar day2) {
        return day1.get(Calendar.DAY_OF_MONTH) == day2.get(Calendar.DAY_OF_MONTH)
                && day1.get(Calendar.MONTH) == day2.get(Calendar.MONTH)
                && day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR);
    }

    public static final int getDateSignature(int year, int month, int date) {
        // For example, year Y with month index 2 and day 15 gives Y*10000+215. Later dates always
        // give larger values.
        return year * 10000 + month * 100 + date;
    }

    public static final int getDateSignature(Calendar calendar) {
        return getDateSignature(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static final int getMonthSignature(Calendar calendar) {
        return getMonthSignature(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH));
    }

    public static int getMonthSignature(int year, int month) {
        return year * 100 + month;
    }

    public static long toMilliSeconds(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // set leaves MILLISECOND untouched, so the result carries the current millisecond.
        calendar.set(year, month, day, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

    public static void makeHourOnly(Calendar cal, int hour) {
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Changes the Calendar passed in when one is given. It moves to the first of the month and
     * then back to the first day of that week, because DAY_OF_WEEK is 1 for the first weekday. If
     * the first of the month has DAY_OF_WEEK 4, the grid starts 3 days earlier.
     */
    public static final Calendar getMonthCalendar(Calendar calendar, int year, int month) {
        Calendar c = (calendar == null ? Calendar.getInstance() : calendar);
        c.set(year, month, 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, 1 - c.get(Calendar.DAY_OF_WEEK));
        return c;
    }

    public static final String getBirthdayAsString(int birthday) {
        // Reads the value as month*100+day, for example 1225 becomes "25-12". A value of 0 means
        // unset and gives null.
        return (birthday == 0) ? null : ((birthday % 100) + "-" + (birthday / 100));
    }

    public static final int getDaysBetween(long date1, long date2) {
        // Counts whole 24-hour spans in either order and rounds down, so 36 hours apart gives 1.
        return (int) (Math.abs(date1 - date2) / A_DAY);
    }
}
