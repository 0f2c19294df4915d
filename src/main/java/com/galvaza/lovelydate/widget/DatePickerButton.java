/*
 * Shows a date on a button and lets the user change it through a date dialog. One Calendar holds
 * the date: setDate writes it and reformats the label with the event_date_format pattern, and the
 * getters read it back. The first click builds the dialog seeded from the getters, later clicks
 * reuse it, and the chosen date comes back through setDate.
 */
package com.galvaza.lovelydate.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.galvaza.lovelydate.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerButton extends Button {
	private Calendar mCalendar;
	private DatePickerDialog mDatePickerDialog;
	private SimpleDateFormat mDateFormat;
	private OnClickListener mOnClickListener;

	public DatePickerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DatePickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DatePickerButton(Context context) {
		super(context);
		init();
	}

	private void init() {
		mCalendar = Calendar.getInstance();
		mDateFormat = new SimpleDateFormat(getContext().getResources().getString(R.string.event_date_format));
		updateText();

		// Registered through super because the override below only stores the listener; going
		// through it would leave the button with no dialog to open.
		super.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDatePickerDialog == null) {
					mDatePickerDialog = new DatePickerDialog(
					        getContext(),
					        new DatePickerDialog.OnDateSetListener() {
						        @Override
						        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							        setDate(year, monthOfYear, dayOfMonth);
						        }
					        },
					        getYear(), getMonth(), getDate());
				} else {
					// The date may have been set since the dialog was built.
					mDatePickerDialog.updateDate(getYear(), getMonth(), getDate());
				}

				mDatePickerDialog.show();
				if (mOnClickListener != null) {
					mOnClickListener.onClick(v);
				}
			}
		});

	}

	// The internal click listener stays installed; an external one is called after the dialog is shown.
	@Override
	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}

	private void updateText() {
		setText(mDateFormat.format(mCalendar.getTime()));
	}

	/**
	 * Months are zero-based, as in Calendar and DatePickerDialog, so 0 is January; the time of day
	 * already in mCalendar is kept.
	 */
	public void setDate(int year, int monthOfYear, int dayOfMonth) {
		mCalendar.set(year, monthOfYear, dayOfMonth);
		updateText();
	}

	public int getYear() {
		return mCalendar.get(Calendar.YEAR);
	}

	public int getMonth() {
		return mCalendar.get(Calendar.MONTH);
	}

	public int getDate() {
		return mCalendar.get(Calendar.DATE);
	}
}
