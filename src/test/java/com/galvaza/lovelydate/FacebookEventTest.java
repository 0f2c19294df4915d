/*
 * Robolectric tests that drive the Facebook-linked event flow from screen to screen: building an
 * event in EditEventActivity, choosing guests in InviteActivity, then viewing, editing, inviting
 * more people and deleting from ViewEventActivity, and creating a birthday event from a friend's
 * page. setUp gives every test the same state: a reset context, a running server, Ann signed in to
 * Facebook with her account synced, and three Facebook friends (Bob, Cara and Dora) stored both in
 * FacebookStandIn and locally. The helpers start activities through their full lifecycle, get past
 * the sticker picker, toggle friend rows to match the wanted ids, and read stickers back through
 * LovelyDayManager. Each assertion checks the local store, the FacebookStandIn records, or both.
 */
package com.galvaza.lovelydate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookStandIn;
import com.galvaza.lovelydate.data.Attendee;
import com.galvaza.lovelydate.data.Entity;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.Friend;
import com.galvaza.lovelydate.data.RSVP;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.lds.FbEventListResponse;
import com.galvaza.lovelydate.lds.LdsResponse;
import com.galvaza.lovelydate.lds.LovelyDayManager;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.Preferences;
import com.galvaza.lovelydate.widget.TabView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookEventTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // reset returns the context that every later step uses, so it has to run first.
        mContext = TestSupport.reset();
        TestSupport.startServer(mContext);
        TestSupport.signInToFacebook(mContext, "10", "Ann");
        // The Facebook logon flag is set before the account sync is requested.
        Preferences.getInstance(mContext).setFacebookLogon(true);
        LovelyDayManager.getInstance(mContext).getAccountSync(true);
        // Three friends give the invite list the three rows the first test waits for. Bob's
        // birthday value is the one the birthday test turns into an event on January 5.
        friend("20", "Bob", 105);
        friend("21", "Cara", 1201);
        friend("22", "Dora", 0);
    }

    /**
     * Registers the friend with FacebookStandIn as an id/name JSON object and also saves a
     * matching local Friend with Source.Facebook, so the remote side and the local side both know
     * the friend under the same user id.
     */
    private Friend friend(String id, String name, int birthday) throws Exception {
        FacebookStandIn.addFriend(new JSONObject().put("id", id).put("name", name));
        Friend friend = new Friend();
        friend.mUserId = id;
        friend.mDisplayName = name;
        friend.mBirthday = birthday;
        friend.mSource = Source.Facebook;
        friend.save(mContext);
        return friend;
    }

    /**
     * setup() runs the activity through create, start and resume, so its views exist and can be
     * found and clicked as soon as this returns.
     */
    private static <T extends Activity> T start(Class<T> klass, Intent intent) {
        return Robolectric.buildActivity(klass, intent).setup().get();
    }


    /**
     * A new event editor opens with the sticker picker panel showing. While the panel is visible,
     * Done only hides it, so this waits for the panel, taps Done once and waits for GONE. Callers
     * must tap Done a second time to actually save.
     */
    private static void closePicker(final EditEventActivity edit) throws Exception {
        TestSupport.waitFor(() -> edit.findViewById(R.id.sticker_picker_panel).getVisibility() == View.VISIBLE);
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        TestSupport.waitFor(() -> edit.findViewById(R.id.sticker_picker_panel).getVisibility() == View.GONE);
    }

    /** Chooses friends by user id on the invite screen's Invite tab and taps Done. */
    private static Intent chooseFriends(InviteActivity invite, String... userIds) throws Exception {
        final ListView list = (ListView) invite.findViewById(R.id.list);
        // The adapter can fill after setup, so this waits for at least one row before walking the
        // list.
        TestSupport.waitFor(() -> list.getCount() > 0);
        List<String> ids = Arrays.asList(userIds);
        for (int i = 0; i < list.getCount(); i++) {
            // A row is clicked only when its checked state differs from whether its id is wanted.
            // Rows left checked by an earlier choice stay as they are, and unwanted checked rows
            // get unchecked. For example, wanting 20 and 21 when 20 is already checked clicks only
            // 21's row.
            if (ids.contains(((Friend) list.getItemAtPosition(i)).mUserId) != list.isItemChecked(i)) {
                list.performItemClick(null, i, i);
            }
        }
        // Done ends the screen with a result intent whose FRIEND_RESPONSE extra holds the chosen
        // user ids.
        shadowOf(invite).clickMenuItem(R.id.menu_done);
        return shadowOf(invite).getResultIntent();
    }

    /**
     * Sorting a clone makes the comparison independent of list order and leaves the extra's own
     * array untouched.
     */
    private static String[] sorted(String[] ids) {
        String[] copy = ids.clone();
        Arrays.sort(copy);
        return copy;
    }

    @Test
    public void inviteScreenListsFriendsAndGuestsAndReturnsTheChosen() throws Exception {
        final EditEventActivity edit = start(EditEventActivity.class, IntentUtils.getNewEventIntent(mContext));
        closePicker(edit);
        edit.findViewById(R.id.invite_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(ActivityUtils.FRIEND_REQUEST, request.requestCode);
        InviteActivity invite = start(InviteActivity.class, request.intent);
        assertEquals(TabView.Type.Invite, ((TabView) invite.findViewById(R.id.tab_view)).getCheckedType());
        Intent chosen = chooseFriends(invite, "20", "21");
        assertArrayEquals(new String[] { "20", "21" }, sorted(chosen.getStringArrayExtra(ActivityUtils.FRIEND_RESPONSE)));
        // Delivering the chosen ids back to the editor turns the invite button into a guest count,
        // here 2 for ids 20 and 21.
        shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, chosen);
        assertEquals("2 guests", TestSupport.text(edit, R.id.invite_button));

        // opened again, the guests so far are chosen
        edit.findViewById(R.id.invite_button).performClick();
        InviteActivity again = start(InviteActivity.class, shadowOf(edit).getNextStartedActivityForResult().intent);
        final ListView list = (ListView) again.findViewById(R.id.list);
        // Waits for all three friends to load. Exactly two come back checked, which shows the
        // editor's new request carries the guests chosen so far.
        TestSupport.waitFor(() -> list.getCount() == 3);
        assertEquals(2, list.getCheckedItemCount());

        // from an event's attendee panel, the Invited tab shows the guests and their replies
        Event party = new Event();
        party.mTitle = "Party";
        party.mEventId = "500";
        party.mSource = Source.Facebook;
        party.mStartTime = System.currentTimeMillis();
        party.mEndTime = party.mStartTime + 3600000L;
        // Saving with the id array stores Bob as the event's only guest, and the helper then sets
        // his reply to Attending directly in the attendee table.
        party.save(mContext, new String[] { "20" });
        ContentValuesHelper.reply(mContext, party, "20", RSVP.Attending);
        final ViewEventActivity view = start(ViewEventActivity.class, IntentUtils.getViewEventIntent(mContext, party.mId));
        TestSupport.waitFor(() -> view.findViewById(R.id.attendee_panel).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.attendee_panel).performClick();
        InviteActivity invited = start(InviteActivity.class, shadowOf(view).getNextStartedActivityForResult().intent);
        assertEquals(TabView.Type.Invited, ((TabView) invited.findViewById(R.id.tab_view)).getCheckedType());
        final ListView guests = (ListView) invited.findViewById(R.id.list);
        // Waits for both the adapter count and the laid-out child count, because reading child 0
        // needs the row view to exist, not just the data.
        TestSupport.waitFor(() -> guests.getCount() == 1 && guests.getChildCount() == 1);
        assertEquals("Bob", ((TextView) guests.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Attending", ((TextView) guests.getChildAt(0).findViewById(R.id.sub_title)).getText().toString());
    }

    /** Sets a stored guest's reply. */
    static class ContentValuesHelper {
        /**
         * Writes the enum name into rsvpStatus for the attendee row that matches the event's local
         * mId (not its Facebook mEventId) and the user id. When no row matches, update changes
         * nothing.
         */
        static void reply(Context context, Event event, String userId, RSVP rsvp) {
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put("rsvpStatus", rsvp.name());
            context.getContentResolver().update(Attendee.CONTENT_URI, cv, "eventId=? AND userId=?",
                    new String[] { Long.toString(event.mId), userId });
        }
    }

    /**
     * Asks LovelyDayManager for the record of one Facebook event id and collects every sticker in
     * the response. onError adds nothing, so a failed lookup also yields an empty list.
     */
    private List<String> ldsStickers(String fbEventId) {
        final List<String> stickers = new java.util.ArrayList<>();
        LovelyDayManager.getInstance(mContext).getFbEventList(Collections.singletonList(fbEventId),
                new LovelyDayManager.OnResponseListener() {
                    @Override
                    public void onResponse(LdsResponse response) {
                        for (com.galvaza.lovelydate.lds.FbEvent e : ((FbEventListResponse) response).mList) {
                            stickers.add(e.sticker);
                        }
                    }

                    @Override
                    public void onError(LdsResponse response, int code, String msg) {
                    }
                });
        return stickers;
    }


    @Test
    public void eventWithGuestsIsPublishedEditedInvitedToAndDeleted() throws Exception {
        final EditEventActivity edit = start(EditEventActivity.class, IntentUtils.getNewEventIntent(mContext));
        TestSupport.waitFor(() -> edit.findViewById(R.id.sticker_picker_panel).getVisibility() == View.VISIBLE);
        ((GridView) edit.findViewById(R.id.sticker_grid)).performItemClick(null, 0, 0);
        edit.findViewById(R.id.invite_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        Intent chosen = chooseFriends(start(InviteActivity.class, request.intent), "20", "21");
        shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, chosen);
        // Done with the picker closed publishes the event and finishes the editor.
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        TestSupport.waitFor(() -> edit.isFinishing());

        final Event created = TestSupport.onlyEvent(mContext);
        assertEquals(Source.Facebook, created.mSource);
        JSONObject remote = FacebookStandIn.getEvent(created.mEventId);
        // The title was never typed, so "Coffee" comes from what the editor filled in itself.
        assertEquals("Coffee", remote.getString("name"));
        // Two friends were chosen, yet Facebook lists three invited entries, one more than the
        // chosen guests.
        assertEquals(3, FacebookStandIn.getInvited(created.mEventId).size());
        assertTrue(FacebookStandIn.getPicture(created.mEventId).length > 0);
        assertEquals(Collections.singletonList("p001/p001_1.png"), ldsStickers(created.mEventId));

        final ViewEventActivity view = start(ViewEventActivity.class, IntentUtils.getViewEventIntent(mContext, created.mId));
        TestSupport.waitFor(() -> TestSupport.text(view, R.id.event_title).equals("Coffee"));
        shadowOf(view).clickMenuItem(R.id.menu_edit);
        // The Edit menu launches the editor for a result; that recorded intent is replayed here
        // just like the invite request.
        final EditEventActivity editor = start(EditEventActivity.class, shadowOf(view).getNextStartedActivityForResult().intent);
        TestSupport.waitFor(() -> TestSupport.text(editor, R.id.event_title).equals("Coffee"));
        ((EditText) editor.findViewById(R.id.event_title)).setText("Coffee with friends");
        shadowOf(editor).clickMenuItem(R.id.menu_done);
        TestSupport.waitFor(() -> editor.isFinishing());
        assertEquals("Coffee with friends", FacebookStandIn.getEvent(created.mEventId).getString("name"));

        // The result of the invite flow is handed to the view screen directly with Dora's id,
        // without opening InviteActivity.
        TestSupport.waitFor(() -> view.findViewById(R.id.event_invite_icon).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.event_invite_icon).performClick();
        ShadowActivity.IntentForResult more = shadowOf(view).getNextStartedActivityForResult();
        shadowOf(view).receiveResult(more.intent, Activity.RESULT_OK,
                new Intent().putExtra(ActivityUtils.FRIEND_RESPONSE, new String[] { "22" }));
        // Waits until Dora is invited on Facebook and also has exactly one local attendee row for
        // this event's mId.
        TestSupport.waitFor(() -> FacebookStandIn.getInvited(created.mEventId).containsKey("22")
                && Entity.count(mContext, Attendee.CONTENT_URI, "eventId=? AND userId=?",
                new String[] { Long.toString(created.mId), "22" }) == 1);

        // Deleting must clear all three stores: the Facebook event, the sticker record from
        // LovelyDayManager, and the local event row.
        shadowOf(view).clickMenuItem(R.id.menu_delete);
        TestSupport.waitFor(() -> view.isFinishing());
        assertNull(FacebookStandIn.getEvent(created.mEventId));
        assertTrue(ldsStickers(created.mEventId).isEmpty());
        assertNull(Event.restoreWithId(mContext, created.mId));
    }

    @Test
    public void aFacebookEventIsKeptWhenPublishingItsEditFails() throws Exception {
        Event party = new Event();
        party.mTitle = "Party";
        // FacebookStandIn holds no event with this id, which is what makes publishing the edit
        // fail.
        party.mEventId = "404";
        party.mInviteCount = 1;
        party.mSource = Source.Facebook;
        party.mStartTime = System.currentTimeMillis();
        party.mEndTime = party.mStartTime + 3600000L;
        party.save(mContext, new String[] { "20" });
        final EditEventActivity editor = start(EditEventActivity.class, IntentUtils.getEditEventIntent(mContext, party.mId));
        TestSupport.waitFor(() -> TestSupport.text(editor, R.id.event_title).equals("Party"));
        ((EditText) editor.findViewById(R.id.event_title)).setText("Party at eight");
        shadowOf(editor).clickMenuItem(R.id.menu_done);
        // Facebook has no such event, so the edit is refused
        final String error = mContext.getString(R.string.s_alert_error);
        // Waits for either outcome, finishing or the error dialog, so a wrong path fails at the
        // assertion below instead of timing out.
        TestSupport.waitFor(() -> editor.isFinishing() || error.equals(String.valueOf(
                shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()).getTitle())));
        assertTrue(!editor.isFinishing());
        // The new title stays stored locally even though publishing it was refused.
        assertEquals("Party at eight", Event.restoreWithId(mContext, party.mId).mTitle);
    }

    @Test
    public void birthdayEventIsPublishedWithTheFriendAsGuest() throws Exception {
        final Friend bob = Friend.restoreWithUserId(mContext, "20");
        final BirthdayViewActivity birthday = start(BirthdayViewActivity.class, IntentUtils.getBirthdayViewIntent(mContext, bob.mId));
        TestSupport.waitFor(() -> TestSupport.text(birthday, R.id.name).equals("Bob"));
        // The date menu starts the editor as a plain activity, not for a result, with the title
        // and the friend as guest already filled in.
        shadowOf(birthday).clickMenuItem(R.id.menu_date);
        Intent newEvent = shadowOf(birthday).getNextStartedActivity();
        final EditEventActivity edit = start(EditEventActivity.class, newEvent);
        assertEquals("Happy birthday", TestSupport.text(edit, R.id.event_title));
        // One preset guest shows as "1 guests"; the label uses the same wording for every count.
        assertEquals("1 guests", TestSupport.text(edit, R.id.invite_button));
        closePicker(edit);
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        TestSupport.waitFor(() -> edit.isFinishing());

        Event event = TestSupport.onlyEvent(mContext);
        // Bob's birthday becomes an all-day event on January 5 with sticker p006/p006_1.png, and
        // it is published to Facebook as date-only with Bob invited.
        assertTrue(event.mAllDay);
        assertEquals("p006/p006_1.png", event.mIconPath);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(event.mStartTime);
        assertEquals(Calendar.JANUARY, start.get(Calendar.MONTH));
        assertEquals(5, start.get(Calendar.DAY_OF_MONTH));
        assertTrue(FacebookStandIn.getInvited(event.mEventId).containsKey("20"));
        assertTrue(FacebookStandIn.getEvent(event.mEventId).getBoolean("is_date_only"));
    }
}
