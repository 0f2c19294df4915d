/*
 * Exercises LovelyDayManager against the local server that setUp starts: registering the install's
 * account, an event's round trip, and how refusals reach the listener. Result and Reply record
 * what a listener received so that the tests can assert on it afterwards. Each test reads those
 * fields right after the call, so it relies on the manager calling its listener before the call
 * returns.
 */
package com.galvaza.lovelydate.lds;

import android.accounts.AccountManager;
import android.content.Context;

import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.TestSupport;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.SnAccount;
import com.galvaza.lovelydate.data.Source;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class LovelyDayManagerTest {

    private Context mContext;
    private LovelyDayManager mManager;

    @Before
    public void setUp() throws Exception {
        mContext = TestSupport.reset();
        TestSupport.startServer(mContext);
        mManager = LovelyDayManager.getInstance(mContext);
    }

    /** Collects what a call hands its listener. */
    static class Result<T extends LdsResponse> implements LovelyDayManager.Listener<T> {
        T response;
        LdsResponse errorResponse;
        /**
         * Integer.MIN_VALUE stays only if onError never ran, so a test can tell a missing error
         * from any real code.
         */
        int code = Integer.MIN_VALUE;

        @Override
        public void onResponse(T response) {
            this.response = response;
        }

        @Override
        public void onError(LdsResponse response, int code, String msg) {
            errorResponse = response;
            this.code = code;
        }
    }

    /**
     * Reply fits the non-generic OnResponseListener that the event calls take, and reuses Result's
     * recording.
     */
    static class Reply extends Result<LdsResponse> implements LovelyDayManager.OnResponseListener {
    }

    @Test
    public void registersTheInstallOnceWithItsSystemAccount() {
        // No account exists before the first getAccountSync(true). That call creates one, stores
        // it under Source.LovelyDay and adds exactly one system account of the app's type.
        assertNull(mManager.getAccount());
        SnAccount account = mManager.getAccountSync(true);
        assertNotNull(account.mUserId);
        assertEquals(account.mUserId, SnAccount.restoreWithSource(mContext, Source.LovelyDay).mUserId);
        assertEquals(1, AccountManager.get(mContext).getAccountsByType(
                mContext.getString(R.string.lovelyday_account_type)).length);
        // A second call returns the very same object instead of registering again.
        assertSame(account, mManager.getAccountSync(true));
    }

    @Test
    public void eventTravelsToTheServerAndBack() {
        mManager.getAccountSync(true);
        Event event = new Event();
        event.mTitle = "Picnic";
        event.mAllDay = true;
        event.mRemindTime = -8 * 60;
        event.mStartTime = 1767225600000L;
        // The event ends one second short of a full day after its start.
        event.mEndTime = event.mStartTime + 86400000L - 1000;
        Reply created = new Reply();
        mManager.createEvent(event, created);
        // The server key comes back as a long in the create response but as the string mEventId in
        // the list, which is why the check below compares through Long.toString.
        long key = ((EventUpdateResponse) created.response).mEventId;

        final List<Event> list = new ArrayList<>();
        // The window opens one second before the event, so the event's start is not on its edge.
        mManager.getEventList(event.mStartTime - 1000, event.mEndTime, new LovelyDayManager.OnEventListResponseListener() {
            @Override
            public void onResponse(EventListResponse response) {
                list.addAll(response.mList);
            }

            @Override
            public void onError(LdsResponse response, int code, String msg) {
            }
        });
        assertEquals(1, list.size());
        Event back = list.get(0);
        assertEquals(Long.toString(key), back.mEventId);
        assertEquals("Picnic", back.mTitle);
        assertEquals(true, back.mAllDay);
        assertEquals(-8 * 60, back.mRemindTime);
        assertEquals(event.mStartTime, back.mStartTime);
    }

    @Test
    public void refusalsReachOnError() {
        // No account has been registered yet, so the delete is refused with 401.
        Reply noUser = new Reply();
        mManager.deleteEvent("1", noUser);
        assertEquals(401, noUser.code);

        mManager.getAccountSync(true);
        Event event = new Event();
        event.mEventId = "999999";
        Reply unknown = new Reply();
        // Once registered, an update for an id the server does not know ends in onError with 404
        // and the error response, and onResponse is never called.
        mManager.updateEvent(event, unknown);
        assertEquals(404, unknown.code);
        assertNotNull(unknown.errorResponse);
        assertNull(unknown.response);
    }
}
