/*
 * Wraps the app's private SharedPreferences file named Preferences behind a lazily created
 * singleton, with a typed getter and setter for each key. Setters use apply(), so the in-memory
 * value changes at once and the disk write happens in the background. Getters supply the defaults
 * for keys never written: false for the flags, true for the period alarm, hour 8 for the alarm
 * time, 28 for the cycle and 0 for the stored times.
 */
package com.galvaza.lovelydate.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

	private static final String NAME = "Preferences";

	private static final String FACEBOOK_LOGON = "facebook_logon";
	private static final String HAS_GROUP_INVITE = "has_group_invite";
	private static final String PASSCODE = "passcode";
	private static final String SYSTEM_MESSAGE = "system_message";
	private static final String PERIOD_LOGS_INIT = "period_logs_init";
	private static final String PERIOD_LOGS_SYNC_TIME = "period_logs_sync_time";
	private static final String PERIOD_LOGS_ALARM = "period_logs_alarm";
	private static final String PERIOD_LOGS_ALARM_TIME = "period_logs_alarm_time";
	private static final String PERIOD_LOGS_CYCLE = "period_logs_cycle";

	private final SharedPreferences mSharedPrefs;

	private Preferences(Context context) {
		mSharedPrefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	private static Preferences sInstance;

	/**
	 * The first caller's Context creates the instance; later calls ignore their context and return
	 * the same object.
	 */
	public static Preferences getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Preferences(context);
		}

		return sInstance;
	}

	public void setFacebookLogon(boolean logon) {
		mSharedPrefs.edit().putBoolean(FACEBOOK_LOGON, logon).apply();
	}

	public boolean isFacebookLogon() {
		return mSharedPrefs.getBoolean(FACEBOOK_LOGON, false);
	}

	public void setHasGroupInvite(boolean hasInvite) {
		mSharedPrefs.edit().putBoolean(HAS_GROUP_INVITE, hasInvite).apply();
	}

	public boolean hasGroupInvite() {
		return mSharedPrefs.getBoolean(HAS_GROUP_INVITE, false);
	}

	/**
	 * The passcode counts as on whenever the key exists, which is why setPasscode removes the key
	 * for null rather than storing a value.
	 */
	public boolean isPasscodeOn() {
		return mSharedPrefs.contains(PASSCODE);
	}

	public void setPasscode(String passcode) {
		if (passcode == null) {
			mSharedPrefs.edit().remove(PASSCODE).apply();
		} else {
			mSharedPrefs.edit().putString(PASSCODE, passcode).apply();
		}
	}

	public String getPasscode() {
		return mSharedPrefs.getString(PASSCODE, null);
	}

	public long getLastSystemMessageTime() {
		return mSharedPrefs.getLong(SYSTEM_MESSAGE, 0);
	}

	public void setLastSystemMessageTime(long time) {
		mSharedPrefs.edit().putLong(SYSTEM_MESSAGE, time).apply();
	}

	public boolean isPeriodLogsInit() {
		return mSharedPrefs.getBoolean(PERIOD_LOGS_INIT, false);
	}

	public void setPeriodLogsInit(boolean init) {
		mSharedPrefs.edit().putBoolean(PERIOD_LOGS_INIT, init).apply();
	}

	/**
	 * Defaults to true, so the period alarm is on until it is explicitly turned off.
	 */
	public boolean hasPeriodLogsAlarm() {
		return mSharedPrefs.getBoolean(PERIOD_LOGS_ALARM, true);
	}

	public void setPeriodLogsAlarm(boolean alarm) {
		mSharedPrefs.edit().putBoolean(PERIOD_LOGS_ALARM, alarm).apply();
	}

	public int getPeriodLogsAlarmTime() {
		// return 8 o'clock as default
		return mSharedPrefs.getInt(PERIOD_LOGS_ALARM_TIME, 8);
	}

	public void setPeriodLogsAlarmTime(int time) {
		mSharedPrefs.edit().putInt(PERIOD_LOGS_ALARM_TIME, time).apply();
	}

	/**
	 * Returns 0 when no sync time has been stored.
	 */
	public long getPeriodLogSyncTime() {
		return mSharedPrefs.getLong(PERIOD_LOGS_SYNC_TIME, 0);
	}

	public void setPeriodLogSyncTime(long syncTime) {
		mSharedPrefs.edit().putLong(PERIOD_LOGS_SYNC_TIME, syncTime).apply();
	}

	/**
	 * Defaults to 28 when no cycle length has been saved.
	 */
	public int getPeriodLogsCycle() {
		return mSharedPrefs.getInt(PERIOD_LOGS_CYCLE, 28);
	}

	public void setPeriodLogsCycle(int cycle) {
		mSharedPrefs.edit().putInt(PERIOD_LOGS_CYCLE, cycle).apply();
	}
}
