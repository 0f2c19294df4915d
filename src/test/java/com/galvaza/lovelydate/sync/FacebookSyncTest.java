/*
 * Runs FacebookSyncService against FacebookStandIn data and the LovelyDay server, then checks the
 * local store. It checks friends and their birthdays, events with RSVP, host flag and inviter,
 * attendee rows, and extra details kept on the LovelyDay server merged into the Facebook event. A
 * second sync after a friend is removed checks that the friend's row goes. setUp signs in user 10,
 * saves a matching Facebook SnAccount, and builds the sync Account named by that user id.
 */
package com.galvaza.lovelydate.sync;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookStandIn;
import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.TestSupport;
import com.galvaza.lovelydate.data.Attendee;
import com.galvaza.lovelydate.data.Entity;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.Friend;
import com.galvaza.lovelydate.data.RSVP;
import com.galvaza.lovelydate.data.SnAccount;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.lds.LovelyDayManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FacebookSyncTest {
    private static final long HOUR = 3600000L;

    private Context mContext;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        mContext = TestSupport.reset();
        TestSupport.startServer(mContext);
        TestSupport.signInToFacebook(mContext, "10", "Ann");
        SnAccount me = new SnAccount();
        me.mUserId = "10";
        me.mDisplayName = "Ann";
        me.mSource = Source.Facebook;
        me.save(mContext);
        // The sync Account pairs the Facebook user id with the Facebook account type; runSync
        // hands it to the service.
        mAccount = new Account("10", mContext.getString(R.string.facebook_account_type));
    }

    private static JSONObject user(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name);
    }

    private static JSONObject event(String id, String name, JSONObject owner, long start) throws Exception {
        // The trailing Z adds a numeric zone offset. The end time is always one hour after the
        // start.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        return new JSONObject().put("id", id).put("name", name).put("owner", owner).put("is_date_only", false)
                .put("start_time", format.format(new Date(start))).put("end_time", format.format(new Date(start + HOUR)));
    }

    @Test
    public void friendsEventsInvitationsAndRepliesAreReconciled() throws Exception {
        JSONObject ann = user("10", "Ann");
        FacebookStandIn.addFriend(user("20", "Bob").put("birthday", "07/15/1990").put("gender", "male"));
        FacebookStandIn.addFriend(user("21", "Cara").put("birthday", "12/01"));
        FacebookStandIn.putUser(user("30", "Dan"));
        // All events start two hours from now, so they are still in the future when the sync runs.
        long start = System.currentTimeMillis() + 2 * HOUR;
        FacebookStandIn.putEvent(event("500", "Party", ann, start));
        // Ann (10) invites herself, Bob (20) and Cara (21) to her own party; Cara declines.
        FacebookStandIn.invite("500", "10", "10", "attending");
        FacebookStandIn.invite("500", "20", "10", "attending");
        FacebookStandIn.invite("500", "21", "10", "declined");
        // Concert is owned by Dan (30), who is not a friend, and he invites Ann. So it should come
        // out not hosted, with Dan as inviter and Ann's reply NotReplied.
        FacebookStandIn.putEvent(event("600", "Concert", user("30", "Dan"), start));
        // Picnic is date-only, with a bare date as start and no end_time.
        FacebookStandIn.putEvent(new JSONObject().put("id", "700").put("name", "Picnic").put("owner", ann)
                .put("is_date_only", true).put("start_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date(start))));
        FacebookStandIn.invite("700", "10", "10", "attending");
        FacebookStandIn.invite("600", "10", "30", "not_replied");

        LovelyDayManager lds = LovelyDayManager.getInstance(mContext);
        lds.getAccountSync(true);
        // fbData carries only the extras the LovelyDay server keeps for Facebook event 500, an
        // icon and a reminder; the sync is expected to copy them onto the local row.
        Event fbData = new Event();
        fbData.mEventId = "500";
        fbData.mIconPath = "p001/p001_1.png";
        fbData.mRemindTime = 15;
        lds.createFbEvent(fbData, null);

        TestSupport.runSync(FacebookSyncService.class, mAccount, new Bundle());

        // A birthday is stored as month times 100 plus day: 07/15 gives 715 and 12/01 gives 1201,
        // whether or not a year is given.
        assertEquals(715, Friend.restoreWithUserId(mContext, "20").mBirthday);
        assertEquals(1201, Friend.restoreWithUserId(mContext, "21").mBirthday);
        Event party = Event.restoreWithEventId(mContext, "500");
        assertEquals(Source.Facebook, party.mSource);
        assertEquals(RSVP.Attending, party.mRsvp);
        // Hosted is true because the party's owner id 10 matches the signed-in user.
        assertEquals(true, party.mHosted);
        assertEquals("p001/p001_1.png", party.mIconPath);
        assertEquals(15, party.mRemindTime);
        // Three attendee rows, one per invitation to 500: Ann, Bob and Cara.
        assertEquals(3, Entity.count(mContext, Attendee.CONTENT_URI, "eventId=?", new String[] { Long.toString(party.mId) }));
        assertEquals(1, Entity.count(mContext, Attendee.CONTENT_URI, "eventId=? AND userId=? AND rsvpStatus=?",
                new String[] { Long.toString(party.mId), "21", RSVP.Declined.name() }));
        assertEquals(true, Event.restoreWithEventId(mContext, "700").mAllDay);
        Event concert = Event.restoreWithEventId(mContext, "600");
        assertEquals(RSVP.NotReplied, concert.mRsvp);
        assertEquals(false, concert.mHosted);
        assertEquals("Dan", concert.mInviter.mName);

        // With Cara off the friend list, the next sync must delete her row, leaving only Bob; Dan
        // was never a friend.
        FacebookStandIn.removeFriend("21");
        TestSupport.runSync(FacebookSyncService.class, mAccount, new Bundle());
        assertNull(Friend.restoreWithUserId(mContext, "21"));
        assertEquals(1, Entity.count(mContext, Friend.CONTENT_URI, null, null));
    }
}
