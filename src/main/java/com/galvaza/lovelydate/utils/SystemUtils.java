/*
 * Screen and keyboard helpers. getScreenSize returns the display size in pixels as a Rect at 0,0,
 * so width() and height() give the size. hideSoftKeyBoard does nothing when no view has focus,
 * since the window token comes from the focused view.
 */
package com.galvaza.lovelydate.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SystemUtils {

	public static Rect getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
	}

	public static void hideSoftKeyBoard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
}
