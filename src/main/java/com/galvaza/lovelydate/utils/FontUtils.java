/*
 * Loads the poster font from assets on first use and keeps it in a static field, so later calls
 * with any Context return the same Typeface.
 */
package com.galvaza.lovelydate.utils;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtils {
    private static Typeface sPosterTypeface;

    private static final String HVD_POSTER = "hvd_poster.ttf";

    public static Typeface getPosterTypeface(Context context) {
        if (sPosterTypeface == null) {
            sPosterTypeface = Typeface.createFromAsset(context.getResources().getAssets(),
                    HVD_POSTER);
        }
        return sPosterTypeface;
    }

}
