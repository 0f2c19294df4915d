/*
 * Collects a start date, an average cycle length and an average number of days, typed through the
 * on-screen KeyPad, and saves them as one finished period log. processDone runs validate, which
 * stores the two parsed values in fields, then writes the log on a background thread behind a
 * progress dialog. When the intent marks this as the initial setup, the logs-initialised flag and
 * the cycle length are also saved to preferences. In either case the period log screen opens and
 * this one finishes.
 */
package com.galvaza.lovelydate;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.galvaza.lovelydate.controller.FlurryMetrics;
import com.galvaza.lovelydate.data.PeriodLog;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.Preferences;
import com.galvaza.lovelydate.widget.DateTimePickerButton;
import com.galvaza.lovelydate.widget.KeyPad;

import java.util.Calendar;

public class PeriodLogSetupActivity extends Activity {

    private DateTimePickerButton mDatePicker;
    private EditText mAvgPeriod;
    private EditText mAvgDays;

    /**
     * Set by validate only when both fields are filled, and read by the background task in
     * processDone, so validate must run first.
     */
    private int mAvgPeriodValue;
    private int mAvgDaysValue;

    private KeyPad mKeyPad;

    /**
     * Read once from the intent. It decides whether processDone also writes preferences.
     */
    private boolean mInit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.period_log_setup);

        initActionBar();
        initView();
        initFromIntent();
    }

    private void initFromIntent() {
        mInit = IntentUtils.isPeriodLogInit(getIntent());
    }

    // Keeps the soft keyboard away; input comes from the on-screen KeyPad
    private void disableIME(EditText editText) {
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        editText.setTextIsSelectable(true);
    }

    private EditText getFocusedInput() {
        // Input goes to the period field whenever the days field lacks focus, including when
        // neither field has focus.
        return mAvgDays.isFocused() ? mAvgDays : mAvgPeriod;
    }

    private void initView() {
        mDatePicker = (DateTimePickerButton)findViewById(R.id.start_time_button);
        mAvgPeriod = (EditText)findViewById(R.id.avg_period);
        mAvgDays = (EditText)findViewById(R.id.avg_days);

        disableIME(mAvgPeriod);
        disableIME(mAvgDays);

        mDatePicker.showTimePickerButton(false);

        mKeyPad = (KeyPad)findViewById(R.id.keyboard);
        mKeyPad.setOnKeyClickListener(new KeyPad.OnKeyClickListener() {
            @Override
            public void onKeyLeftClick() {
                EditText editText = getFocusedInput();
                String text = editText.getText().toString();

                // Acts as backspace: drops the last character and moves the cursor back to the
                // end. An empty field is left alone.
                if (!TextUtils.isEmpty(text)) {
                    editText.setText(text.substring(0, text.length() - 1));
                    editText.setSelection(editText.getText().length());
                }
            }

            @Override
            public void onKeyRightClick() {
                EditText editText = getFocusedInput();
                // The right key moves from the period field to the days field. Pressed in the days
                // field, it submits.
                if (editText == mAvgPeriod) {
                    mAvgDays.requestFocus();
                } else if (editText == mAvgDays) {
                    processDone();
                }
            }

            @Override
            public void onKeyClick(int key) {
                EditText editText = getFocusedInput();
                // Digits are always appended at the end, whatever the cursor position.
                editText.setText(editText.getText().append(Integer.toString(key)));
                editText.setSelection(editText.getText().length());
            }
        });

        mKeyPad.setKeyRightText(getString(R.string.btn_ok));
        mKeyPad.setKeyLeftIcon(R.drawable.calculate_delete);
    }

    private void processDone() {
        if (!validate()) {
            return;
        }

        final ProgressDialog dialog = ProgressDialog.show(this,
                getString(R.string.s_mm_period_init),
                getString(R.string.please_wait));

        new AsyncTask<Void, Void, PeriodLog>() {
            @Override
            protected PeriodLog doInBackground(Void... params) {
                PeriodLog periodLog = new PeriodLog();

                Calendar cal = mDatePicker.getCalendar();

                // The time is cleared to midnight so the log starts at the beginning of the picked
                // day.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                periodLog.mStartTime = cal.getTimeInMillis();
                periodLog.mPeriod = mAvgPeriodValue;
                periodLog.mDays = mAvgDaysValue;

                // Example: a start on the 1st with 5 days gives an end at midnight on the 6th.
                cal.add(Calendar.DATE, mAvgDaysValue);

                periodLog.mEndTime = cal.getTimeInMillis();
                // mStarted false saves the log as already ended.
                periodLog.mStarted = false;
                periodLog.mUpsync = true;

                periodLog.save(PeriodLogSetupActivity.this, true);
                return periodLog;
            }

            @Override
            protected void onPostExecute(PeriodLog result) {
                dialog.dismiss();

                Activity activity = PeriodLogSetupActivity.this;

                // Only an initial setup marks logs as initialised and stores the cycle length. The
                // list screen checks that flag on resume.
                if (mInit) {
                    Preferences.getInstance(activity).setPeriodLogsInit(true);
                    Preferences.getInstance(activity).setPeriodLogsCycle(mAvgPeriodValue);
                }

                ActivityUtils.launchActivity(activity, IntentUtils.getPeriodLogIntent(activity));
                ActivityUtils.finish(activity);
            }
        }.execute();

        // The event is logged as soon as the task is started, before the save completes.
        FlurryMetrics.logEvent(FlurryMetrics.Metrics.PeriodLogs,
                FlurryMetrics.MetricsActions.Setup);
    }

    /**
     * Checks the period field before the days field, so at most one required-field error shows at
     * a time. It then rejects zero in either field and a period shorter than the days. Example:
     * period 28 with days 5 passes, while period 4 with days 5 sets an error on the period field.
     */
    private boolean validate() {
        String avgPeriod;
        boolean filled = true;

        avgPeriod = mAvgPeriod.getText().toString();
        if (TextUtils.isEmpty(avgPeriod)) {
            filled = false;
            mAvgPeriod.setError(getString(R.string.error_required_field));
        } else {
            String avgDays = mAvgDays.getText().toString();
            if (TextUtils.isEmpty(avgDays)) {
                filled = false;
                mAvgDays.setError(getString(R.string.error_required_field));
            } else {
                // Values are parsed only when both fields are non-empty, and the keypad supplies
                // digits only.
                mAvgPeriodValue = Integer.parseInt(avgPeriod);
                mAvgDaysValue = Integer.parseInt(avgDays);
            }
        }

        if (!filled) {
            return false;
        } else {
            if (mAvgPeriodValue == 0) {
                mAvgPeriod.setError(getString(R.string.error_field_zero));
                return false;
            } else if (mAvgDaysValue == 0) {
                mAvgDays.setError(getString(R.string.error_field_zero));
                return false;
            } else if (mAvgPeriodValue < mAvgDaysValue) {
                mAvgPeriod.setError(getString(R.string.error_period_less_than_days));
                return false;
            }
        }

        return true;
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.s_mm_period_setup);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.period_log_setup, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ActivityUtils.finish(this);
                return true;

            case R.id.menu_done:
                processDone();
                return true;

        }

        return super.onOptionsItemSelected(item);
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
