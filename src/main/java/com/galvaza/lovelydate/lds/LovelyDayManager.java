/*
 * Talks to the LovelyDay server over HTTP. Each public call packs its arguments into a JSONObject,
 * and send posts it to the base URL plus a path, parses the JSON reply with a Parser and reports
 * through the listener. The only shared state is the cached account: send reads it to stamp each
 * request with the user id, and getAccountSync fills it from storage or by registering. Requests
 * made before any account exists go without a uid, so getAccountSync(true) has to run before calls
 * that identify the user. The instance is a process-wide singleton, so every screen and sync
 * shares that cached account.
 */
package com.galvaza.lovelydate.lds;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.controller.ReminderMap;
import com.galvaza.lovelydate.controller.SnManager;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.PeriodLog;
import com.galvaza.lovelydate.data.SnAccount;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.utils.LdsUtils;
import com.galvaza.lovelydate.utils.LogHelper;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Client of the LovelyDay server (LDS), which keeps the user's events, the extra data of Facebook
 * events, period logs and system messages. Every call blocks and calls its listener (which may be
 * null) before returning, so call it off the main thread.
 */
public class LovelyDayManager {
    private static final String TAG = LogHelper.getTag(LovelyDayManager.class);

    /**
     * Reply code meaning success; send calls onResponse only for this code and onError for any
     * other.
     */
    public static final int CODE_OK = 0;
    /** Code passed to onError when the server could not be reached or its reply not read. */
    public static final int CODE_NO_REPLY = -1;
    /**
     * Milliseconds, applied separately to connecting and to each read, so one call can block
     * longer than this in total.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static LovelyDayManager sInstance;

    /**
     * The application context, so the long-lived singleton holds no activity.
     */
    private final Context mContext;
    /**
     * Paths such as "user/register" are appended with no separator, so this base must end with a
     * slash.
     */
    private final String mServerUrl;
    /**
     * Filled by getAccountSync, from storage or after registering, and read by send to add the
     * uid.
     */
    private SnAccount mAccount;

