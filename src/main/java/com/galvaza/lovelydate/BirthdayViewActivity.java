/*
 * Shows one friend's birthday: the friend id from the intent is loaded from storage in the
 * background, then the friend's icon, name, birthday date and days left until the next birthday
 * fill the views. The friend's id picks a matching background and animation from two parallel
 * arrays. Loading sets mFriendId right away, but mFriend, mBdayCal and mBirthdayMonth only after
 * the load, and the menu relies on these fields. The menu opens a card screen for this friend, or
 * a new-event screen on the next birthday, which also finishes this activity.
 */
package com.galvaza.lovelydate;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galvaza.lovelydate.controller.AssetsManager;
import com.galvaza.lovelydate.controller.VolleyController;
import com.galvaza.lovelydate.data.Friend;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.widget.GifImageView;
import com.galvaza.lovelydate.widget.PosterTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BirthdayViewActivity extends Activity {
	/**
	 * BG_LIST and ANIM_LIST are indexed together, so both must keep the same length and order.
	 */
	private static final int[] BG_LIST = {
		R.drawable.bday_background_1,
		R.drawable.bday_background_2,
		R.drawable.bday_background_3,
	};

	private static final int[] ANIM_LIST = {
		R.drawable.card1_animated,
		R.drawable.card2_animated,
		R.drawable.card3_animated,
	};

	private ActionBar mActionBar;
	private NetworkImageView mIconView;
	private TextView mNameView, mBDayView;
	private PosterTextView mRemainingDayView;
	private GifImageView mAnimImage;
	private View mPanel;

	private SimpleDateFormat mHeaderDateFormat;
	protected Friend mFriend;
	private Calendar mBdayCal;
	private int mBirthdayMonth;
	private long mFriendId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bday_view_activity);

		mPanel = findViewById(R.id.main_panel);
		mAnimImage = (GifImageView) findViewById(R.id.anim_view);
		// The first animation is a placeholder until the friend loads and picks its own.
		mAnimImage.setImageStream(AssetsManager.getInstance().getAnimImageData(this, ANIM_LIST[0]));
		mIconView = (NetworkImageView) findViewById(R.id.icon_view);
		mNameView = (TextView) findViewById(R.id.name);
		mBDayView = (TextView) findViewById(R.id.bday);
		mRemainingDayView = (PosterTextView) findViewById(R.id.remaining_days);

		mHeaderDateFormat = new SimpleDateFormat(getResources().getString(R.string.bday_view_header_time_format));

		initActionBar();
		initFromIntent();
	}

	private void initFromIntent() {
		Intent intent = getIntent();
		loadFriend(IntentUtils.getFriendId(intent));
	}

	private void loadFriend(final long friendId) {
		// Stored at once, so the card menu item already has the id while the friend is still
		// loading.
		mFriendId = friendId;
		new AsyncTask<Void, Void, Friend>() {
			@Override
			protected Friend doInBackground(Void... params) {
				return Friend.restoreWithId(BirthdayViewActivity.this, friendId);
			}

			@Override
			protected void onPostExecute(Friend friend) {
				if (friend != null) {
					mFriend = friend;
					// For example, an id of 7 gives 7 % 3 = 1, the second background and the
					// second animation.
					int idx = (int) (friend.mId % BG_LIST.length);
					mPanel.setBackgroundResource(BG_LIST[idx]);
					mAnimImage.setImageStream(AssetsManager.getInstance()
							.getAnimImageData(BirthdayViewActivity.this, ANIM_LIST[idx]));
					mIconView.setImageUrl(
							friend.mProfileIcon,
							VolleyController.getInstance().getImageLoader());
					mNameView.setText(friend.mDisplayName);

					// mBirthday is encoded as MMDD
					Calendar cal = Calendar.getInstance();
					CalendarUtils.makeHourOnly(cal, 0);
					// For example, 1225 gives month 12, kept one-based here and set as 11 because
					// Calendar months start at 0, with day 25.
					mBirthdayMonth = friend.mBirthday / 100;
					cal.set(Calendar.MONTH, mBirthdayMonth - 1);
					cal.set(Calendar.DAY_OF_MONTH, friend.mBirthday % 100);
					// mBdayCal is the same object as cal, so the year roll below also moves it.
					// The header is formatted before that.
					mBdayCal = cal;
					mBDayView.setText(mHeaderDateFormat.format(cal.getTime()));

					// Built the same way as cal, so the comparison and day count below use the
					// same time of day.
					Calendar current = Calendar.getInstance();
					CalendarUtils.makeHourOnly(current, 0);

					// A birthday earlier in the year than today moves to next year; on the
					// birthday itself compareTo is 0, so it stays today. For example, on 10 March
					// a birthday of 0305 rolls to 5 March next year.
					if (current.compareTo(cal) > 0) {
						cal.add(Calendar.YEAR, 1);
					}

					int remainingDays = CalendarUtils.getDaysBetween(
							cal.getTimeInMillis(), current.getTimeInMillis());
					mRemainingDayView.setText(getString(
							R.string.remaining_days, remainingDays));
				}
			}
		}.execute();
	}

	private void initActionBar() {
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bday, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			ActivityUtils.finish(this);
			return true;
		// mBirthdayMonth is still 0 if the friend has not loaded yet.
		case R.id.menu_card:
			ActivityUtils.launchActivity(this,
					IntentUtils.getBirthdayCardIntent(this, mFriendId, mBirthdayMonth));
			return true;
		// Relies on mBdayCal and mFriend, which are assigned only once the friend has loaded, so
		// before that it does nothing. The month is passed zero-based, and the year is the next
		// occurrence.
		case R.id.menu_date:
			if (mFriend == null) {
				return true;
			}
			ActivityUtils.launchActivity(this,
					IntentUtils.getNewEventIntent(this,
							mBdayCal.get(Calendar.YEAR),
							mBdayCal.get(Calendar.MONTH),
							mBdayCal.get(Calendar.DAY_OF_MONTH),
							AssetsManager.BIRTHDAY_STICKER_SET,
							new String[] { mFriend.mUserId }));
			ActivityUtils.finish(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
