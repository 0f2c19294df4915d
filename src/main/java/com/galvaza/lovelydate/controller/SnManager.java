/*
 * Base for social-network account handlers: subclasses supply login, logout, lifecycle hooks, the
 * access token and the current account. Static helpers register accounts with Android's
 * AccountManager and ask the sync framework to sync them under Entity.AUTHORITY. Each sync request
 * ends in the account overload of startSync, which builds a manual, expedited extras bundle
 * carrying the sync time, the upload flag and any caller extras, such as the sync type.
 * syncEventsByTime and syncDataByType throttle repeats through the shared static sSyncTimes map,
 * so a request with the same key is sent at most once every three minutes per process.
 */
package com.galvaza.lovelydate.controller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.data.Entity;
import com.galvaza.lovelydate.data.SnAccount;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.utils.LogHelper;

import java.util.Calendar;

/**
 * 社交帐户管理器
 */
public abstract class SnManager {
    protected static final String TAG = LogHelper.getTag(SnManager.class);

    public static final String BUNDLE_SYNC_TYPE = "syncType";
    public static final String BUNDLE_SYNC_TIME = "syncTime";
    /**
     * Seconds, as addPeriodicSync expects: 1800 gives a periodic sync every 30 minutes.
     */
    private static final long POLL_FREQUENCE = 1800L;
    protected OnLoginListener mOnLoginListener;

    public abstract void login();

    public void setOnLoginListener(OnLoginListener listener) {
        mOnLoginListener = listener;
    }

    public abstract SnAccount getSnAccount();

    public abstract void reloadSnAccount(OnLoginListener listener);

    /**
     * Adds the account with no password and, when given, the access token as user data. Only when
     * the account is newly added is it made syncable, set to sync automatically and periodically,
     * and synced at once. addAccountExplicitly returns false for an account that already exists,
     * so a repeat call changes nothing.
     */
    public static void syncAccount(Context context, Account acc, String accessToken) {
        AccountManager accountManager = AccountManager.get(context);
        Bundle bundle = new Bundle();
        if (accessToken != null) {
            bundle.putString(SnAccount.ACCESS_TOKEN, accessToken);
        }
        boolean accountCreated = accountManager.addAccountExplicitly(acc, null, bundle);
        if (accountCreated) {
            ContentResolver.setIsSyncable(acc, Entity.AUTHORITY, 1);
            // hint that this acc will be auto sync by system
            ContentResolver.setSyncAutomatically(acc, Entity.AUTHORITY, true);
            ContentResolver.addPeriodicSync(acc, Entity.AUTHORITY, new Bundle(),
                    POLL_FREQUENCE);

            // manual sync for acc last login method, we will not wait service
            // timer to sync the acc again.
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle
                    .putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(acc, Entity.AUTHORITY, settingsBundle);
        }
    }

    /**
     * Does nothing when the token is null or equal to the stored one. Otherwise it writes the
     * token to the SnAccount object, to its stored record through update, and to the matching
     * system account's user data.
     */
    public static final void updateAccessTokenSync(Context context, SnAccount account,
            String accessToken) {
        if (accessToken != null && !accessToken.equals(account.mAccessToken)) {
            account.mAccessToken = accessToken;
            ContentValues cv = new ContentValues();
            cv.put(SnAccount.ACCESS_TOKEN, accessToken);
            account.update(context, cv);

            AccountManager accountManager = AccountManager.get(context);
            // The system account is identified by the SnAccount's unique id and the account type
            // for its source, the same pair that startSync builds.
            Account syncAccount = new Account(account.getUniqueId(),
                    getAccountType(context, account.mSource));
            accountManager.setUserData(syncAccount, SnAccount.ACCESS_TOKEN, accessToken);
        }
    }

    /**
     * Maps a source to its account type string resource; any source other than LovelyDay or
     * Facebook gives null.
     */
    public static String getAccountType(Context context, Source source) {
        String accountType = null;
        Resources res = context.getResources();
        switch (source) {
            case LovelyDay:
                accountType = res.getString(R.string.lovelyday_account_type);
                break;
            case Facebook:
                accountType = res.getString(R.string.facebook_account_type);
                break;
        }
        return accountType;
    }

    public static void startSync(Context context, SnAccount account, long syncTime,
            boolean upsync) {
        startSync(context, account, syncTime, null, upsync);
    }

