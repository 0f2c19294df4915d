/*
 * Builds the explicit Intents that open each screen of the app and reads their extras back, so one
 * class owns every extra key and its default. Each get...Intent factory targets one Activity and
 * writes typed extras, and the matching reader on the receiving side must use the same key and
 * type, or it silently gets the default. Enums travel as their name() strings and come back
 * through valueOf, so sender and reader must share the same enum. Missing ids read as NO_ID (-1).
 */
package com.galvaza.lovelydate.utils;

import android.content.Context;
import android.content.Intent;

import com.galvaza.lovelydate.AlarmActivity;
import com.galvaza.lovelydate.BirthdayActivity;
import com.galvaza.lovelydate.BirthdayCardActivity;
import com.galvaza.lovelydate.BirthdayCardPreviewActivity;
import com.galvaza.lovelydate.BirthdayViewActivity;
import com.galvaza.lovelydate.DayViewActivity;
import com.galvaza.lovelydate.EditEventActivity;
import com.galvaza.lovelydate.InviteActivity;
import com.galvaza.lovelydate.NotificationActivity;
import com.galvaza.lovelydate.PasscodeActivity;
import com.galvaza.lovelydate.PeriodAlarmActivity;
import com.galvaza.lovelydate.PeriodLogActivity;
import com.galvaza.lovelydate.PeriodLogEditActivity;
import com.galvaza.lovelydate.PeriodLogListActivity;
import com.galvaza.lovelydate.PeriodLogSetupActivity;
import com.galvaza.lovelydate.ViewEventActivity;
import com.galvaza.lovelydate.data.RSVP;

public class IntentUtils {

	/**
	 * Kinds of screen NotificationActivity is opened for; sent as name() in the notification_type
	 * extra and restored with valueOf in getNotificationType.
	 */
	public static enum NotificationType {
		Invitation,
		Response,
		SystemMessage;
	}

	/**
	 * Which period alarm to show; sent under the extra key PeriodAlarmType (the enum's simple
	 * class name) and read back with Today as the default.
	 */
	public static enum PeriodAlarmType {
		ThreeDays, Today
	}

	/** Input parameter id for Event operation */
	public static final String EVENT_ID = "event_id";
	/** Input parameter rsvp for EventRSVP operation */
	public static final String EVENT_RSVP = "rsvp";
	/** Input parameter stickerSet for AddEvent operation */
	public static final String EVENT_STICKER_SET = "event_sticker_set";
	/** Input start time year  */
	public static final String EVENT_START_YEAR = "event_year";
	/** Input start time month  */
	public static final String EVENT_START_MONTH = "event_month";
	/** Input start time day  */
	public static final String EVENT_START_DAY = "event_day";
	/** Input parameter guests for add/edit Event operation */
	public static final String GUESTS = "guests";
	/** Input parameter invite for invitation operation */
	public static final String INVITE = "invite";

	/** Returned when no id was passed */
	public static final long NO_ID = -1;
	/** Marks a missing event */
	public static final long NO_EVENT = -1;

	/**
	 * These private keys are written and read only through the matching method pairs below, so a
	 * key change stays inside this class.
	 */
	private static final String NOTIFICATION_TYPE = "notification_type";
	private static final String SET_PASSCODE = "set_passcode";
	/** input friend id */
	private static final String FRIEND_ID = "friend_id";
	/** input friend birthday month */
	private static final String BIRTHDAY_MONTH = "birthday";
	/** input card name id */
	private static final String CARD_NAME = "card_name";
	/** input card message */
	private static final String CARD_MESSAGE = "card_message";
	/** input the source event id */
	private static final String EVENT_SOURCE_ID = "event_source_id";

	/**
	 * Written by getPeriodLogEditIntent and read by getPeriodLogId, which falls back to NO_ID.
	 */
	private static final String PERIOD_LOG_ID = "period_log_id";
	/** input initial Period log notification */
	private static final String PERIOD_LOG_INIT = "period_log_init";

	/**
	 * Returns NO_ID (-1) when the intent carries no event_id, as with any getNewEventIntent
	 * overload, which writes no id.
	 */
	public static long getEventId(Intent intent) {
		return intent.getLongExtra(EVENT_ID, NO_ID);
	}

	/**
	 * Returns null when the extra is absent, as getStringExtra does for missing keys.
	 */
	public static String getEventSourceId(Intent intent) {
		return intent.getStringExtra(EVENT_SOURCE_ID);
	}

