/*
 * Checks that AlarmHelper.scheduleSync sets one alarm, at the earliest reminder among the stored
 * events, and that the alarm's saved intent opens AlarmActivity on that event. Each test starts
 * from TestSupport.reset, so events and singletons left by other tests cannot change which alarm
 * comes first. The first test then deletes the shown event and replays the same intent, expecting
 * the activity to finish and the next reminder to be set. The second test checks that an all-day
 * event's eight o'clock reminder is measured from midnight of its day.
 */
package com.galvaza.lovelydate;

import android.app.AlarmManager;
import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.galvaza.lovelydate.controller.ReminderMap;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.utils.AlarmHelper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmTest {

    @Test
    public void theScheduledReminderOpensTheEvent() throws Exception {
        Context context = TestSupport.reset();
        // Saved first but ringing later: it starts in 5 h with a 60-minute reminder, so it rings
        // at now+4 h, while the dentist rings at now+2 h−15 min = now+1 h 45 min. The next alarm
        // therefore does not follow save order.
        final Event later = new Event();
        later.mTitle = "Late show";
        later.mStartTime = System.currentTimeMillis() + 5 * 3600000L;
        later.mEndTime = later.mStartTime + 3600000L;
        // Remind times count minutes before the start, as the expected triggers below multiply
        // them by 60000 ms.
        later.mRemindTime = 60;
        later.save(context);
        Event soon = new Event();
        soon.mTitle = "Dentist";
        soon.mStartTime = System.currentTimeMillis() + 2 * 3600000L;
        soon.mEndTime = soon.mStartTime + 3600000L;
        soon.mRemindTime = 15;
        soon.save(context);

        AlarmHelper.scheduleSync(context);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 15 minutes before the dentist's start, 15 × 60000 = 900000 ms earlier.
        assertEquals(soon.mStartTime - 15 * 60000L, alarm.getTriggerAtMs());

        // The PendingIntent's saved intent is what the system would deliver when the alarm rings.
        final Activity shown = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(alarm.operation).getSavedIntent()).setup().get();
        // The title is filled in by background work posted to the main looper, so the test waits
        // instead of reading it at once.
        TestSupport.waitFor(() -> ((TextView) shown.findViewById(R.id.event_title)).getText().toString().equals("Dentist"));
        assertEquals("Starts in 15 minutes", ((TextView) shown.findViewById(R.id.text_view)).getText().toString());

        // the reminder of a deleted event shows nothing and the next one is set
        soon.delete(context);
        // The same intent is replayed after the deletion, so the activity looks up an event that
        // is no longer stored.
        final Activity empty = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(alarm.operation).getSavedIntent()).setup().get();
        // The next alarm must be the late show's: its start minus 60 × 60000 ms.
        TestSupport.waitFor(() -> empty.isFinishing()
                && alarms.getNextScheduledAlarm().getTriggerAtMs() == later.mStartTime - 60 * 60000L);
    }

    @Test
    public void theEightAmReminderOfAnAllDayEventRingsOnTheDay() {
        Context context = TestSupport.reset();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        // Midnight tomorrow; set() leaves the milliseconds from getInstance(), so they are zeroed
        // on the next line.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        Event trip = new Event();
        trip.mTitle = "Trip to Lyon";
        trip.mAllDay = true;
        trip.mStartTime = day.getTimeInMillis();
        // 86399000 ms is one day less one second, so the event ends at 23:59:59 of the same day.
        trip.mEndTime = trip.mStartTime + 86399000L;
        trip.mRemindTime = ReminderMap.AllDayReminder.EightAM.getRemindTime();
        trip.save(context);

        AlarmHelper.scheduleSync(context);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The expected trigger is 08:00 local time on the event's day, the 0:00 start plus eight
        // hours.
        day.set(Calendar.HOUR_OF_DAY, 8);
        assertEquals(day.getTimeInMillis(), alarm.getTriggerAtMs());
    }
}
