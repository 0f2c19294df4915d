/*
 * Thin static wrapper over the Flurry analytics agent. onStart and onStop bracket a session for a
 * context, and logEvent and onError report enum names as the event and error identifiers.
 */
package com.galvaza.lovelydate.controller;

import android.content.Context;

import com.galvaza.lovelydate.R;
import com.flurry.android.FlurryAgent;

public class FlurryMetrics {

	public enum Metrics {
		FacebookLogin, Invitation, Reply, Notification, Password, Birthday, PeriodLogs, MonthView, DayView, EventView, EditEvent, Feedback
	}
	
	public enum MetricsActions {
		PostCard, Setup, Start, Stop, List, StartAlarm, StopAlarm, ChangeAlarmTime, SwitchView, NewEvent, Today, Delete, Edit, RSVP, Invite, CreateFacebookEvent, CreateLocalEvent, UpdateFacebookEvent, UpdateLocalEvent, MarkAllRead
	}

	public enum MetricsErrors {
		FacebookError
	}
	
	private static String APP_ID;

	public static void onStart(Context context) {
		// The app id is read from resources on the first start and cached in the static field for
		// later sessions.
		if (APP_ID == null) {
			APP_ID = context.getString(R.string.flurry_app_id);
		}
		FlurryAgent.onStartSession(context, APP_ID);
	}

	public static void onError(SnManager.ResponseError error) {
		// The response message and exception are joined by a newline into one error text.
		FlurryAgent.onError(MetricsErrors.FacebookError.name(), error.message + "\n" + error.exception, "");
	}
	
	public static void logEvent(Metrics metrics) {
		FlurryAgent.logEvent(metrics.name());
	}
	
	public static void logEvent(Metrics metrics, MetricsActions action) {
		// Combined names use a dot, for example MonthView.SwitchView.
		FlurryAgent.logEvent(metrics.name() + "." + action.name());
	}

	public static void onStop(Context context) {
		FlurryAgent.onEndSession(context);
	}
}