	/**
	 * Carries no extras, so on the receiving side getEventId yields NO_ID and the start-date
	 * extras are absent.
	 */
	public static Intent getNewEventIntent(Context context) {
		return new Intent(context, EditEventActivity.class);
	}

	public static Intent getEditEventIntent(Context context, long eventId) {
		Intent intent = new Intent(context, EditEventActivity.class);
		intent.putExtra(EVENT_ID, eventId);
		return intent;
	}

	/**
	 * Stores the start date as three separate int extras under the EVENT_START_* keys and adds no
	 * event_id, so the receiver sees a new event on that date.
	 */
	public static Intent getNewEventIntent(Context context, int year, int month, int day) {
		Intent intent = new Intent(context, EditEventActivity.class);
		intent.putExtra(EVENT_START_YEAR, year);
		intent.putExtra(EVENT_START_MONTH, month);
		intent.putExtra(EVENT_START_DAY, day);
		return intent;
	}

	/**
	 * Reuses the date-only overload, then adds the sticker set name and guest list; getGuests
	 * returns null when guests was null.
	 */
	public static Intent getNewEventIntent(Context context, int year, int month,
			int day, String stickerSetName, String[] guests) {
		Intent intent = getNewEventIntent(context, year, month, day);
		intent.putExtra(EVENT_STICKER_SET, stickerSetName);
		intent.putExtra(GUESTS, guests);
		return intent;
	}

	/**
	 * Uses the same three date keys as the new-event intent, so both screens read the date the
	 * same way.
	 */
	public static Intent getDayViewIntent(Context context, int year, int month, int day) {
		Intent intent = new Intent(context, DayViewActivity.class);
		intent.putExtra(EVENT_START_YEAR, year);
		intent.putExtra(EVENT_START_MONTH, month);
		intent.putExtra(EVENT_START_DAY, day);
		return intent;
	}

	public static Intent getViewEventIntent(Context context, long eventId) {
		Intent intent = new Intent(context, ViewEventActivity.class);
		intent.putExtra(EVENT_ID, eventId);
		return intent;
	}

	/**
	 * Bundles the event id, guest emails and invite flag for InviteActivity; the RSVP is stored as
	 * its enum name only when it is non-null, so getRSVP returns null for a null rsvp.
	 */
	public static Intent getEventInviteIntent(Context context, long eventId,
			String[] guestEmails, boolean invite, RSVP rsvp) {
		Intent intent = new Intent(context, InviteActivity.class);
		intent.putExtra(EVENT_ID, eventId);
		intent.putExtra(GUESTS, guestEmails);
		intent.putExtra(INVITE, invite);
		if (rsvp != null) {
			intent.putExtra(EVENT_RSVP, rsvp.name());
		}
		return intent;
	}

	/**
	 * type must be non-null, because type.name() is called on it.
	 */
	public static Intent getNotificationIntent(Context context, NotificationType type) {
		Intent intent = new Intent(context, NotificationActivity.class);
		intent.putExtra(NOTIFICATION_TYPE, type.name());
		return intent;
	}

	/**
	 * The extra must be present and valid: Enum.valueOf throws NullPointerException for a null
	 * name and IllegalArgumentException for an unknown one.
	 */
	public static NotificationType getNotificationType(Intent intent) {
		return NotificationType.valueOf(intent.getStringExtra(NOTIFICATION_TYPE));
	}

	public static String[] getGuests(Intent intent) {
		return intent.getStringArrayExtra(GUESTS);
	}

	/**
	 * Defaults to true when INVITE is absent, so an intent without the flag is treated as an
	 * invitation.
	 */
	public static boolean isInvite(Intent intent) {
		return intent.getBooleanExtra(INVITE, true);
	}

	/**
	 * Null-safe inverse of the rsvp extra in getEventInviteIntent: a missing extra yields null
	 * instead of a valueOf failure.
	 */
	public static RSVP getRSVP(Intent intent) {
		String rsvp = intent.getStringExtra(EVENT_RSVP);
		return (rsvp == null) ? null : RSVP.valueOf(rsvp);
	}

	public static Intent getBirthdayIntent(Context context) {
		return new Intent(context, BirthdayActivity.class);
	}

