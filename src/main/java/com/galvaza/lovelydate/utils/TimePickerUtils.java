/*
 * Helps time pickers work in minute steps: updateTimeByInterval rounds a Calendar up to the next
 * step, and setTimePickerInterval relabels a dialog's minute wheel so it offers only those steps.
 * The second reaches the platform picker through reflection and internal resource ids, so any
 * failure there is caught and logged, and the dialog keeps its normal minute wheel.
 */
package com.galvaza.lovelydate.utils;

import android.annotation.SuppressLint;
import android.util.Log;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.galvaza.lovelydate.widget.LDTimePickerDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimePickerUtils {
	private static final String TAG = TimePickerUtils.class.getSimpleName();
	public static final int HOURS_OF_DAY = 24;
	public static final int MINUTES_OF_HOUR = 60;
	public static final int DEFAULT_MINUTE_INTERVAL = 10;

	/**
	 * Rounds the time of the calendar up to the next multiple of the interval.
	 * 
	 * @param calendar which will update
	 * @param interval the time interval
	 */
	public static void updateTimeByInterval(Calendar calendar, int interval) {
		// Any interval below 1 falls back to DEFAULT_MINUTE_INTERVAL (10).
		if (interval < 1) {
			interval = DEFAULT_MINUTE_INTERVAL;
		}
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// Ceiling division: with interval 10, minute 47 becomes (47 + 9) / 10 * 10 = 50, while 40
		// stays 40. Seconds are left unchanged.
		minute = (minute + interval - 1) / interval * interval;
		// Rounding can reach 60, e.g. minute 55 with interval 10; this rolls over to minute 0 of
		// the next hour, and hour 23 wraps to 0 of the next day.
		if (minute >= MINUTES_OF_HOUR) {
			minute = 0;
			hourOfDay = (hourOfDay + 1) % HOURS_OF_DAY;
			// Rounding up past midnight moves to the next day.
			if (hourOfDay == 0) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else if (minute < 0) {
			minute = 0;
		}
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
	}

	/**
	 * Limits the minute picker of the dialog to steps of the given interval.
	 * 
	 * @param timePickerDialog
	 * @param minuteInterval
	 */
	@SuppressLint("NewApi")
	public static void setTimePickerInterval(LDTimePickerDialog timePickerDialog, int minuteInterval) {
		if (minuteInterval < 0 || minuteInterval >= MINUTES_OF_HOUR || MINUTES_OF_HOUR % minuteInterval != 0) {
			throw new IllegalArgumentException("interval must be bewteen 0 and 59 and can be 60's factor");
		}
		try {
			// Get access to internal TimePicker object
			Field timePickerField = timePickerDialog.getClass().getSuperclass().getDeclaredField("mTimePicker");
			timePickerField.setAccessible(true);
			TimePicker timePicker = (TimePicker) timePickerField.get(timePickerDialog);

			// Look up the internal minute picker view id
			NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(Class.forName("com.android.internal.R$id")
					.getField("minute").getInt(null));
			minutePicker.setMinValue(0);
			// With interval 15 the wheel holds indices 0 to 3, labelled 00, 15, 30 and 45 by the
			// loop below; the picker's value is then the step index, not the minute.
			minutePicker.setMaxValue(MINUTES_OF_HOUR / minuteInterval - 1);

			List<String> displayValues = new ArrayList<String>();
			for (int i = 0; i < MINUTES_OF_HOUR; i += minuteInterval) {
				displayValues.add(String.format("%02d", i));
			}
			minutePicker.setDisplayedValues(displayValues.toArray(new String[0]));
		} catch (Exception e) {
			Log.e(TAG, "cannot set time picker interval", e);
		}
	}
}
