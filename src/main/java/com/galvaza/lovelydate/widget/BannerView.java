/*
 * Holds only the banner height lookup, read from a dimension resource and converted to whole
 * pixels by getDimensionPixelSize.
 */
package com.galvaza.lovelydate.widget;

import android.content.Context;

import com.galvaza.lovelydate.R;

/**
 * The month banner at the top of the calendar.
 */
public class BannerView {

    /**
     * The tallest a banner image is shown; ArrayResources scales the banners to it.
     */
    public static int getMaxHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.banner_image_height);
    }
}
