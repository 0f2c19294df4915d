/*
 * Hosts a pager of day pages around the day given in the launch intent; each missing extra falls
 * back to the matching field of today. initFromIntent must run before the pager adapter is built,
 * because the adapter receives mCalendar, and the pager starts at the adapter's base position. The
 * menu offers navigating up and creating an event on mCalendar's day, and the analytics session
 * follows onStart and onStop.
 */
package com.galvaza.lovelydate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.galvaza.lovelydate.controller.DayPagerAdapter;
import com.galvaza.lovelydate.controller.FlurryMetrics;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.IntentUtils;

import java.util.Calendar;

public class DayViewActivity extends Activity {

    private DayPagerAdapter mPagerAdapter;
    private ViewPager mPager;
    private Calendar mCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.day_view_activity);

        initFromIntent();

        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new DayPagerAdapter(getFragmentManager(), mCalendar);
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(mPagerAdapter.getBasePosition());
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageSelected(int position) {}
        });
    }    

    /**
     * Each extra defaults on its own: with only a year given, the result is that year with today's
     * month and day.
     */
    private void initFromIntent() {
        final Calendar cal = Calendar.getInstance();
        final Intent intent = getIntent();
        final int year = intent.getIntExtra(IntentUtils.EVENT_START_YEAR, cal.get(Calendar.YEAR));
        final int month = intent.getIntExtra(IntentUtils.EVENT_START_MONTH, cal.get(Calendar.MONTH));
        final int date = intent.getIntExtra(IntentUtils.EVENT_START_DAY, cal.get(Calendar.DAY_OF_MONTH));
        // set(year, month, date) keeps the current time of day, so the fields below zero it and
        // mCalendar marks midnight of that day.
        cal.set(year, month, date);
        mCalendar = cal;
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.day_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ActivityUtils.finish(this);
                return true;
            case R.id.menu_new_event:
                // The new event is created for the day held in mCalendar, and the action is logged
                // under the day view metric.
                ActivityUtils.launchActivity(this, IntentUtils.getNewEventIntent(this, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), 
                        mCalendar.get(Calendar.DAY_OF_MONTH)));
                FlurryMetrics.logEvent(FlurryMetrics.Metrics.DayView, FlurryMetrics.MetricsActions.NewEvent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session starts after super.onStart and stops before super.onStop, so it
        // covers only the time the activity is started.
        FlurryMetrics.onStart(this);
    }

    @Override
    protected void onStop() {
        FlurryMetrics.onStop(this);
        super.onStop();
    }

}
