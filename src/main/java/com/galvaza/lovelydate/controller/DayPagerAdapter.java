/*
 * Pages through days around a starting calendar date over a fixed range of 500 positions, one
 * DayFragment per page. Positions are reduced modulo 5 before they reach
 * FragmentStatePagerAdapter, so the superclass only ever tracks five fragment slots, which are
 * reused as the user swipes. instantiateItem uses the full position to work out the date and
 * pushes it into the fragment it gets back.
 */
package com.galvaza.lovelydate.controller;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.galvaza.lovelydate.DayFragment;
import com.galvaza.lovelydate.utils.CalendarUtils;

import java.util.Calendar;

public class DayPagerAdapter extends FragmentStatePagerAdapter {

	private final Calendar mCalendar;
    
    private static final int DAY_SIZE = 5;
    
    private static final int MAX_SIZE = 500;
    
    /**
     * Position 250 shows the starting date itself, leaving 250 days of paging in each direction.
     */
    private final int mBasePosition = MAX_SIZE / 2;
    
    private DayFragment mCurrentFragment;
    
    public DayPagerAdapter(FragmentManager fm, Calendar cal) {
    	super(fm);
    	mCalendar = cal;
	}
    
    public int getBasePosition() {
		return mBasePosition;
	}

	@Override
	public Fragment getItem(int position) {
		return new DayFragment();
	}

	

	@Override
	public Object instantiateItem(ViewGroup viewGroup, int position) {
		// Example: position 252 reuses slot 2 and shows the starting date plus two days, while
		// position 248 maps to slot 3 and shows two days before it.
		Object obj = super.instantiateItem(viewGroup, position % DAY_SIZE);
		if(obj instanceof DayFragment) {
			// The shared calendar is cloned so that adding days here leaves the starting date
			// unchanged for later pages.
			Calendar cal = CalendarUtils.cloneCalendar(mCalendar);
			cal.add(Calendar.DAY_OF_MONTH, (position - mBasePosition)
					);
			((DayFragment) obj).update(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		}
		return obj;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position % DAY_SIZE, object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position % DAY_SIZE, object);
		// The primary page sets the action bar title, and the cast assumes every page object is a
		// DayFragment.
		mCurrentFragment = (DayFragment) object;
		mCurrentFragment.updateActionBarTitle();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return super.getPageTitle(position % DAY_SIZE);
	}

	@Override
	public float getPageWidth(int position) {
		return super.getPageWidth(position % DAY_SIZE);
	}

	@Override
	public int getCount() {
		return MAX_SIZE;
	}

}
