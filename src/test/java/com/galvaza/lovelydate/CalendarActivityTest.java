/*
 * Drives CalendarActivity under Robolectric and checks the month pager, the agenda list, the
 * settings drawer, the passcode gate and the Facebook sign-in row. Each test starts from a reset
 * context with the server started, then seeds events or preferences, and only then calls launch,
 * because the activity reads that state while it sets up. Results that appear after setup are
 * awaited with TestSupport.waitFor. Started activities are read back from the activity's shadow
 * one intent at a time. settingPosition, settingRow and clickSetting share one lookup of drawer
 * rows by setting id.
 */
package com.galvaza.lovelydate;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.FacebookStandIn;
import com.galvaza.lovelydate.controller.EventMap;
import com.galvaza.lovelydate.controller.SettingsManager;
import com.galvaza.lovelydate.data.Attendee;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.RSVP;
import com.galvaza.lovelydate.data.SnAccount;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.Preferences;
import com.galvaza.lovelydate.widget.MonthView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    /**
     * setUp sets mContext, and launch sets mActivity and mPager, so a test must call launch before
     * it touches the activity or the pager.
     */
    private Context mContext;
    private CalendarActivity mActivity;
    private ViewPager mPager;

    @Before
    public void setUp() throws Exception {
        // Every save and lookup in a test uses the context that reset returns, and the server is
        // started on it before any activity exists.
        mContext = TestSupport.reset();
        TestSupport.startServer(mContext);
    }

    private void launch() throws Exception {
        // setup() takes the activity through create, start and resume, so what it loads on start
        // has already been asked for when this returns.
        mActivity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        mPager = (ViewPager) mActivity.findViewById(R.id.pager);
        // The pager's current page may exist only later, so launch waits for it; every test that
        // reads a page relies on this wait.
        TestSupport.waitFor(() -> TestSupport.currentPage(mPager) != null);
    }

    /**
     * Saves a one-hour event at the given time (3600000 ms is one hour) and returns it, so tests
     * can use its mId.
     */
    private Event saveEvent(String title, Calendar day) {
        Event e = new Event();
        e.mTitle = title;
        e.mStartTime = day.getTimeInMillis();
        e.mEndTime = e.mStartTime + 3600000L;
        e.save(mContext);
        return e;
    }

    /**
     * The month offset is added before the day is set. If today is the 31st, adding one month
     * first lands in the shorter month, and the day is set after that. The days used here, 1 to
     * 10, exist in every month, so setting them never rolls over.
     */
    private static Calendar noonOfDay(int monthsFromNow, int day) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, monthsFromNow);
        cal.set(Calendar.DAY_OF_MONTH, day);
        CalendarUtils.makeHourOnly(cal, 12);
        return cal;
    }

    /** The events the shown month grid holds for a day. */
    private int eventsInGrid(Calendar day) throws Exception {
        MonthView monthView = (MonthView) TestSupport.currentPage(mPager).findViewById(R.id.month_view);
        Field field = MonthView.class.getDeclaredField("mEventMap");
        field.setAccessible(true);
        // Reads MonthView's mEventMap by reflection, so the count is what the grid itself loaded,
        // keyed by the day's date signature. A day with no entry counts as 0.
        EventMap.DayEvents events = ((EventMap) field.get(monthView)).get(CalendarUtils.getDateSignature(day));
        return events == null ? 0 : events.getEventCount();
    }

    @Test
    public void launchShowsThisMonthWithItsEventsInTheGrid() throws Exception {
        Calendar day = noonOfDay(0, 10);
        saveEvent("Lunch", day);
        saveEvent("Dinner", day);
        launch();
        View page = TestSupport.currentPage(mPager);
        // The year label must show the year of the current month, and the banner must hold a
        // drawable.
        assertEquals(Integer.toString(day.get(Calendar.YEAR)), ((TextView) page.findViewById(R.id.year_view)).getText().toString());
        assertNotNull(((android.widget.ImageView) page.findViewById(R.id.banner_image)).getDrawable());
        // The grid count is waited for instead of asserted at once, and it must reach 2, one for
        // each event saved on the 10th.
        TestSupport.waitFor(() -> eventsInGrid(day) == 2);
    }

    private static Event event(String title, boolean allDay, Calendar start) {
        Event e = new Event();
        e.mTitle = title;
        e.mAllDay = allDay;
        e.mStartTime = start.getTimeInMillis();
        e.mEndTime = e.mStartTime + 3600000L;
        return e;
    }

    @Test
    public void theClosestEventOfADayIsTheOneRunningNow() {
        Calendar noon = noonOfDay(0, 10), evening = noonOfDay(0, 10);
        evening.add(Calendar.HOUR_OF_DAY, 6);
        EventMap.DayEvents events = new EventMap.DayEvents(CalendarUtils.getDateSignature(noon), event("Holiday", true, noon));
        events.add(event("Lunch", false, noon));
        events.add(event("Dinner", false, evening));
        // Worked case: Holiday is all-day at noon, Lunch runs 12:00 to 13:00 and Dinner 18:00 to
        // 19:00. Asking at 18:01 falls inside Dinner, so Dinner is chosen over the all-day Holiday
        // and the earlier Lunch.
        assertEquals("Dinner", events.getClosestEvent(evening.getTimeInMillis() + 60000L).mTitle);
    }

    @Test
    public void swipingShowsOtherMonthsAndTodayComesBack() throws Exception {
        Calendar nextMonth = noonOfDay(1, 5);
        saveEvent("Trip", nextMonth);
        launch();
        // Launch shows today's month at pager item 300, so one step forward is 301, the month that
        // holds the Trip on the 5th.
        mPager.setCurrentItem(mPager.getCurrentItem() + 1, false);
        TestSupport.waitFor(() -> mPager.getCurrentItem() == 301 && eventsInGrid(nextMonth) == 1);

        // months left behind are gone, and a change noticed before they went loads none of them
        mContext.getContentResolver().notifyChange(Event.CONTENT_URI, null);
        mPager.setCurrentItem(303, false);
        TestSupport.waitFor(() -> TestSupport.currentPage(mPager) != null);
        // back on a month, it and one on each side stay
        mPager.setCurrentItem(300, false);
        // With item 300 shown, the three children are pages 299, 300 and 301.
        TestSupport.waitFor(() -> mPager.getChildCount() == 3);

        mPager.setCurrentItem(301, false);
        TestSupport.waitFor(() -> TestSupport.currentPage(mPager) != null);
        // The today button on a later month must bring the pager back to item 300.
        TestSupport.currentPage(mPager).findViewById(R.id.today_image).performClick();
        TestSupport.waitFor(() -> mPager.getCurrentItem() == 300);
    }

    @Test
    public void agendaRowsOpenEventsAndAnEmptyMonthStartsOne() throws Exception {
        Event lunch = saveEvent("Lunch", noonOfDay(0, 10));
        launch();
        // Switches the page to the agenda list, which is waited for until it is visible and has
        // rows.
        shadowOf(mActivity).clickMenuItem(R.id.menu_switch_view);
        final ListView agenda = (ListView) TestSupport.currentPage(mPager).findViewById(R.id.agenda_view);
        TestSupport.waitFor(() -> agenda.getVisibility() == View.VISIBLE && agenda.getCount() > 0);
        int row = -1;
        // Finds the row whose item id is the saved event's mId. If no row matches, row stays -1.
        for (int i = 0; i < agenda.getCount(); i++) {
            if (agenda.getItemIdAtPosition(i) == lunch.mId) {
                row = i;
            }
        }
        // Clicking that row must start ViewEventActivity for the same event id.
        agenda.performItemClick(null, row, lunch.mId);
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ViewEventActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(lunch.mId, IntentUtils.getEventId(view));

        // Next month holds no events, so its agenda shows the empty view, and clicking it must
        // start EditEventActivity.
        mPager.setCurrentItem(mPager.getCurrentItem() + 1, false);
        TestSupport.waitFor(() -> mPager.getCurrentItem() == 301
                && TestSupport.currentPage(mPager).findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        TestSupport.currentPage(mPager).findViewById(R.id.empty_view).performClick();
        assertEquals(EditEventActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Searches the drawer adapter in order for the Setting with the given id. An id that is absent
     * fails the test with an AssertionError naming it.
     */
    private int settingPosition(int id) {
        ListView drawer = (ListView) mActivity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((SettingsManager.Setting) drawer.getItemAtPosition(i)).getId() == id) {
                return i;
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** The drawer row of a setting, as its adapter shows it now. */
    private View settingRow(int id) {
        ListView drawer = (ListView) mActivity.findViewById(R.id.left_drawer);
        // getView with a null convertView builds a fresh row from the adapter's current data, so
        // sub-titles that change after launch can be read without the drawer being laid out.
        return drawer.getAdapter().getView(settingPosition(id), null, drawer);
    }

    private Intent clickSetting(int id) {
        ListView drawer = (ListView) mActivity.findViewById(R.id.left_drawer);
        // The row is chosen by position alone, and 0 is passed as the id.
        drawer.performItemClick(null, settingPosition(id), 0);
        // Returns the next intent that was started, or null if none was. Each call takes one
        // intent off the shadow's queue.
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        // The Party, with hosted set to 0, is the one invitation the invitation row must count.
        Event invitation = saveEvent("Party", noonOfDay(1, 1));
        invitation.update(mContext, hosted(false));
        // the host's own row alone is no reply, so only the dinner counts
        String[][] replies = { { "Quiet", "Ann" }, { "Dinner", "Ann", "Bob" } };
        // Each reply event is hosted and gets one Attending attendee per name after its title:
        // Quiet gets Ann only, and Dinner gets Ann and Bob.
        for (String[] reply : replies) {
            Event event = saveEvent(reply[0], noonOfDay(1, 2));
            event.update(mContext, hosted(true));
            for (int i = 1; i < reply.length; i++) {
                Attendee attendee = new Attendee();
                attendee.mEventId = event.mId;
                attendee.mDisplayName = reply[i];
                attendee.mRsvp = RSVP.Attending;
                attendee.save(mContext);
            }
        }
        launch();

        Intent invitations = clickSetting(R.id.settings_invitation);
        assertEquals(NotificationActivity.class.getName(), invitations.getComponent().getClassName());
        // Both notification rows open NotificationActivity, and the notification type in the
        // intent tells them apart.
        assertEquals(IntentUtils.NotificationType.Invitation, IntentUtils.getNotificationType(invitations));
        assertEquals(IntentUtils.NotificationType.SystemMessage,
                IntentUtils.getNotificationType(clickSetting(R.id.settings_system_message)));
        assertEquals(BirthdayActivity.class.getName(), clickSetting(R.id.settings_birthday).getComponent().getClassName());
        assertEquals(PeriodLogSetupActivity.class.getName(), clickSetting(R.id.settings_period).getComponent().getClassName());
        Intent mail = clickSetting(R.id.settings_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Feedback is a SENDTO intent with a mailto URI built from the cs_email string.
        assertEquals("mailto:" + mContext.getString(R.string.cs_email), mail.getData().toString());

        assertEquals("1.0", ((TextView) settingRow(R.id.settings_version).findViewById(R.id.sub_title)).getText().toString());
        // The invitation count may fill in after launch, so it is waited for, and the response
        // count is read right after it.
        TestSupport.waitFor(() -> "1".equals(((TextView) settingRow(R.id.settings_invitation)
                .findViewById(R.id.sub_title)).getText().toString()));
        assertEquals("1", ((TextView) settingRow(R.id.settings_response).findViewById(R.id.sub_title)).getText().toString());
    }

    @Test
    public void passcodeSwitchOffAsksForTheCodeFirst() throws Exception {
        Preferences.getInstance(mContext).setPasscode("1234");
        launch();
        ShadowActivity shadow = shadowOf(mActivity);
        // With a passcode set, launch opens the passcode gate for a result. Answering it with
        // RESULT_OK gets past the gate before the drawer is used.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        Switch passcode = (Switch) settingRow(R.id.settings_password).findViewById(R.id.switch_view);
        assertTrue(passcode.isChecked());
        passcode.performClick();
        // Turning the switch off does not clear the passcode at once. It asks for the code with
        // PASSCODE_OFF_REQUEST, the passcode stays on while that is open, and it goes off only
        // when the result comes back OK.
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals(PasscodeActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(ActivityUtils.PASSCODE_OFF_REQUEST, ask.requestCode);
        assertTrue(Preferences.getInstance(mContext).isPasscodeOn());
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(!Preferences.getInstance(mContext).isPasscodeOn());
    }

    @Test
    public void passcodeGateClosesTheAppWhenCancelled() throws Exception {
        Preferences.getInstance(mContext).setPasscode("1234");
        launch();
        ShadowActivity shadow = shadowOf(mActivity);
        ShadowActivity.IntentForResult gate = shadow.getNextStartedActivityForResult();
        assertEquals(PasscodeActivity.class.getName(), gate.intent.getComponent().getClassName());
        // The gate shown at launch checks the code; it is not in set-passcode mode.
        assertTrue(!IntentUtils.isSetPasscode(gate.intent));
        // Cancelling the gate must finish the calendar activity.
        shadow.receiveResult(gate.intent, Activity.RESULT_CANCELED, null);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void facebookRowSignsInAndShowsTheUser() throws Exception {
        // The Facebook user offered for sign-in has id 10 and the name Ann.
        FacebookStandIn.signUp(new JSONObject().put("id", "10").put("name", "Ann").put("email", "ann@example.invalid"));
        launch();
        // Clicking the row signs in, and the row's title then becomes the user's name.
        clickSetting(R.id.settings_facebook);
        TestSupport.waitFor(() -> "Ann".equals(((TextView) settingRow(R.id.settings_facebook)
                .findViewById(R.id.title)).getText().toString()));
        SnAccount account = SnAccount.restoreWithSource(mContext, Source.Facebook);
        assertEquals("10", account.mUserId);
        // The system account is named by the SnAccount's unique id with the Facebook account type.
        // Exactly one such account must exist, and a sync must have been requested for it on the
        // given authority.
        Account system = new Account(account.getUniqueId(), mContext.getString(R.string.facebook_account_type));
        assertEquals(1, AccountManager.get(mContext).getAccountsByType(system.type).length);
        assertTrue(ShadowContentResolver.getStatus(system, "com.galvaza.lovelyday").syncRequests > 0);
    }

    /**
     * Builds ContentValues that set the hosted column to 1 or 0, for use with Event.update.
     */
    private static android.content.ContentValues hosted(boolean hosted) {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("hosted", hosted ? 1 : 0);
        return cv;
    }
}
