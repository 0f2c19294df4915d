package com.galvaza.lovelydate;

import android.app.Activity;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvaza.lovelydate.controller.AssetsManager;
import com.galvaza.lovelydate.controller.ReminderMap;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.utils.AlarmHelper;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shown by the reminder alarm that AlarmHelper sets: the event with its reminder text, ringing
 * for a while. The next reminder is scheduled at once. A deleted event shows and rings nothing.
 */
public class AlarmActivity extends Activity {
    private static final long STOP_TIME = 30 * DateUtils.SECOND_IN_MILLIS;

    private final Handler mHandler = new Handler();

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

    private ImageView mIconView;

    private TextView mTitleView;

    private TextView mTimeView;

    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // wake the screen and show over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        setContentView(R.layout.alarm_activity);

        mIconView = (ImageView) findViewById(R.id.event_icon);
        mTitleView = (TextView) findViewById(R.id.event_title);
        mTimeView = (TextView) findViewById(R.id.time_view);
        mTextView = (TextView) findViewById(R.id.text_view);

        UIUtils.makeDismissable(this, R.id.cancel_btn);
        UIUtils.makeDismissable(this, R.id.outside);

        final long eventId = IntentUtils.getEventId(getIntent());
        new AsyncTask<Void, Void, Event>() {
            @Override
            protected Event doInBackground(Void... params) {
                return Event.restoreWithId(AlarmActivity.this, eventId);
            }

            @Override
            protected void onPostExecute(Event event) {
                if (event != null) {
                    showEvent(event);
                    ring();
                } else {
                    // the event was deleted after its reminder was set
                    finish();
                }
            }
        }.execute();

        AlarmHelper.schedule(this);
    }

    private void ring() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        mRingtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        if (mRingtone != null) {
            mRingtone.play();
            mHandler.postDelayed(mStopWorker, STOP_TIME);
        }
    }

    private void showEvent(Event event) {
        mTitleView.setText(event.mTitle);
        if (event.mIconPath != null) {
            mIconView.setImageDrawable(AssetsManager.getInstance().getImage(event.mIconPath,
                    getResources().getDimensionPixelSize(R.dimen.event_icon_width)));
        }
        SimpleDateFormat format = new SimpleDateFormat(getString(event.mAllDay
                ? R.string.view_event_all_day_time_format : R.string.view_event_time_format));
        mTimeView.setText(format.format(new Date(event.mStartTime)));
        mTextView.setText(ReminderMap.getInstance(this).getAlarmTitleByValue(event.mAllDay, event.mRemindTime));
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mStopWorker);
        mStopWorker.run();
        super.onDestroy();
    }
}
