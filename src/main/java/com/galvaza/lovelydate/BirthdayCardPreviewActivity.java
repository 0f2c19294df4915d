/*
 * Previews a birthday card before posting it. The launching intent supplies the card name, message
 * and friend id, the animated card bytes are fetched once and shown, and the stored Facebook
 * account supplies the sender's icon, name and today's date. When the post menu item is chosen,
 * the same bytes and message are posted as a photo tagged with the friend, but only if the
 * FacebookManager's publish permission check passes. That manager is created in onCreate and fed
 * the activity's lifecycle, result and saved-state callbacks. A successful post ends the activity
 * with CARD_PREVIEW_DONE, and a failed one shows an error dialog and reports the error.
 */
package com.galvaza.lovelydate;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galvaza.lovelydate.controller.AssetsManager;
import com.galvaza.lovelydate.controller.FlurryMetrics;
import com.galvaza.lovelydate.controller.SnManager;
import com.galvaza.lovelydate.controller.VolleyController;
import com.galvaza.lovelydate.data.Friend;
import com.galvaza.lovelydate.data.SnAccount;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.facebook.FacebookManager;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.UIUtils;
import com.galvaza.lovelydate.widget.GifImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BirthdayCardPreviewActivity extends Activity {
	private ActionBar mActionBar;
	private GifImageView mCardView;
	private TextView mMsgView, mFromView, mDateView;
	private NetworkImageView mIconView;

	private String mCard, mMsg;
	private long mFriendId;
	/**
	 * Raw animated card data, kept so the post uploads exactly the bytes the preview shows.
	 */
	private byte[] mSource;

	private SimpleDateFormat mDateFormat;
	private FacebookManager mFacebookManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bday_preview_activity);

		// Created before initFromIntent because the account task's onPostExecute formats the
		// current date with it.
		mDateFormat = new SimpleDateFormat(getString(R.string.s_timestamp_3));

		// Views must be bound before initFromIntent, which writes the message and card into them.
		initView();
		initActionBar();
		initFromIntent();

		mFacebookManager = new FacebookManager(this);
		mFacebookManager.onCreate(savedInstanceState);
	}

	private void initView() {
		mMsgView = (TextView) findViewById(R.id.msg);
		mCardView = (GifImageView) findViewById(R.id.anim_card);
		mIconView = (NetworkImageView) findViewById(R.id.icon);
		mFromView = (TextView) findViewById(R.id.from);
		mDateView = (TextView) findViewById(R.id.date);
	}

	private void initFromIntent() {
		Intent intent = getIntent();
		mFriendId = IntentUtils.getFriendId(intent);
		mMsg = IntentUtils.getCardMessage(intent);
		mCard = IntentUtils.getCardName(intent);

		mMsgView.setText(mMsg);
		mSource = AssetsManager.getInstance().getAnimatedCard(mCard);
		mCardView.setImageStream(mSource);

		// Reads the Facebook account off the main thread; if no account is stored, the icon,
		// sender and date views keep whatever the layout gave them.
		new AsyncTask<Void, Void, SnAccount>() {
			@Override
			protected SnAccount doInBackground(Void... params) {
				return SnAccount.restoreWithSource(BirthdayCardPreviewActivity.this, Source.Facebook);
			}

			@Override
			protected void onPostExecute(SnAccount account) {
				if (account != null) {
					mIconView.setImageUrl(
							account.mProfileIcon,
							VolleyController.getInstance().getImageLoader());
					mFromView.setText(getString(R.string.card_from, account.mDisplayName));
					mDateView.setText(mDateFormat.format(new Date()));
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
		getMenuInflater().inflate(R.menu.card_preview, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			ActivityUtils.finish(this);
			return true;
		case R.id.menu_post:
			// When the permission check fails nothing is posted here, but the item still counts as
			// handled.
			if (mFacebookManager.checkPublishPermission()) {
				// The dialog is shown before the task starts and dismissed in onPostExecute
				// whatever the outcome.
				final ProgressDialog dialog = ProgressDialog.show(this,
						getString(R.string.posting_to_wall),
						getString(R.string.please_wait));
				new AsyncTask<Void, Void, SnManager.ResponseError>() {
					@Override
					protected SnManager.ResponseError doInBackground(Void... voids) {
						// The friend is reloaded by id in the background; a missing row becomes an
						// IllegalParameter error, so onPostExecute takes the error path instead of
						// posting.
						Friend friend = Friend.restoreWithId(
								BirthdayCardPreviewActivity.this, mFriendId);
						if (friend == null) {
							return new SnManager.ResponseError(SnManager.ErrorCode.IllegalParameter,
									"friend not found", null, null);
						}
						// A blocking call, hence doInBackground; its ResponseError carries OK on
						// success.
						return mFacebookManager.publishPostPhotosSync(
								mSource,
								mMsg,
								new String[]{friend.mUserId});
					}

					@Override
					protected void onPostExecute(SnManager.ResponseError error) {
						dialog.dismiss();
						if (error.code == SnManager.ErrorCode.OK) {
							// Success reports CARD_PREVIEW_DONE to the launching activity before
							// finishing.
							setResult(ActivityUtils.CARD_PREVIEW_DONE);
							ActivityUtils.finish(BirthdayCardPreviewActivity.this);
						}
						else {
							UIUtils.showErrorDialog(BirthdayCardPreviewActivity.this, error);
							FlurryMetrics.onError(error);
						}
					}
				}.execute();
				// Logged as soon as the post task is started, before its outcome is known.
				FlurryMetrics.logEvent(FlurryMetrics.Metrics.Birthday,
						FlurryMetrics.MetricsActions.PostCard);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded so the Facebook manager can complete any login or permission flow it launched.
		mFacebookManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryMetrics.onStart(this);
		mFacebookManager.onStart();
	}

	@Override
	protected void onStop() {
		mFacebookManager.onStop();
		FlurryMetrics.onStop(this);
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mFacebookManager.onSaveInstanceState(outState);
	}
}
