/*
 * Exercises the day view and the event editor under Robolectric, starting each activity from an
 * intent the way the app passes one screen to the next. The day view test begins at
 * CalendarActivity's month grid and feeds the intent it starts into DayViewActivity. That
 * activity's menu and empty pages then produce editor intents, which are checked by their
 * start-day extra. The editor tests fill the form through its widgets, press Done, and read the
 * saved row back from the context that setUp resets. Reminder choices go through the dialog that
 * chooseReminder drives, and waits go through the main looper.
 */
package com.galvaza.lovelydate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.sync.Upsync;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.widget.DateTimePickerButton;
import com.galvaza.lovelydate.widget.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventScreensTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = TestSupport.reset();
        TestSupport.startServer(mContext);
    }

    /**
     * Works on a clone so the caller's day is left unchanged, which lets several times be taken
     * from one day.
     */
    private static Calendar at(Calendar day, int hour) {
        Calendar cal = (Calendar) day.clone();
        CalendarUtils.makeHourOnly(cal, hour);
        return cal;
    }

    private Event saveEvent(String title, long start, long end, boolean allDay) {
        Event e = new Event();
        e.mTitle = title;
        e.mStartTime = start;
        e.mEndTime = end;
        e.mAllDay = allDay;
        e.save(mContext);
        return e;
    }

    /**
     * setup() runs the activity through create, start and resume before it is returned.
     */
    private static <T extends Activity> T start(Class<T> klass, Intent intent) {
        return Robolectric.buildActivity(klass, intent).setup().get();
    }

    @Test
    public void dayViewListsTheTappedDayAndStartsEventsOnEmptyDays() throws Exception {
        final Calendar day = Calendar.getInstance();
        // The 10th of this month, so the next day is the 11th and no month rollover comes into
        // play.
        day.set(Calendar.DAY_OF_MONTH, 10);
        saveEvent("Meeting", at(day, 10).getTimeInMillis(), at(day, 11).getTimeInMillis(), false);
        // An all-day event running from hour 0 to hour 23 of the same day.
        saveEvent("Holiday", at(day, 0).getTimeInMillis(), at(day, 23).getTimeInMillis(), true);

        CalendarActivity launcher = start(CalendarActivity.class, new Intent(mContext, CalendarActivity.class));
        final ViewPager months = (ViewPager) launcher.findViewById(R.id.pager);
        // Touches are placed from the grid's geometry, so the month view must be laid out with a
        // width first.
        TestSupport.waitFor(() -> TestSupport.currentPage(months).findViewById(R.id.month_view).getWidth() > 0);
        // a press that a parent takes over opens nothing, not even by a long press
        TestSupport.touchDay(TestSupport.currentPage(months).findViewById(R.id.month_view),
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day, MotionEvent.ACTION_CANCEL);
        // Two seconds of main-looper time is well past a long press, so a long press would have
        // started an activity by now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(shadowOf(launcher).getNextStartedActivity());
        TestSupport.tapDay(TestSupport.currentPage(months).findViewById(R.id.month_view),
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day);
        Intent dayIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DayViewActivity.class.getName(), dayIntent.getComponent().getClassName());

        DayViewActivity dayView = start(DayViewActivity.class, dayIntent);
        final ViewPager pager = (ViewPager) dayView.findViewById(R.id.pager);
        // Both events must be listed. The all-day Holiday comes first and shows the whole-day
        // text, and Meeting follows with its hours.
        TestSupport.waitFor(() -> ((ListView) TestSupport.currentPage(pager).findViewById(R.id.list)).getChildCount() == 2);
        ListView list = (ListView) TestSupport.currentPage(pager).findViewById(R.id.list);
        assertEquals("Holiday", ((TextView) list.getChildAt(0).findViewById(R.id.text_view)).getText().toString());
        assertEquals(mContext.getString(R.string.s_whole_day),
                ((TextView) list.getChildAt(0).findViewById(R.id.time_view)).getText().toString());
        assertEquals("Meeting", ((TextView) list.getChildAt(1).findViewById(R.id.text_view)).getText().toString());
        assertEquals("10:00 to 11:00", ((TextView) list.getChildAt(1).findViewById(R.id.time_view)).getText().toString());

        shadowOf(dayView).clickMenuItem(R.id.menu_new_event);
        Intent newEvent = shadowOf(dayView).getNextStartedActivity();
        // A new event started from the menu begins on the day shown.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), newEvent.getIntExtra(IntentUtils.EVENT_START_DAY, 0));

        // The next page is the 11th, which has no events, so its empty view shows and a click
        // starts the editor on day 11.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        TestSupport.waitFor(() -> TestSupport.currentPage(pager).findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        TestSupport.currentPage(pager).findViewById(R.id.empty_view).performClick();
        Intent nextDay = shadowOf(dayView).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), nextDay.getComponent().getClassName());
        assertEquals(day.get(Calendar.DAY_OF_MONTH) + 1, nextDay.getIntExtra(IntentUtils.EVENT_START_DAY, 0));
    }

    @Test
    public void dayViewShowsAnEditedEvent() throws Exception {
        Calendar day = Calendar.getInstance();
        Event event = saveEvent("Meeting", at(day, 10).getTimeInMillis(), at(day, 11).getTimeInMillis(), false);
        // the day view is opened from the launcher, which loads the themes
        start(CalendarActivity.class, new Intent(mContext, CalendarActivity.class));
        DayViewActivity dayView = start(DayViewActivity.class, IntentUtils.getDayViewIntent(mContext,
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
        final ViewPager pager = (ViewPager) dayView.findViewById(R.id.pager);
        TestSupport.waitFor(() -> ((ListView) TestSupport.currentPage(pager).findViewById(R.id.list)).getChildCount() == 1);
        final ListView list = (ListView) TestSupport.currentPage(pager).findViewById(R.id.list);

        // A title changed through Event.update must reach the open list without the test reloading
        // anything.
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put(Event.TITLE, "Meeting moved");
        event.update(mContext, cv);
        TestSupport.waitFor(() -> ((TextView) list.getChildAt(0).findViewById(R.id.text_view)).getText().toString()
                .equals("Meeting moved"));
    }

    /**
     * Opens the editor for a new event on the given day. It is ready once the sticker picker panel
     * is shown and the action bar reads add event.
     */
    private EditEventActivity newEvent(Calendar day) throws Exception {
        final EditEventActivity edit = start(EditEventActivity.class, IntentUtils.getNewEventIntent(mContext,
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
        TestSupport.waitFor(() -> edit.findViewById(R.id.sticker_picker_panel).getVisibility() == View.VISIBLE);
        assertEquals(mContext.getString(R.string.s_add_event), edit.getActionBar().getTitle().toString());
        return edit;
    }

    private static void chooseReminder(Activity activity, int index) {
        activity.findViewById(R.id.reminder_button).performClick();
        // Gives the dialog time to come up before its list is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ListView reminders = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Position and id are the same index. In these tests index 4 saves 30 minutes and index 5
        // saves 60.
        reminders.performItemClick(null, index, index);
    }

    @Test
    public void newEventIsSavedForUploadAndShown() throws Exception {
        Calendar day = Calendar.getInstance();
        // Three days ahead, which Calendar.add may carry into the next month; the end date is
        // later set from the same fields.
        day.add(Calendar.DAY_OF_MONTH, 3);
        EditEventActivity edit = newEvent(day);
        GridView stickers = (GridView) edit.findViewById(R.id.sticker_grid);
        // The first sticker fills the title with Coffee and sets the icon path that is checked
        // after saving.
        stickers.performItemClick(null, 0, 0);
        EditText title = (EditText) edit.findViewById(R.id.event_title);
        assertEquals("Coffee", title.getText().toString());

        ((CheckBox) edit.findViewById(R.id.all_day)).setChecked(false);
        DateTimePickerButton start = (DateTimePickerButton) edit.findViewById(R.id.start_time_button);
        DateTimePickerButton end = (DateTimePickerButton) edit.findViewById(R.id.end_time_button);
        start.setTime(9, 0);
        end.setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // rounded up to the next ten minutes, past midnight into the next day
        end.setTime(23, 55);
        Calendar nextDay = (Calendar) day.clone();
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        // 23:55 is taken to 00:00 of the next day, so the end date is set back to the day before
        // 10:30 is entered.
        assertEquals(at(nextDay, 0).getTimeInMillis(), end.getTimeInMillis());
        end.setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        end.setTime(10, 30);
        // the time picker opens on the time shown, and keeps it
        end.findViewById(R.id.time_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        chooseReminder(edit, 4);
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        // Done saves the event and finishes the editor.
        TestSupport.waitFor(() -> edit.isFinishing());

        Event saved = TestSupport.onlyEvent(mContext);
        assertEquals("Coffee", saved.mTitle);
        assertEquals("p001/p001_1.png", saved.mIconPath);
        // A new row is marked Upsync.Insert for upload, and reminder index 4 gives 30 minutes.
        // Start is 9:00 and end is 10:30, which is hour 10 plus half an hour.
        assertEquals(Upsync.Insert, saved.mUpsync);
        assertEquals(30, saved.mRemindTime);
        assertEquals(at(day, 9).getTimeInMillis(), saved.mStartTime);
        assertEquals(at(day, 10).getTimeInMillis() + HOUR / 2, saved.mEndTime);
        // After saving, the editor opens the saved event by its local id.
        Intent view = shadowOf(edit).getNextStartedActivity();
        assertEquals(ViewEventActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(saved.mId, IntentUtils.getEventId(view));
    }


    @Test
    public void emptyTitleAndEndBeforeStartAreRefused() throws Exception {
        Calendar day = Calendar.getInstance();
        final EditEventActivity edit = newEvent(day);
        // the mask of the blocked birthday set takes the taps meant for its stickers
        ((HorizontalListView) edit.findViewById(R.id.sticker_set_list)).performItemClick(null, 1, 1);
        // Lets the set switch settle before the grid's first sticker is measured.
        shadowOf(Looper.getMainLooper()).idle();
        View sticker = ((GridView) edit.findViewById(R.id.sticker_grid)).getChildAt(0);
        int[] at = new int[2];
        sticker.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // A real down and up at the sticker's centre are sent through the decor view, so the mask
        // can take them, unlike performItemClick on the grid.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            edit.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    at[0] + sticker.getWidth() / 2, at[1] + sticker.getHeight() / 2, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The title stays empty, so the taps reached no sticker.
        assertEquals("", ((EditText) edit.findViewById(R.id.event_title)).getText().toString());
        // the first Done closes the sticker picker
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        TestSupport.waitFor(() -> edit.findViewById(R.id.sticker_picker_panel).getVisibility() == View.GONE);
        // The second Done checks the form and marks the empty title with an error.
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        EditText title = (EditText) edit.findViewById(R.id.event_title);
        assertEquals(mContext.getString(R.string.s_alert_event_no_title), title.getError().toString());

        title.setText("Swim");
        ((CheckBox) edit.findViewById(R.id.all_day)).setChecked(false);
        DateTimePickerButton start = (DateTimePickerButton) edit.findViewById(R.id.start_time_button);
        DateTimePickerButton end = (DateTimePickerButton) edit.findViewById(R.id.end_time_button);
        // Worked case: start 15:00 with end 14:00 puts the end before the start, which sets the
        // time error.
        start.setTime(15, 0);
        end.setTime(14, 0);
        assertEquals(mContext.getString(R.string.s_alert_event_time_setting_error),
                ((EditText) edit.findViewById(R.id.time_error)).getError().toString());
        // After the refusal the end is later than the start again, the editor stays open, and no
        // event row exists.
        assertTrue(end.getTimeInMillis() > start.getTimeInMillis());
        assertTrue(!edit.isFinishing());
        assertEquals(0, com.galvaza.lovelydate.data.Entity.count(mContext, Event.CONTENT_URI, null, null));
    }
}
