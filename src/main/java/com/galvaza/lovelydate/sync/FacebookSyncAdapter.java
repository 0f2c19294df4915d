/*
 * Pulls the signed-in user's Facebook friends and events into the app's content provider and keeps
 * the local copies in step. onPerformSync gets an open session from the active session, from the
 * cache, or from the token stored on the account. performSync then picks request builders by the
 * sync type in the extras; each builder adds one Graph request to a shared list, and the list runs
 * as one blocking batch. The result callbacks insert new rows, update changed ones and delete
 * unmatched ones. For events, further blocking batches fetch inviters and invited lists, then the
 * LovelyDay server supplies stickers and reminder types.
 */
package com.galvaza.lovelydate.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.controller.ReminderMap;
import com.galvaza.lovelydate.controller.SnManager;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.Friend;
import com.galvaza.lovelydate.data.SnAccount;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.data.User;
import com.galvaza.lovelydate.facebook.FacebookManager;
import com.galvaza.lovelydate.facebook.GraphEvent;
import com.galvaza.lovelydate.lds.FbEvent;
import com.galvaza.lovelydate.lds.FbEventListResponse;
import com.galvaza.lovelydate.lds.LdsResponse;
import com.galvaza.lovelydate.lds.LovelyDayManager;
import com.galvaza.lovelydate.utils.AlarmHelper;
import com.galvaza.lovelydate.utils.LogHelper;
import com.facebook.AccessToken;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs run on the background thread that AbstractThreadedSyncAdapter provides, so the blocking
 * batch calls used throughout are made off the main thread.
 */
public class FacebookSyncAdapter extends AbstractThreadedSyncAdapter {

    protected static final String TAG = LogHelper.getTag(FacebookSyncAdapter.class);

    /**
     * Used for the direct cursor queries of Facebook friends and of attendee rows.
     */
    private final ContentResolver mContentResolver;

    /**
     * App-wide instance that serves the server calls made after events are processed: fetching
     * event info and creating events.
     */
    private final LovelyDayManager mLovelyDayManager;


    /**
     * @param context            The Context this is associated with.
     * @param autoInitialize     If {@code true} then sync requests that have
     *                           {@link android.content.ContentResolver#SYNC_EXTRAS_INITIALIZE} set
     *                           will be internally handled by
     *                           {@link android.content.AbstractThreadedSyncAdapter}.
     */
    public FacebookSyncAdapter(Context context, boolean autoInitialize) {
        // Parallel syncs are off unless the three-argument constructor is used.
        this(context, autoInitialize, false);
    }

    /**
     * @param context                The Context this is associated with.
     * @param autoInitialize         If {@code true} then sync requests that have
     *                               {@link android.content.ContentResolver#SYNC_EXTRAS_INITIALIZE} set
     *                               will be internally handled by
     *                               {@link android.content.AbstractThreadedSyncAdapter}.
     * @param allowParallelSyncs     Whether this sync adapter may run syncs in parallel.
     */
    public FacebookSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();

