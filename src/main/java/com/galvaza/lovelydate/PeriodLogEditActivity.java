/*
 * Lets the user change the start and end dates of one period log, create a new one, or delete one,
 * and then closes. When the screen is created, initFromIntent reads the cycle statistics on a
 * background thread, and also the stored log when there is an id, then fills the two date buttons.
 * Save and delete also do their database work in AsyncTasks and finish the activity afterwards.
 * The id read from the intent decides every branch: NO_ID means create mode, which hides the
 * delete action and skips the diff. After a save, PeriodLog.updatePeriods runs whichever branch
 * was taken.
 */
package com.galvaza.lovelydate;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.galvaza.lovelydate.controller.SnManager;
import com.galvaza.lovelydate.data.PeriodLog;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.EntityDiff;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.Preferences;
import com.galvaza.lovelydate.utils.UIUtils;
import com.galvaza.lovelydate.widget.DateTimePickerButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Edits one period log, or creates one when the intent carries IntentUtils.NO_ID. Start and end are picked as
 * dates only, with no time picker.
 */
public class PeriodLogEditActivity extends Activity {

    private DateTimePickerButton mStartTime;
    private DateTimePickerButton mEndTime;

    private View mEndTimePanel;

    /**
     * Set once in initFromIntent and read by the menu, by save and by delete.
     */
    private long mId;

    private SimpleDateFormat mDateFormat;

