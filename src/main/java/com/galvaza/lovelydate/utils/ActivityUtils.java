/*
 * Starts and closes activities with paired transition animations: a launch slides the new screen
 * down in while the old one fades out, and finish reverses it with a fade in and a slide up out.
 * The int constants are codes passed to startActivityForResult and, in AlarmHelper, used as
 * PendingIntent request codes.
 */
package com.galvaza.lovelydate.utils;

import android.app.Activity;
import android.content.Intent;

import com.galvaza.lovelydate.R;

public class ActivityUtils {

    public static final String FRIEND_RESPONSE = "friends";

    public static final int FRIEND_REQUEST = 16;

    public static final int EDIT_EVENT_REQUEST = 32;

    public static final int EDIT_EVENT_DELETE = 33;

    public static final int CARD_PREVIEW_REQUEST = 48;

    public static final int CARD_PREVIEW_DONE = 49;

    public static final int ALARM_REQUEST = 64;

    public static final int PASSCODE_OFF_REQUEST = 80;

    public static final int PASSCODE_REQUEST = 81;

    public static final int PERIOD_ALARM_REQUEST = 96;

    public static void launchActivity(Activity base, Intent intent) {
        base.startActivity(intent);
        // overridePendingTransition has to come right after startActivity so that Android applies
        // these animations to this transition and not to a later one.
        base.overridePendingTransition(R.anim.anim_slide_down_in, R.anim.anim_fade_out);
    }

    public static void finish(Activity base) {
        base.finish();
        // Called after finish for the same reason, so the closing screen slides up out instead of
        // using the default exit animation.
        base.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_slide_up_out);
    }

    public static void launchActivityForResult(Activity base, Intent intent, int requestCode) {
        base.startActivityForResult(intent, requestCode);
        base.overridePendingTransition(R.anim.anim_slide_down_in, R.anim.anim_fade_out);
    }

}
