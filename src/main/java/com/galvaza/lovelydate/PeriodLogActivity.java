/*
 * Shows the user's period status and lets them mark a period as starting or ending on a picked
 * date, set a daily reminder hour and open the full log list. onResume loads the most recent
 * PeriodLog, the previous period and the averaged stats on a background task, then updateView
 * fills the screen. When there is no log at all, it opens the setup screen and closes. startPeriod
 * either closes the current log or saves a new one, then reschedules or cancels the period alarm.
 * mPeriodLog, mLastPeriodLog and mPeriodStat are written by background tasks and read by
 * updateView after they finish. Each user action also logs a metrics event.
 */
package com.galvaza.lovelydate;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.galvaza.lovelydate.controller.FlurryMetrics;
import com.galvaza.lovelydate.data.PeriodLog;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.AlarmHelper;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.LogHelper;
import com.galvaza.lovelydate.utils.Preferences;
import com.galvaza.lovelydate.utils.TimePickerUtils;
import com.galvaza.lovelydate.widget.LDDatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PeriodLogActivity extends Activity implements View.OnClickListener {
    private static final String TAG = LogHelper.getTag(PeriodLogActivity.class);

    /**
     * One label per hour of the day, built once when the class loads; the reminder hour saved in
     * preferences is used directly as an index here, so it must be from 0 to HOURS_OF_DAY - 1.
     */
    private static final String[] sAlarmTimeArray = new String[TimePickerUtils.HOURS_OF_DAY];
    static {
        for (int i = 0; i < sAlarmTimeArray.length; i++) {
            sAlarmTimeArray[i] = getAlarmTime(i);
        }
    }

    /**
     * The most recent log, which may be a period still in progress (mStarted true).
     */
    private PeriodLog mPeriodLog;

    private PeriodLog.PeriodStat mPeriodStat;

    /**
     * The latest log whose start date is shown on the log list button; it equals mPeriodLog when
     * no period is in progress.
     */
    private PeriodLog mLastPeriodLog;

    private Switch mAlarmSwitch;

    private Button mAlarmTimeButton;

    private Button mPeriodLogsButton;

    private Button mPeriodStartsButton;

    private TextView mPeriodTitle;

    private TextView mPeriodDate;

    private TextView mPeriodDatePrefix;

    private TextView mPeriodDateDays;

    private TextView mPeriodDatePostfix;

    private ImageView mPeriodIcon;

    private SimpleDateFormat mDateFormat;

    private Preferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.period_log);

        // The date pattern comes from a string resource, so the date format follows the app's
        // locale resources.
        mDateFormat = new SimpleDateFormat(getString(R.string.s_timestamp));
        mPrefs = Preferences.getInstance(this);
        initActionBar();
        initView();
    }

    private void initView() {
        mAlarmSwitch = (Switch)findViewById(R.id.alarm_switch_view);
        mAlarmSwitch.setChecked(mPrefs.hasPeriodLogsAlarm());
        mAlarmSwitch.setOnClickListener(this);

        mAlarmTimeButton = (Button)findViewById(R.id.period_alarm_time);
        mAlarmTimeButton.setOnClickListener(this);
        mAlarmTimeButton.setText(sAlarmTimeArray[mPrefs.getPeriodLogsAlarmTime()]);

        mPeriodLogsButton = (Button)findViewById(R.id.period_logs);
        mPeriodLogsButton.setOnClickListener(this);

        mPeriodTitle = (TextView)findViewById(R.id.period_title);
        mPeriodDate = (TextView)findViewById(R.id.period_date);
        mPeriodDatePrefix = (TextView)findViewById(R.id.period_date_prefix);
        mPeriodDateDays = (TextView)findViewById(R.id.period_date_days);
        mPeriodDatePostfix = (TextView)findViewById(R.id.period_date_postfix);

        mPeriodStartsButton = (Button)findViewById(R.id.btn_period_starts);
        mPeriodStartsButton.setOnClickListener(this);

        mPeriodIcon = (ImageView)findViewById(R.id.period_icon);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadPeriod();
    }

    /**
     * Zero-pads single-digit hours, so 7 gives "07:00" and 13 gives "13:00".
     */
    private static String getAlarmTime(int time) {
        return time < 10 ? "0" + time + ":00" : time + ":00";
    }

    /**
     * Runs on every resume, so changes made in the log list or setup screens appear when the user
     * returns.
     */
    private void loadPeriod() {
        final Activity activity = this;
        new AsyncTask<Void, Void, PeriodLog>() {

            @Override
            protected PeriodLog doInBackground(Void... params) {
                // If the latest log is still open, a second lookup with true fetches the previous
                // period for the button, per the inline note; otherwise the latest log serves as
                // both.
                PeriodLog log = PeriodLog.getMostRecent(activity, false);
                if (log != null) {
                    mPeriodStat = PeriodLog.getStat(activity);
                    if (log.mStarted) { // in period
                        // get last period
                        mLastPeriodLog = PeriodLog.getMostRecent(activity, true);
                    } else {
                        mLastPeriodLog = log;
                    }
                }
                return log;
            }

            @Override
            protected void onPostExecute(PeriodLog periodLog) {
                // A null result means no logs exist; the setup screen is launched and this screen
                // closes, so updateView never runs without data.
                if (periodLog == null) {
                    // there is no data, enter logsetup activity
                    ActivityUtils.launchActivity(activity,
                            IntentUtils.getPeriodLogSetupIntent(activity, true));
                    finish();
                } else {
                    mPeriodLog = periodLog;
                    updateView();
                }
            }

        }.execute();
    }

    /**
     * Returns early until both logs are loaded, because the shown dates come from both.
     */
    private void updateView() {
        if (mPeriodLog == null || mLastPeriodLog == null) {
            return;
        }

        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        cal.setTimeInMillis(mLastPeriodLog.mStartTime);

        mPeriodLogsButton.setText(mDateFormat.format(cal.getTime()));

        if (mPeriodLog.mStarted) {
            cal.setTimeInMillis(mPeriodLog.mStartTime);
            mPeriodTitle.setText(R.string.s_mm_in_period);
            mPeriodDate.setText(mDateFormat.format(cal.getTime()));
            // Adding 1 counts the start day as day 1 of the period.
            int days = CalendarUtils.getDaysBetween(now, cal.getTimeInMillis()) + 1;
            mPeriodDatePrefix.setText(R.string.s_mm_period_day_count);
            mPeriodDatePostfix.setText(R.string.s_mm_period_day_count_postfix);
            mPeriodDateDays.setText(Integer.toString(days));
            mPeriodStartsButton.setText(R.string.s_mm_period_ends);
            mPeriodStartsButton.setBackgroundResource(R.color.declined_btn_background);
            mPeriodIcon.setImageResource(R.drawable.period_icon_2);
        } else { // period ended
            mPeriodTitle.setText(R.string.s_mm_next_period);
            // predict the next period
            long nextPeriodTime = PeriodLog.predictNextPeriodStart(cal.getTimeInMillis(),
                    mPeriodStat.mAvgPeriod, false);
            cal.setTimeInMillis(nextPeriodTime);
            mPeriodDate.setText(mDateFormat.format(cal.getTime()));
            long predict = cal.getTimeInMillis();
            int days = CalendarUtils.getDaysBetween(now, predict);
            // The status reads as late only when now is at or past the prediction and the day
            // count is not zero; a prediction on the current day still reads as remaining.
            if (now >= predict && days != 0) {
                mPeriodDatePrefix.setText(R.string.s_mm_period_late);
                mPeriodDatePostfix.setText(R.string.s_mm_period_late_postfix);
            } else {
                mPeriodDatePrefix.setText(R.string.s_mm_period_remaining);
                mPeriodDatePostfix.setText(R.string.s_mm_period_remaining_postfix);
            }
            mPeriodDateDays.setText(Integer.toString(days));
            mPeriodStartsButton.setText(R.string.s_mm_period_starts);
            mPeriodStartsButton.setBackgroundResource(R.color.attending_btn_background);
            mPeriodIcon.setImageResource(R.drawable.period_icon_1);
        }
    }

    private void initActionBar() {
        final ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.s_mm_period);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm_switch_view:
                // The switch state is saved first and then the alarm is scheduled or cancelled to
                // match it.
                mPrefs.setPeriodLogsAlarm(mAlarmSwitch.isChecked());
                if (mAlarmSwitch.isChecked()) {
                    updateAlarm();
                    FlurryMetrics.logEvent(FlurryMetrics.Metrics.PeriodLogs, FlurryMetrics.MetricsActions.StartAlarm);
                } else {
                    stopAlarm();
                    FlurryMetrics.logEvent(FlurryMetrics.Metrics.PeriodLogs, FlurryMetrics.MetricsActions.StopAlarm);
                }
                break;
            case R.id.period_alarm_time:
                showAlarmTime();
                FlurryMetrics.logEvent(FlurryMetrics.Metrics.PeriodLogs, FlurryMetrics.MetricsActions.ChangeAlarmTime);
                break;
            case R.id.period_logs:
                ActivityUtils.launchActivity(this, IntentUtils.getPeriodLogListIntent(this));
                FlurryMetrics.logEvent(FlurryMetrics.Metrics.PeriodLogs, FlurryMetrics.MetricsActions.List);
                break;
            // The date picker opens on today's date; the picked date either ends the current
            // period or starts a new one, depending on mPeriodLog.mStarted.
            case R.id.btn_period_starts:
                Calendar cal = Calendar.getInstance();
                final LDDatePickerDialog dialog = new LDDatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                    int dayOfMonth) {
                                startPeriod(year, monthOfYear, dayOfMonth);
                            }
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
                                .get(Calendar.DAY_OF_MONTH));
                dialog.show();
                break;
            default:
                break;
        }
    }

    private void startPeriod(int year, int monthOfYear, int dayOfMonth) {
        // log the user select
        FlurryMetrics.logEvent(FlurryMetrics.Metrics.PeriodLogs,
                mPeriodLog.mStarted ? FlurryMetrics.MetricsActions.Stop : FlurryMetrics.MetricsActions.Start);

        final Calendar cal = Calendar.getInstance();
        // The picked date is set to midnight with zero milliseconds, so stored start and end times
        // always fall on day boundaries.
        cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        final Activity activity = this;
        new AsyncTask<Void, Void, PeriodLog>() {

            @Override
            protected PeriodLog doInBackground(Void... params) {
                // Ending a period: the end time and the inclusive day count are set, so a period
                // that starts and ends on the same date gets 1 day if getDaysBetween returns 0 for
                // it. The changed columns are written with UPSYNC set to true, the stats are
                // reloaded with this period included, and the reminder is scheduled for the next
                // predicted start.
                if (mPeriodLog.mStarted) {
                    mPeriodLog.mEndTime = cal.getTimeInMillis();
                    mPeriodLog.mDays = CalendarUtils.getDaysBetween(mPeriodLog.mStartTime,
                            mPeriodLog.mEndTime) + 1;
                    mPeriodLog.mStarted = false;
                    ContentValues cv = new ContentValues();
                    cv.put(PeriodLog.END_TIME, mPeriodLog.mEndTime);
                    cv.put(PeriodLog.DAYS, mPeriodLog.mDays);
                    cv.put(PeriodLog.STARTED, false);
                    cv.put(PeriodLog.UPSYNC, true);
                    mPeriodLog.update(activity, cv, true);
                    mLastPeriodLog = mPeriodLog;
                    mPeriodStat = PeriodLog.getStat(activity);
                    // schedule the alarm
                    updateAlarm();
                } else {
                    // Starting a period: the log that just ended becomes the last period, and the
                    // new log's mPeriod is its inclusive day distance from that log's start. The
                    // reminder is cancelled while the period is in progress.
                    mLastPeriodLog = mPeriodLog;
                    // new a period log
                    PeriodLog newLog = new PeriodLog();
                    newLog.mStarted = true;
                    newLog.mStartTime = cal.getTimeInMillis();
                    newLog.mPeriod = CalendarUtils.getDaysBetween(mPeriodLog.mStartTime,
                            newLog.mStartTime) + 1;
                    newLog.save(activity);
                    mPeriodLog = newLog;
                    // stop alarm
                    stopAlarm();
                }
                return mPeriodLog;
            }

            @Override
            protected void onPostExecute(PeriodLog newPeriodLog) {
                updateView();
            }

        }.execute();
    }

    private void updateAlarm() {
        AlarmHelper.scheduleForPeriodSync(this, IntentUtils.PeriodAlarmType.ThreeDays);
    }

    private void stopAlarm() {
        AlarmHelper.cancelPeriodAlarm(this);
    }

    /**
     * The dialog preselects the saved hour; picking a different hour saves it, updates the button
     * and reschedules the alarm, and picking the same hour only closes the dialog.
     */
    private void showAlarmTime() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setSingleChoiceItems(sAlarmTimeArray, mPrefs.getPeriodLogsAlarmTime(),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (which != mPrefs.getPeriodLogsAlarmTime()) {
                            mPrefs.setPeriodLogsAlarmTime(which);
                            mAlarmTimeButton.setText(sAlarmTimeArray[which]);
                            updateAlarm();
                        }
                    }

                });

        builder.setTitle(R.string.s_mm_period_alarm_time);
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The action bar's home arrow closes this screen through ActivityUtils.finish instead
            // of navigating up.
            case android.R.id.home:
                ActivityUtils.finish(this);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurryMetrics.onStart(this);
    }

    @Override
    protected void onStop() {
        FlurryMetrics.onStop(this);

        super.onStop();
    }

}
