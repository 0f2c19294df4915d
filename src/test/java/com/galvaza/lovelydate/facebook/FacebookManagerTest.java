/*
 * Checks FacebookManager's static converters and its two network paths, using the local server and
 * FacebookStandIn. toBundle is checked for all-day, timed and edited events, and parseBirthday and
 * the RSVP converters for round trips and rejected input. Publishing and account storage run as a
 * signed-in user. setUp calls TestSupport.reset and starts the server before every test, so no
 * test depends on what another left behind.
 */
package com.galvaza.lovelydate.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookStandIn;
import com.galvaza.lovelydate.TestSupport;
import com.galvaza.lovelydate.controller.SnManager;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.RSVP;
import com.galvaza.lovelydate.data.SnAccount;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = TestSupport.reset();
        TestSupport.startServer(mContext);
    }

    /**
     * Builds an event in the default time zone. c.clear() drops the leftover seconds and
     * milliseconds of the current time, so start and end fall on exact hours, which the prefix
     * checks below need. Both days are in the same month.
     */
    private static Event event(int day, int startHour, int endDay, int endHour, boolean allDay) {
        Event event = new Event();
        event.mTitle = "Trip";
        event.mAllDay = allDay;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MAY, day, startHour, 0);
        event.mStartTime = c.getTimeInMillis();
        c.set(2026, Calendar.MAY, endDay, endHour, 0);
        event.mEndTime = c.getTimeInMillis();
        return event;
    }

    @Test
    public void toBundleSendsEverythingForANewEventAndOnlyChangesForAnEdit() {
        // An all-day event from 00:00 to 23:00 of one day is expected to go out as a date-only
        // start with no end_time key at all, not an empty one.
        Bundle allDay = FacebookManager.toBundle(event(3, 0, 3, 23, true), null);
        assertEquals("Trip", allDay.getString("name"));
        assertEquals("2026-05-03", allDay.getString("start_time"));
        assertTrue(allDay.getBoolean("is_date_only"));
        assertFalse(allDay.containsKey("end_time"));
        assertEquals("SECRET", allDay.getString("privacy_type"));

        Event timed = event(3, 9, 4, 18, false);
        Bundle all = FacebookManager.toBundle(timed, null);
        // startsWith is used so whatever follows the seconds, such as a zone offset from the
        // default time zone, does not affect the check.
        assertTrue(all.getString("start_time").startsWith("2026-05-03T09:00:00"));
        assertTrue(all.getString("end_time").startsWith("2026-05-04T18:00:00"));
        assertFalse(all.getBoolean("is_date_only"));

        Event edited = event(3, 9, 4, 18, false);
        edited.mTitle = "Longer trip";
        // Passing the earlier event as the second argument makes toBundle send only fields that
        // differ. Only the title changed, so the bundle holds the single key name and size is 1.
        Bundle diff = FacebookManager.toBundle(edited, timed);
        assertEquals("Longer trip", diff.getString("name"));
        assertEquals(1, diff.size());
    }

    @Test
    public void birthdaysAndRepliesAreRead() {
        // A year in the birthday is ignored, so "07/15" and "07/15/1990" give the same value. A
        // string with no month and day, a non-numeric month and null all give 0.
        assertEquals(FacebookManager.parseBirthday("07/15"), FacebookManager.parseBirthday("07/15/1990"));
        assertTrue(FacebookManager.parseBirthday("07/15") > 0);
        assertEquals(0, FacebookManager.parseBirthday("1990"));
        assertEquals(0, FacebookManager.parseBirthday("xx/15"));
        assertEquals(0, FacebookManager.parseBirthday(null));
        // Every RSVP value must survive a round trip through its API string.
        for (RSVP rsvp : RSVP.values()) {
            assertEquals(rsvp, FacebookManager.getRsvpStatus(FacebookManager.toRsvpStatus(rsvp)));
        }
        assertEquals("unsure", FacebookManager.toRsvpStatus(RSVP.Maybe));
        // Maybe goes out as "unsure", and "maybe" is not accepted back: it gives null.
        assertNull(FacebookManager.getRsvpStatus("maybe"));
    }

    @Test
    public void publishedEventGetsItsRemoteIdInTheLocalRow() throws Exception {
        TestSupport.signInToFacebook(mContext, "10", "Ann");
        Event event = event(3, 9, 3, 11, false);
        event.save(mContext);

        FacebookManager manager = new FacebookManager(mContext, null);
        SnManager.ResponseError result = manager.publishEventCreateSync(event, null, null);
        assertEquals(SnManager.ErrorCode.OK, result.code);

        // The remote id is read back from the stored row as well as from the in-memory event, so
        // the test proves publishing both sets the field and saves the row.
        String remoteId = Event.restoreWithId(mContext, event.mId).mEventId;
        assertEquals(remoteId, event.mEventId);
        JSONObject published = FacebookStandIn.getEvent(remoteId);
        assertEquals("Trip", published.getString("name"));
        // The owner is user 10, the one signed in at the start of this test.
        assertEquals("10", published.getJSONObject("owner").getString("id"));
    }

    @Test
    public void aManagerBuiltWithAStoredTokenStoresTheAccount() throws Exception {
        String token = TestSupport.signInToFacebook(mContext, "10", "Ann").getAccessToken();
        new FacebookManager(mContext, token);
        // The test polls for the row rather than checking right away, because the account may be
        // stored only after the constructor returns.
        TestSupport.waitFor(() -> SnAccount.restoreWithUserId(mContext, "10") != null);
        assertEquals("Ann", SnAccount.restoreWithUserId(mContext, "10").mDisplayName);
    }
}
