/*
 * Pages through months relative to the current month and manages MonthFragments directly rather
 * than through a fragment pager base class. instantiateItem and destroyItem record adds and
 * removes in one pending FragmentTransaction and in a list indexed by page position. finishUpdate,
 * which ViewPager calls after such a batch, commits the transaction and runs it at once. Listeners
 * and the view mode are stored here and copied into each fragment when it is created, and
 * setPrimaryItem tracks the visible fragment for menu visibility and long-press cancelling.
 */
package com.galvaza.lovelydate.controller;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v13.app.FragmentCompat;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.galvaza.lovelydate.MonthFragment;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.widget.MonthView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthPagerAdapter extends PagerAdapter {
	
	private static final int MONTH_SIZE = 12;
    
    private static final int MAX_SIZE = 600;
    
    /**
     * Position 300 is the current month, leaving 300 months of paging in each direction.
     */
    private final int mBasePosition = MAX_SIZE / 2;
    
    private FragmentTransaction mCurTransaction = null;
    
    /**
     * Slot i holds the live fragment for position i, or null; the list grows on demand and is
     * never shrunk.
     */
    private final List<MonthFragment> mFragments = new ArrayList<MonthFragment>();
    
    private final FragmentManager mFragmentManager;
    
    private MonthView.OnMonthDayClickListener mOnMonthDayClickListener;
    private MonthView.OnMonthDayLongClickListener mOnMonthDayLongClickListener;
    private MonthFragment.OnCalendarClickListener mOnCalendarClickListener;
    private MonthFragment.ViewMode mViewMode = MonthFragment.ViewMode.MonthView;
    
    private MonthFragment mCurrentFragment;
    private Fragment mCurrentPrimaryItem = null;
    
    public MonthPagerAdapter(FragmentManager fm) {
    	mFragmentManager = fm;
	}
    
    public int getBasePosition() {
		return mBasePosition;
	}
    
    /**
     * Like the other listener setters, this only stores the listener, so fragments created before
     * the call keep the one they were given.
     */
    public void setOnMonthDayClickListner(
    		MonthView.OnMonthDayClickListener listener) {
    	mOnMonthDayClickListener = listener;
    }
    
    public void setOnMonthDayLongClickListner(
    		MonthView.OnMonthDayLongClickListener listener) {
		mOnMonthDayLongClickListener = listener;
	}
    
	public MonthFragment getItem(int position) {
		return new MonthFragment();
	}

	

	@Override
	public Object instantiateItem(ViewGroup viewGroup, int position) {
		// If we already have this item instantiated, there is nothing
        // to do.
		Fragment fragment;
		// A live fragment at this position is returned as it is, without touching the transaction.
		if(mFragments.size() > position) {
	        fragment = mFragments.get(position);
	        if (fragment != null) {
	            return fragment;
	        }
		}
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        final MonthFragment frag = getItem(position);
        // Pads the list with nulls so that the set call below is in range.
        while(mFragments.size() <= position) {
        	mFragments.add(null);
        }
			
		frag.setViewMode(mViewMode);
		
        // The month is worked out from the current time on each call, not from a fixed base.
        // Example: position 302 shows the month two after the current one, and 298 the month two
        // before.
        Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, (position - mBasePosition)
				);
		frag.update(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
		frag.setOnMonthDayClickListner(mOnMonthDayClickListener);
		frag.setOnMonthDayLongClickListner(mOnMonthDayLongClickListener);
		frag.setOnCalendarClickListener(mOnCalendarClickListener);
		mFragments.set(position, frag);
		// The add is only recorded here and takes effect in finishUpdate.
		mCurTransaction.add(viewGroup.getId(), frag);
		return frag;
	}
	
	/**
	 * Uses the same offset as instantiateItem, so the signature matches the month shown at that
	 * position.
	 */
	public int getMonthSignature(int position) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, (position - mBasePosition)
				);
		return CalendarUtils.getMonthSignature(cal);
	}
	
	

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.remove((Fragment) object);
        // Clearing the slot makes a later instantiateItem at this position build a fresh fragment.
        mFragments.set(position, null);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment)object;
        // Visibility flags change only when the primary page actually changes, and the old page's
        // menu is hidden before the new one's is shown.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                FragmentCompat.setMenuVisibility(mCurrentPrimaryItem, false);
                FragmentCompat.setUserVisibleHint(mCurrentPrimaryItem, false);
            }
            if (fragment != null) {
                FragmentCompat.setMenuVisibility(fragment, true);
                FragmentCompat.setUserVisibleHint(fragment, true);
            }
            mCurrentPrimaryItem = fragment;
            mCurrentFragment = (MonthFragment) fragment;
        }
	}

	@Override
	 public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // commitAllowingStateLoss lets the commit go ahead even after the activity state has
            // been saved, and executePendingTransactions then runs it at once so the fragments'
            // views exist before ViewPager continues.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return super.getPageTitle(position % MONTH_SIZE);
	}

	@Override
	public float getPageWidth(int position) {
		return super.getPageWidth(position % MONTH_SIZE);
	}

	@Override
	public int getCount() {
		return MAX_SIZE;
	}

	public void setOnCalendarClickListener(
			MonthFragment.OnCalendarClickListener listener) {
		mOnCalendarClickListener = listener;
	}
	
	public void cancelLongPress() {
		if(mCurrentFragment != null) {
			mCurrentFragment.cancelLongPress();
		}
	}
	
	/**
	 * Flips between month and agenda display and pushes the new mode into every live fragment;
	 * fragments created later pick it up in instantiateItem.
	 */
	public void toggleViewMode() {
		if(mViewMode == MonthFragment.ViewMode.MonthView) {
			mViewMode = MonthFragment.ViewMode.AgendaView;
		} else {
			mViewMode = MonthFragment.ViewMode.MonthView;
		}
		for(MonthFragment frag : mFragments) {
			if(frag != null) {
				frag.setViewMode(mViewMode);
			}
		}
		notifyDataSetChanged();
	}
	
	public MonthFragment.ViewMode getViewMode() {
		return mViewMode;
	}
}
