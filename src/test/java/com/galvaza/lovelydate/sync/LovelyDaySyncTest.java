/*
 * Runs LovelyDaySyncService against the local LdsServer in both directions. Download tests seed
 * the server through LovelyDayManager and LdsServer, then check the local rows and that repeat
 * syncs add nothing. Upload tests flag local rows, then check the server's contents and that the
 * flags were cleared. The helpers copy listener results into arrays and lists, so they rely on the
 * listener running before the call returns.
 */
package com.galvaza.lovelydate.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.TestSupport;
import com.galvaza.lovelydate.data.Entity;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.PeriodLog;
import com.galvaza.lovelydate.data.SnAccount;
import com.galvaza.lovelydate.data.SystemMessage;
import com.galvaza.lovelydate.lds.EventListResponse;
import com.galvaza.lovelydate.lds.EventUpdateResponse;
import com.galvaza.lovelydate.lds.LdsResponse;
import com.galvaza.lovelydate.lds.LovelyDayManager;
import com.galvaza.lovelydate.lds.PeriodLogListResponse;
import com.galvaza.lovelydate.lds.PeriodLogResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import lds.server.LdsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LovelyDaySyncTest {
    private static final long HOUR = 3600000L;

    private Context mContext;
    private LdsServer mServer;
    private LovelyDayManager mManager;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        mContext = TestSupport.reset();
        mServer = TestSupport.startServer(mContext);
        mManager = LovelyDayManager.getInstance(mContext);
        SnAccount account = mManager.getAccountSync(true);
        // The sync Account is built from the registered account's unique id, so getAccountSync
        // must run first.
        mAccount = new Account(account.getUniqueId(), mContext.getString(R.string.lovelyday_account_type));
    }

    private void sync(boolean upload) throws Exception {
        Bundle extras = new Bundle();
        // SYNC_EXTRAS_UPLOAD is ContentResolver's standard extra for an upload sync: the tests
        // pass false to download and true to upload.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, upload);
        TestSupport.runSync(LovelyDaySyncService.class, mAccount, extras);
    }

    private Event event(String title) {
        Event event = new Event();
        event.mTitle = title;
        // Starts an hour from now and lasts an hour, inside serverEvents' window of a day either
        // side of now.
        event.mStartTime = System.currentTimeMillis() + HOUR;
        event.mEndTime = event.mStartTime + HOUR;
        event.mRemindTime = 15;
        return event;
    }

    private long createOnServer(Event event) {
        // A one-element array lets the anonymous listener hand the key back, since captured locals
        // must be effectively final; it stays 0 if onError runs instead.
        final long[] key = new long[1];
        mManager.createEvent(event, new LovelyDayManager.OnResponseListener() {
            @Override
            public void onResponse(LdsResponse response) {
                key[0] = ((EventUpdateResponse) response).mEventId;
            }

            @Override
            public void onError(LdsResponse response, int code, String msg) {
            }
        });
        return key[0];
    }

    private List<Event> serverEvents() {
        final List<Event> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        mManager.getEventList(now - 24 * HOUR, now + 24 * HOUR, new LovelyDayManager.OnEventListResponseListener() {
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

    private List<Long> serverPeriodLogKeys() {
        final List<Long> keys = new ArrayList<>();
        mManager.getPeriodLogList(0, 0, new LovelyDayManager.OnPeriodLogListResponseListener() {
            @Override
            public void onResponse(PeriodLogListResponse response) {
                for (PeriodLog log : response.mList) {
                    keys.add(log.mExtId);
                }
            }

            @Override
            public void onError(LdsResponse response, int code, String msg) {
            }
        });
        return keys;
    }

    private long createPeriodLogOnServer(long start) {
        PeriodLog log = new PeriodLog();
        log.mStartTime = start;
        // Each log spans four days from its start.
        log.mEndTime = start + 4 * 24 * HOUR;
        final long[] key = new long[1];
        mManager.createPeriodLog(log, new LovelyDayManager.OnPeriodLogResponseListener() {
            @Override
            public void onResponse(PeriodLogResponse response) {
                key[0] = response.getPKey();
            }

            @Override
            public void onError(LdsResponse response, int code, String msg) {
            }
        });
        return key[0];
    }

    private int count(android.net.Uri uri, String selection, String... args) {
        // No varargs becomes null, so Entity.count gets no selection arguments rather than an
        // empty array.
        return Entity.count(mContext, uri, selection, args.length == 0 ? null : args);
    }

    @Test
    public void downloadBringsEventsMessagesAndPeriodLogs() throws Exception {
        long eventKey = createOnServer(event("Yoga"));
        long logKey = createPeriodLogOnServer(System.currentTimeMillis() - 40 * 24 * HOUR);
        // Taking nanoTime modulo one million gives a message key that changes from run to run.
        long messageKey = System.nanoTime() % 1000000;
        mServer.putSystemMessage(messageKey, null, "Welcome", "lovelydate://function/addevent");

        sync(false);
        Event event = Event.restoreWithEventId(mContext, Long.toString(eventKey));
        assertEquals("Yoga", event.mTitle);
        assertEquals(15, event.mRemindTime);
        assertEquals(1, count(PeriodLog.CONTENT_URI, "extId=?", Long.toString(logKey)));
        assertEquals(1, count(SystemMessage.CONTENT_URI, "messageId=? AND message=?", Long.toString(messageKey), "Welcome"));

        // Counts taken after the first sync; a second sync with nothing new on the server must
        // leave all three unchanged, with no duplicate rows.
        int events = count(Event.CONTENT_URI, null), logs = count(PeriodLog.CONTENT_URI, null);
        int messages = count(SystemMessage.CONTENT_URI, null);
        sync(false);
        assertEquals(events, count(Event.CONTENT_URI, null));
        assertEquals(logs, count(PeriodLog.CONTENT_URI, null));
        assertEquals(messages, count(SystemMessage.CONTENT_URI, null));

        // Same message key, new text: the sync must update the existing row, so the count stays
        // the same and only the new text is found.
        mServer.putSystemMessage(messageKey, null, "Welcome back", "http://127.0.0.1/");
        sync(false);
        assertEquals(messages, count(SystemMessage.CONTENT_URI, null));
        assertEquals(1, count(SystemMessage.CONTENT_URI, "messageId=? AND message=?", Long.toString(messageKey), "Welcome back"));
    }

    @Test
    public void uploadSendsNewChangedAndDeletedRows() throws Exception {
        Event inserted = event("Dentist");
        // Upsync.Insert marks a row the server has never seen; after upload it must have a server
        // id and be back to Upsync.None.
        inserted.mUpsync = Upsync.Insert;
        inserted.save(mContext);

        Event changed = event("Gym");
        // Created on the server first, so the update refers to a key the server knows.
        changed.mEventId = Long.toString(createOnServer(changed));
        changed.mTitle = "Gym class";
        changed.mUpsync = Upsync.Update;
        changed.save(mContext);

        PeriodLog newLog = new PeriodLog();
        newLog.mStartTime = System.currentTimeMillis() - 10 * 24 * HOUR;
        newLog.mEndTime = newLog.mStartTime + 4 * 24 * HOUR;
        // A true mUpsync marks the log for upload; after the sync it must be false and the server
        // must list its new mExtId.
        newLog.mUpsync = true;
        newLog.save(mContext);

        PeriodLog goneLog = new PeriodLog();
        goneLog.mExtId = createPeriodLogOnServer(System.currentTimeMillis() - 60 * 24 * HOUR);
        // Saving and then deleting a log that has a server key; the test expects the upload to
        // remove it on the server and leave nothing under DELETE_CONTENT_URI.
        goneLog.save(mContext);
        goneLog.delete(mContext);

        sync(true);

        Event insertedNow = Event.restoreWithId(mContext, inserted.mId);
        assertEquals(Upsync.None, insertedNow.mUpsync);
        assertNotNull(insertedNow.mEventId);
        assertEquals(Upsync.None, Event.restoreWithId(mContext, changed.mId).mUpsync);
        List<String> titles = new ArrayList<>();
        for (Event e : serverEvents()) {
            titles.add(e.mEventId + ":" + e.mTitle);
        }
        assertTrue(titles.contains(insertedNow.mEventId + ":Dentist"));
        assertTrue(titles.contains(changed.mEventId + ":Gym class"));

        PeriodLog newLogNow = PeriodLog.restoreWithId(mContext, newLog.mId);
        assertFalse(newLogNow.mUpsync);
        List<Long> keys = serverPeriodLogKeys();
        assertTrue(keys.contains(newLogNow.mExtId));
        assertFalse(keys.contains(goneLog.mExtId));
        assertEquals(0, count(PeriodLog.DELETE_CONTENT_URI, null));
    }

    @Test
    public void refusedUploadStaysFlaggedForTheNextSync() throws Exception {
        Event unknown = event("Lost");
        unknown.mEventId = "999999";
        unknown.mUpsync = Upsync.Update;
        unknown.save(mContext);

        sync(true);

        // The server refuses an update for an unknown id, and the row must keep Upsync.Update so
        // that the next sync tries again.
        assertEquals(Upsync.Update, Event.restoreWithId(mContext, unknown.mId).mUpsync);
    }
}
