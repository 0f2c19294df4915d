/*
 * Shows a full-screen period reminder that wakes the device, appears over the lock screen and
 * plays the default alarm sound for at most 30 seconds. The intent's alarm type selects the image
 * and text. After the three-day reminder it schedules the follow-up reminder for the day the
 * period is due.
 */
package com.galvaza.lovelydate;

import android.app.Activity;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvaza.lovelydate.utils.AlarmHelper;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.MainThreadUtils;
import com.galvaza.lovelydate.utils.UIUtils;

public class PeriodAlarmActivity extends Activity {
    /**
     * The alarm sound is cut off after 30 000 ms if the screen is still open.
     */
    private static final long STOP_TIME = 30 * DateUtils.SECOND_IN_MILLIS;

    private final Handler mHandler = new Handler();

    /**
     * Stops the sound and clears the field, so running it more than once does nothing after the
     * first run.
     */
    private final Runnable mStopWorker = new Runnable() {

        @Override
        public void run() {
            if (mRingtone != null) {
                mRingtone.stop();
                mRingtone = null;
            }
        }
    };

    private Ringtone mRingtone;

    private ImageView mPeriodReminder;

    private TextView mTextView;

    private ImageView mCloseBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // wake the screen and show over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        setContentView(R.layout.period_alarm_activity);

        mPeriodReminder = (ImageView)findViewById(R.id.period_reminder_icon);
        mTextView = (TextView)findViewById(R.id.text_view);

        UIUtils.makeDismissable(this, R.id.cancel_btn);
        UIUtils.makeDismissable(this, R.id.outside);

        // ThreeDays gets the first reminder picture and text; every other type falls through to
        // the second pair.
        IntentUtils.PeriodAlarmType type = IntentUtils.getPeriodAlarmType(getIntent());
        if (type == IntentUtils.PeriodAlarmType.ThreeDays) {
            mPeriodReminder.setImageResource(R.drawable.reminder_period_1);
            mTextView.setText(R.string.s_mm_period_reminder_1);
        } else {
            mPeriodReminder.setImageResource(R.drawable.reminder_period_2);
            mTextView.setText(R.string.s_mm_period_reminder_2);
        }

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        mRingtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        // getRingtone can return null when no alarm sound is available; in that case nothing plays
        // and no stop is scheduled.
        if (mRingtone != null) {
            mRingtone.play();
            mHandler.postDelayed(mStopWorker, STOP_TIME);
        }

        // Only the three-day reminder chains the next one, scheduling the Today alarm 500 ms after
        // the screen opens.
        if (type == IntentUtils.PeriodAlarmType.ThreeDays) {
            MainThreadUtils.postDelayed(new Runnable() {

                @Override
                public void run() {
                    AlarmHelper.scheduleForPeriodSync(PeriodAlarmActivity.this,
                            IntentUtils.PeriodAlarmType.Today);
                }

            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending timed stop and then stops the sound at once, so closing the screen
        // before 30 seconds silences the alarm immediately.
        mHandler.removeCallbacks(mStopWorker);
        mStopWorker.run();
        super.onDestroy();
    }
}