    /**
     * Does nothing for a null account, which is also what happens in the source overload when no
     * account is stored for that source.
     */
    public static void startSync(Context context, SnAccount account, long syncTime, Bundle bundle,
            boolean upsync) {
        if (account != null) {
            Bundle settingsBundle = new Bundle();
            // Manual and expedited extras ask the framework to run the sync at once. The caller's
            // bundle is added last, so its keys replace any of these with the same name.
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle
                    .putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            settingsBundle.putLong(BUNDLE_SYNC_TIME, syncTime);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, upsync);
            if (bundle != null) {
                settingsBundle.putAll(bundle);
            }
            Account syncAccount = new Account(account.getUniqueId(),
                    getAccountType(context, account.mSource));
            ContentResolver.requestSync(syncAccount, Entity.AUTHORITY, settingsBundle);
        }
    }

    /**
     * Loads the stored account for the source on a background thread, then calls the account
     * overload from onPostExecute on the main thread; this method returns before the request is
     * made.
     */
    public static void startSync(final Context context, final Source source, final long syncTime,
            final Bundle bundle,
            final boolean upsync) {
        new AsyncTask<Void, Void, SnAccount>() {
            @Override
            protected SnAccount doInBackground(Void... params) {
                return SnAccount.restoreWithSource(context, source);
            }

            @Override
            protected void onPostExecute(SnAccount snAccount) {
                startSync(context, snAccount, syncTime, bundle, upsync);
            }
        }.execute();
    }

    public static class ResponseError {
        public final ErrorCode code;
        public final String message;
        public final String exception;
        public Object tag;

        public ResponseError(ErrorCode code, String message, String exception, Object tag) {
            this.code = code;
            this.message = message;
            // A null exception text is stored as an empty string, so readers need no null check;
            // message is kept as given.
            this.exception = exception == null ? "" : exception;
            this.tag = tag;
        }
    }

    public enum ErrorCode {
        OK, IllegalParameter, NoPermission, NoSession, ServerError
    }

    public static enum SyncType {
        Events, Friends, Invites, SystemMessage, Responses, PeriodLog
    }

    /**
     * Milliseconds: 180000 is three minutes between repeated requests that share a key.
     */
    private static final long THROTTLE_SYNC_TIME = 180000L;
    /**
     * Last request time per throttle key, in the form used by each helper. It is static, so it is
     * shared by every instance and cleared when the process ends.
     */
    private static final SparseArray<Long> sSyncTimes = new SparseArray<Long>();

    /**
     * Requests an Events sync starting at the given month value; a non-positive value or a null
     * account is ignored without recording a time.
     */
    public static void syncEventsByTime(Context context, SnAccount account, int yymm) {
        if (yymm > 0 && account != null) {
            Log.d(TAG, "syncEventsByTime:" + account.mEmail + "," + yymm);
            long now = System.currentTimeMillis();
            // For example, 201503 with source ordinal 1 gives 201503001, so the month sits above
            // the three low digits that hold the source.
            int key = yymm * 1000 + account.mSource.ordinal();
            Long lastUpdateTime = sSyncTimes.get(key);
            if (lastUpdateTime == null || lastUpdateTime <= 0 || (now - lastUpdateTime >=
                    THROTTLE_SYNC_TIME)) {
                sSyncTimes.put(key, now);
                Calendar cal = Calendar.getInstance();
                // The year is yymm / 100 and the Calendar month field is yymm % 100; 201503 sets
                // year 2015, month field 3, day 1 at 00:00:00, and that instant becomes the sync
                // time.
                cal.set(yymm / 100, yymm % 100, 1, 0, 0, 0);
                Bundle bd = new Bundle();
                bd.putString(BUNDLE_SYNC_TYPE, SnManager.SyncType.Events.name());
                SnManager.startSync(context, account, cal.getTimeInMillis(), bd, false);
            }
        }
    }

    /**
     * Requires a non-null account, since its source is read before any check. Key example: Friends
     * (ordinal 1) from source 0 gives 100.
     */
    public static void syncDataByType(Context context, SnAccount account, SyncType type) {
        long now = System.currentTimeMillis();
        int key = type.ordinal() * 100 + account.mSource.ordinal();
        Long lastUpdateTime = sSyncTimes.get(key);
        if (lastUpdateTime == null || lastUpdateTime <= 0 || (now - lastUpdateTime >=
                THROTTLE_SYNC_TIME)) {
            sSyncTimes.put(key, now);
            Bundle bd = new Bundle();
            bd.putString(BUNDLE_SYNC_TYPE, type.name());
            SnManager.startSync(context, account, 0L, bd, false);
        }
    }

    public static void syncDataByType(Context context, Source source, SyncType type) {
        long now = System.currentTimeMillis();
        // The source ordinal plus one is shifted left 12 bits, e.g. source 1 with Invites (2) gives
        // 8192 + 2 = 8194, above the keys of the account overload. The time is recorded before the
        // account is looked up, so a source with no account still blocks retries for the window.
        int key = ((source.ordinal() + 1) << 12) + type.ordinal();
        Long lastUpdateTime = sSyncTimes.get(key);
        if (lastUpdateTime == null || lastUpdateTime <= 0 || (now - lastUpdateTime >=
                THROTTLE_SYNC_TIME)) {
            sSyncTimes.put(key, now);
            Bundle bd = new Bundle();
            bd.putString(BUNDLE_SYNC_TYPE, type.name());
            // Goes through the source overload, so the request is sent only after the stored
            // account loads, and not at all when none exists.
            SnManager.startSync(context, source, 0L, bd, false);
        }
    }

    public abstract Source getSourceType();

    public abstract String getAccessToken();

    public interface OnLoginListener {
        void onLogin(SnAccount acc);
    }

    public abstract boolean isLogin();

    public abstract void logout();

    public abstract String getProfileIconUrl(String userId);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract void onStart();

    public abstract void onStop();
}
