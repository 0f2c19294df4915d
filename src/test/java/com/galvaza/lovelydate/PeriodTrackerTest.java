/*
 * Robolectric tests for the period tracker: the setup screen with its keypad and field validation,
 * the status screen with its prediction of the next period, starting and ending a period through
 * date pickers, reminder alarms, and listing, adding, editing and deleting logs. Logs are written
 * directly with log(), dated in whole days from now at local midnight. The status, list and edit
 * screens load asynchronously, so each test waits for visible text or for the screen to finish
 * before asserting on stored PeriodLog rows and Preferences.
 */
package com.galvaza.lovelydate;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvaza.lovelydate.data.Entity;
import com.galvaza.lovelydate.data.PeriodLog;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.Preferences;
import com.galvaza.lovelydate.widget.DateTimePickerButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PeriodTrackerTest {
    private static final long DAY = 86400000L;

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = TestSupport.reset();
        TestSupport.startServer(mContext);
    }

    private static long midnight(int daysFromNow) {
        return at(daysFromNow, 0);
    }

    /**
     * Shifts the local calendar day first and then sets the hour, so at(15, 8) is 08:00 fifteen
     * days from now, with minutes, seconds and milliseconds cleared.
     */
    private static long at(int daysFromNow, int hourOfDay) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, daysFromNow);
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private PeriodLog log(int startDaysFromNow, int days, boolean started, long extId) {
        PeriodLog log = new PeriodLog();
        log.mStartTime = midnight(startDaysFromNow);
        // An ended log counts its days inclusively: 5 days from day -10 end at midnight of day -6.
        // A started log has end time 0.
        log.mEndTime = started ? 0 : log.mStartTime + (days - 1) * DAY;
        log.mDays = days;
        log.mStarted = started;
        log.mExtId = extId;
        log.save(mContext);
        return log;
    }


    /**
     * 'L' presses the left key, 'R' presses the right text key, and every other character must be
     * a digit key.
     */
    private static void key(Activity activity, String keys) {
        int[] ids = { R.id.passcode_key_0, R.id.passcode_key_1, R.id.passcode_key_2, R.id.passcode_key_3,
                R.id.passcode_key_4, R.id.passcode_key_5, R.id.passcode_key_6, R.id.passcode_key_7,
                R.id.passcode_key_8, R.id.passcode_key_9 };
        for (char c : keys.toCharArray()) {
            activity.findViewById(c == 'L' ? R.id.passcode_key_left : c == 'R' ? R.id.passcode_key_right_text
                    : ids[c - '0']).performClick();
        }
    }

    @Test
    public void setupRefusesBadValuesAndStartsTheTracker() throws Exception {
        final PeriodLogSetupActivity setup = Robolectric.buildActivity(PeriodLogSetupActivity.class,
                IntentUtils.getPeriodLogSetupIntent(mContext, true)).setup().get();
        EditText period = (EditText) setup.findViewById(R.id.avg_period);
        EditText days = (EditText) setup.findViewById(R.id.avg_days);
        // An empty form shows the required-field error on the period field.
        shadowOf(setup).clickMenuItem(R.id.menu_done);
        assertEquals(mContext.getString(R.string.error_required_field), period.getError().toString());
        // The 0 goes into the focused period field, R moves to the days field, and 5 lands there,
        // so Done reports a zero period.
        key(setup, "0R5");
        shadowOf(setup).clickMenuItem(R.id.menu_done);
        assertEquals(mContext.getString(R.string.error_field_zero), period.getError().toString());
        period.setText("4");
        // A period of 4 is shorter than the 5 days, so it is refused and no log is stored by any
        // of these attempts.
        shadowOf(setup).clickMenuItem(R.id.menu_done);
        assertEquals(mContext.getString(R.string.error_period_less_than_days), period.getError().toString());
        assertEquals(0, Entity.count(mContext, PeriodLog.CONTENT_URI, null, null));

        period.requestFocus();
        // L deletes the 4 left in the period field before 30 is typed, and R moves on to days. The
        // second R submits the form.
        key(setup, "L30R");
        assertEquals("30", period.getText().toString());
        assertEquals("5", days.getText().toString());
        key(setup, "R");
        TestSupport.waitFor(() -> setup.isFinishing());
        PeriodLog first = PeriodLog.getMostRecent(mContext, false);
        // The first log takes both averages, is marked for upsync, and stores the cycle in
        // Preferences. Finishing setup then opens the tracker.
        assertEquals(30, first.mPeriod);
        assertEquals(5, first.mDays);
        assertTrue(first.mUpsync);
        assertTrue(Preferences.getInstance(mContext).isPeriodLogsInit());
        assertEquals(30, Preferences.getInstance(mContext).getPeriodLogsCycle());
        assertEquals(PeriodLogActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    private PeriodLogActivity tracker() throws Exception {
        final PeriodLogActivity tracker = Robolectric.buildActivity(PeriodLogActivity.class,
                IntentUtils.getPeriodLogIntent(mContext)).setup().get();
        // The title stays empty until the status has loaded.
        TestSupport.waitFor(() -> TestSupport.text(tracker, R.id.period_title).length() > 0);
        return tracker;
    }

    private static void chooseDate(Calendar day) {
        // Sets the latest date picker to the given day and confirms it with its positive button.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void trackerShowsTheStatusAndStartsAndEndsPeriods() throws Exception {
        PeriodLog last = log(-10, 5, false, 0);
        final PeriodLogActivity tracker = tracker();
        assertEquals(mContext.getString(R.string.s_mm_next_period), TestSupport.text(tracker, R.id.period_title));
        assertEquals(mContext.getString(R.string.s_mm_period_remaining), TestSupport.text(tracker, R.id.period_date_prefix));
        // whole days from now to the predicted start, 28 days after the last one
        assertEquals(Integer.toString(CalendarUtils.getDaysBetween(System.currentTimeMillis(), midnight(18))),
                TestSupport.text(tracker, R.id.period_date_days));

        tracker.findViewById(R.id.btn_period_starts).performClick();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -1);
        chooseDate(start);
        TestSupport.waitFor(() -> TestSupport.text(tracker, R.id.period_title).equals(mContext.getString(R.string.s_mm_in_period)));
        // A period started yesterday counts yesterday and today, so it shows 2. Its period of 10
        // is the 9 days since the previous start at day -10, plus one.
        assertEquals("2", TestSupport.text(tracker, R.id.period_date_days));
        PeriodLog started = PeriodLog.getMostRecent(mContext, false);
        assertTrue(started.mStarted);
        assertEquals(10, started.mPeriod);

        // Pressing the same button while a period runs ends it on the chosen day. That closes the
        // started log with 2 inclusive days instead of creating a new one.
        tracker.findViewById(R.id.btn_period_starts).performClick();
        chooseDate(Calendar.getInstance());
        TestSupport.waitFor(() -> TestSupport.text(tracker, R.id.period_title).equals(mContext.getString(R.string.s_mm_next_period)));
        PeriodLog ended = PeriodLog.restoreWithId(mContext, started.mId);
        assertTrue(!ended.mStarted);
        assertEquals(2, ended.mDays);
        assertTrue(ended.mUpsync);
        assertTrue(last.mId != ended.mId);
        // the same prediction as the screen shows when it is opened again
        assertEquals(TestSupport.text(tracker(), R.id.period_date), TestSupport.text(tracker, R.id.period_date));
    }

    @Test
    public void aLatePeriodIsShownAsLate() throws Exception {
        // The start predicted 28 days after day -35 was day -7, so the period shows as 7 days
        // late.
        log(-35, 5, false, 0);
        PeriodLogActivity tracker = tracker();
        assertEquals(mContext.getString(R.string.s_mm_period_late), TestSupport.text(tracker, R.id.period_date_prefix));
        assertEquals("7", TestSupport.text(tracker, R.id.period_date_days));
    }

    @Test
    public void periodAlarmsFollowTheSwitchAndTheHour() throws Exception {
        log(-10, 5, false, 0);
        Preferences.getInstance(mContext).setPeriodLogsAlarm(false);
        final PeriodLogActivity tracker = tracker();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        // Turning the switch on schedules the first reminder three days before the predicted day
        // 18, at 08:00.
        tracker.findViewById(R.id.alarm_switch_view).performClick();
        assertTrue(Preferences.getInstance(mContext).hasPeriodLogsAlarm());
        assertEquals(at(18 - 3, 8), alarms.getNextScheduledAlarm().getTriggerAtMs());

        tracker.findViewById(R.id.period_alarm_time).performClick();
        AlertDialog hours = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing list item 20 sets the hour to 20, updates the label and moves the same reminder
        // to 20:00.
        hours.getListView().performItemClick(null, 20, 20);
        assertEquals(20, Preferences.getInstance(mContext).getPeriodLogsAlarmTime());
        assertEquals("20:00", TestSupport.text(tracker, R.id.period_alarm_time));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(at(18 - 3, 20), alarm.getTriggerAtMs());

        // the three-days alarm shows its reminder and sets the one of the day
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Activity shown = Robolectric.buildActivity(PeriodAlarmActivity.class, fired).setup().get();
        assertEquals(mContext.getString(R.string.s_mm_period_reminder_1), TestSupport.text(shown, R.id.text_view));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ShadowAlarmManager.ScheduledAlarm today = alarms.getNextScheduledAlarm();
        assertEquals(at(18, 20), today.getTriggerAtMs());
        assertEquals(IntentUtils.PeriodAlarmType.Today, IntentUtils.getPeriodAlarmType(shadowOf(today.operation).getSavedIntent()));

        // Turning the switch off leaves no alarm scheduled.
        tracker.findViewById(R.id.alarm_switch_view).performClick();
        assertTrue(!Preferences.getInstance(mContext).hasPeriodLogsAlarm());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void logsAreListedAddedEditedAndDeleted() throws Exception {
        // Marks the tracker as already set up before the list opens.
        Preferences.getInstance(mContext).setPeriodLogsInit(true);
        PeriodLog older = log(-40, 4, false, 0);
        PeriodLog newer = log(-12, 6, false, 77);
        // updatePeriods fills in periods: newer starts 28 days after older, which gives a 29-day
        // cycle, and the days of 4 and 6 average to 5.
        PeriodLog.updatePeriods(mContext);
        final PeriodLogListActivity list = Robolectric.buildActivity(PeriodLogListActivity.class,
                IntentUtils.getPeriodLogListIntent(mContext)).setup().get();
        final ListView logs = (ListView) list.findViewById(R.id.list_view);
        TestSupport.waitFor(() -> logs.getChildCount() == 2 && TestSupport.text(list, R.id.avg_days).length() > 0);
        assertEquals(newer.mId, logs.getItemIdAtPosition(0));
        assertEquals("29 days cycle", ((TextView) logs.getChildAt(0).findViewById(R.id.period)).getText().toString());
        assertEquals("5", TestSupport.text(list, R.id.avg_days));

        shadowOf(list).clickMenuItem(R.id.menu_new_period_log);
        final PeriodLogEditActivity add = Robolectric.buildActivity(PeriodLogEditActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        final DateTimePickerButton start = (DateTimePickerButton) add.findViewById(R.id.start_time_button);
        final DateTimePickerButton end = (DateTimePickerButton) add.findViewById(R.id.end_time_button);
        // The editor suggests an end date later; the wait ends once the end is after the start.
        TestSupport.waitFor(() -> end.getTimeInMillis() > start.getTimeInMillis());
        // the suggested end makes a period of the usual 5 days
        assertEquals(5, CalendarUtils.getDaysBetween(start.getTimeInMillis(), end.getTimeInMillis()) + 1);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(midnight(-1));
        // The end is set before the start, from one calendar object: day -1, then 3 days earlier
        // to day -4, a span of 4 inclusive days.
        end.setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DAY_OF_MONTH, -3);
        start.setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        shadowOf(add).clickMenuItem(R.id.menu_done);
        TestSupport.waitFor(() -> add.isFinishing());
        PeriodLog added = PeriodLog.getMostRecent(mContext, false);
        assertEquals(4, added.mDays);
        // measured from the start of the log before it, 8 days earlier, plus one
        assertEquals(9, added.mPeriod);
        assertTrue(added.mUpsync);

        list.findViewById(R.id.list_view);
        final PeriodLogEditActivity edit = Robolectric.buildActivity(PeriodLogEditActivity.class,
                IntentUtils.getPeriodLogEditIntent(mContext, older.mId)).setup().get();
        final DateTimePickerButton editStart = (DateTimePickerButton) edit.findViewById(R.id.start_time_button);
        final DateTimePickerButton editEnd = (DateTimePickerButton) edit.findViewById(R.id.end_time_button);
        TestSupport.waitFor(() -> editStart.getTimeInMillis() == older.mStartTime);
        // An end five days before the start is refused with an error dialog, and an end two days
        // after the start saves a log of 3 days.
        day.setTimeInMillis(older.mStartTime - 5 * DAY);
        editEnd.setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        assertEquals(mContext.getString(R.string.s_alert_error),
                shadowOf(ShadowDialogHelper.latest()).getTitle().toString());
        day.setTimeInMillis(older.mStartTime + 2 * DAY);
        editEnd.setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        TestSupport.waitFor(() -> edit.isFinishing());
        PeriodLog edited = PeriodLog.restoreWithId(mContext, older.mId);
        assertEquals(3, edited.mDays);
        assertTrue(edited.mUpsync);

        final PeriodLogEditActivity remove = Robolectric.buildActivity(PeriodLogEditActivity.class,
                IntentUtils.getPeriodLogEditIntent(mContext, newer.mId)).setup().get();
        // Deleting a log that carries an external id leaves a row with that extId in the delete
        // table.
        shadowOf(remove).clickMenuItem(R.id.menu_delete);
        TestSupport.waitFor(() -> remove.isFinishing());
        assertNull(PeriodLog.restoreWithId(mContext, newer.mId));
        assertEquals(1, Entity.count(mContext, PeriodLog.DELETE_CONTENT_URI, "extId=?", new String[] { "77" }));
    }

    static class ShadowDialogHelper {
        /**
         * Waits until the newest dialog is an AlertDialog, so the cast on return cannot fail.
         */
        static AlertDialog latest() throws Exception {
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            return (AlertDialog) ShadowDialog.getLatestDialog();
        }
    }
}
