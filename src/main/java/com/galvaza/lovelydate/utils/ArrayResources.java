/*
 * Loads the calendar theme resources once into static arrays. The banner, month and today images
 * are scaled to fixed heights, and weekday, weekend and grid colors are read as ints. Every getter
 * calls init first, so the first call with any Context loads everything. Later getters index the
 * cached arrays by theme number.
 */
package com.galvaza.lovelydate.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.widget.BannerView;

public class ArrayResources {
    /**
     * Set only after all seven arrays are loaded. Each later init call returns at once and ignores
     * its Context.
     */
    private static boolean sInit;

    private static Drawable[] sThemeCalMonths;

    private static Drawable[] sThemeCalBanners;

    private static Drawable[] sThemeCalTodays;

    private static int[] sThemeWeekendColors;

    private static int[] sThemeWeekdayColors;

    private static int[] sThemeGridColors;

    private static int[] sThemeGridTodayColors;

    private static final void init(Context context) {
        if (!sInit) {
            Resources res = context.getResources();
            // The screen rect is used as a scratch size. Each set keeps width 0 so
            // ImageUtils.resize derives the width from the image's aspect ratio at the given
            // height.
            Rect rect = SystemUtils.getScreenSize(context);
            rect.set(0, 0, 0, BannerView.getMaxHeight(context));
            // For example, a 400x200 banner with a target height of 100 is scaled to 200x100.
            sThemeCalBanners = loadDrawables(res, R.array.theme1_cal_banners, ImageUtils.ResizeType.Scale, rect);
            rect.set(0, 0, 0, res.getDimensionPixelSize(R.dimen.banner_image_text_height));
            sThemeCalMonths = loadDrawables(res, R.array.theme1_cal_months, ImageUtils.ResizeType.Scale, rect);
            rect.set(0, 0, 0, res.getDimensionPixelSize(R.dimen.banner_image_height));
            sThemeCalTodays = loadDrawables(res, R.array.theme1_cal_todays, ImageUtils.ResizeType.Scale, rect);
            sThemeWeekendColors = loadColors(res, R.array.theme1_weekend_colors);
            sThemeWeekdayColors = loadColors(res, R.array.theme1_weekday_colors);
            sThemeGridColors = loadColors(res, R.array.theme1_grid_colors);
            sThemeGridTodayColors = loadColors(res, R.array.theme1_grid_today_colors);
            sInit = true;
        }
    }

    /**
     * Each array item must be a bitmap drawable, because the cast throws ClassCastException for
     * any other drawable type. The resize step may recycle the bitmap it was given.
     */
    public static Drawable[] loadDrawables(Resources res, int resId, ImageUtils.ResizeType type, Rect rect) {
        TypedArray ta = res.obtainTypedArray(resId);
        int len = ta.length();
        Drawable[] array = new Drawable[len];
        for (int i = 0; i < len; i++) {
            array[i] = ImageUtils.resize(res, (BitmapDrawable) ta.getDrawable(i), type, rect);
        }
        // recycle returns the TypedArray to the resource system, so it must not be read after this
        // line.
        ta.recycle();
        return array;
    }

    public static int[] loadColors(Resources res, int resId) {
        TypedArray ta = res.obtainTypedArray(resId);
        int len = ta.length();
        int[] array = new int[len];
        for (int i = 0; i < len; i++) {
            // An item that cannot be read as a color becomes 0.
            array[i] = ta.getColor(i, 0);
        }
        ta.recycle();
        return array;
    }

    public static String[] loadStrings(Resources res, int resId) {
        TypedArray ta = res.obtainTypedArray(resId);
        int len = ta.length();
        String[] array = new String[len];
        for (int i = 0; i < len; i++) {
            array[i] = ta.getString(i);
        }
        ta.recycle();
        return array;
    }

    /**
     * theme must be a valid index into the resource array, or these getters throw
     * ArrayIndexOutOfBoundsException.
     */
    public static Drawable getThemeCalBanner(Context context, int theme) {
        init(context);
        return sThemeCalBanners[theme];
    }

    public static Drawable getThemeCalMonth(Context context, int theme) {
        init(context);
        return sThemeCalMonths[theme];
    }

    public static Drawable getThemeCalToday(Context context, int theme) {
        init(context);
        return sThemeCalTodays[theme];
    }

    public static int getThemeWeekendColor(Context context, int theme) {
        init(context);
        return sThemeWeekendColors[theme];
    }

    public static int getThemeWeekdayColor(Context context, int theme) {
        init(context);
        return sThemeWeekdayColors[theme];
    }

    public static int getThemeGridColor(Context context, int theme) {
        init(context);
        return sThemeGridColors[theme];
    }

    public static int getThemeGridTodayColor(Context context, int theme) {
        init(context);
        return sThemeGridTodayColors[theme];
    }
}
