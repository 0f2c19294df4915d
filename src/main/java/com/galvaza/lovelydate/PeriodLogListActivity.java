/*
 * Shows the average cycle length and average days above a list of period logs, each row giving its
 * period and date range. loadData runs on create and on every resume. It computes
 * PeriodLog.getStat on a background thread and starts or restarts a CursorLoader, whose cursor is
 * swapped into the adapter. Tapping a row opens the edit screen for that row's id, and the menu
 * opens it in create mode. If the logs-initialised preference is off, onResume sends the user to
 * setup and closes this screen.
 */
package com.galvaza.lovelydate;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvaza.lovelydate.data.PeriodLog;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.Preferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PeriodLogListActivity extends Activity {

    /**
     * Loader id shared by getLoader, initLoader and restartLoader so they all address the same
     * loader.
     */
    private static final int PERIOD_LOGS_LOADER = 0x90;

    private TextView mAvgPeriod;
    private TextView mAvgDays;

    private ListView mListView;
    private PeriodLogAdapter mAdapter;

    private PeriodLogsLoaderCallback mPeriodLogsLoaderCallback;

    /**
     * Start dates and end dates are formatted with two different string-resource patterns.
     */
    private SimpleDateFormat mFromDateFormat;
    private SimpleDateFormat mToDateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.period_log_list);

        mPeriodLogsLoaderCallback = new PeriodLogsLoaderCallback();

        mFromDateFormat = new SimpleDateFormat(getString(R.string.s_timestamp));
        mToDateFormat = new SimpleDateFormat(getString(R.string.s_timestamp_2));

        initActionBar();
        initView();
        loadData();
    }

    private void loadData() {
        new AsyncTask<Void, Void, PeriodLog.PeriodStat>() {
            @Override
            protected PeriodLog.PeriodStat doInBackground(Void... params) {
                return PeriodLog.getStat(PeriodLogListActivity.this);
            }

            @Override
            protected void onPostExecute(PeriodLog.PeriodStat periodStat) {
                // A null stat leaves both average fields as they are.
                if (periodStat != null) {
                    mAvgPeriod.setText(Integer.toString(periodStat.mAvgPeriod));
                    mAvgDays.setText(Integer.toString(periodStat.mAvgDays));
                }
            }
        }.execute();

        LoaderManager loaderManager = getLoaderManager();

        // The first call creates the loader, and later calls restart it so the list is queried
        // again after edits made on other screens. On first launch onCreate and onResume both call
        // here, so the loader is created and then restarted at once.
        if (loaderManager.getLoader(PERIOD_LOGS_LOADER) == null) {
            loaderManager.initLoader(PERIOD_LOGS_LOADER, null, mPeriodLogsLoaderCallback);
        } else {
            loaderManager.restartLoader(PERIOD_LOGS_LOADER, null, mPeriodLogsLoaderCallback);
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.s_mm_period);
    }

    private void initView() {
        mAvgPeriod = (TextView)findViewById(R.id.avg_period);
        mAvgDays = (TextView)findViewById(R.id.avg_days);
        mListView = (ListView)findViewById(R.id.list_view);

        mAdapter = new PeriodLogAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id comes from getItemId, the row's id, so the edit screen opens for that log.
                ActivityUtils.launchActivity(PeriodLogListActivity.this,
                        IntentUtils.getPeriodLogEditIntent(PeriodLogListActivity.this, id));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadData();

        // This flag stays false until setup saves its first log, and the edit screen resets it
        // once the last log is deleted. When it is false, setup opens with its init flag set and
        // this screen closes.
        if (!Preferences.getInstance(this).isPeriodLogsInit()) {
            ActivityUtils.launchActivity(this, IntentUtils.getPeriodLogSetupIntent(this, true));
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.period_log_list, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ActivityUtils.finish(this);
                return true;

            case R.id.menu_new_period_log:
                // NO_ID opens the edit screen in create mode.
                ActivityUtils.launchActivity(this,
                        IntentUtils.getPeriodLogEditIntent(this, IntentUtils.NO_ID));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts with no cursor. Rows appear once onLoadFinished swaps in the loader's cursor.
     */
    private class PeriodLogAdapter extends CursorAdapter {

        public PeriodLogAdapter() {
            super(PeriodLogListActivity.this, null);
        }

        @Override
        public long getItemId(int position) {
            Cursor c = (Cursor)getItem(position);
            // A missing row yields NO_ID, the same value the edit screen treats as a new log.
            return c == null ? IntentUtils.NO_ID : c.getLong(PeriodLog.PROJECTION_COLUMN_ID);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The ViewHolder stored as the tag lets bindView reuse the TextViews already looked up
            // instead of searching the row again.
            View view = LayoutInflater.from(context).inflate(R.layout.period_log_list_item, null);

            ViewHolder holder = new ViewHolder();
            holder.mPeriod = (TextView)view.findViewById(R.id.period);
            holder.mRange = (TextView)view.findViewById(R.id.period_range);

            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder)view.getTag();

            // Each bind builds a PeriodLog from the cursor's current row.
            PeriodLog log = new PeriodLog(cursor);

            holder.mPeriod.setText(getString(R.string.s_mm_period_logs_list_item_period, log.mPeriod));

            Calendar calFrom = Calendar.getInstance();
            calFrom.setTimeInMillis(log.mStartTime);

            // Example: an ongoing log renders only its start date followed by ~, while an ended
            // log also shows its end date in the second pattern.
            String range = mFromDateFormat.format(calFrom.getTime()) + "~";

            if (!log.mStarted) {
                calFrom.setTimeInMillis(log.mEndTime);
                range = range + mToDateFormat.format(calFrom.getTime());
            }

            holder.mRange.setText(range);
        }
    }

    private static class ViewHolder {
        TextView mPeriod;
        TextView mRange;
    }

    /**
     * Queries rows matching PeriodLog.SELECTION_BY_ENDED with the PeriodLog projection and sort
     * order, and no selection arguments.
     */
    private static class PeriodLogsLoader extends CursorLoader {
        public PeriodLogsLoader(Context context) {
            super(context, PeriodLog.CONTENT_URI, PeriodLog.PROJECTION,
                    PeriodLog.SELECTION_BY_ENDED, null,
                    PeriodLog.ORDER_BY);
        }
    }

    private class PeriodLogsLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new PeriodLogsLoader(PeriodLogListActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor does not close the previous cursor, leaving that to the loader that owns
            // it.
            mAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }
}
