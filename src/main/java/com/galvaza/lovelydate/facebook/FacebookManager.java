/*
 * Wraps the Facebook Android SDK session and Graph API for the app: it handles the login session
 * lifecycle, read requests for the user, friends, events and invitees, and blocking publish calls
 * for RSVPs, events, photos, feed posts and invites. One Session.StatusCallback is attached to
 * every open, restore and permission request; once a session opens it fetches the signed-in user
 * and then loads or creates the stored SnAccount on a background thread. Each public *Sync publish
 * method wraps a private worker in performRetry. The workers check their parameters where they
 * have any, then publish permission, then an open session, and only then call
 * Request.executeAndWait, turning the outcome into an SnManager.ResponseError. Static helpers
 * translate between Graph objects and local Event, Friend and Attendee rows, building
 * ContentValues diffs and parsing times, birthdays, genders and RSVP strings.
 */
package com.galvaza.lovelydate.facebook;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.controller.AssetsManager;
import com.galvaza.lovelydate.controller.SnManager;
import com.galvaza.lovelydate.data.Attendee;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.Friend;
import com.galvaza.lovelydate.data.Gender;
import com.galvaza.lovelydate.data.RSVP;
import com.galvaza.lovelydate.data.SnAccount;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.lds.LovelyDayManager;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.EntityDiff;
import com.galvaza.lovelydate.utils.LogHelper;
import com.galvaza.lovelydate.utils.MainThreadUtils;
import com.galvaza.lovelydate.utils.NetworkUtils;
import com.galvaza.lovelydate.utils.Preferences;
import com.galvaza.lovelydate.utils.StringUtils;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.internal.ImageRequest;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the login listener, ErrorCode values and ResponseError type from SnManager; the lifecycle
 * overrides (onCreate, onStart, onStop, onActivityResult, onSaveInstanceState) must be forwarded
 * from the hosting Activity.
 */
public class FacebookManager extends SnManager {
    private static final String TAG = LogHelper.getTag(FacebookManager.class);

    /**
     * Number of attempts performRetry makes; with the 200 ms pause after each failure, a call that
     * fails every time blocks for three network calls plus at least 600 ms.
     */
    private static final int MAX_TRIES = 3;
    /**
     * Bundle key under which onSaveInstanceState stores mPendingPublishReauthorization and
     * onCreate reads it back.
     */
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    private static final String MY_EVENTS_PATH = "/me/events";
    private static final String MY_NOT_REPLIED_EVENTS_PATH = "/me/events/not_replied";
    private static final String MY_FRIENDS_PATH = "/me/friends";
    /**
     * Formatted with an event id, e.g. "123" gives "/123/invited"; used both to read the invited
     * list and to POST new invitees.
     */
    private static final String EVENT_INVITE_PATH = "/%s/invited";
    private static final String MY_FEED_PATH = "/me/feed";
    private static final String MY_PHOTOS_PATH = "/me/photos";
    /**
     * Takes the event id and the Graph status string from toRsvpStatus, e.g. event "123" with
     * RSVP.Maybe gives "/123/unsure".
     */
    private static final String EVENT_RSVP_PATH = "/%s/%s";
    private static final String EVENT_PICTURE_PATH = "/%s/picture";
    private static final String USER_PATH = "/";
    private static final String FQL_PATH = "/fql";

    private static final String BUNDLE_MESSAGE = "message";
    private static final String BUNDLE_TAGS = "tags";
    private static final String BUNDLE_SOURCE = "source";

    /**
     * newInviterRequest appends the event id directly after "eid =", so the query text must keep
     * ending with that operator.
     */
    private static final String INVITER_QUERY = "select inviter, inviter_type, rsvp_status from event_member where uid = me() and eid =";

    /**
     * Requested when a session is opened for reading, and attached to a token restored in the
     * constructor.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("email", "user_birthday",
            "user_events", "user_friends", "public_profile");
    /**
     * hasPublishPermission needs all three of these in the session's permission list; if even one
     * is missing, the whole list is requested again.
     */
    private static final List<String> WRITE_PERMISSIONS = Arrays.asList("rsvp_event",
            "publish_stream", "create_event");

    private final Activity mActivity;
    private final Context mContext;
    private final int mProfileIconWidth;
    private final String mAccountType;
    private final LovelyDayManager mLovelyDayManager;

    /**
     * One Bundle shared by every request built in newMyFriendsRequest; it is filled once when the
     * class loads and is not changed afterwards.
     */
    private static final Bundle FRIEND_PARAMETERS = new Bundle();
    static {
        FRIEND_PARAMETERS.putString("fields", "id,name,birthday,email,gender");
    }

    /**
     * Signed-in user, set by the status callback when requestMe answers; while it is null the
     * callback fetches the user on each open-session event, and getProfileIconUrl(null) has no id
     * to fall back to.
     */
    private GraphUser mMe;
    /**
     * Cached account, set by loadSnAccountSync or lazily by getSnAccount.
     */
    private SnAccount mSnAccount;

    /**
     * Set just before new publish permissions are requested and cleared by the status callback
     * once the session reports OPENED_TOKEN_UPDATED; it survives activity recreation through the
     * saved state bundle.
     */
    private boolean mPendingPublishReauthorization = false;

    /**
     * With the (Context, String) constructor mActivity is null. Calls that take mActivity, such as
     * login, onCreate and the publish permission request, need an instance built from an
     * Activity.
     */
    public FacebookManager(Context context, Activity activity, String accessToken) {
        super();
        mContext = context;
        mActivity = activity;
        Resources res = mContext.getResources();
        // Pixel size used for every profile picture URL built through getProfileIconUrl(String).
        mProfileIconWidth = res.getDimensionPixelSize(R.dimen.setting_fb_icon_size);
        // Account type given to the Android Account created in loadSnAccountSync.
        mAccountType = res.getString(R.string.facebook_account_type);
        // mStatusCallback is already set here because field initializers run right after super().
        // A stored token is wrapped with the read permissions and opened as the active session at
        // once, so an instance without an Activity can send requests without the login UI.
        if (accessToken != null) {
            Session.openActiveSessionWithAccessToken(context, AccessToken.createFromExistingAccessToken(accessToken, null, null, null,
                    READ_PERMISSIONS), mStatusCallback);
        }
        mLovelyDayManager = LovelyDayManager.getInstance(context);
    }

    public FacebookManager(Context context, String accessToken) {
        this(context, null, accessToken);
    };

    public FacebookManager(Activity activity) {
        this(activity, activity, null);
    }

    public GraphUser getMe() {
        return mMe;
    }

