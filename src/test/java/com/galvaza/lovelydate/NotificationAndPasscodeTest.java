/*
 * Robolectric tests for the notification center's three lists (invitations, responses and system
 * messages) and for the passcode screen, both when setting a code and when checking one, plus
 * posting a forgotten passcode. Events, attendee replies and system messages are written straight
 * to the local store through small helpers. Each test then opens NotificationActivity for one
 * NotificationType and waits until the list shows the expected number of rows, or the empty view
 * when none are expected. The passcode tests tap keypad buttons and advance the main looper so
 * that the screen's delayed checks run before the assertions.
 */
package com.galvaza.lovelydate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookStandIn;
import com.facebook.Session;
import com.galvaza.lovelydate.data.Attendee;
import com.galvaza.lovelydate.data.Entity;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.RSVP;
import com.galvaza.lovelydate.data.SystemMessage;
import com.galvaza.lovelydate.data.User;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.Preferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationAndPasscodeTest {
    private static final long HOUR = 3600000L;

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = TestSupport.reset();
        TestSupport.startServer(mContext);
    }

    /**
     * Opens the center for one notification type and blocks until it settles. With rows == 0 it
     * waits for the empty view to become visible, because an empty list has no child count worth
     * waiting for.
     */
    private NotificationActivity center(IntentUtils.NotificationType type, final int rows) throws Exception {
        final NotificationActivity center = Robolectric.buildActivity(NotificationActivity.class,
                IntentUtils.getNotificationIntent(mContext, type)).setup().get();
        final ListView list = (ListView) center.findViewById(R.id.list);
        TestSupport.waitFor(() -> rows == 0 ? center.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE
                : list.getChildCount() == rows);
        return center;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Counts the events saved by event(). JUnit makes a new test instance per method, so every
     * test starts counting from 0.
     */
    private int mEvents;

    /** Each event starts an hour after the one saved before it. */
    private Event event(String title, boolean hosted, User inviter) {
        Event e = new Event();
        e.mTitle = title;
        // The pre-increment puts the first event 25 hours ahead and the second 26 hours ahead, so
        // all events lie in the future in a fixed order.
        e.mStartTime = System.currentTimeMillis() + (24 + ++mEvents) * HOUR;
        e.mEndTime = e.mStartTime + HOUR;
        e.mHosted = hosted;
        e.mInviter = inviter;
        e.save(mContext);
        return e;
    }

    /**
     * Uses the name as both user id and display name. mLastUpdated orders the replies for the
     * response list.
     */
    private void reply(Event event, String name, RSVP rsvp, long when) {
        Attendee a = new Attendee();
        a.mEventId = event.mId;
        a.mUserId = name;
        a.mDisplayName = name;
        a.mRsvp = rsvp;
        a.mLastUpdated = when;
        a.save(mContext);
    }

    @Test
    public void invitationsOpenTheirEventAndAreMarkedRead() throws Exception {
        // Concert from Dan is unanswered, Tea from Eve is marked accepted through RSVP_STATUS, and
        // Mine is hosted. Only the two received invitations are expected as rows.
        Event concert = event("Concert", false, new User("30", "Dan"));
        Event tea = event("Tea", false, new User("31", "Eve"));
        android.content.ContentValues accepted = new android.content.ContentValues();
        accepted.put(Event.RSVP_STATUS, RSVP.Attending.toString());
        tea.update(mContext, accepted);
        event("Mine", true, null);
        // The concert icon points at a URL on the local picture server, so the row first asks for
        // a remote picture.
        TestSupport.PictureServer pictures = new TestSupport.PictureServer(mContext);
        String remote = pictures.url("concert.png");
        android.content.ContentValues icon = new android.content.ContentValues();
        icon.put(Event.ICON_PATH, remote);
        concert.update(mContext, icon);
        final NotificationActivity center = center(IntentUtils.NotificationType.Invitation, 2);
        final ListView list = (ListView) center.findViewById(R.id.list);
        assertEquals("Dan invited you", text(list.getChildAt(0), R.id.subject_view));
        assertEquals("You accepted Eve's invitation", text(list.getChildAt(1), R.id.subject_view));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.unread_icon_view).getVisibility());

        // the row shows another sticker before the old picture arrives, and keeps it
        icon.put(Event.ICON_PATH, "p001/p001_1.png");
        concert.update(mContext, icon);
        final ImageView iconView = (ImageView) list.getChildAt(0).findViewById(R.id.icon_view);
        TestSupport.waitFor(() -> iconView.getDrawable() != null);
        android.graphics.drawable.Drawable sticker = iconView.getDrawable();
        // The old picture request is answered only after the sticker is on screen. The == check
        // proves the late answer does not replace the drawable object.
        pictures.answer(mContext, remote);
        pictures.close();
        assertTrue(sticker == iconView.getDrawable());

        // The row id passed is concert.mId. The started intent carries that id, and opening the
        // event marks it read.
        list.performItemClick(list.getChildAt(0), 0, concert.mId);
        assertEquals(concert.mId, IntentUtils.getEventId(shadowOf(center).getNextStartedActivity()));
        TestSupport.waitFor(() -> Event.restoreWithId(mContext, concert.mId).mRead);

        // Mark-all-read clears the unread flag on every event that is not hosted, while the hosted
        // Mine stays unread.
        shadowOf(center).clickMenuItem(R.id.menu_all_read);
        TestSupport.waitFor(() -> Entity.count(mContext, Event.CONTENT_URI, "hosted=0 AND read=0", null) == 0);
        assertEquals(1, Entity.count(mContext, Event.CONTENT_URI, "hosted=1 AND read=0", null));
    }

    @Test
    public void responsesNameWhoReplied() throws Exception {
        // Party shows its later reply, from Cara at 2000. Picnic's row names Dora's decline even
        // though Emil replied later. Quiet, with only Finn's reply, is not among the two expected
        // rows.
        Event party = event("Party", true, null);
        reply(party, "Bob", RSVP.Attending, 1000);
        reply(party, "Cara", RSVP.Attending, 2000);
        Event picnic = event("Picnic", true, null);
        reply(picnic, "Dora", RSVP.Declined, 1000);
        reply(picnic, "Emil", RSVP.Attending, 2000);
        Event quiet = event("Quiet", true, null);
        reply(quiet, "Finn", RSVP.Attending, 1000);
        NotificationActivity center = center(IntentUtils.NotificationType.Response, 2);
        ListView list = (ListView) center.findViewById(R.id.list);
        assertEquals("Party", text(list.getChildAt(0), R.id.title_view));
        assertEquals("Cara replied", text(list.getChildAt(0), R.id.subject_view));
        assertEquals("Dora declined", text(list.getChildAt(1), R.id.subject_view));
        // the filtered rows end after the last one
        android.database.Cursor rows = ((android.widget.CursorAdapter) list.getAdapter()).getCursor();
        // Stepping once past the last row must land after the end, so the adapter's cursor holds
        // only the filtered rows.
        rows.moveToLast();
        rows.moveToNext();
        assertTrue(rows.isAfterLast());
    }

    private void message(long id, String text, String url, long created) {
        SystemMessage m = new SystemMessage();
        m.mMessageId = id;
        m.mMessage = text;
        m.mUrl = url;
        m.mCreatedTime = created;
        m.save(mContext);
    }

    @Test
    public void systemMessagesFollowTheirLinks() throws Exception {
        // With no messages stored, both openings must show the empty view holding the empty
        // system-message text.
        center(IntentUtils.NotificationType.SystemMessage, 0);
        assertEquals(mContext.getString(R.string.s_message_empty_system_msg),
                ((TextView) center(IntentUtils.NotificationType.SystemMessage, 0).findViewById(R.id.empty_view)).getText().toString());

        // A Facebook user must exist for the syncfb link below to sign in.
        FacebookStandIn.signUp(new JSONObject().put("id", "10").put("name", "Ann"));
        // Created times 1000 to 3000 put the newest message first, so child 0 is the syncfb link,
        // child 1 is addEvent and child 2 is the web link.
        message(1, "Read more", "http://127.0.0.1/News/LovelyDate2?ref=App", 1000);
        message(2, "Plan a date", "LovelyDate://function/addEvent", 2000);
        message(3, "Find your friends", "lovelydate://function/syncfb", 3000);
        NotificationActivity center = center(IntentUtils.NotificationType.SystemMessage, 3);
        ListView list = (ListView) center.findViewById(R.id.list);
        assertEquals("Find your friends", text(list.getChildAt(0), R.id.msg_view));

        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent browser = shadowOf(center).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A web link opens ACTION_VIEW with the URL unchanged, and clicking the message marks it
        // read.
        assertEquals("http://127.0.0.1/News/LovelyDate2?ref=App", browser.getDataString());
        TestSupport.waitFor(() -> Entity.count(mContext, SystemMessage.CONTENT_URI, "read=1", null) == 1);

        list.performItemClick(list.getChildAt(1), 1, 0);
        // The addEvent link opens the event editor. Its scheme is written in mixed case, while the
        // syncfb one is lowercase.
        assertEquals(EditEventActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The syncfb link must both open a Facebook session and store a Facebook SnAccount.
        TestSupport.waitFor(() -> Session.getActiveSession().isOpened()
                && com.galvaza.lovelydate.data.SnAccount.restoreWithSource(mContext, com.galvaza.lovelydate.data.Source.Facebook) != null);
    }

    /**
     * Maps each digit to its key through c - '0', so '7' presses passcode_key_7; the code must
     * contain digits only. Idling the main looper for 600 ms lets delayed handling after the last
     * digit run.
     */
    private static void type(Activity passcode, String code) throws Exception {
        int[] keys = { R.id.passcode_key_0, R.id.passcode_key_1, R.id.passcode_key_2, R.id.passcode_key_3,
                R.id.passcode_key_4, R.id.passcode_key_5, R.id.passcode_key_6, R.id.passcode_key_7,
                R.id.passcode_key_8, R.id.passcode_key_9 };
        for (char c : code.toCharArray()) {
            passcode.findViewById(keys[c - '0']).performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }

    @Test
    public void passcodeIsSetTwiceAndThenGuardsTheApp() throws Exception {
        Activity set = Robolectric.buildActivity(PasscodeActivity.class, IntentUtils.getPasscodeIntent(mContext, true)).setup().get();
        // The first entry asks for the code again. A mismatch shows a toast and leaves the
        // passcode off, but the screen keeps the first code, so typing 1234 once more confirms it
        // and finishes the screen.
        type(set, "1234");
        assertEquals(mContext.getString(R.string.s_reinput_password),
                ((TextView) set.findViewById(R.id.passcode_title)).getText().toString());
        type(set, "1235");
        assertEquals(mContext.getString(R.string.s_alert_password_confirm_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(!Preferences.getInstance(mContext).isPasscodeOn());
        type(set, "1234");
        assertEquals("1234", Preferences.getInstance(mContext).getPasscode());
        assertTrue(set.isFinishing());

        // In check mode a wrong code only toasts and keeps the screen open. The stored code
        // finishes it with RESULT_OK.
        Activity gate = Robolectric.buildActivity(PasscodeActivity.class, IntentUtils.getPasscodeIntent(mContext, false)).setup().get();
        type(gate, "4321");
        assertEquals(mContext.getString(R.string.s_alert_password_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(!gate.isFinishing());
        type(gate, "1234");
        assertTrue(gate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
    }

    @Test
    public void forgottenPasscodeIsPostedToTheOwnWall() throws Exception {
        TestSupport.signInToFacebook(mContext, "10", "Ann");
        Preferences.getInstance(mContext).setPasscode("2468");
        Activity gate = Robolectric.buildActivity(PasscodeActivity.class, IntentUtils.getPasscodeIntent(mContext, false)).setup().get();
        // The left key opens a confirmation dialog. Confirming posts the passcode to Ann's feed
        // with privacy set to SELF, after which a new dialog takes the confirmation's place.
        gate.findViewById(R.id.passcode_key_left).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> FacebookStandIn.getFeed().size() == 1);
        JSONObject post = FacebookStandIn.getFeed().get(0);
        assertEquals("Your LovelyDate passcode is 2468", post.getString("message"));
        assertEquals("SELF", post.getJSONObject("privacy").getString("value"));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
    }
}
