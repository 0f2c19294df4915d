/*
 * Runs the screen for adding a new event or editing a stored one, chosen by whether the launching
 * intent carries an event id. A new event's editor panel is prefilled from intent extras, while an
 * existing event is loaded off the main thread into mEvent and the panel. A sticker picker panel
 * slides over the editor and takes over home, done and back while it is visible. Done turns the
 * panel into an Event, and postEvent saves it locally or publishes it through FacebookManager
 * before finishing. FacebookManager is fed the activity's lifecycle callbacks, saved state and
 * activity results.
 */
package com.galvaza.lovelydate;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galvaza.lovelydate.controller.AssetsManager;
import com.galvaza.lovelydate.controller.FlurryMetrics;
import com.galvaza.lovelydate.controller.SnManager;
import com.galvaza.lovelydate.data.Entity;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.facebook.FacebookManager;
import com.galvaza.lovelydate.lds.LovelyDayManager;
import com.galvaza.lovelydate.sync.Upsync;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.AlarmHelper;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.LogHelper;
import com.galvaza.lovelydate.utils.MainThreadUtils;
import com.galvaza.lovelydate.utils.NetworkUtils;
import com.galvaza.lovelydate.utils.Preferences;
import com.galvaza.lovelydate.utils.SystemUtils;
import com.galvaza.lovelydate.utils.UIUtils;
import com.galvaza.lovelydate.widget.EditEventView;
import com.galvaza.lovelydate.widget.StickerPickerView;

public class EditEventActivity extends Activity {
    private static final String TAG = LogHelper.getTag(EditEventActivity.class);

    private EditEventView mEditEventPanel;
    private StickerPickerView mStickerPickerPanel;
    private FacebookManager mFacebookManager;

    /**
     * Id read from the intent, or IntentUtils.NO_ID when adding; it picks the action bar title,
     * the delete item's visibility and whether the picker opens at start, and it is passed to the
     * invite screen.
     */
    private long mEventId;
    /**
     * Assigned in onCreateOptionsMenu; onPrepareOptionsMenu dereferences it, so it relies on the
     * menu being created first.
     */
    private MenuItem mDeleteMenu;
    