    @Override
    public void login() {
        // A session that is neither opened nor closed, such as one created or restored by
        // onCreate, is opened in place with READ_PERMISSIONS; otherwise openActiveSession replaces
        // it with a new session and may show the login UI. Both paths report back through
        // mStatusCallback, which loads the account.
        Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(mActivity).setPermissions(
                    READ_PERMISSIONS).setCallback(mStatusCallback));
        } else {
            Session.openActiveSession(mActivity, true, mStatusCallback);
        }
    }

    @Override
    public boolean isLogin() {
        return Session.getActiveSession().isOpened();
    }

    @Override
    public void logout() {
        // An already closed session is left alone; otherwise the session is closed and its cached
        // token cleared.
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        // A session is built only when none is active: first from the saved state, else a new one.
        // A new session that has loaded a cached token (CREATED_TOKEN_LOADED) is opened right away
        // with mStatusCallback.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedState != null) {
                session = Session.restoreSession(mActivity, null, mStatusCallback, savedState);
            }
            if (session == null) {
                session = new Session(mActivity);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(mActivity).setCallback(mStatusCallback));
            }
        }
        // Restored even when a session was already active, so a permission request started before
        // the activity was recreated is still tracked.
        if (savedState != null) {
            mPendingPublishReauthorization = savedState.getBoolean(PENDING_PUBLISH_KEY, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SDK needs this result to finish the login and permission dialogs started by login or
        // requestPublishPermission.
        Session.getActiveSession().onActivityResult(mActivity, requestCode,
                resultCode, data);
    }

    @Override
    public void onStart() {
        // Paired with onStop, so mStatusCallback only hears session changes while the activity is
        // started.
        Session.getActiveSession().addCallback(mStatusCallback);
    }

    @Override
    public void onStop() {
        Session.getActiveSession().removeCallback(mStatusCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Session session = Session.getActiveSession();
        // Saved next to the session so onCreate can restore both.
        outState.putBoolean(PENDING_PUBLISH_KEY, mPendingPublishReauthorization);
        Session.saveSession(session, outState);
    }

    /**
     * On an open session it marks the app as logged in to Facebook and, while mMe is null, fetches
     * the user. loadSnAccountSync does blocking database and account work, so it runs in an
     * AsyncTask, and the login listener gets the account on the main thread in onPostExecute.
     */
    private final Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
        public void call(Session session, SessionState state, Exception exception) {
            if (LogHelper.DEBUG) Log.d(TAG, "callback=" + session + "," + state + "," + exception + "," + mPendingPublishReauthorization);
            if (session != null && session.isOpened()) {
                Preferences prefs = Preferences.getInstance(mContext);
                if (!prefs.isFacebookLogon()) {
                    prefs.setFacebookLogon(true);
                }
                // Later status changes on the same open session, such as a token update after a
                // permission grant, skip the fetch once mMe is set.
                if (mMe == null) {
                    requestMe(session, new OnMeRequestListener() {
                        public void onUserInfoFetched(final GraphUser user) {
                            mMe = user;
                            new AsyncTask<Void, Void, SnAccount>() {
                                @Override
                                protected SnAccount doInBackground(Void... params) {
                                    return loadSnAccountSync(user);
                                }

                                protected void onPostExecute(SnAccount result) {
                                    if (mOnLoginListener != null) {
                                        mOnLoginListener.onLogin(result);
                                    }
                                };
                            }.execute();
                        }

                        public void onError(FacebookRequestError error) {
                            Log.w(TAG, "facebook requestMe error:" + error.getErrorMessage(), error.getException());
                        }
                    });
                }
                // OPENED_TOKEN_UPDATED follows a granted permission request, which ends the
                // pending reauthorization.
                if (mPendingPublishReauthorization &&
                        state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                    mPendingPublishReauthorization = false;
                }
            }
        }
    };

    /**
     * Base listener for the async requests; fireResponseErrorIfNeeded calls onError only when the
     * response carries an error.
     */
    public interface OnFacebookRequestListener {
        public void onError(FacebookRequestError error);
    }

    /**
     * onUserInfoFetched and onError can both be called for one response.
     */
    public interface OnMeRequestListener extends OnFacebookRequestListener {
        public void onUserInfoFetched(GraphUser user);
    }

    public interface OnPublishPermissionListener {
        public void onResult();
    }

    /**
     * The listener always gets onUserInfoFetched first, with a user that may be null when the
     * request failed, and then onError if the response has an error.
     */
    public void requestMe(final Session session, final OnMeRequestListener listener) {
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser me, Response response) {
                if (listener != null) {
                    listener.onUserInfoFetched(me);
                }
                fireResponseErrorIfNeeded(listener, response.getError());
            }
        });
        Request.executeBatchAsync(request);
    }

    public static interface GraphEventListCallback {
        public void onCompleted(List<GraphEvent> events, Response response);
    }

    public static interface OnMyEventsRequestListener extends OnFacebookRequestListener {
        public void onEventsFetched(List<GraphEvent> events);
    }

    /**
     * Builds but does not run a GET of the user's events in the window from getEventsParameter.
     * The callback gets a null list when the response has no data array, so it has to check the
     * Response for errors itself.
     */
    public static Request newMyEventsRequest(Session session, long startTime, final GraphEventListCallback callback) {
        Bundle bundle = getEventsParameter(startTime);
        if (LogHelper.DEBUG) Log.d(TAG, "newMyEventsRequest=" + startTime + "," + bundle);
        return new Request(session, MY_EVENTS_PATH, bundle, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(typedListFromResponse(response, GraphEvent.class),
                            response);
                }
            }
        });
    }

    /**
     * Same window and fields as newMyEventsRequest, but limited to invitations the user has not
     * answered.
     */
    public static Request newMyNotRepliedEventsRequest(Session session, long startTime, final GraphEventListCallback callback) {
        return new Request(session, MY_NOT_REPLIED_EVENTS_PATH, getEventsParameter(startTime), HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(typedListFromResponse(response, GraphEvent.class),
                            response);
                }
            }
        });
    }

    public static interface OnMyFriendsRequestListener extends OnFacebookRequestListener {
        public void onFriendsFetched(List<GraphUser> friends);
    }

    /**
     * GET of the user's friends with the fields in FRIEND_PARAMETERS; the list is null when the
     * response has no data array.
     */
    public static Request newMyFriendsRequest(Session session, final Request.GraphUserListCallback callback) {
        return new Request(session, MY_FRIENDS_PATH, FRIEND_PARAMETERS, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(typedListFromResponse(response, GraphUser.class), response);
                }
            }
        });
    }

    /**
     * GET of everyone invited to the event; getRsvpStatus(GraphUser) and EventInvitedCallback read
     * an rsvp_status property from each user in the result.
     */
    public static Request newEventInvitedRequest(Session session, String eventId, final Request.GraphUserListCallback callback) {
        return new Request(session, String.format(EVENT_INVITE_PATH, eventId), null, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(typedListFromResponse(response, GraphUser.class), response);
                }
            }
        });
    }

    /**
     * The callback receives the raw response; nothing is parsed here.
     */
    public static Request newEventPictureRequest(Session session, String eventId, final Request.Callback callback) {
        return new Request(session, String.format(EVENT_PICTURE_PATH, eventId), null, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    /**
     * Sends the FQL text as the "q" parameter of a GET to /fql; the callback is passed through
     * unchanged, so it receives the raw response.
     */
    public static Request newFQLRequest(Session session, final String query, final Request.Callback callback) {
        Bundle params = new Bundle();
        params.putString("q", query);
        return new Request(session, FQL_PATH, params, HttpMethod.GET, callback);
    }

    /**
     * For eventId "123" the query ends "eid =123" and asks for the inviter, inviter_type and
     * rsvp_status of the current user in that event.
     */
    public static Request newInviterRequest(Session session, final String eventId, final Request.Callback callback) {
        return newFQLRequest(session,
                INVITER_QUERY + eventId, callback);
    }

    /**
     * The path is "/" plus the id, e.g. "/42"; the callback gets the response body as a GraphUser,
     * or null if the SDK has no body to convert.
     */
    public static Request newUserRequest(Session session, String userId, final Request.GraphUserCallback callback) {
        return new Request(session, USER_PATH + userId, null, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response); 
                }
            }
        });
    }

    /**
     * Runs one newUserRequest in the background and returns at once.
     */
    public static void requestUser(Session session, String userId, Request.GraphUserCallback callback) {
        Request.executeBatchAsync(newUserRequest(session, userId, callback));
    }

    /**
     * Returns at once; the callback sees the raw FQL response.
     */
    public void requestFQL(Session session, final String query, final Request.Callback callback) {
        Request.executeBatchAsync(newFQLRequest(session, query, callback));
    }

    /**
     * True when every element of subset is in superset; an empty subset gives true.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * performRetry reads the code of every result, so perform must never return null.
     */
    public static interface Retry {
        public SnManager.ResponseError perform();
    }

    /**
     * Blocks the caller for up to three attempts; every code other than OK, including
     * IllegalParameter and NoPermission, is tried again.
     */
    public SnManager.ResponseError publishEventRsvpSync(final String eventId, final RSVP rsvp) {
        return performRetry(new Retry() {
            @Override
            public SnManager.ResponseError perform() {
                return publishEventRsvp(eventId, rsvp);
            }
        });
    }

    /**
     * Checks run in order: parameters, publish permission, open session. Only a server-accepted
     * reply updates the local row.
     */
    private SnManager.ResponseError publishEventRsvp(String eventId, RSVP rsvp) {
        SnManager.ResponseError e = null;
        if (!TextUtils.isEmpty(eventId) && rsvp != null) {
            if (checkPublishPermission()) {
                Session session = Session.getActiveSession();
                if (session != null && session.isOpened()) {
                    // e.g. event "123" with RSVP.Attending posts to "/123/attending" with no body.
                    Request request = new Request(session, String.format(EVENT_RSVP_PATH, eventId,
                            toRsvpStatus(rsvp)), null, HttpMethod.POST, null);
                    Response response = Request.executeAndWait(request);
                    if (LogHelper.DEBUG) {
                        Log.d(TAG, "publishEventRsvp response=" + response);
                    }
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Log.w(TAG, "rsvp error:" + eventId + "," + rsvp + ","
                                + error.getErrorMessage(), error.getException());
                        e = new ResponseError(ErrorCode.ServerError,
                                error.getErrorMessage(), error.getException().toString(),
                                eventId);
                    } else {
                        // The local row is found by its Graph event id rather than its row id; it
                        // gets the new RSVP and is marked read.
                        ContentValues cv = new ContentValues();
                        cv.put(Event.RSVP_STATUS, rsvp.toString());
                        cv.put(Event.READ, 1);
                        mContext.getContentResolver().update(Event.CONTENT_URI, cv, Event.SELECTION_BY_EVENT_ID,
                                new String[] { eventId });
                        e = new ResponseError(ErrorCode.OK, null, null, eventId);
                    }
                } else {
                    e = new ResponseError(ErrorCode.NoSession,
                            "session is no open", null, eventId);
                }
            } else {
                e = new ResponseError(ErrorCode.NoPermission,
                        "need to request publish permission", null, null);
            }
        } else {
            e = new ResponseError(ErrorCode.IllegalParameter,
                    "eventId is empty or RSVP is empty", null, eventId);
        }
        return e;
    }

    /**
     * source is sent as the uploaded image bytes and friends are the Graph user ids to tag.
     */
    public SnManager.ResponseError publishPostPhotosSync(final byte[] source, final String msg, final String[] friends) {
        return performRetry(new Retry() {
            @Override
            public SnManager.ResponseError perform() {
                return publishPostPhotos(source, msg, friends);
            }
        });
    }

    /**
     * No parameter checks run here; the checks are publish permission, then an open session.
     */
    private SnManager.ResponseError publishPostPhotos(byte[] source, String msg, String[] friends) {
        SnManager.ResponseError e = null;
        if (checkPublishPermission()) {
            Session session = Session.getActiveSession();
            if (session != null && session.isOpened()) {
                Bundle publishBundle = new Bundle();
                publishBundle.putByteArray(BUNDLE_SOURCE, source);
                publishBundle.putString(BUNDLE_MESSAGE, msg);
                // e.g. friends {"1", "2"} becomes [{"tag_uid":"1"},{"tag_uid":"2"}].
                JSONArray array = new JSONArray();
                try {
                    for (String friend : friends) {
                        JSONObject obj = new JSONObject();
                        obj.put("tag_uid", friend);
                        array.put(obj);
                    }
                } catch (JSONException ex) {
                    // ignore it
                }
                // An empty friends array still sends tags as "[]".
                publishBundle.putString(BUNDLE_TAGS, array.toString());
                Request request = new Request(session, MY_PHOTOS_PATH, publishBundle, HttpMethod.POST, null);
                Response response = Request.executeAndWait(request);
                if (LogHelper.DEBUG) Log.d(TAG, "post photos response=" + response);
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Log.w(TAG, "post photos error:" + publishBundle + ","
                            + error.getErrorMessage(), error.getException());
                    e = new SnManager.ResponseError(ErrorCode.ServerError,
                            error.getErrorMessage(), error.getException().toString(), null);
                } else {
                    e = new SnManager.ResponseError(ErrorCode.OK, null, null, null);
                }
            } else {
                e = new SnManager.ResponseError(ErrorCode.NoSession,
                        "session is no open", null, null);
            }
        } else {
            e = new SnManager.ResponseError(ErrorCode.NoPermission,
                    "need to request publish permission", null, null);
        }
        return e;
    }

    /**
     * False whenever no open session exists, whatever was granted before.
     */
    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            List<String> permissions = session.getPermissions();
            return isSubsetOf(WRITE_PERMISSIONS, permissions);
        }
        return false;
    }

    /**
     * Does nothing when the session is not open or already has every write permission. The pending
     * flag is set before the request is sent, and the dialog needs mActivity, so this needs an
     * instance created with an Activity.
     */
    private void requestPublishPermission() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            List<String> permissions = session.getPermissions();
            if (!isSubsetOf(WRITE_PERMISSIONS, permissions)) {
                mPendingPublishReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                        mActivity, WRITE_PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
            }
        }
    }

    /**
     * Returns true when logged out, leaving the NoSession answer to the caller's session check.
     * When logged in without all write permissions it starts a request and returns false, so the
     * first attempt fails with NoPermission; performRetry's later attempts can succeed once the
     * grant has arrived.
     */
    public boolean checkPublishPermission() {
        // only request if it is login
        if (isLogin() && !hasPublishPermission()) {
            // A failure to start the request is only logged; the method still returns false.
            try {
                requestPublishPermission();
            } catch (UnsupportedOperationException e) {
                Log.w(TAG, "request FB publish permission failed", e);
            }
            // permission has just been requested, so report failure for now
            return false;
        }
        return true;
    }

    /**
     * Calls the task up to MAX_TRIES times and stops at the first OK. It sleeps 200 ms after each
     * failure, the last included, and returns the final result, e.g. ServerError, ServerError, OK
     * returns OK after two pauses.
     */
    private SnManager.ResponseError performRetry(Retry retryTask) {
        SnManager.ResponseError error = null;
        for (int i = 0; i < MAX_TRIES; i++) {
            error = retryTask.perform();
            if (error.code == ErrorCode.OK) {
                break;
            }
            Log.i(TAG, "publishEventCreateSync fails, retries= " + i + ", error=" + error);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        return error;
    }

    /**
     * orgEvent is the copy last published, used to send only changed fields, or null for a new
     * event; guests are Graph user ids to invite.
     */
    public SnManager.ResponseError publishEventCreateSync(final Event event, final Event orgEvent, final String[] guests) {
        return performRetry(new Retry() {

            @Override
            public SnManager.ResponseError perform() {
                return publishEventCreate(event, orgEvent, guests);
            }
        });
    }

    /**
     * A blank mEventId means the event has never been published, so it is created under
     * /me/events; otherwise the Graph event with that id is edited in place.
     */
    private SnManager.ResponseError publishEventCreate(Event event, Event orgEvent, String[] guests) {
        SnManager.ResponseError respError = null;
        if (event == null) {
            respError = new ResponseError(ErrorCode.IllegalParameter,
                    "event is empty", null, event);
        } else if (!checkPublishPermission()) {
            respError = new ResponseError(ErrorCode.NoPermission,
                    "need to request publish permission", null, null);
        } else {
            Session session = Session.getActiveSession();
            if (session != null && session.isOpened()) {
                if (mLovelyDayManager.getAccount() == null) {
                    // fetch the lovelyday account if it is not loaded yet
                    mLovelyDayManager.getAccountSync(true);
                }
                // A picture is uploaded only when a new event has an icon or an edited event's
                // icon path differs from orgEvent's; the same path on both means no upload.
                String pic = null;
                if ((orgEvent == null && event.mIconPath != null)
                        || (orgEvent != null && !StringUtils.equals(orgEvent.mIconPath,
                                event.mIconPath))) {
                    pic = event.mIconPath;
                }
                // With orgEvent set the bundle holds only the changed fields and can be empty.
                Bundle eventBundle = FacebookManager.toBundle(event, orgEvent);
                String eventId = event.mEventId;
                List<Request> subReqs = new ArrayList<Request>();
                if (TextUtils.isEmpty(eventId)) {
                    Request request = new Request(session, MY_EVENTS_PATH, eventBundle,
                            HttpMethod.POST, null);
                    Response response = Request.executeAndWait(request);
                    if (LogHelper.DEBUG) {
                        Log.d(TAG, "publishEventCreateSync response=" + response);
                    }
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Log.w(TAG, "event creation error:" + eventBundle + "," + error.getErrorMessage(), error.getException());
                        respError = new SnManager.ResponseError(SnManager.ErrorCode.ServerError, error.getErrorMessage(), error.getException().toString(), event);
                    } else {
                        // The new Graph id is written both to the local row, found by its local
                        // id, and to the event object before createFbEvent, so both refer to the
                        // same Graph event.
                        String id = (String) response.getGraphObject().getProperty("id");
                        if (!TextUtils.isEmpty(id)) {
                            ContentValues cv = new ContentValues();
                            cv.put(Event.EVENT_ID, id);
                            Event.update(mContext, Event.CONTENT_URI, event.mId, cv);
                            // Update eventId of lovelyday event
                            event.mEventId = id;
                            mLovelyDayManager.createFbEvent(event, null);
                            // Picture and invite requests need the Graph id, so they are queued
                            // only after creation returned one.
                            if (!TextUtils.isEmpty(pic)) {
                                subReqs.add(newPublishEventPictureRequest(session, id, pic));
                            }
                            if (guests != null && guests.length > 0) {
                                subReqs.add(newPublishEventInviteRequest(session, id, guests));
                            }
                        }
                    }
                } else {
                    // An empty bundle means no event field changed; the edit POST is skipped, but
                    // the picture and invites can still be sent.
                    if (!eventBundle.isEmpty()) {
                        Request request = new Request(session, "/" + eventId, eventBundle,
                                HttpMethod.POST, null);
                        Response response = Request.executeAndWait(request);
                        if (LogHelper.DEBUG) {
                            Log.d(TAG, "publishEventCreateSync edit response=" + response);
                        }
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.w(TAG, "event update error:" + eventBundle + ","
                                    + error.getErrorMessage(), error.getException());
                            respError = new SnManager.ResponseError(SnManager.ErrorCode.ServerError, error.getErrorMessage(), error.getException().toString(), event);
                        }
                    }
                    if (respError == null) {
                        if (!TextUtils.isEmpty(pic)) {
                            subReqs.add(newPublishEventPictureRequest(session, eventId, pic));
                        }
                        if (guests != null && guests.length > 0) {
                            subReqs.add(newPublishEventInviteRequest(session, eventId, guests));
                        }
                    }
                }
                // The queued follow-up requests run as one blocking batch. Their callbacks only
                // log or show their errors, so they do not change the returned code: OK can come
                // back even when the picture upload failed.
                if (!subReqs.isEmpty()) {
                    Request.executeBatchAndWait(subReqs);
                }
                if (respError == null) {
                    respError = new ResponseError(ErrorCode.OK, null, null, event);
                }
            } else {
                respError = new ResponseError(ErrorCode.NoSession,
                        "session is no open", null, event);
            }
        }
        return respError;
    }

    /**
     * Callers can be on a background thread, so the toast is posted to the main thread.
     */
    public void showError(final FacebookRequestError error) {
        MainThreadUtils.post(new Runnable() {
            public void run() {
                Toast.makeText(mContext,
                        error.getErrorMessage() + ":" + error.getException(), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Blocks for up to three attempts.
     */
    public SnManager.ResponseError publishEventDeleteSync(final String eventId) {
        return performRetry(new Retry() {

            @Override
            public SnManager.ResponseError perform() {
                return publishEventDelete(eventId);
            }
        });
    }

    /**
     * Sends DELETE "/{eventId}"; only the server result is reported, and no local row is touched
     * here.
     */
    private SnManager.ResponseError publishEventDelete(String eventId) {
        SnManager.ResponseError e = null;
        if (TextUtils.isEmpty(eventId)) {
            e = new ResponseError(ErrorCode.IllegalParameter,
                    "eventId is empty", null, eventId);
        } else if (!checkPublishPermission()) {
            e = new ResponseError(ErrorCode.NoPermission,
                    "need to request publish permission", null, null);
        } else {
            Session session = Session.getActiveSession();
            if (session != null && session.isOpened()) {
                Request request = new Request(session, "/" + eventId, null, HttpMethod.DELETE,
                        null);
                Response response = Request.executeAndWait(request);
                if (LogHelper.DEBUG) {
                    Log.d(TAG, "delete event response=" + response);
                }
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Log.w(TAG, "delete event error:" + eventId + ","
                            + error.getErrorMessage(), error.getException());
                    e = new SnManager.ResponseError(SnManager.ErrorCode.ServerError, error.getErrorMessage(), error.getException().toString(), eventId);
                } else {
                    e = new ResponseError(ErrorCode.OK, null, null, eventId);
                }
            } else {
                e = new ResponseError(ErrorCode.NoSession,
                        "session is no open", null, eventId);
            }
        }
        return e;
    }

    /**
     * wrapPrivacy sends these names upper-cased, so renaming a constant changes the value sent to
     * the server.
     */
    public static enum Privacy {
        Everyone, AllFriends, FriendsOfFriends, Custom, Self
    }

    /**
     * Blocks for up to three attempts.
     */
    public SnManager.ResponseError publishMyFeedSync(final String message, final Privacy privacy) {
        return performRetry(new Retry() {

            @Override
            public SnManager.ResponseError perform() {
                return publishMyFeed(message, privacy);
            }
        });
    }

    /**
     * An empty message or a null privacy is rejected before permission is checked.
     */
    private SnManager.ResponseError publishMyFeed(String message, Privacy privacy) {
        SnManager.ResponseError e = null;
        if (TextUtils.isEmpty(message) || privacy == null) {
            e = new ResponseError(ErrorCode.IllegalParameter,
                    "message is empty or private is empty", null, null);
        } else if (!checkPublishPermission()) {
            e = new ResponseError(ErrorCode.NoPermission,
                    "need to request publish permission", null, null);
        } else {
            Session session = Session.getActiveSession();
            if (session != null && session.isOpened()) {
                Bundle params = new Bundle();
                params.putString(BUNDLE_MESSAGE, message);
                params.putString("privacy",  wrapPrivacy(privacy));
                // The callback does nothing; the outcome is read from the Response returned by
                // executeAndWait.
                Request request = new Request(session, MY_FEED_PATH, params, HttpMethod.POST, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                    }
                });
                Response response = Request.executeAndWait(request);
                if (LogHelper.DEBUG) {
                    Log.d(TAG, "post to feed response=" + response);
                }
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Log.w(TAG, "post to feed error:" + message + ","
                            + privacy + "," + error.getErrorMessage(), error.getException());
                    e = new SnManager.ResponseError(SnManager.ErrorCode.ServerError, error.getErrorMessage(), error.getException().toString(), null);
                } else {
                    e = new ResponseError(ErrorCode.OK, null, null, null);
                }
            } else {
                e = new ResponseError(ErrorCode.NoSession,
                        "session is no open", null, null);
            }
        }
        return e;
    }

    /**
     * e.g. AllFriends gives {"value":"ALLFRIENDS"}; a JSONException leaves the object empty,
     * giving "{}".
     */
    private String wrapPrivacy(Privacy privacy) {
        // {"value": "EVERYONE"} and the like
        JSONObject obj = new JSONObject();
        try {
            obj.put("value", privacy.name().toUpperCase());
        } catch (JSONException e) {
        }
        return obj.toString();
    }

    /**
     * Builds a POST that sends the ids, joined by StringUtils.join, as the users parameter. On
     * success the callback records that a group invite was sent and then re-reads the invited
     * list, blocking inside the callback, and stores it through EventInvitedCallback. On failure
     * the error is shown as a toast.
     */
    public Request newPublishEventInviteRequest(Session session, final String eventId, final String[] guests) {
        final Bundle params = new Bundle();
        params.putString("users", StringUtils.join(Arrays.asList(guests)));
        return new Request(session,
                String.format(EVENT_INVITE_PATH, eventId), params, HttpMethod.POST,
                new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        if (LogHelper.DEBUG) {
                            Log.d(TAG, "invite guests response=" + response);
                        }
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.w(TAG, "invite guests error:" + eventId	+ "," + params + ","
                                    + error.getErrorMessage(), error.getException());
                            FacebookManager.this.showError(error);
                        } else {
                            Preferences prefs = Preferences.getInstance(mContext);
                            if (!prefs.hasGroupInvite()) {
                                prefs.setHasGroupInvite(true);
                            }
                            // Refresh the guest list of the event
                            Event event = Event.restoreWithEventId(mContext, eventId);
                            // Reuses the session this request was built with, so the refresh runs
                            // under the same login.
                            Request.executeBatchAndWait(newEventInvitedRequest(session, eventId, new EventInvitedCallback(mContext, event)));
                        }
                    }
                });
    }

    /**
     * Reconciles the local Attendee rows of one event with the invited list from the server,
     * matching by Graph user id. Matches are updated only when name or RSVP changed, unknown users
     * are inserted, and local rows missing remotely are deleted. For example, local A and B
     * against remote B and C updates B if needed, inserts C, deletes A and sets the invite count
     * to 2.
     */
    public static class EventInvitedCallback implements Request.GraphUserListCallback {
        private final Event event;
        private final Context context;

        public EventInvitedCallback(Context context, Event event) {
            super();
            this.event = event;
            this.context = context;
        }

        @Override
        public void onCompleted(List<GraphUser> users, Response response) {
            // A failed response or one without a data array leaves the database unchanged and is
            // only logged.
            if (users != null && response.getError() == null) {
                // get guests from db
                Map<String, Attendee> map = new HashMap<String, Attendee>();
                // Attendees are stored against the local event row id, not the Graph id.
                Cursor c = context.getContentResolver().query(Attendee.CONTENT_URI, Attendee.PROJECTION, Attendee.EVENT_ID_SELECTION, new String[] { Long
                        .toString(event.mId) }, null);
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            Attendee attendee = new Attendee(c);
                            // Arrange in hash map
                            map.put(attendee.mUserId, attendee);
                        }
                    } finally {
                        c.close();
                    }
                }
                // Same icon size the FacebookManager instances use, read here because this class
                // has no manager instance.
                int iconWidth = context.getResources().getDimensionPixelSize(R.dimen.setting_fb_icon_size);
                boolean readUpdated = false;
                for (GraphUser user : users) {
                    if (map.containsKey(user.getId())) {
                        // compare the changes
                        Attendee attendee = map.get(user.getId());
                        ContentValues cv = FacebookManager.diff(user, attendee);
                        if (cv != null) {
                            cv.put(Attendee.LAST_UPDATED, System.currentTimeMillis());
                            attendee.update(context, cv);
                            readUpdated = true;
                        }
                        // mark it handled
                        map.remove(user.getId());
                    } else {
                        // insert the new user
                        Attendee attendee = new Attendee();
                        attendee.mUserId = user.getId();
                        attendee.mDisplayName = user.getName();
                        attendee.mProfileIcon = FacebookManager.getProfileIconUrl(
                                user.getId(), iconWidth);
                        attendee.mSource = Source.Facebook;
                        attendee.mEventId = event.mId;
                        attendee.mRsvp = FacebookManager.getRsvpStatus(user);
                        attendee.mLastUpdated = System.currentTimeMillis();
                        attendee.save(context);
                        readUpdated = true;
                    }
                }
                if (!map.isEmpty()) {
                    // deleted remote users
                    for (Attendee a : map.values()) {
                        a.delete(context);
                        readUpdated = true;
                    }
                }
                // The row is written when the count changed or any attendee changed; a hosted
                // event with changed attendees is also marked unread, e.g. one guest declining
                // sets READ to 0 for the host.
                if (event.mInviteCount != users.size() || readUpdated) {
                    event.mInviteCount = users.size();
                    ContentValues cv = new ContentValues();
                    cv.put(Event.INVITE_COUNT, users.size());
                    if (readUpdated && event.mHosted) {
                        cv.put(Event.READ, 0);
                    }
                    event.update(context, cv);
                }
            } else {
                FacebookRequestError error = response.getError();
                Log.w(TAG, "event invite error=" + error, error != null ? error.getException() : null);
            }
        }
    }

    /**
     * Blocks for up to three attempts.
     */
    public SnManager.ResponseError publishEventInviteSync(final String eventId, final String[] guests) {
        return performRetry(new Retry() {

            @Override
            public SnManager.ResponseError perform() {
                return publishEventInvite(eventId, guests);
            }
        });
    }

    private SnManager.ResponseError publishEventInvite(String eventId, String[] guests) {
        SnManager.ResponseError e = null;
        // Only a null eventId is rejected here, so an empty string reaches the request.
        if (eventId == null || guests == null || guests.length == 0) {
            e = new ResponseError(ErrorCode.IllegalParameter,
                    "eventId is empty or guests are empty", null, eventId);
        } else if (!checkPublishPermission()) {
            e = new ResponseError(ErrorCode.NoPermission,
                    "need to request publish permission", null, null);
        } else {
            Session session = Session.getActiveSession();
            if (session != null && session.isOpened()) {
                // Runs the same request that newPublishEventInviteRequest builds, so its callback
                // also sets the invite preference and refreshes the attendee list.
                Response response = Request.executeAndWait(newPublishEventInviteRequest(session, eventId, guests));
                FacebookRequestError error = response.getError();
                if (error != null) {
                    e = new SnManager.ResponseError(SnManager.ErrorCode.ServerError, error.getErrorMessage(), error.getException().toString(), eventId);
                } else {
                    e =  new ResponseError(ErrorCode.OK, null, null, eventId);
                }
            } else {
                e = new ResponseError(ErrorCode.NoSession,
                        "session is no open", null, eventId);
            }
        }
        return e;
    }

    /**
     * The image bytes are read through AssetsManager when the request is built, not when it runs;
     * upload errors are only logged.
     */
    public Request newPublishEventPictureRequest(Session session, String eventId, String pic) {
        final Bundle params = new Bundle();
        byte[] data = AssetsManager.getInstance().getImageData(pic);
        params.putByteArray(BUNDLE_SOURCE, data);
        return new Request(session,
                String.format(EVENT_PICTURE_PATH, eventId), params, HttpMethod.POST,
                new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        if (LogHelper.DEBUG) {
                            Log.d(TAG, "upload pic response=" + response);
                        }
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.w(TAG, "upload event picture error:" + pic + "," + error.getErrorMessage(), error.getException());
                        }
                    }
                });
    }

    /**
     * With orgEvent null every field is included, plus privacy_type SECRET; otherwise only the
     * fields that differ are included, e.g. a changed description alone yields just "description".
     * Start and end are sent together whenever all-day, start or end changed.
     */
    public static synchronized Bundle toBundle(Event event, Event orgEvent) {
        Bundle params = new Bundle();
        if (orgEvent == null || !StringUtils.equals(event.mTitle, orgEvent.mTitle)) {
            params.putString("name", event.mTitle);
        }
        if (orgEvent == null || event.mAllDay != orgEvent.mAllDay
                || event.mStartTime != orgEvent.mStartTime
                || event.mEndTime != orgEvent.mEndTime) {
            Calendar scal = CalendarUtils.getCalendar(event.mStartTime);
            Calendar ecal = CalendarUtils.getCalendar(event.mEndTime);
            // An all-day event that starts and ends on the same day is sent as a date only,
            // without end_time; every other event sends both times in the full pattern with a
            // numeric zone offset.
            if (event.mAllDay && CalendarUtils.isSameDay(scal, ecal)) {
                params.putString("start_time", sDateFormat.format(scal.getTime()));
                params.putBoolean("is_date_only", true);
            } else {
                params.putString("start_time", sTimeFormat.format(scal.getTime()));
                params.putString("end_time", sTimeFormat.format(ecal.getTime()));
                params.putBoolean("is_date_only", false);
            }
        }
        if (orgEvent == null || !StringUtils.equals(event.mDesc, orgEvent.mDesc)) {
            params.putString("description", event.mDesc);
        }
        if (orgEvent == null) {
            params.putString("privacy_type", "SECRET");
        }
        return params;
    }

    // Covers the month of startTime (or now) over a 42-day window
    public static Bundle getEventsParameter(long startTime) {
        // A startTime of zero or less leaves the calendar at the current time.
        Calendar cal = Calendar.getInstance();
        if (startTime > 0) {
            cal.setTimeInMillis(startTime);
        }
        cal = CalendarUtils.getMonthCalendar(cal, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
        // since and until are sent in Unix seconds, so the milliseconds are divided by 1000, e.g.
        // 90,000 ms becomes 90.
        long since = cal.getTimeInMillis() / 1000;
        cal.add(Calendar.DAY_OF_MONTH, CalendarUtils.MONTH_DAYS);
        long until = cal.getTimeInMillis() / 1000;
        Bundle bundle = new Bundle();
        bundle.putLong("since", since);
        bundle.putLong("until", until);
        // These are the properties that diff(GraphEvent, Event, String) and getCoverPath read.
        bundle.putString("fields", "description,cover,owner,is_date_only,location,name,start_time,end_time,rsvp_status");
        return bundle;
    }

    // Not thread-safe: used only in the synchronized toBundle and parseTime.
    private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    static {
        Settings.setPlatformCompatibilityEnabled(true);
    }

    /**
     * Compares name, gender and birthday only. Gender and birthday go through getGender and
     * parseBirthday, as in loadSnAccountSync, so an unchanged profile adds no entry; a missing
     * birthday becomes 0.
     */
    public static ContentValues diff(GraphUser user, Friend friend) {
        EntityDiff diff = new EntityDiff();
        if (!StringUtils.equals(user.getName(), friend.mDisplayName)) {
            diff.put(Friend.DISPLAY_NAME, user.getName());
        }
        Gender gender = getGender((String) user.getProperty("gender"));
        if (gender != friend.mGender) {
            diff.put(Friend.GENDER, gender.name());
        }
        int bday = parseBirthday(user.getBirthday());
        if (bday != friend.mBirthday) {
            diff.put(Friend.BIRTHDAY, bday);
        }
        return diff.get();
    }

    /**
     * Builds the columns to update on a stored event from a fetched Graph event. A missing or
     * empty cover never clears the stored icon path, times are parsed according to is_date_only,
     * and an event stored with another source is switched to Facebook.
     */
    public static ContentValues diff(GraphEvent event, Event old, String userId) {
        EntityDiff diff = new EntityDiff();
        if (!StringUtils.equals(event.getName(), old.mTitle)) {
            diff.put(Event.TITLE, event.getName());
        }
        String coverPath = getCoverPath(event);
        if (!StringUtils.equals(coverPath, old.mIconPath) && !TextUtils.isEmpty(coverPath)) {
            diff.put(Event.ICON_PATH, coverPath);
        }
        boolean allDay = (Boolean) event.getProperty("is_date_only");
        if (allDay != old.mAllDay) {
            diff.put(Event.ALL_DAY, allDay ? 1 : 0);
        }
        // A missing or unparseable time becomes 0, so an event with no end_time is compared
        // against a stored end time of 0.
        long startTime = parseTime(event.getStartTime(), allDay);
        if (startTime != old.mStartTime) {
            diff.put(Event.START_TIME, startTime);
        }
        long endTime = parseTime(event.getEndTime(), allDay );
        if (endTime != old.mEndTime) {
            diff.put(Event.END_TIME, endTime);
        }
        String desc = (String) event.getProperty("description");
        if (!StringUtils.equals(desc, old.mDesc)) {
            diff.put(Event.DESC, desc);
        }
        RSVP rsvp = getRsvpStatus(event);
        if (!StringUtils.equals(rsvp, old.mRsvp)) {
            diff.put(Event.RSVP_STATUS, rsvp == null ? null : rsvp.toString());
        }
        if (old.mSource != Source.Facebook) {
            diff.put(Event.SOURCE, Source.Facebook.name());
        }
        return diff.get();
    }

    /**
     * optString returns "" when the cover has no source, and diff treats that like no cover.
     */
    public static String getCoverPath(GraphEvent event) {
        JSONObject cover = (JSONObject) event.getProperty("cover");
        if (cover != null) {
            return cover.optString("source");
        }
        return null;
    }

    /**
     * A 10-character string (the yyyy-MM-dd form) is parsed as a date even when allDay is false.
     * Date-only values are read in the device's default time zone, full times in their own offset.
     * Null or unparseable input gives 0, the latter with a warning.
     */
    public static synchronized long parseTime(String time, boolean allDay) {
        long t = 0;
        if (time != null) {
            try {
                if (allDay || time.length() == 10) {
                    Date date = sDateFormat.parse(time);
                    t = date.getTime();
                } else {
                    Date date = sTimeFormat.parse(time);
                    t = date.getTime();
                }
            } catch (ParseException e) {
                Log.w(TAG, "parse time error:" + time, e);
            }
        }
        return t;
    }

    public static RSVP getRsvpStatus(GraphEvent event) {
        return getRsvpStatus((String) event.getProperty("rsvp_status"));
    }

    public static RSVP getRsvpStatus(GraphUser user) {
        return getRsvpStatus((String) user.getProperty("rsvp_status"));
    }

    /**
     * Maps Graph RSVP strings to RSVP; "unsure" is the server's name for Maybe, and any other
     * string, or null, gives null.
     */
    public static RSVP getRsvpStatus(String rsvp) {
        if (rsvp != null) {
            if ("attending".equals(rsvp)) {
                return RSVP.Attending;
            } else if ("declined".equals(rsvp)) {
                return RSVP.Declined;
            } else if ("unsure".equals(rsvp)) {
                return RSVP.Maybe;
            } else if ("not_replied".equals(rsvp)) {
                return RSVP.NotReplied;
            }
        } 
        return null;
    }

    /**
     * Inverse of getRsvpStatus(String), used for the RSVP POST path; null or an unmapped value
     * gives null.
     */
    public static String toRsvpStatus(RSVP rsvp) {
        if (rsvp != null) {
            switch (rsvp) {
            case Attending:
                return "attending";
            case Declined:
                return "declined";
            case Maybe:
                return "unsure";
            case NotReplied:
                return "not_replied";
            default:
                break;
            }
        }
        return null;
    }

    /**
     * Only name and RSVP are compared; the profile icon of an existing attendee is not refreshed
     * here.
     */
    public static ContentValues diff(GraphUser user, Attendee old) {
        EntityDiff diff = new EntityDiff();
        if (!StringUtils.equals(user.getName(), old.mDisplayName)) {
            diff.put(Attendee.DISPLAY_NAME, user.getName());
        }
        RSVP rsvp = getRsvpStatus(user);
        if (!StringUtils.equals(rsvp, old.mRsvp)) {
            diff.put(Attendee.RSVP_STATUS, rsvp == null ? null : rsvp.toString());
        }
        return diff.get();
    }

    /**
     * As in requestMe, the listener gets the list, which may be null, before any onError.
     */
    public void requestMyFriends(Session session, final OnMyFriendsRequestListener listener) {
        Request request = newMyFriendsRequest(session, new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
                if (listener != null) {
                    listener.onFriendsFetched(users);
                }
                fireResponseErrorIfNeeded(listener, response.getError());
            }
        });
        Request.executeBatchAsync(request);
    }

    /**
     * Runs with executeAsync. The listener gets the events, null when the response has no data
     * array, followed by onError if the response failed.
     */
    public void requestMyEvents(Session session, long startTime, final OnMyEventsRequestListener listener) {
        newMyEventsRequest(session, startTime, new GraphEventListCallback() {
            @Override
            public void onCompleted(List<GraphEvent> events, Response response) {
                if (listener != null) {
                    listener.onEventsFetched(events);
                }
                fireResponseErrorIfNeeded(listener, response.getError());
            }
        }).executeAsync();
    }

    private void fireResponseErrorIfNeeded(OnFacebookRequestListener listener, FacebookRequestError error) {
        if (error != null && listener != null) {
            listener.onError(error);
        }
    }

    /**
     * Reads the response as a paged result and casts its data array to the requested Graph type;
     * returns null when there is no body or no data array.
     */
    private static <T extends GraphObject> List<T> typedListFromResponse(Response response, Class<T> clazz) {
        GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
        if (multiResult != null) {
            GraphObjectList<GraphObject> data = multiResult.getData();
            if (data != null) {
                return data.castToListOf(clazz);
            }
        }
        return null;
    }

    @Override
    public Source getSourceType() {
        return Source.Facebook;
    }

    @Override
    public String getProfileIconUrl(String userId) {
        // A null userId stands for the signed-in user once mMe is known; the picture is square at
        // mProfileIconWidth.
        if (userId == null && mMe != null) {
            userId = mMe.getId();
        }
        return getProfileIconUrl(userId, mProfileIconWidth);
    }

    /**
     * Returns null for a null id or when the SDK cannot build the URL.
     */
    public static String getProfileIconUrl(String userId, int size) {
        if (userId != null) {
            try {
                URI uri = ImageRequest.getProfilePictureUrl(userId, size, size);
                return uri.toString();
            } catch (URISyntaxException e) {
            }
        }
        return null;
    }

    /**
     * Anything other than "male" or "female", including null, maps to Gender.Unknown, so the
     * result is never null.
     */
    public static Gender getGender(String gender) {
        return "male".equals(gender) ? Gender.Male : "female".equals(gender) ? Gender.Female : Gender.Unknown;
    }
    /**
     * Only MM/DD and MM/DD/YYYY forms count, and the year is dropped: "07/15/1990" splits into
     * three tokens and gives getDateSignature(0, 7, 15). Any other token count, an empty string or
     * a non-numeric part gives 0, the last with a warning.
     */
    public static int parseBirthday(String birthday) {
        int bday = 0;
        if (!TextUtils.isEmpty(birthday)) {
            String[] tokens = birthday.split("/");
            try {
                switch (tokens.length) {
                case 2:
                case 3:
                    bday = CalendarUtils.getDateSignature(0, Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]));
                    break;
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "incorrect birthday format=" + birthday, e);
            }
        }
        return bday;
    }

    // Load the stored account of the user, creating and syncing it if it is not stored yet
    public SnAccount loadSnAccountSync(GraphUser user) {
        // Does blocking database and account work, so the callers run it in an AsyncTask, and it
        // needs an active session for the token. A stored account is reused unchanged, but in both
        // cases it becomes mSnAccount and gets the current access token.
        SnAccount account = null;
        if (user != null) {
            account = SnAccount.restoreWithUserId(mContext, user.getId());
            if (account == null) {
                account = new SnAccount();
                account.mUserId = user.getId();
                account.mUserName = user.getUsername();
                account.mDisplayName = user.getName();
                account.mEmail = (String) user.getProperty("email");
                account.mGender = getGender((String) user.getProperty("gender"));
                account.mProfileIcon = getProfileIconUrl(user.getId());
                account.mSource = Source.Facebook;
                account.mBirthday = parseBirthday(user.getBirthday());
                account.save(mContext);
                // Registers the new account with the system under its unique id and the type from
                // resources, passing the session token, then reports it to LovelyDayManager.
                syncAccount(mContext, new Account(account.getUniqueId(), mAccountType), Session.getActiveSession().getAccessToken());

                LovelyDayManager.getInstance(mContext).updateSNAccountSync(account, null);
            }
            mSnAccount = account;
            SnManager.updateAccessTokenSync(mContext, account, Session.getActiveSession().getAccessToken());
        }
        return account;
    }

    @Override
    public SnAccount getSnAccount() {
        // Falls back to the stored Facebook account when no login has loaded one yet; the result
        // can still be null.
        if (mSnAccount == null) {
            mSnAccount = SnAccount.restoreWithSource(mContext, getSourceType());
        }
        return mSnAccount;
    }

    @Override
    public String getAccessToken() {
        Session session = Session.getActiveSession();
        return session != null ? session.getAccessToken() : null;
    }

    /**
     * The list comes from Arrays.asList, so it is fixed-size and callers cannot add to it.
     */
    public static List<String> getPermissions() {
        return READ_PERMISSIONS;
    }

    @Override
    public void reloadSnAccount(final SnManager.OnLoginListener listener) {
        // With mMe known the account is reloaded in the background and handed to listener.
        // Otherwise, when the network is up, login starts, and the account arrives later through
        // the login listener that mStatusCallback calls, not through this listener; offline
        // nothing happens.
        if (mMe != null) {
            new AsyncTask<Void, Void, SnAccount>() {
                protected SnAccount doInBackground(Void... params) {
                    return loadSnAccountSync(mMe);
                }

                protected void onPostExecute(SnAccount result) {
                    if (listener != null) {
                        listener.onLogin(result);
                    }
                };
            }.execute();
        } else {
            if (NetworkUtils.isNetworkAvailable(mContext, false)) {
                // login will load account when it is available
                login();
            }
        }
    }
}
