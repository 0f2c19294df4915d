package com.galvaza.lovelydate;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galvaza.lovelydate.data.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = TestSupport.reset();
        TestSupport.startServer(mContext);
    }

    @Test
    public void launchShowsThisMonthWithItsEvents() throws Exception {
        Calendar cal = Calendar.getInstance();
        Event e = new Event();
        e.mTitle = "Lunch";
        e.mStartTime = cal.getTimeInMillis();
        e.mEndTime = e.mStartTime + 3600000L;
        e.save(mContext);
        ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class).setup();
        final CalendarActivity activity = controller.get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.year_view) != null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(300, pager.getCurrentItem());
        View page = TestSupport.currentPage(pager);
        TextView year = (TextView) page.findViewById(R.id.year_view);
        assertEquals(Integer.toString(cal.get(Calendar.YEAR)), year.getText().toString());
        android.widget.ImageView banner = (android.widget.ImageView) page.findViewById(R.id.banner_image);
        System.err.println("BANNER " + banner.getDrawable() + " " + page.getWidth() + "x" + page.getHeight());
    }
}
