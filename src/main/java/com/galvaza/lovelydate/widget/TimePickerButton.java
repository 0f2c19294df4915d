/*
 * Button that shows a time of day, opens a time picker dialog on tap and writes the chosen time
 * back into its text. The picker's minute field counts interval steps rather than minutes. Opening
 * the dialog divides the stored minute by the interval, and saving multiplies the picked step by
 * it. The dialog is built on the first tap and reused after that, and the stored Calendar feeds
 * both the text and the dialog's starting values.
 */
package com.galvaza.lovelydate.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.utils.TimePickerUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimePickerButton extends Button {
	private static final String TAG = TimePickerButton.class.getSimpleName();

	private Calendar mCalendar;

	private LDTimePickerDialog mTimePickerDialog;

	private OnClickListener mOnClickListener;

	private SimpleDateFormat mTimeFormat;

	private boolean mIs24HourView;
	private int mTimeInterval = TimePickerUtils.DEFAULT_MINUTE_INTERVAL;

	public TimePickerButton(Context context) {
		super(context);
		init();
	}

	public TimePickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TimePickerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mCalendar = Calendar.getInstance();
		mTimeFormat = new SimpleDateFormat(getContext().getResources().getString(R.string.event_time_format));
		updateText();
		// super is called because the override below only stores the outer listener. This internal
		// listener opens the dialog first and then calls that listener.
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTimePickerDialog == null) {
					mTimePickerDialog = new LDTimePickerDialog(getContext(),
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
									// The picker reports a step index; e.g. with a 15-minute
									// interval, step 3 is saved as minute 45.
									setTime(hourOfDay, minute * mTimeInterval);
								}
							}, getHourOfDay(), getMinute() / mTimeInterval, mIs24HourView);
					// Apply the minute interval to the picker
					TimePickerUtils.setTimePickerInterval(mTimePickerDialog, mTimeInterval);
				} else {
					// An existing dialog is only moved to the current time; e.g. minute 47 with
					// interval 15 opens at step 3. The 24-hour flag is read only when the dialog
					// is first built.
					mTimePickerDialog.updateTime(getHourOfDay(), getMinute() / mTimeInterval);
				}
				mTimePickerDialog.show();
				if (mOnClickListener != null) {
					mOnClickListener.onClick(v);
				}
			}
		});
	}

	/**
	 * Sets hour and minute on the Calendar, leaving the date fields as they are, then refreshes
	 * the text. Unlike updateText, it applies no interval adjustment.
	 */
	public void setTime(int hourOfDay, int minute) {
		mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mCalendar.set(Calendar.MINUTE, minute);
		setText(mTimeFormat.format(mCalendar.getTime()));
	}

	private void updateText() {
		// Adjusts the Calendar by the current interval before formatting; init calls this with the
		// default interval.
		TimePickerUtils.updateTimeByInterval(mCalendar, mTimeInterval);
		setText(mTimeFormat.format(mCalendar.getTime()));
	}

	public boolean setTimeInterval(int interval) {
		boolean ret = false;
		// Accepts only an interval above zero and below MINUTES_OF_HOUR that divides it evenly, so
		// each step lands on a whole minute within the hour. For example, with 60, 15 passes and 7
		// fails. A rejected value leaves the interval unchanged and returns false, and an accepted
		// one does not re-adjust the stored time or text.
		if (interval > 0 && interval < TimePickerUtils.MINUTES_OF_HOUR && TimePickerUtils.MINUTES_OF_HOUR % interval == 0) {
			mTimeInterval = interval;
			if (mTimePickerDialog != null) {
				// Reapply the interval to the existing dialog picker
				TimePickerUtils.setTimePickerInterval(mTimePickerDialog, mTimeInterval);
			}
			ret = true;
		}
		return ret;
	}

	public void set24HourView(boolean is24HourView) {
		mIs24HourView = is24HourView;
	}

	public int getHourOfDay() {
		return mCalendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return mCalendar.get(Calendar.MINUTE);
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}
}
