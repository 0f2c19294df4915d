/*
 * Maps reminder choices between display titles, stored values and type codes, using arrays loaded
 * once from resources into a lazily created singleton. Timed reminders use parallel arrays, where
 * the same index gives both the title and the value. All-day reminders use the AllDayReminder
 * enum, whose ordinal indexes the all-day title arrays, so those arrays must list their entries in
 * enum order. Lookups that find no match fall back to a default or to index 0 instead of failing.
 */
package com.galvaza.lovelydate.controller;

import android.content.Context;
import android.content.res.Resources;

import com.galvaza.lovelydate.R;

public class ReminderMap {
	
	public static enum AllDayReminder {
		/**
		 * Type codes 100 to 103 set all-day types apart from the plain array indexes that serve as
		 * types for timed reminders.
		 */
		None(100, 0), EightAM(101, -8 * 60), SixPM(102, 6 * 60), TwelvePM(103, 12 * 60);
		
		private final int type;
		private final int remindTime;
		
		private AllDayReminder(int type, int remindTime) {
			this.type = type;
			this.remindTime = remindTime;
		}
		
		public int getRemindTime() {
			return remindTime;
		}
		
		public int getType() {
			return type;
		}
		
		/**
		 * An unknown code maps to None rather than null, and remindTimeOf does the same for an
		 * unmatched time.
		 */
		public static AllDayReminder typeOf(int type) {
			for(AllDayReminder r : values()) {
				if(r.getType() == type) {
					return r;
				}
			}
			return None;
		}

		public static AllDayReminder remindTimeOf(int value) {
			for(AllDayReminder r : values()) {
				if(r.getRemindTime() == value) {
					return r;
				}
			}
			return None;
		}
		
	}
	
	/**
	 * The default is index 3 of the timed lists and index 1 of the all-day list, which is EightAM
	 * in enum order.
	 */
	private static final int DEFAULT_REMINDER_INDEX = 3;
	private static final int DEFAULT_REMINDER_INDEX_ALLDAY = 1;
	private final String[] mReminderTitles;
	private final int[] mReminderTime;
	private final String[] mAllDayReminderTitles;
	private final String[] mAlarmReminderTitles;
	private final String[] mAlarmAllDayReminderTitles;
	
	private static ReminderMap sInstance;
	
	private ReminderMap(Context context) {
		final Resources res = context.getResources();
		mReminderTitles = res.getStringArray(R.array.reminder_titles);
		mReminderTime = res.getIntArray(R.array.reminder_time);
		mAllDayReminderTitles = res.getStringArray(R.array.reminder_titles_allday);
		mAlarmReminderTitles = res.getStringArray(R.array.alarm_reminder_titles);
		mAlarmAllDayReminderTitles = res.getStringArray(R.array.alarm_reminder_titles_allday);
	}
	
	/**
	 * The first caller's context loads the arrays; later calls ignore their context and reuse the
	 * same instance.
	 */
	public static ReminderMap getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new ReminderMap(context);
		}
		return sInstance;
	}
	
	public String getDefaultTitle(boolean allDay) {
		return getTitleByIndex(allDay, getDefaultIndex(allDay));
	}

	private int getDefaultIndex(boolean allDay) {
		return allDay?DEFAULT_REMINDER_INDEX_ALLDAY:DEFAULT_REMINDER_INDEX;
	}

	/**
	 * An index that is negative or past the end becomes 0 rather than throwing.
	 */
	private int ensureIndex(int index, final String[] titles) {
		if(index >= titles.length || index < 0) {
			return 0;
		} else {
			return index;
		}
	}
	
	public String getTitleByIndex(boolean allDay, int index) {
		final String[] titles = getTitles(allDay);
		index = ensureIndex(index, titles);
		return titles[index];
	}

	private String[] getTitles(boolean allDay) {
		return allDay?mAllDayReminderTitles:mReminderTitles;
	}
	
	private int getIndexByTitle(boolean allDay, String title) {
		final String[] titles = getTitles(allDay);
		for(int i = 0, cnt = titles.length; i < cnt; ++i) {
			if(titles[i].equals(title)) {
				return i;
			}
		}
		// An unknown title yields the default index, so getValueByTitle on an unknown all-day
		// title returns EightAM's time, -480.
		return getDefaultIndex(allDay);
	}
	
	public int getValueByTitle(boolean allDay, String title) {
		int index = getIndexByTitle(allDay, title);
		if(allDay) {
			return calculateAllDayValue(index);
		}
		return mReminderTime[index];
	}

	/**
	 * Relies on the all-day title at index i matching the enum constant with ordinal i.
	 */
	private int calculateAllDayValue(int index) {
		return AllDayReminder.values()[index].getRemindTime();
	}
	
	/**
	 * For timed reminders the type is just the array index, clamped by ensureIndex against the
	 * title array's length, so the time array must be at least as long as the title array.
	 */
	public int getValueByReminderType(boolean allDay, int type) {
		int value;
		if (allDay) {
			value = AllDayReminder.typeOf(type).getRemindTime();
		} else {
			final String[] titles = getTitles(allDay);
			int index = ensureIndex(type, titles);
			value = mReminderTime[index];
		}
		return value;
	}

	public int getCount(boolean allDay) {
		return getTitles(allDay).length;
	}

	public String getTitleByValue(boolean allDay, int reminderTime) {
		if(!allDay) {
			for(int i = 0, cnt = mReminderTime.length; i < cnt; ++i) {
				if(mReminderTime[i] == reminderTime) {
					return mReminderTitles[i];
				}
			}
			return getDefaultTitle(allDay);
		} else {
			AllDayReminder reminder = AllDayReminder.remindTimeOf(reminderTime);
			return mAllDayReminderTitles[reminder.ordinal()];
		}
	}
	
	public String getAlarmTitleByValue(boolean allDay, int reminderTime) {
		if(!allDay) {
			for(int i = 0, cnt = mReminderTime.length; i < cnt; ++i) {
				if(mReminderTime[i] == reminderTime) {
					return mAlarmReminderTitles[i];
				}
			}
			// Unlike getTitleByValue, an unmatched timed value here reads the alarm title array at
			// the default index.
			return mAlarmReminderTitles[getDefaultIndex(allDay)];
		} else {
			AllDayReminder reminder = AllDayReminder.remindTimeOf(reminderTime);
			return mAlarmAllDayReminderTitles[reminder.ordinal()];
		}
	}

	/**
	 * An unmatched timed value returns the default index 3, and all-day values return codes from
	 * 100 up, so the result can be passed back to getValueByReminderType.
	 */
	public int getTypeByValue(boolean allDay, int reminderTime) {
		if(!allDay) {
			for(int i = 0, cnt = mReminderTime.length; i < cnt; ++i) {
				if(mReminderTime[i] == reminderTime) {
					return i;
				}
			}
			return DEFAULT_REMINDER_INDEX;
		} else {
			AllDayReminder reminder = AllDayReminder.remindTimeOf(reminderTime);
			return reminder.getType();
		}
	}
	
}
