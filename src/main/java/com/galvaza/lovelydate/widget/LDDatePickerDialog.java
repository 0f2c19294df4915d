/*
 * Passes the caller's listener and initial date straight to the platform dialog, adding only the
 * app's dialog theme; monthOfYear is zero-based, as in Calendar.
 */
package com.galvaza.lovelydate.widget;

import android.app.DatePickerDialog;
import android.content.Context;

import com.galvaza.lovelydate.R;

/**
 * The app's date picker dialog, in the app's dialog theme.
 */
public class LDDatePickerDialog extends DatePickerDialog {

    public LDDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, R.style.PinkTheme_Dialog, callBack, year, monthOfYear, dayOfMonth);
    }
}
