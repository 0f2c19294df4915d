/*
 * Opens saved events in ViewEventActivity and checks what the screen shows, then editing, deletion
 * and Facebook replies against the local rows and the server. The event helper builds events
 * without saving them, so each test sets the fields it needs before calling save. view opens the
 * activity by the local mId and waits for the title to show. Deletion and the server check go
 * through LovelyDayManager with listeners that write into local arrays or lists, and the test
 * reads those right after the call. The Facebook test prepares a user, an owner, an event and an
 * invitation before it opens the local copy.
 */
package com.galvaza.lovelydate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookStandIn;
import com.galvaza.lovelydate.data.Attendee;
import com.galvaza.lovelydate.data.Entity;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.RSVP;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.data.User;
import com.galvaza.lovelydate.lds.EventListResponse;
import com.galvaza.lovelydate.lds.EventUpdateResponse;
import com.galvaza.lovelydate.lds.LdsResponse;
import com.galvaza.lovelydate.lds.LovelyDayManager;
import com.galvaza.lovelydate.sync.Upsync;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.IntentUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventViewTest {
    private static final long HOUR = 3600000L;

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = TestSupport.reset();
        TestSupport.startServer(mContext);
    }

    /**
     * Milliseconds for a whole hour on a day counted from today; a negative count goes back in
     * time.
     */
    private static long at(int daysFromNow, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, daysFromNow);
        CalendarUtils.makeHourOnly(cal, hour);
        return cal.getTimeInMillis();
    }

    /**
     * Builds an event without saving it, so callers can set more fields before calling save.
     */
    private Event event(String title, long start, long end) {
        Event e = new Event();
        e.mTitle = title;
        e.mStartTime = start;
        e.mEndTime = end;
        return e;
    }

    /**
     * Saves an attendee for an event that is already saved, so event.mId must be set. The display
     * name is Guest followed by the user id.
     */
    private void attendee(Event event, String userId, RSVP rsvp) {
        Attendee a = new Attendee();
        a.mEventId = event.mId;
        a.mUserId = userId;
        a.mDisplayName = "Guest " + userId;
        a.mRsvp = rsvp;
        a.save(mContext);
    }

    private ViewEventActivity view(Event event) throws Exception {
        final ViewEventActivity view = Robolectric.buildActivity(ViewEventActivity.class,
                IntentUtils.getViewEventIntent(mContext, event.mId)).setup().get();
        // Waits until the title is filled, which marks the event as loaded.
        TestSupport.waitFor(() -> TestSupport.text(view, R.id.event_title).length() > 0);
        return view;
    }


    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void viewShowsWhatTheEventSays() throws Exception {
        // Concert runs 20:00 to 22:00 on one day, so the end appears on the start line and the end
        // panel stays hidden.
        Event invitation = event("Concert", at(2, 20), at(2, 22));
        invitation.mIconPath = "p001/p001_1.png";
        invitation.mRemindTime = 15;
        invitation.mDesc = "Front row";
        invitation.mOrganizer = new User("30", "Dan");
        invitation.mHosted = false;
        invitation.save(mContext);
        // Two attending guests and one declined one give the counts 2 and 1.
        attendee(invitation, "20", RSVP.Attending);
        attendee(invitation, "21", RSVP.Attending);
        attendee(invitation, "22", RSVP.Declined);
        ViewEventActivity view = view(invitation);
        assertEquals("Concert", TestSupport.text(view, R.id.event_title));
        assertTrue(shown(view, R.id.anim_event_icon) || shown(view, R.id.event_icon));
        assertTrue(TestSupport.text(view, R.id.event_start_time_title).endsWith(" to 22:00"));
        assertTrue(!shown(view, R.id.end_time_panel));
        assertEquals("Reminder: 15 minutes before", TestSupport.text(view, R.id.event_reminder_title));
        assertEquals("Front row", TestSupport.text(view, R.id.view_event_desc));
        assertEquals("Hosted by Dan", TestSupport.text(view, R.id.event_owner_name));
        assertEquals("2", TestSupport.text(view, R.id.view_event_attending_number));
        assertEquals("1", TestSupport.text(view, R.id.view_event_declined_number));

        // Trip is all-day over days 3 to 5, so a separate end panel shows. With no reminder,
        // organizer or guests, those panels are hidden.
        Event trip = event("Trip", at(3, 0), at(5, 23));
        trip.mAllDay = true;
        trip.save(mContext);
        ViewEventActivity tripView = view(trip);
        assertTrue(shown(tripView, R.id.end_time_panel));
        assertTrue(TestSupport.text(tripView, R.id.event_start_time_title).endsWith(" to "));
        assertTrue(!shown(tripView, R.id.reminder_panel));
        assertTrue(!shown(tripView, R.id.owner_panel));
        assertTrue(!shown(tripView, R.id.attendee_panel));

        // An all-day event within one day shows no end panel and no clock time.
        Event holiday = event("Holiday", at(4, 0), at(4, 23));
        holiday.mAllDay = true;
        holiday.save(mContext);
        ViewEventActivity holidayView = view(holiday);
        assertTrue(!shown(holidayView, R.id.end_time_panel));
        assertTrue(!TestSupport.text(holidayView, R.id.event_start_time_title).contains(":"));
    }

    @Test
    public void editSavesTheChangesForUploadAndTheViewShowsThem() throws Exception {
        Event lunch = event("Lunch", at(1, 12), at(1, 13));
        lunch.mRemindTime = 15;
        lunch.save(mContext);
        final ViewEventActivity view = view(lunch);
        shadowOf(view).clickMenuItem(R.id.menu_edit);
        // Edit is started for a result, and its intent is fed to a new EditEventActivity.
        ShadowActivity.IntentForResult edit = shadowOf(view).getNextStartedActivityForResult();
        final EditEventActivity editor = Robolectric.buildActivity(EditEventActivity.class, edit.intent).setup().get();
        TestSupport.waitFor(() -> TestSupport.text(editor, R.id.event_title).equals("Lunch"));
        ((EditText) editor.findViewById(R.id.event_title)).setText("Long lunch");
        editor.findViewById(R.id.reminder_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 5, 5);
        shadowOf(editor).clickMenuItem(R.id.menu_done);
        TestSupport.waitFor(() -> editor.isFinishing());

        Event saved = Event.restoreWithId(mContext, lunch.mId);
        assertEquals("Long lunch", saved.mTitle);
        assertEquals(60, saved.mRemindTime);
        // An edited row is marked Upsync.Update for upload, and the open view must show the new
        // title and reminder.
        assertEquals(Upsync.Update, saved.mUpsync);
        TestSupport.waitFor(() -> TestSupport.text(view, R.id.event_title).equals("Long lunch")
                && TestSupport.text(view, R.id.event_reminder_title).equals("Reminder: 1 hour before"));
    }

    private List<Event> serverEvents() {
        final List<Event> list = new ArrayList<>();
        // Asks for events from two days back to five days ahead. onError adds nothing, and the
        // list holds only what the listener added by the time getEventList returns.
        LovelyDayManager.getInstance(mContext).getEventList(at(-2, 0), at(5, 0), new LovelyDayManager.OnEventListResponseListener() {
            @Override
            public void onResponse(EventListResponse response) {
                list.addAll(response.mList);
            }

            @Override
            public void onError(LdsResponse response, int code, String msg) {
            }
        });
        return list;
    }

    @Test
    public void deleteRemovesTheEventItsGuestsAndTheServerCopy() throws Exception {
        LovelyDayManager lds = LovelyDayManager.getInstance(mContext);
        lds.getAccountSync(true);
        Event dinner = event("Dinner", at(1, 19), at(1, 21));
        // A one-element array, so the anonymous listener can pass the server's event id out.
        final long[] key = new long[1];
        lds.createEvent(dinner, new LovelyDayManager.OnResponseListener() {
            @Override
            public void onResponse(LdsResponse response) {
                key[0] = ((EventUpdateResponse) response).mEventId;
            }

            @Override
            public void onError(LdsResponse response, int code, String msg) {
            }
        });
        // The local row keeps the server's id, which ties the delete to the server copy.
        dinner.mEventId = Long.toString(key[0]);
        dinner.save(mContext);
        attendee(dinner, "20", RSVP.Attending);
        // The server holds the one dinner before the delete.
        assertEquals(1, serverEvents().size());

        final ViewEventActivity view = view(dinner);
        shadowOf(view).clickMenuItem(R.id.menu_delete);
        // Delete finishes the view, and the local event, its attendee and the server copy must all
        // be gone.
        TestSupport.waitFor(() -> view.isFinishing());
        assertNull(Event.restoreWithId(mContext, dinner.mId));
        assertEquals(0, Entity.count(mContext, Attendee.CONTENT_URI, null, null));
        assertEquals(0, serverEvents().size());
    }

    @Test
    public void attendingAnInvitationRepliesOnFacebook() throws Exception {
        // Ann, user 10, is signed in. Dan, user 30, owns event 600 and has invited her, and she
        // has not replied yet.
        TestSupport.signInToFacebook(mContext, "10", "Ann");
        FacebookStandIn.putUser(new JSONObject().put("id", "30").put("name", "Dan"));
        FacebookStandIn.putEvent(new JSONObject().put("id", "600").put("name", "Concert")
                .put("owner", new JSONObject().put("id", "30").put("name", "Dan")));
        FacebookStandIn.invite("600", "10", "30", "not_replied");
        Event concert = event("Concert", at(2, 20), at(2, 22));
        // The local copy carries Facebook id 600 and NotReplied, so both reply buttons show.
        concert.mEventId = "600";
        concert.mSource = Source.Facebook;
        concert.mHosted = false;
        concert.mOrganizer = new User("30", "Dan");
        concert.mRsvp = RSVP.NotReplied;
        concert.save(mContext);

        final ViewEventActivity view = view(concert);
        assertTrue(shown(view, R.id.btn_attending) && shown(view, R.id.btn_declined));
        view.findViewById(R.id.btn_attending).performClick();
        // Attending hides its own button and keeps Declined. The reply reaches the Facebook
        // record, and the local row becomes Attending and read.
        TestSupport.waitFor(() -> !shown(view, R.id.btn_attending) && shown(view, R.id.btn_declined));
        assertEquals("attending", FacebookStandIn.getInvited("600").get("10").getString("rsvp_status"));
        Event replied = Event.restoreWithId(mContext, concert.mId);
        assertEquals(RSVP.Attending, replied.mRsvp);
        assertTrue(replied.mRead);
    }
}
