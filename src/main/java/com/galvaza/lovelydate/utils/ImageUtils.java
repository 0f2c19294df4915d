/*
 * Helpers for recognizing remote image paths and for resizing bitmaps to a target Rect. Ratio
 * fills the target and crops the center, Scale stretches to the target, and Normal leaves the
 * image as it is. A zero width or height in the target is derived from the source's aspect ratio.
 */
package com.galvaza.lovelydate.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class ImageUtils {

    private static final String HTTP = "http";

    private static final int CROP_THRESHOLD = 10;

    public enum ResizeType {
        Ratio, Scale, Normal
    }

    public static final boolean isRemoteImage(String path) {
        // A case-insensitive prefix check, so "https" paths also count as remote.
        return path != null && path.toLowerCase().startsWith(HTTP);
    }

    public static BitmapDrawable resize(Resources res, BitmapDrawable src, ResizeType type,
            Rect size) {
        // Returns the source unchanged when there is nothing to resize. Otherwise the wrapped
        // bitmap may be recycled below, so the old drawable must not be drawn again.
        if (src == null || type == null || type == ResizeType.Normal || size == null
                || (size.width() == 0 && size.height() == 0)) {
            return src;
        }

        return new BitmapDrawable(res, resize(res, src.getBitmap(), type, size));
    }

    public static Bitmap resize(Resources res, Bitmap src, ResizeType type, Rect size) {
        if (src == null || type == null || type == ResizeType.Normal || size == null
                || (size.width() == 0 && size.height() == 0)) {
            return src;
        }
        Bitmap result;
        int bw = src.getWidth();
        int bh = src.getHeight();
        int tw = size.width();
        int th = size.height();
        boolean sized = false;
        // Only one target side is derived. For example, a 400x200 source with width 0 and height
        // 100 gets width 200.
        if (tw == 0) {
            tw = bw * th / bh;
        } else if (th == 0) {
            th = bh * tw / bw;
        } else {
            sized = true;
        }
        // Scales until the image covers both target sides. For example, 200x100 into 100x100 gives
        // heightRatio 1.0 and widthRatio 0.5, so rw becomes 200. Then dw is 50, which is over the
        // threshold, and the result is cropped at x=50.
        if (type == ResizeType.Ratio) {
            int rw = tw, rh = th;
            if (sized) {
                float heightRatio = (float) th / bh;
                float widthRatio = (float) tw / bw;
                if (widthRatio > heightRatio) {
                    rh = (int) (bh * widthRatio);
                } else {
                    rw = (int) (bw * heightRatio);
                }
            }
            int dw = (rw - tw) / 2;
            int dh = (rh - th) / 2;
            // If the extra is 10 pixels or less per side, the image is stretched straight to the
            // target instead of being cropped.
            if (dw > CROP_THRESHOLD || dh > CROP_THRESHOLD) {
                result = Bitmap.createScaledBitmap(src, rw, rh, false);
                result = Bitmap.createBitmap(result, dw, dh, tw, th);
            } else {
                result = Bitmap.createScaledBitmap(src, tw, th, false);
            }
        } else {
            result = Bitmap.createScaledBitmap(src, tw, th, false);
        }
        // createScaledBitmap may hand back the source itself when no scaling is needed
        if (result != src) {
            // The source bitmap is recycled, so callers must not use src after a resize that
            // returned a new bitmap.
            src.recycle();
        }
        return result;
    }

}
