/*
 * Presents one date and time as two inflated buttons, each opening its own picker dialog that is
 * built on first use and then reused. A single Calendar, with seconds and milliseconds cleared, is
 * shared by both halves: setDate and setTime write it, the getters and getCalendar read it, and
 * each write refreshes the matching label. When an OnDateTimeSetListener is set, each new date or
 * time passes its acceptance check before it is stored and is reported after. The minute step from
 * setTimeInterval sets how the time picker counts minutes.
 */
package com.galvaza.lovelydate.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.TimePickerUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimePickerButton extends RelativeLayout {
	private static final String TAG = DateTimePickerButton.class.getSimpleName();
	private Calendar mCalendar;
	private LDDatePickerDialog mDatePickerDialog;
	private LDTimePickerDialog mTimePickerDialog;
	private SimpleDateFormat mDateFormat;
	private SimpleDateFormat mTimeFormat;
	private boolean mIs24HourView;
	private Button mDateButton;
	private Button mTimeButton;
	/**
	 * Minute step shared by the time picker and the TimePickerUtils adjustment; setTimeInterval
	 * replaces it only with a value that divides MINUTES_OF_HOUR.
	 */
	private int mTimeInterval = TimePickerUtils.DEFAULT_MINUTE_INTERVAL;
	private OnClickListener mOnClickListener;
	private OnDateTimeSetListener mOnDateTimeSetListener;

	/**
	 * isDateSetAcceptable and isTimeSetAcceptable can veto a pending value before mCalendar
	 * changes; onDateSet and onTimeSet run only after an accepted value is stored.
	 */
	public static interface OnDateTimeSetListener {
		boolean isDateSetAcceptable(DateTimePickerButton view, int year, int monthOfYear, int dayOfMonth);

		void onDateSet(DateTimePickerButton view, int year, int monthOfYear, int dayOfMonth);

		boolean isTimeSetAcceptable(DateTimePickerButton view, int hourOfDay, int minute);

		void onTimeSet(DateTimePickerButton view, int hourOfDay, int minute);
	}

	public DateTimePickerButton(Context context) {
		super(context);
		init();
	}

	public DateTimePickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DateTimePickerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Inflation must come first, since the date and time buttons are looked up below as
		// children of this view.
		LayoutInflater.from(getContext()).inflate(R.layout.date_time_picker_button, this, true);
		mCalendar = Calendar.getInstance();
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		mDateFormat = new SimpleDateFormat(getContext().getResources().getString(R.string.event_date_format));
		mTimeFormat = new SimpleDateFormat(getContext().getResources().getString(R.string.event_time_format));
		mDateButton = (Button) findViewById(R.id.date_button);
		mTimeButton = (Button) findViewById(R.id.time_button);

		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons share this listener, so the view id picks the dialog; any other id
				// opens nothing but still reaches the external listener.
				switch (v.getId()) {
				case R.id.date_button:
					showDatePickerDialog();
					break;
				case R.id.time_button:
					showTimePickerDialog();
					break;
				}

				if (mOnClickListener != null) {
					mOnClickListener.onClick(v);
				}
			}
		};
		mDateButton.setOnClickListener(listener);
		mTimeButton.setOnClickListener(listener);

		updateDateText();
		updateTimeText();
	}

	// The inner buttons keep their own listener; an external one is called after the matching dialog is shown.
	@Override
	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener listener) {
		mOnDateTimeSetListener = listener;
	}

	private void updateDateText() {
		mDateButton.setText(mDateFormat.format(mCalendar.getTime()));
	}

	private void updateTimeText() {
		// The stored time goes through the interval adjustment before it is formatted, so the
		// label shows the adjusted calendar value.
		TimePickerUtils.updateTimeByInterval(mCalendar, mTimeInterval);
		mTimeButton.setText(mTimeFormat.format(mCalendar.getTime()));
	}

	public boolean setTimeInterval(int interval) {
		boolean res = false;
		// Accepts only a step strictly between zero and MINUTES_OF_HOUR that divides it evenly; if
		// that constant is 60, 15 passes, while 7 (remainder 4) and 60 fail and the old step
		// stays. An existing time dialog gets the new step too.
		if (interval > 0 && interval < TimePickerUtils.MINUTES_OF_HOUR && TimePickerUtils.MINUTES_OF_HOUR % interval == 0) {
			mTimeInterval = interval;
			if (mTimePickerDialog != null) {
				TimePickerUtils.setTimePickerInterval(mTimePickerDialog, mTimeInterval);
			}
			res = true;
		}
		return res;
	}

	public void set24HourView(boolean is24HourView) {
		mIs24HourView = is24HourView;
	}

	public Dialog showTimePickerDialog() {
		if (mTimePickerDialog == null) {
			mTimePickerDialog = new LDTimePickerDialog(
			        getContext(),
			        new TimePickerDialog.OnTimeSetListener() {
				        @Override
				        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					        // The picker reports the index of the interval step, not the minute itself
					        setTimeInternal(hourOfDay, minute * mTimeInterval, false);
				        }
			        },
			        getHourOfDay(),
			        // a step index, as in updateTime below
			        getMinute() / mTimeInterval,
			        mIs24HourView);
			TimePickerUtils.setTimePickerInterval(mTimePickerDialog, mTimeInterval);
		} else {
			// Reseeded because the time may have changed since the dialog was built; with a
			// 15-minute step, 10:45 is shown as hour 10, step 3.
			mTimePickerDialog.updateTime(getHourOfDay(), getMinute() / mTimeInterval);
		}
		mTimePickerDialog.show();
		return mTimePickerDialog;
	}

	public void setTime(int hourOfDay, int minute) {
		setTimeInternal(hourOfDay, minute, true);
	}

	private void setTimeInternal(int hourOfDay, int minute, boolean adjust) {
		// Without a listener every time is taken; the listener gets the hour and minute as passed
		// in, not any value changed by the adjustment.
		if (mOnDateTimeSetListener == null || mOnDateTimeSetListener.isTimeSetAcceptable(this, hourOfDay, minute)) {
			mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mCalendar.set(Calendar.MINUTE, minute);
			// Dialog input is already a whole multiple of the step, so only values from setTime
			// are adjusted.
			if (adjust) {
				TimePickerUtils.updateTimeByInterval(mCalendar, mTimeInterval);
			}
			mTimeButton.setText(mTimeFormat.format(mCalendar.getTime()));
			if (mOnDateTimeSetListener != null) {
				mOnDateTimeSetListener.onTimeSet(this, hourOfDay, minute);
			}
		}
	}

	public Dialog showDatePickerDialog() {
		if (mDatePickerDialog == null) {
			mDatePickerDialog = new LDDatePickerDialog(
			        getContext(),
			        new DatePickerDialog.OnDateSetListener() {
				        @Override
				        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					        setDate(year, monthOfYear, dayOfMonth);
				        }
			        },
			        getYear(), getMonth(), getDayOfMonth());
		} else {
			mDatePickerDialog.updateDate(getYear(), getMonth(), getDayOfMonth());
		}
		mDatePickerDialog.show();
		return mDatePickerDialog;
	}

	public void setDate(int year, int monthOfYear, int dayOfMonth) {
		if (mOnDateTimeSetListener == null || mOnDateTimeSetListener.isDateSetAcceptable(this, year, monthOfYear, dayOfMonth)) {
			// This three-field set leaves hour and minute unchanged.
			mCalendar.set(year, monthOfYear, dayOfMonth);
			updateDateText();
			if (mOnDateTimeSetListener != null) {
				mOnDateTimeSetListener.onDateSet(this, year, monthOfYear, dayOfMonth);
			}
		}
	}

	public int getYear() {
		return mCalendar.get(Calendar.YEAR);
	}

	public int getMonth() {
		return mCalendar.get(Calendar.MONTH);
	}

	public int getDayOfMonth() {
		return mCalendar.get(Calendar.DAY_OF_MONTH);
	}

	public int getHourOfDay() {
		return mCalendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return mCalendar.get(Calendar.MINUTE);
	}

	public long getTimeInMillis() {
		return mCalendar.getTimeInMillis();
	}

	public void makeHourOnly(int hour) {
		CalendarUtils.makeHourOnly(mCalendar, hour);
	}

	public Calendar getCalendar() {
		// Returns a clone so callers cannot change the stored date and time.
		return (Calendar) mCalendar.clone();
	}

	public void showTimePickerButton(boolean visible) {
		mTimeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setDateTime(Calendar cal) {
		// Date and time are applied as two separate steps, each with its own acceptance check, so
		// a listener can accept one and refuse the other.
		setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}

	public void add(int field, int amount) {
		// Fields other than these five are ignored. Both labels are refreshed because adding, say,
		// 90 minutes to 23:00 also moves the date; no listener callbacks run here.
		switch (field) {
		case Calendar.DATE:
		case Calendar.MONTH:
		case Calendar.YEAR:
		case Calendar.HOUR_OF_DAY:
		case Calendar.MINUTE:
			mCalendar.add(field, amount);
			updateDateText();
			updateTimeText();
			break;
		}
	}
}