        mLovelyDayManager = LovelyDayManager.getInstance(context);
    }


    /**
     * A null session means getSession has started opening one asynchronously, and its callback
     * will sync later, so nothing runs here in that case.
     */
    @Override
    public void onPerformSync(Account account, final Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Log.i(TAG, "performSync:" + authority + "," + account + "," + extras);
        Context context = getContext();
        final Session session = getSession(context, account, extras);

        if (session != null) {
            // The upload flag is read with a false default, so a plain sync request takes the
            // download path.
            if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false)) {
                performUpsync(session, extras);
            } else {
                performSync(session, extras);
            }
        }
    }

    private void performUpsync(Session session, Bundle extras) {

    }

    /**
     * Tries three sources in order: the active session, then the cached session, then a new
     * session built from the account's stored token. Only the first two can be returned. The third
     * opens asynchronously, and the method returns null so the caller does not also sync.
     */
    private Session getSession(Context context, final Account account, final Bundle extras) {
        Session session = Session.getActiveSession();
        // A session that is missing, closed or not yet opened all count as unusable.
        if (session == null || session.isClosed() || !session.isOpened()) {
            Session.openActiveSessionFromCache(context);
            session = Session.getActiveSession();
            if (session == null || session.isClosed() || !session.isOpened()) {
                // The token is kept in the account's user data under SnAccount.ACCESS_TOKEN.
                String token = AccountManager.get(context).getUserData(account, SnAccount.ACCESS_TOKEN);
                Session.openActiveSessionWithAccessToken(context, AccessToken.createFromExistingAccessToken(
                        token, null, null, null, FacebookManager.getPermissions()), new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        // Runs for every status change of the newly opened session, and syncs only
                        // once it is open. It always does a download sync, even when the request
                        // was an upload.
                        if (session.isOpened()) {
                            performSync(session, extras);
                        }
                    }
                });
                // Dropping the reference makes onPerformSync skip syncing, because the status
                // callback starts performSync once the session opens.
                session = null;
            }
        }
        return session;
    }


    /**
     * Only queues the request; the callback runs while performSync's batch executes.
     */
    private void syncMyFriends(Session session, final Bundle extras, final List<Request> requests) {

        Request req = FacebookManager.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
                // A Graph error or a null list leaves all local friends as they are; nothing is
                // deleted on failure.
                if (response.getError() == null && users != null) {
                    processFriends(users);
                } else {
                    // The error can be null here when only the user list was missing, so the
                    // exception is read only when an error exists.
                    Log.e(TAG, "sync friends error=" + response.getError(), response.getError() == null ? null
                            : response.getError().getException());
                }
            }
        });
        requests.add(req);
    }


    private void syncEvents(final Session session, final Bundle extras, final List<Request> requests) {

        // Bundle.getLong gives 0 when the sync-time key is absent.
        Request req = FacebookManager.newMyEventsRequest(session, extras.getLong(SnManager.BUNDLE_SYNC_TIME),
                new FacebookManager.GraphEventListCallback() {
                    @Override
                    public void onCompleted(List<GraphEvent> events, Response response) {
                        if (events != null && response.getError() == null) {
                            if (LogHelper.DEBUG) {
                                for (GraphEvent event : events) {
                                    Log.d(TAG, "event=" + event);
                                }
                            }
                            // Runs inside the batch callback, and processEvents itself executes
                            // further blocking batches before returning.
                            processEvents(session, events);
                        } else {
                            Log.e(TAG, "sync events error=" + response.getError(), response.getError() == null ? null
                                    : response.getError().getException());
                        }
                    }
                });
        requests.add(req);
    }

    private void syncNotRepliedEvents(final Session session, final Bundle extras, final List<Request> requests) {
        Log.d(TAG, "syncNotReplied=" + extras + "," + requests.size());
        // Unlike syncEvents, the time argument is always 0. The results go through the same
        // processEvents path.
        Request req = FacebookManager.newMyNotRepliedEventsRequest(session, 0,
                new FacebookManager.GraphEventListCallback() {
                    @Override
                    public void onCompleted(List<GraphEvent> events, Response response) {
                        if (events != null && response.getError() == null) {
                            if (LogHelper.DEBUG) {
                                for (GraphEvent event : events) {
                                    Log.d(TAG, "not replied event=" + event);
                                }
                            }
                            processEvents(session, events);
                        } else {
                            Log.e(TAG, "sync events error=" + response.getError(), response.getError() == null ? null
                                    : response.getError().getException());
                        }
                    }
                });
        requests.add(req);
    }


    /**
     * A null type selects all four request kinds; otherwise only the kind whose SyncType name
     * equals the string is queued. For example, "Invites" queues only the not-replied request. All
     * requests share one list and run as one batch.
     */
    protected void performSync(final Session session, Bundle extras) {
        List<Request> requests = new ArrayList<Request>();
        String type = extras.getString(SnManager.BUNDLE_SYNC_TYPE);

        if (type == null || SnManager.SyncType.Friends.name().equals(type)) {
            syncMyFriends(session, extras, requests);
        }

        if (type == null || SnManager.SyncType.Events.name().equals(type)) {
            syncEvents(session, extras, requests);
        }

        if (type == null || SnManager.SyncType.Invites.name().equals(type)) {
            syncNotRepliedEvents(session, extras, requests);
        }

        if (type == null || SnManager.SyncType.Responses.name().equals(type)) {
            syncRespondedEvents(session, extras, requests);
        }

        // An unrecognised type string queues nothing, and the empty batch is skipped.
        if (!requests.isEmpty()) {
            Request.executeBatchAndWait(requests);
        }
    }

    // Queues invited-list requests for hosted events that are still ongoing or upcoming.
    private void syncRespondedEvents(Session session, Bundle extras, List<Request> requests) {
        long now = System.currentTimeMillis();
        // The same instant fills both selection placeholders, and rows come back ordered by start
        // time.
        Cursor c = mContentResolver.query(Event.CONTENT_URI_ATTENDEE,
                Event.EVENT_ATTENDEE_PROJECTION,
                Event.SELECTION_BY_RESPONSE,
                new String[]{Long.toString(now), Long.toString(now)}, Event.START_TIME);
        if (c != null) {
            try {
                Context context = getContext();
                while (c.moveToNext()) {
                    // The row id reloads the full event for the callback.
                    Event event = Event.restoreWithId(context, c.getLong(Event.EVENT_ATTENDEE_COLUMN_ID));
                    // Each request gets its own callback bound to its event, and it joins the
                    // caller's batch instead of running here.
                    requests.add(FacebookManager.newEventInvitedRequest(session, event.mEventId,
                            new FacebookManager.EventInvitedCallback(context, event)));
                }
            } finally {
                // The cursor is closed even if restoring an event throws.
                c.close();
            }
        }
    }


    /**
     * Loads the local events that share ids with the graph events, then updates each matched one
     * or saves a new one. It queues an invited-list request for every event and an inviter request
     * for each new event the user does not host, and runs them in one blocking batch. It then
     * deletes unmatched local events, asks the server for event info, and schedules alarms if
     * anything was written.
     */
    protected void processEvents(final Session session, List<GraphEvent> events) {
        Log.d(TAG, "processEvents=" + events.size());
        final Context context = getContext();

        Map<String, Event> localEvents = new HashMap<String, Event>();
        List<String> eventIdList = new ArrayList<String>(events.size());
        for (GraphEvent event : events) {
            eventIdList.add(event.getId());
        }
        List<Event> eventList = Event.loadEventsByEventIdList(context, eventIdList);
        for (Event event : eventList) {
            localEvents.put(event.mEventId, event);
        }

        // The account's user id drives both the diff and the hosting test below.
        SnAccount account = SnAccount.restoreWithSource(context, Source.Facebook);

        List<Request> pendingRequests = new ArrayList<Request>(events.size());
        boolean updated = false;
        final Map<String, Event> ldsEvents = new HashMap<String, Event>();
        for (GraphEvent event : events) {
            Event localEvent;
            if (localEvents.containsKey(event.getId())) {
                localEvent = localEvents.get(event.getId());
                // A null result means no field differs, so nothing is written and updated stays
                // unchanged.
                ContentValues cv = FacebookManager.diff(event, localEvent, account.mUserId);
                if (cv != null) {
                    localEvent.update(context, cv);
                    updated = true;
                    if (LogHelper.DEBUG) {
                        Log.d(TAG, "update Event=" + cv);
                    }
                }
                // Removing matched ids leaves only unmatched local events in the map for the
                // deletion step.
                localEvents.remove(event.getId());
            } else {
                localEvent = new Event();
                localEvent.mEventId = event.getId();
                localEvent.mTitle = event.getName();
                // Boolean.TRUE.equals treats a missing property (null) as not all-day.
                localEvent.mAllDay = Boolean.TRUE.equals(event.getProperty("is_date_only"));
                localEvent.mDesc = (String) event.getProperty("description");
                localEvent.mStartTime = FacebookManager.parseTime(event.getStartTime(), localEvent.mAllDay);
                long endTime = FacebookManager.parseTime(event.getEndTime(), localEvent.mAllDay);
                // When parseTime yields 0 for the end, the end becomes one hour after the start.
                // For example, a start of 18:00 gives an end of 19:00.
                if (endTime == 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(localEvent.mStartTime);
                    calendar.add(Calendar.HOUR, 1);
                    endTime = calendar.getTimeInMillis();
                }
                localEvent.mEndTime = endTime;
                localEvent.mIconPath = FacebookManager.getCoverPath(event);
                JSONObject owner = (JSONObject) event.getProperty("owner");
                localEvent.mOrganizer = User.parseJSON(owner);
                localEvent.mSource = Source.Facebook;
                localEvent.mRemindTime = 0;           // don't set remind time while event hasn't sync with LDS
                localEvent.mRsvp = FacebookManager.getRsvpStatus(event);
                // The event counts as hosted when it has no owner or when the owner id equals the
                // account's user id. For example, an owner {"id":"42"} with account user "42" is
                // hosted.
                localEvent.mHosted = owner == null || account.mUserId.equals(owner.optString("id"));
                localEvent.save(context);
                if (LogHelper.DEBUG) {
                    Log.d(TAG, "save Event=" + localEvent.toContentValues());
                }
                // Only events hosted by someone else need their inviter looked up.
                if (!localEvent.mHosted) {
                    pendingRequests.add(FacebookManager.newInviterRequest(session, localEvent.mEventId,
                            new InviterCallback(session, localEvent)));
                }
                updated = true;
            }
            // Every processed event, new or existing, is queued for the server lookup, keyed by
            // its Facebook id.
            ldsEvents.put(localEvent.mEventId, localEvent);

            // Every event, new or existing, also gets its invited list refreshed.
            pendingRequests.add(FacebookManager.newEventInvitedRequest(session, localEvent.mEventId,
                    new FacebookManager.EventInvitedCallback(context, localEvent)));
        }


        if (!localEvents.isEmpty()) {       // Delete local records
            for (Event event : localEvents.values()) {
                event.delete(context);
            }
        }

        if (!pendingRequests.isEmpty()) {           // batch all the pending calls
            // Blocks until the inviter and invited callbacks have run, so their writes land before
            // the server step.
            Request.executeBatchAndWait(pendingRequests);
        }

        if (!ldsEvents.isEmpty()) {                 // sync all events info from LDS servers
            mLovelyDayManager.getAccountSync(true);
            // The keys are copied into a new list because the response callback removes entries
            // from the map while it works.
            mLovelyDayManager.getFbEventList(new ArrayList<String>(ldsEvents.keySet()),
                    new LovelyDayManager.OnResponseListener() {
                        @Override
                        public void onResponse(LdsResponse resp) {
                            FbEventListResponse response = (FbEventListResponse) resp;
                            // One ContentValues is reused for every event; both keys are
                            // overwritten each time, so no value carries over from the previous
                            // event.
                            ContentValues cv = new ContentValues();
                            final ReminderMap reminderMap = ReminderMap.getInstance(context);
                            for (final FbEvent fbEvent : response.mList) {
                                // Ids the server returns that were not asked for in this pass are
                                // ignored.
                                if (ldsEvents.containsKey(fbEvent.id)) {
                                    Event event = Event.restoreWithEventId(context, fbEvent.id);
                                    cv.put(Event.ICON_PATH, fbEvent.sticker);
                                    // The reminder type becomes a stored remind time through
                                    // ReminderMap, taking the all-day flag into account. This
                                    // replaces the 0 that new events were saved with.
                                    cv.put(Event.REMIND_TIME,
                                            reminderMap.getValueByReminderType(event.mAllDay, fbEvent.reminderType));
                                    event.update(context, cv);
                                    // After the loop, the map holds only events the server did not
                                    // return.
                                    ldsEvents.remove(fbEvent.id);
                                }
                            }

                            for (Event event : ldsEvents.values()) {
                                // Of the events the server does not know, only hosted ones are
                                // created there, with no response listener.
                                if (event.mHosted) {
                                    mLovelyDayManager.createFbEvent(event, null);
                                }
                            }
                        }

                        @Override
                        public void onError(LdsResponse resp, final int code, final String msg) {
                            // Errors are only logged, so new events keep a remind time of 0 until
                            // a later sync succeeds.
                            Log.e(TAG, "getFbEventList error:" + resp);
                        }
                    });
        }

        // Only inserts and updates set the flag; deleting local events alone does not reschedule.
        if (updated) {
            AlarmHelper.scheduleSync(context);
        }
    }


    /**
     * Compares the graph friend list with every locally stored Facebook friend. It updates changed
     * friends, saves new ones and deletes local Facebook friends absent from the list. The whole
     * Facebook-source set is loaded, so this is a full replacement.
     */
    protected void processFriends(List<GraphUser> graphUsers) {
        if (LogHelper.DEBUG) {
            Log.d(TAG, "processFriendList=" + graphUsers.size());
        }
        Context context = getContext();

        // Build a map of all local Friends,
        // so we can determine quickly if the
        // friend is already local.

        Map<String, Friend> localFriends = new HashMap<String, Friend>();
        // Only rows whose source is Facebook are loaded, so friends from other sources are never
        // deleted here.
        Cursor c = mContentResolver.query(Friend.CONTENT_URI, Friend.PROJECTION,
                Friend.SOURCE_SELECTION, new String[]{Source.Facebook.toString()}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    Friend friend = new Friend(c);
                    localFriends.put(friend.mUserId, friend);
                }
            } finally {
                c.close();
            }
        }

        // Iterate over the graph friends.
        // We'll be adding any new records and
        // removing records from the local friends
        // list if there is a corresponding graph
        // friend.

        int iconWidth = context.getResources().getDimensionPixelSize(R.dimen.setting_fb_icon_size);
        for (GraphUser graphUser : graphUsers) {
            if (localFriends.containsKey(graphUser.getId())) {
                Friend localFriend = localFriends.get(graphUser.getId());
                // A null result means the stored friend already matches.
                ContentValues cv = FacebookManager.diff(graphUser, localFriend);
                if (cv != null) {
                    localFriend.update(context, cv);
                    if (LogHelper.DEBUG) {
                        Log.d(TAG, "update FB Friend=" + graphUser + ",cv=" + cv);
                    }
                }
                // Removing each matched id leaves the map with only the friends to delete.
                localFriends.remove(graphUser.getId());
            } else {
                Friend friend = new Friend();
                friend.mUserId = graphUser.getId();
                friend.mDisplayName = graphUser.getName();
                friend.mGender = FacebookManager.getGender((String) graphUser.getProperty("gender"));
                // The profile icon URL is sized to the setting_fb_icon_size dimension in pixels.
                friend.mProfileIcon = FacebookManager.getProfileIconUrl(graphUser.getId(), iconWidth);
                friend.mSource = Source.Facebook;
                friend.mBirthday = FacebookManager.parseBirthday(graphUser.getBirthday());
                friend.save(context);
                if (LogHelper.DEBUG) {
                    Log.d(TAG, "Add FB friend=" + graphUser);
                }
            }
        }

        // At this point, 'localFriends' contains any friends that we need
        // to delete from our local db.
        if (!localFriends.isEmpty()) {
            for (Friend friend : localFriends.values()) {
                friend.delete(context);
            }
        }
    }

    /**
     * Bound to one newly saved event. It reads the inviter id from the first entry of the
     * response's data array. A known local friend supplies the name directly; otherwise the user
     * is fetched from Facebook with a blocking request. Either way, the inviter is written into
     * the event's INVITER column.
     */
    private class InviterCallback implements Request.Callback {
        private final Event event;
        private final Session session;

        public InviterCallback(Session session, Event event) {
            this.event = event;
            this.session = session;
        }

        @Override
        public void onCompleted(Response response) {
            if (response.getError() == null) {
                final String inviter = getInviterId(response);
                // A null id (no data entries) and the literal text "null" both leave the event
                // without an inviter.
                if (inviter != null && !"null".equals(inviter)) {
                    Friend friend = Friend.restoreWithUserId(getContext(), inviter);
                    if (friend != null) {
                        saveInviter(friend.mUserId, friend.mDisplayName);
                    } else {
                        // Blocks this callback until the user request completes, so the inviter is
                        // saved before the batch moves on.
                        Request.executeAndWait(FacebookManager.newUserRequest(session, inviter,
                                new Request.GraphUserCallback() {
                                    @Override
                                    public void onCompleted(GraphUser user, Response response) {
                                        Log.d(TAG, "request user response=" + response);
                                        if (response.getError() != null) {
                                            Log.e(TAG, "get user error:" + inviter + ", " + response,
                                                    response.getError().getException());
                                        } else {
                                            saveInviter(user.getId(), user.getName());
                                        }
                                    }
                                }));
                    }
                }
            } else {
                // A failed lookup is only logged, and the event keeps no inviter.
                Log.e(TAG, "get inviter error:" + response, response.getError().getException());
            }
        }

        /**
         * Stores the inviter as a JSON string in the bound event's INVITER column.
         */
        private User saveInviter(String userId, String displayName) {
            User inviter = new User(userId, displayName);
            ContentValues cv = new ContentValues();
            cv.put(Event.INVITER, inviter.toJSONString());
            event.update(getContext(), cv);
            return inviter;
        }

        private String getInviterId(Response response) {
            // Reads only the first element of the data array.
            JSONArray dataArr = (JSONArray) response.getGraphObject().getProperty("data");
            return dataArr != null && dataArr.length() > 0 ? dataArr.optJSONObject(0).optString("inviter") : null;
        }
    }
}