	/**
	 * isSetPasscode reads isSetting back with a default of false, so an intent without the flag
	 * opens PasscodeActivity in non-setting mode.
	 */
	public static Intent getPasscodeIntent(Context context, boolean isSetting) {
		Intent intent = new Intent(context, PasscodeActivity.class);
		intent.putExtra(SET_PASSCODE, isSetting);
		return intent;
	}

	public static boolean isSetPasscode(Intent intent) {
		return intent.getBooleanExtra(SET_PASSCODE, false);
	}

	public static Intent getBirthdayViewIntent(Context context, long friendId) {
		Intent intent = new Intent(context, BirthdayViewActivity.class);
		intent.putExtra(FRIEND_ID, friendId);
		return intent;
	}

	public static long getFriendId(Intent intent) {
		return intent.getLongExtra(FRIEND_ID, NO_ID);
	}

	/**
	 * Reads the month written by getBirthdayCardIntent and defaults to 1 when the extra is
	 * missing.
	 */
	public static int getBirthdayMonth(Intent intent) {
		return intent.getIntExtra(BIRTHDAY_MONTH, 1);
	}

	public static Intent getBirthdayCardIntent(Context context, long friendId, int month) {
		Intent intent = new Intent(context, BirthdayCardActivity.class);
		intent.putExtra(FRIEND_ID, friendId);
		intent.putExtra(BIRTHDAY_MONTH, month);
		return intent;
	}

	/**
	 * getCardName and getCardMessage read the card name and message back and return null for
	 * either one that is absent.
	 */
	public static Intent getBirthdayPreviewIntent(Context context, long friendId, String cardName, String message) {
		Intent intent = new Intent(context, BirthdayCardPreviewActivity.class);
		intent.putExtra(FRIEND_ID, friendId);
		intent.putExtra(CARD_NAME, cardName);
		intent.putExtra(CARD_MESSAGE, message);
		return intent;
	}

	public static String getCardName(Intent intent) {
		return intent.getStringExtra(CARD_NAME);
	}

	public static String getCardMessage(Intent intent) {
		return intent.getStringExtra(CARD_MESSAGE);
	}

	/**
	 * Reuses the EVENT_ID key, so AlarmActivity reads the id with getEventId the same way as the
	 * event screens.
	 */
	public static Intent getAlarmIntent(Context context, long eventId) {
		Intent intent = new Intent(context, AlarmActivity.class);
		intent.putExtra(EVENT_ID, eventId);
		return intent;
	}

	/**
	 * The key is the enum's simple class name, which must match the key used in
	 * getPeriodAlarmType.
	 */
	public static Intent getPeriodAlarmIntent(Context context, PeriodAlarmType type) {
		Intent intent = new Intent(context, PeriodAlarmActivity.class);
		intent.putExtra(PeriodAlarmType.class.getSimpleName(), type.name());
		return intent;
	}

	/**
	 * Falls back to Today when the extra is missing; an unknown name still makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static PeriodAlarmType getPeriodAlarmType(Intent intent) {
		String type = intent.getStringExtra(PeriodAlarmType.class.getSimpleName());
		return (type != null) ? PeriodAlarmType.valueOf(type) : PeriodAlarmType.Today;
	}

	/**
	 * isPeriodLogInit reads isInit back and defaults to false.
	 */
	public static Intent getPeriodLogSetupIntent(Context context, boolean isInit) {
		Intent intent = new Intent(context, PeriodLogSetupActivity.class);
		intent.putExtra(PERIOD_LOG_INIT, isInit);
		return intent;
	}

	public static boolean isPeriodLogInit(Intent intent) {
		return intent.getBooleanExtra(PERIOD_LOG_INIT, false);
	}

	public static Intent getPeriodLogIntent(Context context) {
		return new Intent(context, PeriodLogActivity.class);
	}

	public static Intent getPeriodLogListIntent(Context context) {
		return new Intent(context, PeriodLogListActivity.class);
	}

	public static Intent getPeriodLogEditIntent(Context context, long logId) {
		Intent intent = new Intent(context, PeriodLogEditActivity.class);
		intent.putExtra(PERIOD_LOG_ID, logId);
		return intent;
	}

	/**
	 * Returns NO_ID (-1) when no log id was passed.
	 */
	public static long getPeriodLogId(Intent intent) {
		return intent.getLongExtra(PERIOD_LOG_ID, NO_ID);
	}
}
