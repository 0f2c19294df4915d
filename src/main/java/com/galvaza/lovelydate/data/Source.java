/*
 * Account origins, each with a drawable badge id; NO_BADGE (-1) marks sources without one, so only
 * Facebook has a badge.
 */
package com.galvaza.lovelydate.data;

import com.galvaza.lovelydate.R;

public enum Source {
	LovelyDay(-1),
	Facebook(R.drawable.fb_icon_1),
	Weibo(-1);

	public final static int NO_BADGE = -1;

	private int mBadgeResId;
	
	private Source(int badgeResId) {
		mBadgeResId = badgeResId;
	}

	public int getBadgeResId () {
		return mBadgeResId;
	}
	
	public boolean hasBadge() {
		return mBadgeResId != NO_BADGE;
	}
}
