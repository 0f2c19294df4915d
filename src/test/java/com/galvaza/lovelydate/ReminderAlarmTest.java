package com.galvaza.lovelydate;

import android.app.AlarmManager;
import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.utils.AlarmHelper;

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
        Event later = new Event();
        later.mTitle = "Late show";
        later.mStartTime = System.currentTimeMillis() + 5 * 3600000L;
        later.mEndTime = later.mStartTime + 3600000L;
        later.mRemindTime = 60;
        later.save(context);
        Event soon = new Event();
        soon.mTitle = "Dentist";
        soon.mStartTime = System.currentTimeMillis() + 2 * 3600000L;
        soon.mEndTime = soon.mStartTime + 3600000L;
        soon.mRemindTime = 15;
        soon.save(context);

        AlarmHelper.scheduleSync(context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(soon.mStartTime - 15 * 60000L, alarm.getTriggerAtMs());

        final Activity shown = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(alarm.operation).getSavedIntent()).setup().get();
        TestSupport.waitFor(() -> ((TextView) shown.findViewById(R.id.event_title)).getText().toString().equals("Dentist"));
        assertEquals("Starts in 15 minutes", ((TextView) shown.findViewById(R.id.text_view)).getText().toString());
    }
}