    /**
     * Set only when editing, once the background load finishes; it stays null for new events and
     * until then, and it is the event handed to UIUtils.deleteEvent.
     */
    protected Event mEvent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.edit_event_activity);

        // initView must come first because initFromIntent writes into mEditEventPanel, and
        // initActionBar reads the mEventId that initFromIntent sets.
        initView();
        initFromIntent();
        initActionBar();
        
        mFacebookManager = new FacebookManager(this);
        // The saved state is what onSaveInstanceState stored for the manager, letting a login in
        // progress survive recreation.
        mFacebookManager.onCreate(savedInstanceState);
        
        // NO_ID marks a new event, so the sticker picker opens first. Posting defers it until after
        // onCreate has finished.
        if (mEventId == IntentUtils.NO_ID) {
            MainThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    showStickerPicker(true);
                }
            });
        }
    }

    private void initFromIntent() {
        Intent intent = getIntent();
        mEventId = IntentUtils.getEventId(intent);
        if (mEventId == IntentUtils.NO_ID) {
            // Missing extras default to 0 and are passed to setDateTime unchanged.
            int year = intent.getIntExtra(IntentUtils.EVENT_START_YEAR, 0);
            int month = intent.getIntExtra(IntentUtils.EVENT_START_MONTH, 0);
            int day = intent.getIntExtra(IntentUtils.EVENT_START_DAY, 0);
            mEditEventPanel.setDateTime(year, month, day);
            String stickerSet = intent.getStringExtra(IntentUtils.EVENT_STICKER_SET);
            if (stickerSet != null) {
                // The set is looked up by name; if the set or its cover sticker is missing, the
                // title and all-day flag are left untouched.
                AssetsManager.StickerSet set = AssetsManager.getInstance().getStickerSets(stickerSet);
                if (set != null) {
                    AssetsManager.Sticker sticker = set.getSticker(set.cover);
                    if (sticker != null) {
                        mEditEventPanel.updateEventTitle(sticker);
                        // All-day is set only when a sticker title was applied.
                        mEditEventPanel.setAllDayEvent(true);
                    }
                }
            }
            String[] guests = IntentUtils.getGuests(intent);
            if (guests != null) {
                mEditEventPanel.updateGuests(guests);
            }
        } else {
            // The stored event is read on a background thread; onPostExecute runs on the main
            // thread, where the panel can be updated.
            new AsyncTask<Void, Void, Event>() {
                @Override
                protected Event doInBackground(Void... params) {
                    return Event.restoreWithId(EditEventActivity.this, mEventId);
                }
                
                @Override
                protected void onPostExecute(Event result) {
                    mEvent = result;
                    mEditEventPanel.updateEvent(result);
                }
            }.execute();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The delete item is shown only when editing; the invalidateOptionsMenu call in
        // showStickerPicker makes this run again.
        mDeleteMenu.setVisible(mEventId != IntentUtils.NO_ID);
        return true;
    }

    private void initView() {
        mEditEventPanel = (EditEventView)findViewById(R.id.edit_event_panel);
        mEditEventPanel.setOnEditEventClickListener(new EditEventView.OnEditEventClickListener() {
            @Override
            public void onIconClick(View view) {
                showStickerPicker(true);
            }
        });
        mEditEventPanel.setOnInviteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the saved preference flag and the manager's own session must report a
                // login; otherwise login is started only when the network check passes.
                if (Preferences.getInstance(EditEventActivity.this).isFacebookLogon() && mFacebookManager.isLogin()) {
                    // The chosen friends come back through onActivityResult under FRIEND_REQUEST.
                    ActivityUtils.launchActivityForResult(EditEventActivity.this
                            , IntentUtils.getEventInviteIntent(EditEventActivity.this, 
                            mEventId, mEditEventPanel.getGuests(), true, null), ActivityUtils.FRIEND_REQUEST);
                } else if (NetworkUtils.isNetworkAvailable(EditEventActivity.this, true)) {
                    mFacebookManager.login();
                }
            }
        });

        mStickerPickerPanel = (StickerPickerView)findViewById(R.id.sticker_picker_panel);
        // Tapping the panel itself, outside a sticker, closes the picker.
        mStickerPickerPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStickerPicker(false);
            }
        });
        mStickerPickerPanel.setOnStickerClickListener(new StickerPickerView.OnStickerClickListener() {
            @Override
            public void onStickerClick(View view, AssetsManager.Sticker sticker) {
                // Picking a sticker sets the title and closes the picker.
                mEditEventPanel.updateEventTitle(sticker);
                showStickerPicker(false);
            }
        });
    }

    /**
     * Slides the picker in or out and then refreshes the menu. On show, visibility is set at
     * animation start so the panel does not appear before it moves; on hide, it becomes GONE only
     * at animation end so it stays on screen while sliding down.
     */
    private void showStickerPicker(boolean shown) {
        if (shown) {
            SystemUtils.hideSoftKeyBoard(this);
            final Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_slide_up_in);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mStickerPickerPanel.setVisibility(View.VISIBLE);
                }
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {}
            });
            // The animation start is posted through MainThreadUtils.postAnimation rather than
            // started directly.
            MainThreadUtils.postAnimation(new Runnable() {
                @Override
                public void run() {
                    mStickerPickerPanel.startAnimation(anim);
                }
            });
        } else {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_slide_down_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    mStickerPickerPanel.setVisibility(View.GONE);
                }
            });
            mStickerPickerPanel.startAnimation(anim);
            // After the picker closes, focus returns to the title field.
            mEditEventPanel.requestTitleViewFocus();
        }
        invalidateOptionsMenu();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // NO_ID gives the add title; any other id gives the edit title.
        actionBar.setTitle(mEventId == IntentUtils.NO_ID ? R.string.s_add_event : R.string.s_edit_event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_event, menu);
        mDeleteMenu = menu.findItem(R.id.menu_delete);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // While the picker is visible, home only closes it.
                if (mStickerPickerPanel.getVisibility() == View.VISIBLE) {
                    showStickerPicker(false);
                } else {
                    ActivityUtils.finish(this);
                }
                break;
            case R.id.menu_done:
                if (mStickerPickerPanel.getVisibility() == View.VISIBLE) {
                    showStickerPicker(false);
                    break;
                }
                // toEvent may return null, in which case nothing is saved and the screen stays
                // open.
                Event event = mEditEventPanel.toEvent();
                if (event != null) {
                    postEvent(event);
                }
                break;
            case R.id.menu_delete:
                // The result code is set before the delete starts.
                setResult(ActivityUtils.EDIT_EVENT_DELETE);
                UIUtils.deleteEvent(this, mFacebookManager, mEvent);
                FlurryMetrics.logEvent(FlurryMetrics.Metrics.EditEvent, FlurryMetrics.MetricsActions.Delete);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    public void postEvent(final Event event) {
        // A Facebook event needs both network and publish permission; if either check fails the
        // method returns before any dialog or save.
        if (event.mSource == Source.Facebook && !NetworkUtils.isNetworkAvailable(this, true)) {
            return;
        }
        if (event.mSource == Source.Facebook && !mFacebookManager.checkPublishPermission()) {
            return;
        }
        
        // Dismissed in onPostExecute whatever the outcome.
        final ProgressDialog dialog = ProgressDialog.show(this
                , getString(R.string.creating_event), getString(R.string.please_wait));
        
        new AsyncTask<Void, Void, SnManager.ResponseError>() {
            @Override
            protected SnManager.ResponseError doInBackground(Void... params) {
                String[] guest = mEditEventPanel.getGuests();
                Event orgEvent = null;
                // -1 means no event was newly created; it ends up as the result tag, and the event
                // view opens only for other values.
                long newEventId = -1;
                boolean isFb = (event.mSource == Source.Facebook);
                // An id of NOT_SAVED means the event is not stored yet. Facebook events get Upsync.None
                // because they are published directly below; local ones are queued with
                // Upsync.Insert.
                if (event.mId == Entity.NOT_SAVED) {
                    event.mUpsync = isFb ? Upsync.None : Upsync.Insert;
                    event.save(EditEventActivity.this, guest);
                    newEventId = event.mId;
                    FlurryMetrics.logEvent(FlurryMetrics.Metrics.EditEvent
                            , isFb ? FlurryMetrics.MetricsActions.CreateFacebookEvent
                            : FlurryMetrics.MetricsActions.CreateLocalEvent);
                } else {
                    // For an edit, the stored copy is reloaded and only the changed columns from
                    // Event.diff are written.
                    orgEvent = Event.restoreWithId(EditEventActivity.this, event.mId);
                    ContentValues cv = Event.diff(event, orgEvent);
                    Upsync upsync = Upsync.Update;
                    // When the source changes, the old remote copy is deleted through
                    // LovelyDayManager, the remote id is cleared, and orgEvent becomes null so the
                    // Facebook publish below has no prior version to compare against.
                    if (orgEvent.mSource != event.mSource) {
                        orgEvent = null;
                        LovelyDayManager.getInstance(EditEventActivity.this).deleteEvent(event.mEventId, null);
                        upsync = Upsync.None;
                        event.mEventId = null;
                        cv.put(Event.EVENT_ID, (String)null);
                    }
                    // When diff yields values, the chosen Upsync state is written both to the
                    // columns and to the event object before the update.
                    if(cv != null) {
                        cv.put(Event.UPSYNC, upsync.ordinal());
                        event.mUpsync = upsync;
                        event.update(EditEventActivity.this, cv, guest);
                        FlurryMetrics.logEvent(FlurryMetrics.Metrics.EditEvent
                                , isFb ? FlurryMetrics.MetricsActions.UpdateFacebookEvent
                                : FlurryMetrics.MetricsActions.UpdateLocalEvent);
                    }
                }
                // Local events finish with this OK result, whose tag is the new id or -1 for
                // edits.
                SnManager.ResponseError error = new SnManager.ResponseError(SnManager.ErrorCode.OK, null, null, newEventId);
                if (event.mSource == Source.Facebook) {
                    error = mFacebookManager.publishEventCreateSync(event, orgEvent, guest);
                    if (error.code == SnManager.ErrorCode.OK) {
                        // For an edited Facebook event, LovelyDayManager is also updated when the
                        // icon changed to a non-null path or the remind time differs.
                        if (orgEvent != null
                                && (event.mIconPath != null && !event.mIconPath.equals(orgEvent.mIconPath)
                                || event.mRemindTime != orgEvent.mRemindTime)) {
                            LovelyDayManager.getInstance(EditEventActivity.this).updateFbEvent(event, null);
                        }
                        // The publish result's tag is replaced so onPostExecute always reads a
                        // Long id here.
                        error.tag = newEventId;
                    } else if (newEventId != -1) {
                        // If publishing fails, an event saved above as new is deleted locally; an
                        // edited event is kept.
                        event.delete(EditEventActivity.this);
                    }
                }
                return error;
            }

            @Override
            protected void onPostExecute(SnManager.ResponseError error) {
                dialog.dismiss();
                // On success the screen finishes and alarms are rescheduled. For example, a new
                // local event saved with id 42 carries tag 42 and opens the view of event 42,
                // while an edit carries -1 and simply closes.
                if (error.code == SnManager.ErrorCode.OK) {
                    ActivityUtils.finish(EditEventActivity.this);
                    AlarmHelper.schedule(EditEventActivity.this);
                    // The tag is unboxed from Long; both result paths above set it to newEventId.
                    long eventId = (Long)error.tag;
                    if (eventId != -1) {
                        ActivityUtils.launchActivity(EditEventActivity.this
                                , IntentUtils.getViewEventIntent(EditEventActivity.this, eventId));
                    }
                } else {
                    // On error the dialog is shown and the editor stays open with its contents, so
                    // the user can retry.
                    UIUtils.showErrorDialog(EditEventActivity.this, error);
                    FlurryMetrics.onError(error);
                }
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The invite screen's friends replace the guest list.
        if (requestCode == ActivityUtils.FRIEND_REQUEST && data != null) {
            String[] friends = data.getStringArrayExtra(ActivityUtils.FRIEND_RESPONSE);
            mEditEventPanel.updateGuests(friends);
        }
        // Every result is forwarded, so Facebook login responses reach the manager as well as the
        // invite result.
        mFacebookManager.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        // Back closes a visible picker instead of leaving the screen.
        if (mStickerPickerPanel.getVisibility() == View.VISIBLE) {
            showStickerPicker(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryMetrics.onStart(this);
        // Paired with onStop, which stops the manager before the metrics session ends.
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
        // The manager's state saved here is handed back to it in onCreate.
        mFacebookManager.onSaveInstanceState(outState);
    }
}