    private LovelyDayManager(Context context) {
        mContext = context.getApplicationContext();
        mServerUrl = mContext.getString(R.string.lds_server_url);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; on later calls the
     * context argument is ignored.
     */
    public static synchronized LovelyDayManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LovelyDayManager(context);
        }
        return sInstance;
    }

    /**
     * onError has two cases: when the server answered with a non-zero code, it gets the parsed
     * reply with that code and message; when nothing usable came back, it gets null with
     * CODE_NO_REPLY.
     */
    public interface Listener<T extends LdsResponse> {
        void onResponse(T response);

        void onError(LdsResponse response, int code, String msg);
    }

    /**
     * OnResponseListener takes the base type, so it accepts any reply; that is why create and list
     * calls with more specific parsers can pass it through Listener<? super T>.
     */
    public interface OnResponseListener extends Listener<LdsResponse> {
    }

    public interface OnEventListResponseListener extends Listener<EventListResponse> {
    }

    public interface OnSystemMessageListResponseListener extends Listener<SystemMessageListResponse> {
    }

    public interface OnPeriodLogListResponseListener extends Listener<PeriodLogListResponse> {
    }

    public interface OnPeriodLogResponseListener extends Listener<PeriodLogResponse> {
    }

    /**
     * Turns the reply's JSON into the response type; a JSONException thrown here is reported as
     * CODE_NO_REPLY.
     */
    private interface Parser<T extends LdsResponse> {
        T parse(JSONObject json) throws JSONException;
    }

    /**
     * Stateless parsers are shared constants; parsers that need mContext are built per call as
     * inner classes.
     */
    private static final Parser<UserResponse> USER_PARSER = new Parser<UserResponse>() {
        @Override
        public UserResponse parse(JSONObject json) throws JSONException {
            return new UserResponse(json);
        }
    };

    private static final Parser<BooleanLdsResponse> BOOLEAN_PARSER = new Parser<BooleanLdsResponse>() {
        @Override
        public BooleanLdsResponse parse(JSONObject json) throws JSONException {
            return new BooleanLdsResponse(json);
        }
    };

    private static final Parser<PeriodLogResponse> PERIOD_LOG_PARSER = new Parser<PeriodLogResponse>() {
        @Override
        public PeriodLogResponse parse(JSONObject json) throws JSONException {
            return new PeriodLogResponse(json);
        }
    };

    /**
     * This install's user on the server, or null until getAccountSync has found it.
     */
    public SnAccount getAccount() {
        return mAccount;
    }

    /**
     * Finds this install's LovelyDay account; with register set, an install that has none is
     * registered with the server first. Either way its system account is made sure of, so that
     * the LovelyDay sync adapter runs for it.
     */
    public synchronized SnAccount getAccountSync(boolean register) {
        // The account is restored from storage only while nothing is cached; once set, it is kept.
        if (mAccount == null) {
            mAccount = SnAccount.restoreWithSource(mContext, Source.LovelyDay);
        }
        if (register) {
            if (mAccount == null) {
                final SnAccount account = new SnAccount();
                // Registration goes through send, which calls back into this method with register
                // false. The lock is reentrant, so the same thread is not blocked, and because no
                // account exists yet, the register request carries no uid.
                send("user/register", new JSONObject(), USER_PARSER, new Listener<UserResponse>() {
                    @Override
                    public void onResponse(UserResponse response) {
                        // The account is created and saved only on a successful reply. On error
                        // mAccount stays null, and the next call with register set tries again.
                        account.mUserId = response.mUid;
                        account.mDisplayName = mContext.getString(R.string.app_name);
                        account.mSource = Source.LovelyDay;
                        account.save(mContext);
                        mAccount = account;
                    }

                    @Override
                    public void onError(LdsResponse response, int code, String msg) {
                        Log.w(TAG, "register error:" + code + "," + msg);
                    }
                });
            }
            // Runs on every call with register set, including for an account restored from
            // storage; it is skipped when registration failed.
            if (mAccount != null) {
                // The system account is named by the account's unique id, under the LovelyDay
                // account type.
                SnManager.syncAccount(mContext, new Account(mAccount.getUniqueId(),
                        SnManager.getAccountType(mContext, Source.LovelyDay)), null);
            }
        }
        return mAccount;
    }

    /**
     * Tells the server the user's account on a social network, e.g. Facebook.
     */
    public void updateSNAccountSync(SnAccount account, OnResponseListener listener) {
        JSONObject params = new JSONObject();
        // account.mSource must be non-null, since its name is read.
        put(params, "source", account.mSource.name());
        put(params, "sn_uid", account.mUserId);
        put(params, "name", account.mDisplayName);
        send("user/sn", params, USER_PARSER, listener);
    }

    public void getEventList(long since, long until, OnEventListResponseListener listener) {
        JSONObject params = new JSONObject();
        // Both bounds go as UTC timestamps from LdsUtils; the parser gets mContext to build the
        // events.
        put(params, "since", LdsUtils.getUTCTimestamp(since));
        put(params, "until", LdsUtils.getUTCTimestamp(until));
        send("event/list", params, new Parser<EventListResponse>() {
            @Override
            public EventListResponse parse(JSONObject json) throws JSONException {
                return new EventListResponse(mContext, json);
            }
        }, listener);
    }

    /**
     * The reply is an EventUpdateResponse carrying the server's key of the new event.
     */
    public void createEvent(Event event, OnResponseListener listener) {
        send("event/create", toJson(event), new Parser<EventUpdateResponse>() {
            @Override
            public EventUpdateResponse parse(JSONObject json) throws JSONException {
                return new EventUpdateResponse(json);
            }
        }, listener);
    }

    public void updateEvent(Event event, OnResponseListener listener) {
        JSONObject params = toJson(event);
        // The event's mEventId goes as pkey, naming the server record to change; the other fields
        // are the same as for create.
        put(params, "pkey", event.mEventId);
        send("event/update", params, BOOLEAN_PARSER, listener);
    }

    public void deleteEvent(String eventId, OnResponseListener listener) {
        JSONObject params = new JSONObject();
        put(params, "pkey", eventId);
        send("event/delete", params, BOOLEAN_PARSER, listener);
    }

    public void createFbEvent(Event event, OnResponseListener listener) {
        // Facebook event calls send only the id, sticker and reminder type from toFbJson, and
        // create and update send the same body.
        send("fbevent/create", toFbJson(event), BOOLEAN_PARSER, listener);
    }

    public void updateFbEvent(Event event, OnResponseListener listener) {
        send("fbevent/update", toFbJson(event), BOOLEAN_PARSER, listener);
    }

    public void deleteFbEvent(String fbEventId, OnResponseListener listener) {
        JSONObject params = new JSONObject();
        put(params, "fb_event_id", fbEventId);
        send("fbevent/delete", params, BOOLEAN_PARSER, listener);
    }

    /**
     * The reply is an FbEventListResponse: sticker and reminder type of each known event.
     */
    public void getFbEventList(List<String> fbEventIds, OnResponseListener listener) {
        JSONObject params = new JSONObject();
        // The ids go as a JSON array; an empty list sends [].
        put(params, "ids", new JSONArray(fbEventIds));
        send("fbevent/list", params, new Parser<FbEventListResponse>() {
            @Override
            public FbEventListResponse parse(JSONObject json) throws JSONException {
                return new FbEventListResponse(json);
            }
        }, listener);
    }

    public void getSystemMessageList(long since, String language, OnSystemMessageListResponseListener listener) {
        JSONObject params = new JSONObject();
        put(params, "since", LdsUtils.getUTCTimestamp(since));
        put(params, "language", language);
        send("message/list", params, new Parser<SystemMessageListResponse>() {
            @Override
            public SystemMessageListResponse parse(JSONObject json) throws JSONException {
                return new SystemMessageListResponse(json);
            }
        }, listener);
    }

    public void getPeriodLogList(long since, int offset, OnPeriodLogListResponseListener listener) {
        JSONObject params = new JSONObject();
        put(params, "since", LdsUtils.getUTCTimestamp(since));
        // The offset is sent as a plain int, and since as a UTC timestamp.
        put(params, "offset", offset);
        send("periodlog/list", params, new Parser<PeriodLogListResponse>() {
            @Override
            public PeriodLogListResponse parse(JSONObject json) throws JSONException {
                return new PeriodLogListResponse(mContext, json);
            }
        }, listener);
    }

    public void createPeriodLog(PeriodLog log, OnPeriodLogResponseListener listener) {
        send("periodlog/create", toJson(log), PERIOD_LOG_PARSER, listener);
    }

    public void updatePeriodLog(PeriodLog log, OnPeriodLogResponseListener listener) {
        JSONObject params = toJson(log);
        // mExtId names the server record, the same key deletePeriodLog takes as extId.
        put(params, "pkey", log.mExtId);
        send("periodlog/update", params, PERIOD_LOG_PARSER, listener);
    }

    public void deletePeriodLog(long extId, OnResponseListener listener) {
        JSONObject params = new JSONObject();
        put(params, "pkey", extId);
        send("periodlog/delete", params, BOOLEAN_PARSER, listener);
    }

    /**
     * Event fields as EventResponse.toEvent reads them back.
     */
    private JSONObject toJson(Event event) {
        JSONObject json = new JSONObject();
        put(json, "title", event.mTitle);
        put(json, "thumbnail", event.mIconPath);
        // Sent as 1 or 0, not as a JSON boolean.
        put(json, "is_whole_day", event.mAllDay ? 1 : 0);
        // The reminder goes as a type looked up in ReminderMap from the all-day flag and remind
        // time, not as a raw time.
        put(json, "reminder_type", ReminderMap.getInstance(mContext).getTypeByValue(event.mAllDay, event.mRemindTime));
        put(json, "start_time", LdsUtils.getUTCTimestamp(event.mStartTime));
        put(json, "end_time", LdsUtils.getUTCTimestamp(event.mEndTime));
        put(json, "description", event.mDesc);
        return json;
    }

    private JSONObject toFbJson(Event event) {
        JSONObject json = new JSONObject();
        put(json, "fb_event_id", event.mEventId);
        put(json, "sticker", event.mIconPath);
        put(json, "reminder_type", ReminderMap.getInstance(mContext).getTypeByValue(event.mAllDay, event.mRemindTime));
        return json;
    }

    private JSONObject toJson(PeriodLog log) {
        JSONObject json = new JSONObject();
        put(json, "start_time", LdsUtils.getUTCTimestamp(log.mStartTime));
        put(json, "end_time", LdsUtils.getUTCTimestamp(log.mEndTime));
        return json;
    }

    /**
     * JSONObject.put throws its checked JSONException for values such as a NaN or infinite number.
     * It is rethrown unchecked, with the key as the message, so builders need no try block.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    /**
     * Posts params, with this install's uid, to the server and hands the parsed reply to the
     * listener: onResponse for code 0, onError otherwise.
     */
    private <T extends LdsResponse> void send(String path, JSONObject params, Parser<T> parser,
                                              Listener<? super T> listener) {
        // With register false this may restore the account from storage but never registers; with
        // no account, the request goes without a uid.
        SnAccount account = getAccountSync(false);
        if (account != null) {
            // The uid is added to the caller's own params object, so that object is changed.
            put(params, "uid", account.mUserId);
        }
        T response;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(mServerUrl + path).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                // With output enabled, writing the body makes the request a POST.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                try {
                    // The body is the params JSON in UTF-8, matching the charset in the
                    // Content-Type header.
                    out.write(params.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Below 400 the body is read from getInputStream, otherwise from getErrorStream,
                // because getInputStream throws for error statuses. A server's error body is
                // therefore still parsed, so its code and message can reach onError.
                int status = conn.getResponseCode();
                InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
                // getErrorStream gives null when there is no body, e.g. a 500 with empty content;
                // that becomes an IOException and so CODE_NO_REPLY.
                if (in == null) {
                    throw new IOException("HTTP " + status);
                }
                try {
                    response = parser.parse(new JSONObject(IOUtils.toString(in, "UTF-8")));
                } finally {
                    in.close();
                }
            } finally {
                // Runs even when writing, reading or parsing fails.
                conn.disconnect();
            }
        } catch (IOException e) {
            onNoReply(path, e, listener);
            return;
        } catch (JSONException e) {
            onNoReply(path, e, listener);
            return;
        }
        if (LogHelper.DEBUG) {
            Log.d(TAG, path + ":" + response);
        }
        if (listener != null) {
            // A parsed reply is dispatched by its own code; for example, a reply with code 3 calls
            // onError(response, 3, its message).
            if (response.mCode == CODE_OK) {
                listener.onResponse(response);
            } else {
                listener.onError(response, response.mCode, response.mMessage);
            }
        }
    }

    /**
     * The response is null here because nothing was parsed; the message is the exception's
     * toString.
     */
    private static void onNoReply(String path, Exception e, Listener<?> listener) {
        Log.w(TAG, path + " failed", e);
        if (listener != null) {
            listener.onError(null, CODE_NO_REPLY, e.toString());
        }
    }
}