    /**
     * Null in create mode. In edit mode it holds the values as loaded, and save compares the
     * pickers against it to find what changed.
     */
    private PeriodLog mPeriodLog;
    /**
     * Filled on the background thread of initFromIntent. Its mAvgDays sets the default end date,
     * and its mAvgPeriod becomes the period of a new log.
     */
    private PeriodLog.PeriodStat mPeriodStat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.period_log_edit);

        mDateFormat = new SimpleDateFormat(getString(R.string.s_timestamp));

        initActionBar();
        initView();
        // Runs last because its onPostExecute writes into the date buttons that initView looks up.
        initFromIntent();
    }

    private void initView() {
        mStartTime = (DateTimePickerButton)findViewById(R.id.start_time_button);
        // Both buttons show only the date part because the time picker button is hidden.
        mStartTime.showTimePickerButton(false);
        mStartTime.makeHourOnly(0);
        mEndTime = (DateTimePickerButton)findViewById(R.id.end_time_button);
        mEndTime.showTimePickerButton(false);

        mEndTimePanel = findViewById(R.id.end_time_panel);

        mEndTime.makeHourOnly(0);
    }

    /**
     * Reads the stats and the log off the main thread. An id of NO_ID means a new log, so nothing is
     * restored and the dates start from today.
     */
    private void initFromIntent() {
        mId = IntentUtils.getPeriodLogId(getIntent());

        final Activity activity = this;

        new AsyncTask<Void, Void, PeriodLog>() {
            @Override
            protected PeriodLog doInBackground(Void... params) {
                mPeriodStat = PeriodLog.getStat(activity);
                return mId == IntentUtils.NO_ID ? null :
                        PeriodLog.restoreWithId(activity, mId);
            }

            @Override
            protected void onPostExecute(PeriodLog periodLog) {
                mPeriodLog = periodLog;

                Calendar cal = Calendar.getInstance();

                // Without a stored log the calendar stays at the current time, so a new log starts
                // today.
                if (periodLog != null) {
                    cal.setTimeInMillis(periodLog.mStartTime);

                    // A log still in progress has no real end yet, so its end date panel is
                    // hidden.
                    if (periodLog.mStarted) {
                        mEndTimePanel.setVisibility(View.GONE);
                    }
                }

                mStartTime.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));

                // New or ongoing periods get an end date estimated from the average days
                if (periodLog == null || periodLog.mStarted) {
                    // Example: a start on the 1st with mAvgDays 5 gives an end date of the 5th,
                    // which save() counts as 5 days.
                    cal.add(Calendar.DAY_OF_MONTH, mPeriodStat.mAvgDays - 1);
                } else {
                    // An ended log shows its stored end date unchanged.
                    cal.setTimeInMillis(periodLog.mEndTime);
                }

                mEndTime.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
            }
        }.execute();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.s_mm_period);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.period_log_edit, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete needs a stored row, so it is hidden in create mode.
        menu.findItem(R.id.menu_delete).setVisible(mId != IntentUtils.NO_ID);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ActivityUtils.finish(this);
                return true;

            case R.id.menu_done:
                save();
                // Done and delete break rather than return, so the item still reaches the
                // superclass handler.
                break;

            case R.id.menu_delete:
                delete();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the row and asks SnManager to sync the LovelyDay source. When no log is left it
     * clears the logs-initialised preference, so the list screen sends the user back to setup on
     * its next resume.
     */
    private void delete() {
        final Activity activity = this;

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                PeriodLog.delete(activity, PeriodLog.CONTENT_URI, mId);

                SnManager.startSync(PeriodLogEditActivity.this, Source.LovelyDay, 0, null, true);

                // A null result from getMostRecent with false means no log remains. The returned
                // flag records whether any log is left.
                if (PeriodLog.getMostRecent(activity, false) == null) {
                    Preferences.getInstance(activity).setPeriodLogsInit(false);
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean init) {
                ActivityUtils.finish(activity);
            }
        }.execute();
    }

    /**
     * Writes the picked dates off the main thread behind a progress dialog, then finishes. Nothing
     * happens when validate fails.
     */
    private void save() {
        if (!validate()) {
            return;
        }

        final ProgressDialog dialog = ProgressDialog.show(this,
                getString(R.string.s_mm_period_save),
                getString(R.string.please_wait));

        final Activity activity = this;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (mId == IntentUtils.NO_ID) {
                    PeriodLog log = new PeriodLog();

                    log.mStartTime = mStartTime.getTimeInMillis();
                    log.mEndTime = mEndTime.getTimeInMillis();
                    // The +1 makes the count include both end days.
                    log.mDays = CalendarUtils.getDaysBetween(log.mStartTime,
                            log.mEndTime) + 1;
                    log.mPeriod = mPeriodStat.mAvgPeriod;
                    // mUpsync marks the new row for upload, as UPSYNC does for edits below.
                    log.mUpsync = true;

                    log.save(activity, true);
                } else {
                    // Only columns whose value differs from the loaded mPeriodLog go into the
                    // diff.
                    EntityDiff diff = new EntityDiff();

                    boolean timeChanged = false;

                    if (mStartTime.getTimeInMillis() != mPeriodLog.mStartTime) {
                        diff.put(PeriodLog.START_TIME,
                                mStartTime.getTimeInMillis());
                        timeChanged = true;
                    }

                    if (mEndTime.getTimeInMillis() != mPeriodLog.mEndTime) {
                        diff.put(PeriodLog.END_TIME,
                                mEndTime.getTimeInMillis());
                        timeChanged = true;
                    }

                    // DAYS is recomputed whenever either date moved, using the same inclusive +1
                    // as create mode.
                    if (timeChanged) {
                        diff.put(PeriodLog.DAYS,
                                CalendarUtils.getDaysBetween(mStartTime.getTimeInMillis(),
                                        mEndTime.getTimeInMillis()) + 1);
                    }

                    ContentValues values = diff.get();
                    // When diff.get() returns null, no update is written.
                    if (values != null) {
                        values.put(PeriodLog.UPSYNC, true);
                        PeriodLog.update(activity, PeriodLog.CONTENT_URI, mId,
                                values, true);
                    }
                }

                // Runs for both branches so the stored period values follow the new dates.
                PeriodLog.updatePeriods(activity);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The dialog is dismissed before finishing so it does not outlive its activity.
                dialog.dismiss();
                ActivityUtils.finish(activity);
            }
        }.execute();
    }

    private boolean validate() {
        // Equal timestamps are rejected too, so the end must be strictly later than the start. On
        // failure the user sees an error dialog and nothing is saved.
        if (mStartTime.getTimeInMillis() >= mEndTime.getTimeInMillis()) {
            UIUtils.showErrorDialog(this,
                    getString(R.string.error_start_time_larger_than_end_time));
            return false;
        }

        return true;
    }

}
