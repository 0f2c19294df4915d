/*
 * Passes the listener, start time and 24-hour choice unchanged to the platform dialog with the
 * app's dialog theme. hourOfDay is 0 to 23 either way; is24HourView only changes how the time is
 * shown.
 */
package com.galvaza.lovelydate.widget;

import android.app.TimePickerDialog;
import android.content.Context;

import com.galvaza.lovelydate.R;

/**
 * The app's time picker dialog, in the app's dialog theme. TimePickerUtils reaches the picker
 * through the superclass's mTimePicker, so this class adds no fields of its own.
 */
public class LDTimePickerDialog extends TimePickerDialog {

    public LDTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                              boolean is24HourView) {
        super(context, R.style.PinkTheme_Dialog, callBack, hourOfDay, minute, is24HourView);
    }
}
