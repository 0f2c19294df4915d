package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x Session (see FacebookStandIn). Sign-in is not rebuilt:
 * opening signs in the stand-in's user at once and calls the status callbacks, asked publish
 * permissions are granted at once, and closing signs out. The token is cached in the app's
 * preferences, so that a later session can open from the cache.
 */
public class Session {
    private static final String CACHE = "com.facebook.stand_in.session";
    private static final String TOKEN = "token";
    private static final String PERMISSIONS = "permissions";
    private static final String SAVED = "com.facebook.stand_in.saved_session";

    private static Session sActiveSession;

    private final Context mContext;
    private final List<StatusCallback> mCallbacks = new ArrayList<>();
    private final List<String> mPermissions = new ArrayList<>();
    private SessionState mState = SessionState.CREATED;
    private String mToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private List<String> mPermissions;
        private StatusCallback mCallback;

        /**
         * The activity is ignored, since no login screen is started from it.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        private final List<String> mPermissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mPermissions = permissions;
        }
    }

    /**
     * A session with a cached token starts as CREATED_TOKEN_LOADED.
     */
    public Session(Context context) {
        mContext = context.getApplicationContext();
        SharedPreferences cache = cache();
        String token = cache.getString(TOKEN, null);
        if (token != null) {
            mToken = token;
            mPermissions.addAll(split(cache.getString(PERMISSIONS, "")));
            mState = SessionState.CREATED_TOKEN_LOADED;
        }
    }

    public static synchronized Session getActiveSession() {
        return sActiveSession;
    }

    public static synchronized void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /**
     * Opens at once instead of showing a login UI, so with allowLoginUI true the session is
     * already OPENED or CLOSED_LOGIN_FAILED when it is returned.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        if (session.mState == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
            setActiveSession(session);
            session.open(null, callback);
            return session;
        }
        return null;
    }

    public static Session openActiveSessionFromCache(Context context) {
        Session session = new Session(context);
        if (session.mState == SessionState.CREATED_TOKEN_LOADED) {
            setActiveSession(session);
            session.open(null, null);
            return session;
        }
        return null;
    }

    /**
     * Opens with a token given earlier by the stand-in; any other token fails to open.
     */
    public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken,
                                                           StatusCallback callback) {
        Session session = new Session(context);
        setActiveSession(session);
        session.mToken = accessToken.token;
        session.mPermissions.clear();
        session.mPermissions.addAll(accessToken.permissions);
        session.open(null, callback);
        return session;
    }

    /**
     * The session that saveSession put in the bundle, or null. The caching strategy is not used.
     */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback,
                                         Bundle bundle) {
        Bundle saved = bundle.getBundle(SAVED);
        if (saved == null) {
            return null;
        }
        Session session = new Session(context);
        session.mToken = saved.getString(TOKEN);
        session.mPermissions.clear();
        session.mPermissions.addAll(saved.getStringArrayList(PERMISSIONS));
        session.mState = SessionState.valueOf(saved.getString("state"));
        if (callback != null) {
            session.addCallback(callback);
        }
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null) {
            Bundle saved = new Bundle();
            saved.putString(TOKEN, session.mToken);
            saved.putStringArrayList(PERMISSIONS, new ArrayList<>(session.mPermissions));
            saved.putString("state", session.mState.name());
            bundle.putBundle(SAVED, saved);
        }
    }

    public final synchronized boolean isOpened() {
        return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
    }

    public final synchronized boolean isClosed() {
        return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
    }

    public final synchronized SessionState getState() {
        return mState;
    }

    public final synchronized String getAccessToken() {
        return mToken;
    }

    public final synchronized List<String> getPermissions() {
        return new ArrayList<>(mPermissions);
    }

    /**
     * Opening a session that is already open signs in again here instead of throwing
     * UnsupportedOperationException as the SDK does, and the asked permissions are added at once.
     */
    public final void openForRead(OpenRequest openRequest) {
        open(openRequest.mPermissions, openRequest.mCallback);
    }

    /**
     * The permissions are granted at once without a dialog, and the callbacks are called before
     * this returns.
     */
    public final void requestNewPublishPermissions(NewPermissionsRequest request) {
        synchronized (this) {
            if (!isOpened()) {
                throw new UnsupportedOperationException("session is not open");
            }
            for (String permission : request.mPermissions) {
                if (!mPermissions.contains(permission)) {
                    mPermissions.add(permission);
                }
            }
            mState = SessionState.OPENED_TOKEN_UPDATED;
            saveToCache();
        }
        notifyCallbacks(null);
    }

    /**
     * No login screen is shown by the stand-in, so there is never a result to take.
     */
    public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final void closeAndClearTokenInformation() {
        synchronized (this) {
            FacebookStandIn.signOut(mToken);
            mToken = null;
            mPermissions.clear();
            mState = SessionState.CLOSED;
            cache().edit().clear().apply();
        }
        notifyCallbacks(null);
    }

    public final synchronized void addCallback(StatusCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public final synchronized void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Signs in at once: a cached or given token that the stand-in knows is kept, otherwise the
     * stand-in's user signs in with a new token. With no user to sign in, the login fails.
     */
    private void open(List<String> permissions, StatusCallback callback) {
        Exception exception = null;
        synchronized (this) {
            if (callback != null) {
                addCallback(callback);
            }
            if (!FacebookStandIn.isValid(mToken)) {
                mToken = FacebookStandIn.signIn();
            }
            if (mToken == null) {
                mState = SessionState.CLOSED_LOGIN_FAILED;
                exception = new Exception("no user to sign in");
            } else {
                if (permissions != null) {
                    for (String permission : permissions) {
                        if (!mPermissions.contains(permission)) {
                            mPermissions.add(permission);
                        }
                    }
                }
                mState = SessionState.OPENED;
                saveToCache();
            }
        }
        notifyCallbacks(exception);
    }

    /**
     * Callbacks run on the calling thread before open, close or a permission request returns,
     * where the SDK posts state changes through a Handler.
     */
    private void notifyCallbacks(Exception exception) {
        List<StatusCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(mCallbacks);
        }
        for (StatusCallback callback : callbacks) {
            callback.call(this, mState, exception);
        }
    }

    private void saveToCache() {
        cache().edit().putString(TOKEN, mToken).putString(PERMISSIONS, TextUtils.join(",", mPermissions)).apply();
    }

    private SharedPreferences cache() {
        return mContext.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }

    private static List<String> split(String joined) {
        return joined.isEmpty() ? new ArrayList<String>() : Arrays.asList(joined.split(","));
    }

    @Override
    public String toString() {
        return "Session{" + mState + ", " + mPermissions + "}";
    }
}
