/*
 * Moves data in both directions between the app's content provider and the remote service reached
 * through LovelyDayManager. onPerformSync uses the upload extra to choose a direction. Download
 * pulls a month of events, new system messages and period logs, and merges them into local tables
 * by their server ids. Upload sends events and period logs flagged for upload, plus queued
 * period-log deletions. A row's flag is cleared, or its delete row removed, only in a success
 * callback, so a failed call leaves the row for the next upload pass.
 */
package com.galvaza.lovelydate.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.galvaza.lovelydate.controller.SnManager;
import com.galvaza.lovelydate.data.Entity;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.PeriodLog;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.data.SystemMessage;
import com.galvaza.lovelydate.lds.EventListResponse;
import com.galvaza.lovelydate.lds.EventUpdateResponse;
import com.galvaza.lovelydate.lds.LdsResponse;
import com.galvaza.lovelydate.lds.LovelyDayManager;
import com.galvaza.lovelydate.lds.PeriodLogListResponse;
import com.galvaza.lovelydate.lds.PeriodLogResponse;
import com.galvaza.lovelydate.lds.SystemMessageListResponse;
import com.galvaza.lovelydate.utils.AlarmHelper;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.EntityDiff;
import com.galvaza.lovelydate.utils.LogHelper;
import com.galvaza.lovelydate.utils.Preferences;
import com.galvaza.lovelydate.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LovelyDaySyncAdapter extends AbstractThreadedSyncAdapter {
    protected static final String TAG = LogHelper.getTag(LovelyDaySyncAdapter.class);

    private final ContentResolver mContentResolver;
    /**
     * Singleton that carries every server call; each result arrives through the listener passed
     * with the call.
     */
    private final LovelyDayManager mLovelyDayManager;

    /**
     * Passes allowParallelSyncs as false, so the framework runs this adapter's syncs one at a time
     * rather than concurrently.
     */
    public LovelyDaySyncAdapter(Context context, boolean autoInitialize) {
        this(context, autoInitialize, false);
    }

    public LovelyDaySyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();
        mLovelyDayManager = LovelyDayManager.getInstance(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.i(TAG, "performSync:" + authority + "," + account + "," + extras);

        // make sure account sync
        mLovelyDayManager.getAccountSync(true);

        boolean upSync = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
        if (!upSync) {
            performSync(extras);
        } else {
            performUpsync(extras);
        }
    }

    /**
     * A null BUNDLE_SYNC_TYPE runs all three downloads in the order events, system messages,
     * period logs; a name such as "PeriodLog" runs only that one, and a name matching no SyncType
     * runs nothing.
     */
    private void performSync(Bundle extras) {
        String type = extras.getString(SnManager.BUNDLE_SYNC_TYPE);
        if (type == null || SnManager.SyncType.Events.name().equals(type)) {
            syncEvents(extras);
        }
        if (type == null || SnManager.SyncType.SystemMessage.name().equals(type)) {
            syncSystemMessages(extras);
        }
        if (type == null || SnManager.SyncType.PeriodLog.name().equals(type)) {
            syncPeriodLogs(extras);
        }
    }

    /**
     * Asks for logs newer than the stored period-log sync time and only inserts logs whose server
     * id is not already stored locally; logs that already exist locally are never updated from the
     * server here.
     */
    private void syncPeriodLogs(Bundle extras) {
        final Preferences prefs = Preferences.getInstance(getContext());
        mLovelyDayManager.getPeriodLogList(prefs.getPeriodLogSyncTime(), 0, new LovelyDayManager.OnPeriodLogListResponseListener() {
            @Override
            public void onResponse(PeriodLogListResponse response) {
                List<PeriodLog> list = response.mList;
                // An empty response leaves both the sync time and the init flag unchanged, so the
                // next request reuses the same since-time.
                if (!list.isEmpty()) {
                    // The stored time comes from the device clock when the response is handled,
                    // not from the server.
                    prefs.setPeriodLogSyncTime(System.currentTimeMillis());
                    Context context = getContext();
                    // Only rows that already carry a server id are loaded; rows still waiting for
                    // their first upload are left out of the lookup.
                    Cursor c = context.getContentResolver().query(PeriodLog.CONTENT_URI, PeriodLog.EXT_ID_PROJECTION, "extId>0", null, null);
                    Set<Long> extIds = new HashSet<>();
                    if (c != null) {
                        try {
                            while (c.moveToNext()) {
                                extIds.add(c.getLong(0));
                            }
                        } finally {
                            c.close();
                        }
                    }
                    boolean updated = false;
                    for (PeriodLog log : list) {
                        if (!extIds.contains(log.mExtId)) {
                            log.save(context);
                            // Adding the id here means that if one response repeats an extId, only
                            // its first copy is saved.
                            extIds.add(log.mExtId);
                            updated = true;
                        }
                    }
                    // Derived periods are rebuilt once after all inserts, and not at all when
                    // every log was already known.
                    if (updated) {
                        PeriodLog.updatePeriods(context);
                    }

                    if (!prefs.isPeriodLogsInit()) {
                        prefs.setPeriodLogsInit(true);
                    }
                }
            }

            @Override
            public void onError(LdsResponse response, int code, String msg) {
                Log.w(TAG, "getPeriodLogList error=" + response);
            }
        });
    }

    private void syncSystemMessages(Bundle extras) {
        final Preferences prefs = Preferences.getInstance(getContext());
        // The language argument is the default locale's language code, e.g. "en". The stored time
        // is updated in onResponse even when the list is empty, unlike the period-log download.
        mLovelyDayManager.getSystemMessageList(prefs.getLastSystemMessageTime(), Locale.getDefault().getLanguage(), new LovelyDayManager.OnSystemMessageListResponseListener() {
            @Override
            public void onResponse(SystemMessageListResponse response) {
                prefs.setLastSystemMessageTime(System.currentTimeMillis());
                List<SystemMessage> list = response.mList;

                // load local messages
                LongSparseArray<SystemMessage> localMessages = new LongSparseArray<>();
                // Local messages are keyed by server message id; if two local rows share one id,
                // the later row read replaces the earlier in the map.
                Cursor c = mContentResolver.query(SystemMessage.CONTENT_URI, SystemMessage.PROJECTION, null, null, null);
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            SystemMessage msg = new SystemMessage(c);
                            localMessages.put(msg.mMessageId, msg);
                        }
                    } finally {
                        c.close();
                    }
                }

                // update or insert data
                Context context = getContext();
                // A server message with no local match is inserted; one with a match is updated in
                // place by its local row id, and only when diff reports a change.
                for (SystemMessage serverMessage : list) {
                    SystemMessage msg = localMessages.get(serverMessage.mMessageId);
                    if (msg == null) {
                        // insert
                        serverMessage.save(context);
                    } else {
                        // update
                        ContentValues cv = diff(serverMessage, msg);
                        if (cv != null) {
                            mContentResolver.update(ContentUris.withAppendedId(SystemMessage.CONTENT_URI, msg.mId), cv, null, null);
                        }
                        // Local messages never matched by the loop are neither deleted nor
                        // changed.
                        localMessages.remove(msg.mMessageId);
                    }
                }
            }

            @Override
            public void onError(LdsResponse response, int code, String msg) {
                Log.w(TAG, "error=" + response);
            }
        });
    }

    /**
     * Compares only message text and URL, and the server value wins. For example, equal text with
     * a new URL puts only URL. The caller treats a null result from diff.get() as no change.
     */
    private ContentValues diff(SystemMessage src, SystemMessage orig) {
        EntityDiff diff = new EntityDiff();
        if (!StringUtils.equals(src.mMessage, orig.mMessage)) {
            diff.put(SystemMessage.MESSAGE, src.mMessage);
        }
        if (!StringUtils.equals(src.mUrl, orig.mUrl)) {
            diff.put(SystemMessage.URL, src.mUrl);
        }

        return diff.get();
    }

    private void syncEvents(Bundle extras) {
        Calendar cal = Calendar.getInstance();
        // getLong returns 0 when the extra is missing, so a missing or non-positive time falls
        // back to the current time.
        final long syncTime = extras.getLong(SnManager.BUNDLE_SYNC_TIME);
        if (syncTime > 0) {
            cal.setTimeInMillis(syncTime);
        }
        // The window is built from year and month alone, so any time within the same month gives
        // the same since-time.
        cal = CalendarUtils.getMonthCalendar(null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
        long sinceTime = cal.getTimeInMillis();
        // Calendar.add handles month and year rollover, so untilTime lies MONTH_DAYS days after
        // sinceTime.
        cal.add(Calendar.DAY_OF_MONTH, CalendarUtils.MONTH_DAYS);
        long untilTime = cal.getTimeInMillis();

        mLovelyDayManager.getEventList(sinceTime, untilTime, new LovelyDayManager.OnEventListResponseListener() {
            @Override
            public void onResponse(EventListResponse response) {
                List<Event> list = response.mList;
                if (LogHelper.DEBUG) {
                    Log.d(TAG, "syncEvents response size = " + list.size() + "," + response);
                }

                // The id list supplies the query's bind arguments; the map is used to match cursor
                // rows back to server events and to collect those still unmatched.
                List<String> eventIdList = new ArrayList<>(list.size());
                Map<String, Event> serverEvents = new HashMap<>(list.size());
                // An empty list skips the query, which would otherwise end in an invalid "in ()",
                // yet the next sync is still scheduled below.
                if (!list.isEmpty()) {
                    for (Event event : list) {
                        eventIdList.add(event.mEventId);
                        serverEvents.put(event.mEventId, event);
                    }

                    // For three ids this builds "?,?,?", so the ids are passed as bind arguments
                    // rather than pasted into the SQL text.
                    StringBuilder placeholders = new StringBuilder();
                    for (int i = 0; i < eventIdList.size(); i++) {
                        if (i > 0) {
                            placeholders.append(',');
                        }
                        placeholders.append('?');
                    }

                    Cursor c = mContentResolver.query(Event.CONTENT_URI, Event.PROJECTION,
                            Event.EVENT_ID + " in (" + placeholders + ")", eventIdList.toArray(new String[eventIdList.size()]), null);

                    if (c != null) {
                        try {
                            while (c.moveToNext()) {
                                // Any event matched here is removed from serverEvents, so only
                                // unseen events are left for insertion.
                                Event event = serverEvents.get(c.getString(Event.PROJECTION_COLUMN_EVENT_ID));
                                if (event != null) {
                                    // Event.diff gets the server event first and the local row
                                    // second; a null result means nothing differs and no update is
                                    // issued.
                                    ContentValues cv = Event.diff(event, new Event(c));
                                    if (cv != null) {
                                        mContentResolver.update(Event.buildUri(ContentUris.withAppendedId(Event.CONTENT_URI, c.getLong(Event.PROJECTION_COLUMN_ID)), false), cv, null, null);
                                    }
                                    serverEvents.remove(event.mEventId);
                                }
                            }
                        } finally {
                            c.close();
                        }
                    }
                }

                // insert all new events
                Context context = getContext();
                // Only events that matched no local row remain here, so each is inserted once.
                for (Event event : serverEvents.values()) {
                    event.save(context, false);
                }

                // schedule next sync
                AlarmHelper.scheduleSync(context);
            }

            @Override
            public void onError(LdsResponse response, int code, String msg) {
                Log.w(TAG, "error=" + response);
            }
        });
    }

    /**
     * Makes three passes in order: flagged events, flagged period logs, then queued period-log
     * deletions. Each cursor is closed before the next query. Server calls that fail only log or
     * do nothing, so the local state stays as it was.
     */
    private void performUpsync(Bundle extras) {
        final Context context = getContext();

        final ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(Event.CONTENT_URI, Event.PROJECTION, Event.SELECTION_BY_UPSYNC, null, null);

        if (c != null) {
            try {
                while (c.moveToNext()) {
                    Event event = new Event(c);

                    // LovelyDay events without a server id are created rather than updated
                    if (event.mUpsync == Upsync.Insert || (event.mSource == Source.LovelyDay && event.mEventId == null)) {
                        createEvent(context, event);
                    } else if (event.mUpsync == Upsync.Update) {
                        updateEvent(context, event);
                    }
                }
            } finally {
                c.close();
            }
        }

        // A log with a positive extId already exists on the server and is updated; any other log
        // is created.
        c = cr.query(PeriodLog.CONTENT_URI, PeriodLog.PROJECTION, PeriodLog.SELECTION_BY_UPSYNC, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    final PeriodLog log = new PeriodLog(c);
                    if (log.mExtId > 0) {
                        mLovelyDayManager.updatePeriodLog(log, new LovelyDayManager.OnPeriodLogResponseListener() {
                            @Override
                            public void onResponse(PeriodLogResponse response) {
                                ContentValues cv = new ContentValues();
                                // 0 is the ordinal of Upsync.None, the same value the event paths
                                // write.
                                cv.put(PeriodLog.UPSYNC, 0);
                                log.update(context, cv);
                            }

                            @Override
                            public void onError(LdsResponse response, int code, String msg) {
                                Log.w(TAG, "update PeriodLog error:" + response);
                            }
                        });
                    } else {
                        mLovelyDayManager.createPeriodLog(log, new LovelyDayManager.OnPeriodLogResponseListener() {
                            @Override
                            public void onResponse(PeriodLogResponse response) {
                                ContentValues cv = new ContentValues();
                                // Storing the server key as EXT_ID sends the next upload of this
                                // log down the update branch. It also puts the log's id among the
                                // known ids during download, so that log is not inserted a second
                                // time.
                                cv.put(PeriodLog.EXT_ID, response.getPKey());
                                cv.put(PeriodLog.UPSYNC, 0);
                                log.update(context, cv);
                            }


                            @Override
                            public void onError(LdsResponse response, int code, String msg) {
                                Log.w(TAG, "create PeriodLog error:" + response);
                            }
                        });
                    }
                }
            } finally {
                c.close();
            }
        }

        // Each queued deletion row holds its own local id and the server id of the log to delete.
        c = cr.query(PeriodLog.DELETE_CONTENT_URI, PeriodLog.DELETE_PROJECTION, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // The local delete row is removed only after the server confirms.
                    final long id = c.getLong(PeriodLog.DELETE_PROJECTION_COLUMN_ID);
                    // The local id is copied into a final variable so the callback can use it
                    // after the cursor has moved on or been closed.
                    mLovelyDayManager.deletePeriodLog(c.getLong(PeriodLog.DELETE_PROJECTION_COLUMN_EXT_ID), new LovelyDayManager.OnResponseListener() {
                        @Override
                        public void onResponse(LdsResponse response) {
                            cr.delete(PeriodLog.DELETE_CONTENT_URI, Entity.ID_SELECTION, new String[]{Long.toString(id)});
                        }

                        @Override
                        public void onError(LdsResponse response, int code, String msg) {
                            Log.w(TAG, "delete period log error:" + response);
                        }
                    });
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Does nothing for an event without a server id, which then stays flagged. A non-hosted
     * Facebook event only has its flag cleared with no server call. Hosted Facebook events use
     * updateFbEvent, and any other source uses updateEvent. Errors are ignored, which leaves the
     * flag set.
     */
    private void updateEvent(final Context context, final Event event) {
        if (event.mEventId != null) {
            if (event.mSource == Source.Facebook) {
                if (!event.mHosted) {
                    // not hosted, only clear the sync flag
                    resetEventSyncFlag(event);
                } else {
                    mLovelyDayManager.updateFbEvent(event, new LovelyDayManager.OnResponseListener() {
                        @Override
                        public void onResponse(LdsResponse response) {
                            ContentValues cv = new ContentValues();
                            cv.put(Event.UPSYNC, Upsync.None.ordinal());
                            event.update(context, cv);
                        }

                        @Override
                        public void onError(LdsResponse response, int code, String msg) {
                            // do nothing
                        }
                    });
                }
            } else {
                mLovelyDayManager.updateEvent(event, new LovelyDayManager.OnResponseListener() {
                    @Override
                    public void onResponse(LdsResponse response) {
                        ContentValues cv = new ContentValues();
                        cv.put(Event.UPSYNC, Upsync.None.ordinal());
                        event.update(context, cv);
                    }

                    @Override
                    public void onError(LdsResponse response, int code, String msg) {
                        // do nothing
                    }
                });
            }
        }

    }

    /**
     * A Facebook event with no server id is left untouched and stays flagged. A non-hosted one
     * only has its flag cleared, and a hosted one is sent with createFbEvent. Every other source
     * goes through createEvent, and the returned id is stored on the row.
     */
    private void createEvent(final Context context, final Event event) {
        if (event.mSource == Source.Facebook) {
            if (event.mEventId != null) {
                if (!event.mHosted) {
                    // not hosted, only clear the sync flag
                    resetEventSyncFlag(event);
                } else {
                    mLovelyDayManager.createFbEvent(event, new LovelyDayManager.OnResponseListener() {
                        @Override
                        public void onResponse(LdsResponse response) {
                            resetEventSyncFlag(event);
                        }

                        @Override
                        public void onError(LdsResponse response, int code, String msg) {
                            Log.w(TAG, "create fb event error=" + response);
                        }
                    });
                }
            }
        } else {
            mLovelyDayManager.createEvent(event, new LovelyDayManager.OnResponseListener() {
                @Override
                public void onResponse(LdsResponse response) {
                    // The cast assumes createEvent reports an EventUpdateResponse; any other
                    // response type would throw ClassCastException here.
                    EventUpdateResponse resp = (EventUpdateResponse) response;
                    ContentValues cv = new ContentValues();
                    // The numeric id is stored as text, e.g. 42 becomes "42", matching the string
                    // ids that event download binds in its "in" query.
                    cv.put(Event.EVENT_ID, Long.toString(resp.mEventId));
                    cv.put(Event.UPSYNC, Upsync.None.ordinal());
                    event.update(context, cv);
                }

                @Override
                public void onError(LdsResponse response, int code, String msg) {
                    Log.w(TAG, "create event error=" + response);
                }
            });
        }
    }

    /**
     * Writes the None ordinal with no server call and uses the adapter's own context.
     */
    private void resetEventSyncFlag(Event event) {
        ContentValues cv = new ContentValues();
        cv.put(Event.UPSYNC, Upsync.None.ordinal());
        event.update(getContext(), cv);
    }


}
