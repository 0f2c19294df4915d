/*
 * Schedules one-shot AlarmManager alarms that open an activity. One is for the next event reminder
 * and one is for the predicted start of the next period logged by the user. Each kind reuses a
 * fixed request code with FLAG_UPDATE_CURRENT, so a new schedule updates the same PendingIntent.
 * schedule runs the event query on a background pool, and cancelPeriodAlarm builds a matching
 * PendingIntent to remove the period alarm.
 */
package com.galvaza.lovelydate.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.PeriodLog;

import java.util.Calendar;

public class AlarmHelper {
    private static final String TAG = LogHelper.getTag(AlarmHelper.class);

    /**
     * Does the query and AlarmManager call on the calling thread; use schedule to keep this off
     * the UI thread.
     */
    public static void scheduleSync(Context ctx) {
        final Context context = ctx.getApplicationContext();

        final long now = System.currentTimeMillis();
        // remindTime is in minutes, so times 60000 turns it into milliseconds. A 30-minute
        // reminder on an event starting at 10:00 fires at 9:30, and only reminders still in the
        // future are returned.
        Cursor c = context.getContentResolver().query(Event.CONTENT_URI, Event.PROJECTION,
                "remindTime!=0 AND (startTime-remindTime * 60000)>" + now, null,
                Event.START_TIME);
        // Long.MAX_VALUE and id 0 mean no candidate yet. If no row qualifies, id stays 0 and
        // nothing is scheduled.
        long minTime = Long.MAX_VALUE;
        long id = 0;
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long time = c.getLong(Event.PROJECTION_COLUMN_START_TIME)
                            - c.getInt(Event.PROJECTION_COLUMN_REMIND_TIME) * 60000;
                    // Rows are sorted by start time, not by reminder time, so an event starting
                    // later with a longer reminder can still fire first. That is why every row is
                    // compared.
                    if (time < minTime) {
                        minTime = time;
                        id = c.getLong(Event.PROJECTION_COLUMN_ID);
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if reading a row throws.
                c.close();
            }
        }
        if (id > 0) {
            PendingIntent pIntent = PendingIntent.getActivity(context, ActivityUtils.ALARM_REQUEST,
                    IntentUtils.getAlarmIntent(context, id),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake the device; the alarm fires at the next wake-up after minTime.
            alarmManager.set(AlarmManager.RTC, minTime, pIntent);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(minTime);
            Log.i(TAG, "schedule an alarm for event=" + id + " at " + cal.getTime());
        }
    }

    public static void schedule(final Context ctx) {
        // Runs scheduleSync on the shared AsyncTask pool, so the content provider query never
        // blocks the caller.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                scheduleSync(ctx);
            }
        });
    }

    public static void scheduleForPeriodSync(Context context, IntentUtils.PeriodAlarmType type) {
        // Does nothing unless the period alarm preference is on, or when there is no logged
        // period.
        if (Preferences.getInstance(context).hasPeriodLogsAlarm()) {
            PeriodLog pl = PeriodLog.getMostRecent(context, false);
            if (pl != null) {
                PeriodLog.PeriodStat stat = PeriodLog.getStat(context);
                long time = PeriodLog.predictNextPeriodStart(pl.mStartTime,
                        stat.mAvgPeriod, false);
                Calendar cal = Calendar.getInstance();
                long now = cal.getTimeInMillis();
                // Past predictions are skipped, so a cycle already overdue gets no alarm.
                if (time >= now) {
                    int dayDiff = CalendarUtils.getDaysBetween(now, time);
                    cal.setTimeInMillis(time);
                    // The alarm is set to the preferred hour on the predicted day, with minutes,
                    // seconds and milliseconds zeroed.
                    CalendarUtils.makeHourOnly(cal,
                            Preferences.getInstance(context).getPeriodLogsAlarmTime());
                    // Moves the alarm 3 days earlier only when more than 3 days remain. For
                    // example, a start 10 days away rings in 7 days, while one 2 days away keeps
                    // its own day.
                    if (type == IntentUtils.PeriodAlarmType.ThreeDays && dayDiff > 3) {
                        cal.add(Calendar.DAY_OF_MONTH, -3);
                    }
                    PendingIntent pIntent = PendingIntent.getActivity(context,
                            ActivityUtils.PERIOD_ALARM_REQUEST,
                            IntentUtils.getPeriodAlarmIntent(context, type),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pIntent);
                    Log.i(TAG, "schedule an alarm for period log=" + type + " at "
                            + cal.getTime());
                }
            }
        }
    }

    /**
     * Builds a PendingIntent with the same request code so AlarmManager.cancel can match the one
     * set in scheduleForPeriodSync.
     */
    public static void cancelPeriodAlarm(Context context) {
        PendingIntent pIntent = PendingIntent.getActivity(context,
                ActivityUtils.PERIOD_ALARM_REQUEST,
                IntentUtils.getPeriodAlarmIntent(context, IntentUtils.PeriodAlarmType.ThreeDays),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
    }

}
