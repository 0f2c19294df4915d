/*
 * Shows one stored event, picked by the id in the launching intent, and keeps the screen in step
 * with the data. onCreate sizes the images, builds the date formats and wires the views; loadEvent
 * then reads the event on a background task, and updateView fills each panel from it. A content
 * observer on Event.CONTENT_URI reruns loadEvent whenever that data changes. mEvent holds the last
 * loaded event and is read by the reply, invite, delete and edit actions. Facebook lifecycle calls
 * are passed on to FacebookManager, which also gates replies and invites on publish permission.
 */
package com.galvaza.lovelydate;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galvaza.lovelydate.controller.AssetsManager;
import com.galvaza.lovelydate.controller.FlurryMetrics;
import com.galvaza.lovelydate.controller.FlurryMetrics.Metrics;
import com.galvaza.lovelydate.controller.FlurryMetrics.MetricsActions;
import com.galvaza.lovelydate.controller.ReminderMap;
import com.galvaza.lovelydate.controller.SnManager.ErrorCode;
import com.galvaza.lovelydate.controller.SnManager.ResponseError;
import com.galvaza.lovelydate.controller.VolleyController;
import com.galvaza.lovelydate.controller.VolleyController.OnImageLoaded;
import com.galvaza.lovelydate.data.AttendeeCount;
import com.galvaza.lovelydate.data.AttendeeCount.OnAttendeeCountListener;
import com.galvaza.lovelydate.data.Entity;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.RSVP;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.data.User;
import com.galvaza.lovelydate.facebook.FacebookManager;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.ImageUtils;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.NetworkUtils;
import com.galvaza.lovelydate.utils.SystemUtils;
import com.galvaza.lovelydate.utils.UIUtils;
import com.galvaza.lovelydate.widget.GifImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ViewEventActivity extends Activity {

    /**
     * Pixel width passed to AssetsManager.getImage when a local, non-animated icon is drawn.
     */
    private int mIconWidth;

    /**
     * Size asked of FacebookManager.getProfileIconUrl for the organizer's picture.
     */
    private int mProfileIconWidth;

    private FacebookManager mFacebookManager;

    /**
     * Local id from the launching intent; used to restore the event and to build the invite and
     * edit intents.
     */
    private long mEventId;

    /**
     * Copied from the loaded event's mEventId each time a load returns a non-null event.
     */
    private String mEventSourceId;

    /**
     * Set only by updateView, so it stays null until the first load finishes; onPrepareOptionsMenu
     * checks for that, but the reply and invite code reads it directly.
     */
    private Event mEvent;

    private View mReminderPanel;

    private SimpleDateFormat mTimeFormat;

    private SimpleDateFormat mAllDayTimeFormat;

    private SimpleDateFormat mEndTimeFormat;

    /**
     * Padded with a space on each side so it can sit between a start string and an end string.
     */
    private String mEndTimePrefix;

    /**
     * Turns a stored remind time back into its display title for the reminder panel.
     */
    private ReminderMap mReminderMap;

    /**
     * Banner size handed to Volley so the remote icon is fetched at the width the banner can show.
     */
    private int mBannerWidth;

    private int mBannerHeight;

    private GifImageView mAnimIconView;

    private ImageView mIconView;

    private ImageView mBadgeView;

    private TextView mTitleView;

    private TextView mBannerTitleView;

    private TextView mStartTimeView;

    private TextView mReminderView;

    private TextView mDescView;

    private TextView mOwnerTextView;

    private TextView mAttendingNumberView;

    private TextView mDeclinedNumberView;

    private View mReplyPanel;

    private Button mAttendingBtn;

    private Button mDeclinedBtn;

    private NetworkImageView mOwnerImageView;

    private View mOwnerPanel;

    private View mAttendeePanel;

    private TextView mInviterView;

    private MenuItem mDeleteMenu;

    private MenuItem mEditMenu;

    private ImageView mInviteButton;

    private View mEndTimePanelView;

    private TextView mEndTimeView;

    private View mDescPanel;

    private ImageView mBannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_event_activity);

        Resources res = getResources();
        mIconWidth = res.getDimensionPixelSize(R.dimen.event_icon_width);
        mProfileIconWidth = res.getDimensionPixelSize(R.dimen.setting_fb_icon_size);
        mTimeFormat = new SimpleDateFormat(res.getString(R.string.view_event_time_format));
        mAllDayTimeFormat = new SimpleDateFormat(res.getString(R.string.view_event_all_day_time_format));
        mEndTimeFormat = new SimpleDateFormat(res.getString(R.string.view_event_end_time_format));
        mEndTimePrefix = " " + res.getString(R.string.view_event_end_time_prefix) + " ";
        // Screen width minus padding and margin on both sides. For example, a 1080 px screen with
        // 16 px padding and 8 px margin gives 1080 - (16 + 8) * 2 = 1032.
        mBannerWidth =
                SystemUtils.getScreenSize(this).width() - (res.getDimensionPixelSize(R.dimen.view_event_inner_padding) +
                        res.getDimensionPixelSize(R.dimen.view_event_outter_margin)) * 2;
        mBannerHeight = res.getDimensionPixelSize(R.dimen.view_event_banner_height);
        mReminderMap = ReminderMap.getInstance(this);

        // The id must be read before loadEvent uses it. initView must also run first, because
        // updateView writes to every view field.
        initFromIntent();
        initActionBar();
        initView();
        loadEvent();

        // Passing true also reports changes to URIs below CONTENT_URI, so any event change reloads
        // this screen, not only changes to this event.
        getContentResolver().registerContentObserver(Event.CONTENT_URI, true, mEventObserver);

        mFacebookManager = new FacebookManager(this);
        // Created after loadEvent is started. The load is asynchronous, and updateView never
        // touches mFacebookManager.
        mFacebookManager.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the observer stops reloading once the
        // activity is gone.
        getContentResolver().unregisterContentObserver(mEventObserver);
        super.onDestroy();
    }

    /**
     * The Handler is created while the activity is being built on the main thread, so onChange
     * runs there and can start loadEvent's AsyncTask.
     */
    private final ContentObserver mEventObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            loadEvent();
        }
    };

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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to FacebookManager first, so its own requests can finish before this
        // activity checks the request code.
        mFacebookManager.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == ActivityUtils.FRIEND_REQUEST) && (data != null) &&
                NetworkUtils.isNetworkAvailable(this, true)) {
            // invite friends
            final String[] friends = data.getStringArrayExtra(ActivityUtils.FRIEND_RESPONSE);
            // An empty selection opens no dialog and starts no task.
            if (friends.length > 0) {
                final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.inviting_friends),
                        getString(R.string.please_wait));

                AsyncTask<Void, Void, ResponseError> inviteTask = new AsyncTask<Void, Void, ResponseError>() {
                    @Override
                    protected ResponseError doInBackground(Void... params) {
                        // Runs off the UI thread. The event's guests are updated only when
                        // Facebook reports ErrorCode.OK, so a failed invite leaves the stored
                        // guest list unchanged.
                        ResponseError error = mFacebookManager.publishEventInviteSync(mEvent.mEventId, friends);
                        if (error.code == ErrorCode.OK) {
                            // update guests
                            mEvent.updateGuests(ViewEventActivity.this, friends);
                        }
                        return error;
                    }

                    @Override
                    protected void onPostExecute(ResponseError error) {
                        // The progress dialog is closed before any error dialog, so the two never
                        // stack.
                        dialog.dismiss();
                        if (error.code != ErrorCode.OK) {
                            UIUtils.showErrorDialog(ViewEventActivity.this, error);
                        }
                    }
                };
                inviteTask.execute();
            }
        } else if (requestCode == ActivityUtils.EDIT_EVENT_REQUEST) {
            // the edited event was deleted
            if (resultCode == ActivityUtils.EDIT_EVENT_DELETE) {
                // The event is gone, so this screen closes instead of reloading a missing row.
                ActivityUtils.finish(this);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFacebookManager.onSaveInstanceState(outState);
    }

    private void loadEvent() {
        AsyncTask<Void, Void, Event> loadTask = new AsyncTask<Void, Void, Event>() {

            @Override
            protected Event doInBackground(Void... params) {
                return Event.restoreWithId(ViewEventActivity.this, mEventId);
            }

            @Override
            protected void onPostExecute(Event event) {
                // A null result, for example when the row was deleted, leaves the screen as it
                // was.
                if (event != null) {
                    mEventSourceId = event.mEventId;
                    // Skips view updates when a load finishes after the activity has started
                    // finishing.
                    if (!isFinishing()) {
                        updateView(event);
                    }
                }
            }
        };
        loadTask.execute();
    }

    protected void updateView(Event event) {
        // Kept before any view work so the menu, reply and invite handlers see the newest event.
        mEvent = event;

        // title and image
        if (ImageUtils.isRemoteImage(event.mIconPath)) {
            // Remote icons switch the header to banner mode: banner and banner title shown, plain
            // title and both icon views hidden.
            mBannerTitleView.setText(event.mTitle);
            VolleyController.getInstance().requestImage(event.mIconPath,
                    new OnImageLoaded() {

                        @Override
                        public void OnLoaded(final String url, final Bitmap bitmap) {
                            // The image arrives later, so it is dropped if the activity is already
                            // finishing.
                            if (!isFinishing()) {
                                mBannerView.setImageBitmap(bitmap);
                            }
                        }
                    }, mBannerWidth, mBannerHeight);
            mBannerTitleView.setVisibility(View.VISIBLE);
            mBannerView.setVisibility(View.VISIBLE);
            mTitleView.setVisibility(View.GONE);
            mIconView.setVisibility(View.GONE);
            mAnimIconView.setVisibility(View.GONE);
        } else {
            mTitleView.setText(event.mTitle);
            byte[] data = null;
            if (event.mIconPath != null) {
                // Animated data is tried first. Only when none is found does the static image path
                // draw the icon.
                data = AssetsManager.getInstance().getAnimImageData(event.mIconPath);
            }
            if (data == null) {
                mIconView.setImageDrawable(AssetsManager.getInstance().getImage(event.mIconPath, mIconWidth));
                mAnimIconView.setVisibility(View.GONE);
                mIconView.setVisibility(View.VISIBLE);
            } else {
                mIconView.setVisibility(View.GONE);
                mAnimIconView.setImageStream(data);
                mAnimIconView.setVisibility(View.VISIBLE);
            }

            mBannerTitleView.setVisibility(View.GONE);
            mBannerView.setVisibility(View.GONE);
            mTitleView.setVisibility(View.VISIBLE);
        }
        if (event.mSource.hasBadge()) {
            mBadgeView.setVisibility(View.VISIBLE);
            mBadgeView.setImageResource(event.mSource.getBadgeResId());
        } else {
            mBadgeView.setVisibility(View.GONE);
        }

        if (event.mInviter == null) {
            mInviterView.setVisibility(View.GONE);
        } else {
            mInviterView.setVisibility(View.VISIBLE);
            mInviterView.setText(getString(R.string.s_notif_invite_event, event.mInviter.mName));
        }

        // date time
        Calendar scal = CalendarUtils.getCalendar(event.mStartTime);
        Calendar ecal = CalendarUtils.getCalendar(event.mEndTime);
        // Three layouts. An all-day event that starts and ends on the same day, or any event with
        // end time 0, shows only the date. A timed event on one day shows start, prefix and end
        // time on one line. Anything spanning days puts the end on its own panel.
        if ((event.mAllDay && CalendarUtils.isSameDay(scal, ecal)) || event.mEndTime == 0) {
            mStartTimeView.setText(mAllDayTimeFormat.format(scal.getTime()));
            mEndTimePanelView.setVisibility(View.GONE);
        } else if (CalendarUtils.isSameDay(scal, ecal)) {
            mStartTimeView.setText(mTimeFormat.format(scal.getTime())
                    + mEndTimePrefix + mEndTimeFormat.format(ecal.getTime()));
            mEndTimePanelView.setVisibility(View.GONE);
        } else {
            if (event.mAllDay) {
                // All-day spans use the date-only format for both ends; timed spans use
                // mTimeFormat for both.
                mStartTimeView.setText(mAllDayTimeFormat.format(scal.getTime()) + mEndTimePrefix);
                mEndTimeView.setText(mAllDayTimeFormat.format(ecal.getTime()));
            } else {
                mStartTimeView.setText(mTimeFormat.format(scal.getTime()) + mEndTimePrefix);
                mEndTimeView.setText(mTimeFormat.format(ecal.getTime()));
            }
            mEndTimePanelView.setVisibility(View.VISIBLE);
        }

        // attendee count
        mAttendeePanel.setVisibility(View.GONE);
        if (event.mId != Entity.NOT_SAVED) {
            AttendeeCount.loadByEventId(this, event.mId, new OnAttendeeCountListener() {

                @Override
                public void onResult(AttendeeCount attendeeCount) {
                    if (attendeeCount.getTotalCount() > 0) {
                        mAttendingNumberView.setText(Integer.toString(attendeeCount.getCount(RSVP.Attending)));
                        mDeclinedNumberView.setText(Integer.toString(attendeeCount.getCount(RSVP.Declined)));
                        mAttendeePanel.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // reminder
        if (event.mRemindTime == 0) {
            mReminderPanel.setVisibility(View.GONE);
        } else {
            mReminderPanel.setVisibility(View.VISIBLE);
            mReminderView.setText(getString(R.string.s_reminder_time,
                    mReminderMap.getTitleByValue(event.mAllDay, event.mRemindTime)));
        }

        // desc
        if (TextUtils.isEmpty(event.mDesc)) {
            mDescPanel.setVisibility(View.GONE);
        } else {
            mDescView.setText(event.mDesc);
            mDescPanel.setVisibility(View.VISIBLE);
        }

        // owner
        User owner = event.mOrganizer;
        // The owner panel shows only for events not hosted here that have an organizer. Only
        // Facebook events load a profile picture by organizer id.
        if (owner != null && !event.mHosted) {
            mOwnerPanel.setVisibility(View.VISIBLE);

            if (event.mSource == Source.Facebook) {
                mOwnerImageView.setImageUrl(
                        FacebookManager.getProfileIconUrl(owner.mId, mProfileIconWidth), VolleyController
                                .getInstance().getImageLoader());
            }
            mOwnerTextView.setText(getString(R.string.s_event_owner, owner.mName));
        } else {
            mOwnerPanel.setVisibility(View.GONE);
        }

        // reply panel
        RSVP rsvp = event.mRsvp;
        // The reply buttons need a known RSVP and an organizer, and are never shown for hosted
        // events.
        if (rsvp == null || owner == null || event == null || event.mHosted) {
            mReplyPanel.setVisibility(View.GONE);
        } else {
            // Attending shows only the decline button, Declined only the accept button, and any
            // other state shows both.
            switch (rsvp) {
                case Attending:
                    // show decline button
                    mAttendingBtn.setVisibility(View.GONE);
                    mDeclinedBtn.setVisibility(View.VISIBLE);
                    break;
                case Declined:
                    // show accept button
                    mAttendingBtn.setVisibility(View.VISIBLE);
                    mDeclinedBtn.setVisibility(View.GONE);
                    break;
                default:
                    // not rsvp yet
                    mAttendingBtn.setVisibility(View.VISIBLE);
                    mDeclinedBtn.setVisibility(View.VISIBLE);
                    break;
            }
            mReplyPanel.setVisibility(View.VISIBLE);
        }

        // Runs even when the reply panel is hidden, so the invite icon always follows the current
        // RSVP.
        updateAttendeeButtons(rsvp);
    }

    private void updateAttendeeButtons(RSVP rsvp) {
        // Only NotReplied hides the invite icon; a null RSVP or any other value shows it.
        if (rsvp == RSVP.NotReplied) {
            mInviteButton.setVisibility(View.GONE);
        } else {
            mInviteButton.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        mIconView = (ImageView) findViewById(R.id.event_icon);
        mAnimIconView = (GifImageView) findViewById(R.id.anim_event_icon);
        mBadgeView = (ImageView) findViewById(R.id.event_badge);
        mTitleView = (TextView) findViewById(R.id.event_title);
        mBannerView = (ImageView) findViewById(R.id.event_banner);
        mBannerTitleView = (TextView) findViewById(R.id.event_banner_title);
        mStartTimeView = (TextView) findViewById(R.id.event_start_time_title);
        mEndTimePanelView = findViewById(R.id.end_time_panel);
        mEndTimeView = (TextView) findViewById(R.id.event_end_time_title);
        mAttendeePanel = findViewById(R.id.attendee_panel);
        mAttendingNumberView = (TextView) findViewById(R.id.view_event_attending_number);
        mDeclinedNumberView = (TextView) findViewById(R.id.view_event_declined_number);
        mInviteButton = (ImageButton) findViewById(R.id.event_invite_icon);
        // Tapping the attendee counts opens the invite screen with invite false; the invite icon
        // below passes true.
        mAttendeePanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                launchInvite(false);
            }
        });
        mInviteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                launchInvite(true);
            }
        });

        mReminderPanel = findViewById(R.id.reminder_panel);
        mReminderView = (TextView) findViewById(R.id.event_reminder_title);
        mDescPanel = findViewById(R.id.desc_panel);
        mDescView = (TextView) findViewById(R.id.view_event_desc);
        mOwnerPanel = findViewById(R.id.owner_panel);
        mOwnerImageView = (NetworkImageView) findViewById(R.id.event_owner_icon);
        // Shown by the owner icon until a profile URL image loads.
        mOwnerImageView.setDefaultImageResId(R.drawable.menu_icon_fb);
        mOwnerTextView = (TextView) findViewById(R.id.event_owner_name);
        mInviterView = (TextView) findViewById(R.id.event_inviter);
        mReplyPanel = findViewById(R.id.reply_panel);
        mAttendingBtn = (Button) findViewById(R.id.btn_attending);
        mAttendingBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                publishEventRsvp(RSVP.Attending);
            }
        });
        mDeclinedBtn = (Button) findViewById(R.id.btn_declined);
        mDeclinedBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                publishEventRsvp(RSVP.Declined);
            }
        });
    }

    private void publishEventRsvp(final RSVP rsvp) {
        // Logged before the checks, so taps that stop at the network or permission check are
        // counted too.
        FlurryMetrics.logEvent(Metrics.EventView, MetricsActions.RSVP);

        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        // Stops without a dialog or task when FacebookManager reports that publish permission is
        // missing.
        if (!mFacebookManager.checkPublishPermission()) {
            return;
        }
        final ProgressDialog dialog = ProgressDialog.show(ViewEventActivity.this,
                getString(R.string.reply_invitation), getString(R.string.please_wait));

        AsyncTask<Void, Void, ResponseError> rsvpTask = new AsyncTask<Void, Void, ResponseError>() {
            @Override
            protected ResponseError doInBackground(Void... params) {
                // Blocking Facebook call, so it runs in doInBackground; it reads mEvent, which
                // must already be loaded.
                return mFacebookManager.publishEventRsvpSync(mEvent.mEventId, rsvp);
            }

            @Override
            protected void onPostExecute(ResponseError error) {
                dialog.dismiss();
                if (error.code == ErrorCode.OK) {
                    // Only an accepted invitation shows the confirmation dialog; a successful
                    // decline just updates state.
                    if (rsvp == RSVP.Attending) {
                        UIUtils.showDialog(ViewEventActivity.this, R.string.s_alarm_title,
                                getString(R.string.s_alert_has_add_event));
                    }
                    // Only mEvent.mRsvp and the invite icon change here. The reply buttons keep
                    // their state until updateView runs again, for example after the observer
                    // reloads the event.
                    mEvent.mRsvp = rsvp;
                    // update UI
                    updateAttendeeButtons(rsvp);
                } else {
                    UIUtils.showErrorDialog(ViewEventActivity.this, error);
                    FlurryMetrics.onError(error);
                }
            }
        };
        rsvpTask.execute();
    }

    /**
     * The attendee panel passes false and the invite icon passes true. The result returns under
     * ActivityUtils.FRIEND_REQUEST to onActivityResult. The metric is logged only when the permission check
     * lets the launch happen.
     */
    private void launchInvite(boolean invite) {
        if (!mFacebookManager.checkPublishPermission()) {
            return;
        }

        ActivityUtils.launchActivityForResult(this,
                IntentUtils.getEventInviteIntent(this, mEventId, null, invite, mEvent.mRsvp),
                ActivityUtils.FRIEND_REQUEST);
        FlurryMetrics.logEvent(Metrics.EventView, MetricsActions.Invite);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();

        // back icon
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up arrow enabled above arrives in onOptionsItemSelected as android.R.id.home.
        actionBar.setTitle(R.string.s_event_info_title);
    }

    private void initFromIntent() {
        Intent intent = getIntent();
        // mEventId must be set before loadEvent, which reads it.
        mEventId = IntentUtils.getEventId(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.view_event, menu);

        // Kept as fields so onPrepareOptionsMenu can toggle their visibility without searching the
        // menu again.
        mDeleteMenu = menu.findItem(R.id.menu_delete);
        mEditMenu = menu.findItem(R.id.menu_edit);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the first load, the items keep the visibility they were inflated with. After it,
        // delete and edit show only for events hosted here.
        if (mEvent != null) {
            mDeleteMenu.setVisible(mEvent.mHosted);
            mEditMenu.setVisible(mEvent.mHosted);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                ActivityUtils.finish(this);
                break;
            case R.id.menu_delete:
                // UIUtils gets the Facebook manager and the loaded event to carry out the delete.
                // The content observer and the edit result path are what react to data changes on
                // this screen.
                UIUtils.deleteEvent(this, mFacebookManager, mEvent);
                FlurryMetrics.logEvent(Metrics.EventView, MetricsActions.Delete);
                break;
            case R.id.menu_edit:
                // The edit screen reports back under EDIT_EVENT_REQUEST. A delete result from it
                // closes this activity in onActivityResult.
                ActivityUtils.launchActivityForResult(this, IntentUtils.getEditEventIntent(this, mEventId),
                        ActivityUtils.EDIT_EVENT_REQUEST);
                FlurryMetrics.logEvent(Metrics.EventView, MetricsActions.Edit);
                break;
            default:
                // Items not handled here go to the framework, and its answer is returned
                // unchanged.
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
