/*
 * Shows one list of notifications: event invitations, responses, or system messages. The kind is
 * read once from the launching intent into mType. initFromIntent uses it to pick the title, the
 * adapter and the empty text. Each onResume (re)starts a single loader, whose callback builds the
 * matching query and swaps the result into the adapter. Clicking a row marks it read in the
 * background, then opens the event or follows the message link, and the menu can mark every row of
 * that kind read. The FacebookManager gets the activity's lifecycle calls, so a sync link can
 * start a login.
 */
package com.galvaza.lovelydate;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvaza.lovelydate.controller.AssetsManager;
import com.galvaza.lovelydate.controller.FlurryMetrics;
import com.galvaza.lovelydate.controller.VolleyController;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.RSVP;
import com.galvaza.lovelydate.data.SystemMessage;
import com.galvaza.lovelydate.data.User;
import com.galvaza.lovelydate.facebook.FacebookManager;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.FilterCursor;
import com.galvaza.lovelydate.utils.ImageUtils;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.LogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mType decides the adapter, the loader, the click handling, the mark-all-read target and the
 * metric. Each of those switches has to cover the same notification types.
 */
public class NotificationActivity extends Activity {
    private static final String TAG = LogHelper.getTag(NotificationActivity.class);

    /**
     * Only one loader id is needed because mType is fixed for the life of the activity instance.
     */
    private static final int NOTIFICATION_LOADER = 48;

    /**
     * Pixel size used as both width and height for remote icon requests, and as the size for
     * bundled asset icons.
     */
    private int mIconWidth;
    /**
     * Both formats are built from string resources in onCreate. The date-time format is for timed
     * events; the date-only format is for all-day events and events with an end time of 0.
     */
    private SimpleDateFormat mDateTimeFormat;
    private SimpleDateFormat mDateFormat;

    private ListView mList;
    private TextView mEmptyView;
    /**
     * Holds one of the three adapters chosen in initFromIntent. It starts with a null cursor and
     * only gets data from the loader callback.
     */
    private CursorAdapter mAdapter;

    private IntentUtils.NotificationType mType;
    private ActionBar mActionBar;
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback;
    private FacebookManager mFbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);

        Resources res = getResources();
        // Patterns come from resources, so the shown date layout follows the string resources of
        // the current configuration.
        mDateTimeFormat = new SimpleDateFormat(res.getString(R.string.day_view_date_time_format));
        mDateFormat = new SimpleDateFormat(res.getString(R.string.s_timestamp));
        mIconWidth = res.getDimensionPixelSize(R.dimen.day_view_icon_width);

        mList = (ListView) findViewById(R.id.list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CursorAdapter.getItem moves the adapter's cursor to the position and returns
                // that cursor. Values must be read from it before anything moves it again.
                Cursor c = (Cursor) mAdapter.getItem(position);
                // mType is always set before a click can arrive, because initFromIntent runs at
                // the end of onCreate.
                switch (mType) {
                    case Invitation:
                        // Invitation rows use the event projection and Response rows the attendee
                        // projection; in both a read flag of 0 means unread.
                        showInvitation(c.getLong(Event.PROJECTION_COLUMN_ID),
                                c.getInt(Event.PROJECTION_COLUMN_READ) == 0);
                        break;
                    case Response:
                        // Must stay in step with ResponseAdapter, which reads the same column
                        // with 1 meaning read.
                        showInvitation(c.getLong(Event.EVENT_ATTENDEE_COLUMN_ID),
                                c.getInt(Event.EVENT_ATTENDEE_COLUMN_READ) == 0);
                        break;
                    case SystemMessage:
                        handleSystemMessage(c);
                        break;
                }
            }
        });

        mEmptyView = (TextView) findViewById(R.id.empty_view);
        // Hidden until the first load finishes; onLoadFinished then shows either the list or this
        // view.
        mEmptyView.setVisibility(View.GONE);
        mLoaderCallback = new NotificationLoaderCallback();

        // The manager gets the saved state here and later receives onStart, onStop,
        // onActivityResult and onSaveInstanceState from this activity.
        mFbManager = new FacebookManager(this);
        mFbManager.onCreate(savedInstanceState);
        // Must run before initFromIntent, which sets the title on mActionBar.
        initActionBar();
        initFromIntent();
    }

    /**
     * The link is optional; it is opened whether or not the read update has finished.
     */
    private void handleSystemMessage(final Cursor c) {
        // Only an unread message triggers a database write; the link is handled either way.
        if (c.getInt(SystemMessage.PROJECTION_COLUMN_READ) == 0) {
            // Read the id now; the cursor may be moved before the task runs
            final long messageId = c.getLong(SystemMessage.PROJECTION_COLUMN_ID);
            // The update runs off the main thread. onPostExecute then asks the list to rebind its
            // rows from the adapter's current cursor.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    ContentValues cv = new ContentValues();
                    cv.put(SystemMessage.READ, 1);
                    Event.update(NotificationActivity.this, SystemMessage.CONTENT_URI, messageId,
                            cv);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    mAdapter.notifyDataSetChanged();
                }
            }.execute();
        }

        // A message without a URL only gets its read flag updated; nothing is opened.
        String url = c.getString(SystemMessage.PROJECTION_COLUMN_URL);
        if (url != null) {
            // Lowercasing makes both the scheme checks and the exact matches in handleLovelyDateUrl
            // case-insensitive; the browser receives the link as given.
            String lowerUrl = url.toLowerCase();
            // Any scheme other than http, https or lovelydate is ignored without feedback.
            if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            } else if (lowerUrl.startsWith("lovelydate://")) {
                handleLovelyDateUrl(lowerUrl);
            }
        }
    }

    private void handleLovelyDateUrl(String url) {
        if ("lovelydate://function/syncfb".equals(url)) {
            // Login is started only when not already logged in. Its result comes back through
            // onActivityResult, which forwards to mFbManager.
            if (!mFbManager.isLogin()) {
                mFbManager.login();
            }
        } else if ("lovelydate://function/addevent".equals(url)) {
            ActivityUtils.launchActivity(this, new Intent(this, EditEventActivity.class));
        }
    }

    /**
     * The read update is started but not awaited; the event screen is launched right away, so it
     * may open before the flag is written.
     */
    private void showInvitation(long id, boolean unread) {
        if (unread) {
            markRead(id);
        }
        ActivityUtils.launchActivity(this, IntentUtils.getViewEventIntent(this, id));
    }

    /**
     * Writes READ = 1 to the row with this id under Event.CONTENT_URI. It is used for both
     * invitation and response clicks, with the id taken from whichever projection the row came
     * from.
     */
    private void markRead(final long id) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContentValues cv = new ContentValues();
                cv.put(Event.READ, 1);
                Event.update(NotificationActivity.this, Event.CONTENT_URI, id, cv);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private void initActionBar() {
        // The title set later in initFromIntent goes through this reference.
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void initFromIntent() {
        Intent intent = getIntent();
        mType = IntentUtils.getNotificationType(intent);
        // Each case sets the title, the adapter and the empty-list text together, so the three
        // always match one notification kind.
        switch (mType) {
            case Invitation:
                mActionBar.setTitle(R.string.s_mm_event_invitation);
                mAdapter = new InvitationAdapter(this);
                mList.setAdapter(mAdapter);
                mEmptyView.setText(R.string.s_message_empty_invite);
                break;
            case Response:
                mActionBar.setTitle(R.string.s_mm_event_response);
                mAdapter = new ResponseAdapter(this);
                mList.setAdapter(mAdapter);
                mEmptyView.setText(R.string.s_message_empty_reply);
                break;
            case SystemMessage:
                mActionBar.setTitle(R.string.s_mm_sys_message);
                mAdapter = new SystemMessageAdapter(this);
                mList.setAdapter(mAdapter);
                mEmptyView.setText(R.string.s_message_empty_system_msg);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up read flags changed while another screen was on top,
        // such as after opening an event.
        loadNotifications();
    }

    private void loadNotifications() {
        LoaderManager lman = getLoaderManager();
        // initLoader runs the first time. After that, restartLoader makes onCreateLoader build a
        // new loader, so the current time used by the invitation and response queries is taken
        // again.
        if (lman.<Cursor>getLoader(NOTIFICATION_LOADER) == null) {
            lman.initLoader(NOTIFICATION_LOADER, null, mLoaderCallback);
        } else {
            lman.restartLoader(NOTIFICATION_LOADER, null, mLoaderCallback);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.notification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for the two items handled here; any other item gets the superclass result.
        boolean eaten = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                ActivityUtils.finish(this);
                break;

            case R.id.menu_all_read:
                markAllRead();
                break;
            default:
                eaten = super.onOptionsItemSelected(item);
        }
        return eaten;
    }

    private void markAllRead() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContentValues cv = new ContentValues();
                // The two event kinds share Event.CONTENT_URI and Event.SELECTION_BY_HOSTED, and
                // differ only in its argument: "0" for invitations, "1" for responses. System
                // messages use a null selection, which updates every row in
                // SystemMessage.CONTENT_URI.
                switch (mType) {
                    case Invitation: {
                        cv.put(Event.READ, 1);
                        getContentResolver().update(Event.CONTENT_URI, cv,
                                Event.SELECTION_BY_HOSTED, new String[] {
                                    "0"
                                });
                        break;
                    }
                    case Response: {
                        cv.put(Event.READ, 1);
                        getContentResolver().update(Event.CONTENT_URI, cv,
                                Event.SELECTION_BY_HOSTED, new String[] {
                                    "1"
                                });
                        break;
                    }
                    case SystemMessage: {
                        cv.put(SystemMessage.READ, 1);
                        getContentResolver().update(SystemMessage.CONTENT_URI, cv, null, null);
                        break;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Rebinds the visible rows once the bulk update has returned.
                mAdapter.notifyDataSetChanged();
            }
        }.execute();
        // Logged right after the task is started, on the calling thread, so it is recorded
        // whatever the update's outcome.
        FlurryMetrics.logEvent(getMetrics(mType), FlurryMetrics.MetricsActions.MarkAllRead);
    }

    /**
     * Any type other than Invitation or Response, including SystemMessage, maps to
     * Metrics.Notification.
     */
    private FlurryMetrics.Metrics getMetrics(IntentUtils.NotificationType type) {
        FlurryMetrics.Metrics metrics;
        switch (type) {
            case Invitation:
                metrics = FlurryMetrics.Metrics.Invitation;
                break;
            case Response:
                metrics = FlurryMetrics.Metrics.Reply;
                break;
            default:
                metrics = FlurryMetrics.Metrics.Notification;
                break;
        }
        return metrics;
    }

    /**
     * Shared by all three adapters. It inflates the row layout without a parent and caches the
     * child views in a NotificationHolder stored as the view's tag, so bindView can reach them
     * without searching the view tree. SystemMessageAdapter then changes which children are
     * visible.
     */
    private View newNotificationItem(Context context) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.notification_item, null);
        NotificationHolder holder = new NotificationHolder();
        holder.iconView = (ImageView) root.findViewById(R.id.icon_view);
        holder.unreadIconView = (ImageView) root.findViewById(R.id.unread_icon_view);
        holder.titleView = (TextView) root.findViewById(R.id.title_view);
        holder.subjectView = (TextView) root.findViewById(R.id.subject_view);
        holder.timeView = (TextView) root.findViewById(R.id.time_view);
        holder.badgeView = (ImageView) root.findViewById(R.id.badge_view);
        holder.msgView = (TextView) root.findViewById(R.id.msg_view);
        root.setTag(holder);
        return root;
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryMetrics.onStart(this);
        mFbManager.onStart();
    }

    @Override
    protected void onStop() {
        // Teardown runs in the reverse order of onStart: the manager first, then metrics, then the
        // superclass.
        mFbManager.onStop();
        FlurryMetrics.onStop(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets a login started from a lovelydate sync link finish inside the manager.
        mFbManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved alongside the activity state and passed back to mFbManager.onCreate on recreation.
        mFbManager.onSaveInstanceState(outState);
    }

    private class NotificationLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader;
            // The default branch handles SystemMessage, so an unmatched type still gets the
            // system-message query.
            switch (mType) {
                case Invitation:
                    // The time is captured when the loader is built and bound to both selection
                    // placeholders.
                    loader = new InvitationLoader(NotificationActivity.this, Calendar.getInstance()
                            .getTimeInMillis());
                    break;
                case Response:
                    loader = new ResponseLoader(NotificationActivity.this, Calendar.getInstance()
                            .getTimeInMillis());
                    break;
                default:
                    loader = new SystemMessageLoader(NotificationActivity.this);
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // swapCursor hands back the previous cursor without closing it; the LoaderManager owns
            // and closes loader cursors.
            mAdapter.swapCursor(cursor);

            // Example: a response query whose rows all fail the attendee filter gives a count of
            // 0, so the empty text is shown in place of the list.
            if (cursor.getCount() == 0) {
                mList.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mList.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference before the loader's cursor is released, so rows are
            // never bound from a closed cursor.
            mAdapter.swapCursor(null);
        }
    }

    private static class SystemMessageLoader extends CursorLoader {
        public SystemMessageLoader(Context context) {
            // No selection: every system message is listed, in SystemMessage.ORDER_BY_TIME order.
            super(context, SystemMessage.CONTENT_URI, SystemMessage.PROJECTION, null, null,
                    SystemMessage.ORDER_BY_TIME);
        }
    }

    private static class InvitationLoader extends CursorLoader {
        public InvitationLoader(Context context, long now) {
            // Both placeholders of SELECTION_BY_INVITATION receive the same timestamp, and rows
            // are ordered by start time.
            super(context, Event.CONTENT_URI, Event.PROJECTION,
                    Event.SELECTION_BY_INVITATION, new String[] {
                    Long.toString(now), Long.toString(now)
            }, Event.START_TIME);
        }
    }

    private static class ResponseLoader extends CursorLoader {
        public ResponseLoader(Context context, long now) {
            // Queries the attendee content URI with the attendee projection. Its column indices,
            // not the event ones, apply to these rows everywhere in this file.
            super(context, Event.CONTENT_URI_ATTENDEE, Event.EVENT_ATTENDEE_PROJECTION,
                    Event.SELECTION_BY_RESPONSE, new String[] {
                            Long.toString(now), Long.toString(now)
                    }, Event.START_TIME);
        }

        @Override
        public Cursor loadInBackground() {
            // The superclass result is wrapped in a FilterCursor that applies the row filter
            // below, so the adapter and the click handler see only accepted rows.
            Cursor cursor = super.loadInBackground();
            return new FilterCursor(cursor, new FilterCursor.RowFilter() {
                @Override
                public boolean isAccepted(Cursor cursor) {
                    // Keeps only rows whose names split into at least two: "a,b" passes,
                    // while "a", "a," and null are dropped because split discards trailing empty
                    // strings. This matches the two-entry minimum in getLatestAttendee.
                    String names = cursor.getString(Event.EVENT_ATTENDEE_COLUMN_DISPLAY_NAME);
                    return names != null && names.split(",").length > 1;
                }
            });
        }
    }

    private class InvitationAdapter extends CursorAdapter {
        public InvitationAdapter(Context context) {
            super(context, null);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return newNotificationItem(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final NotificationHolder holder = (NotificationHolder) view.getTag();

            // Builds an Event from the current row of the invitation query, which uses
            // Event.PROJECTION.
            Event event = new Event(cursor);
            holder.titleView.setText(event.mTitle);

            Calendar scal = CalendarUtils.getCalendar(event.mStartTime);
            // Example: an event with mAllDay false but mEndTime 0 still shows only its date.
            if (event.mAllDay || event.mEndTime == 0) {
                holder.timeView.setText(mDateFormat.format(scal.getTime()));
            } else {
                holder.timeView.setText(mDateTimeFormat.format(scal.getTime()));
            }

            final String iconPath = cursor.getString(Event.PROJECTION_COLUMN_ICON_PATH);
            // The row's view may be reused for another item before a remote image arrives, so
            // the image is applied only while the row still shows this path.
            holder.iconView.setTag(iconPath);
            if (ImageUtils.isRemoteImage(iconPath)) {
                // Clears the icon so a recycled row does not show the previous item's image while
                // the remote one loads.
                holder.iconView.setImageDrawable(null);
                VolleyController.getInstance().requestImage(iconPath,
                        new VolleyController.OnImageLoaded() {
                            @Override
                            public void OnLoaded(String url, Bitmap bitmap) {
                                // Skipped once the activity is finishing, and whenever the row has
                                // since been bound to a different icon path.
                                if (!isFinishing() && iconPath.equals(holder.iconView.getTag())) {
                                    holder.iconView.setImageBitmap(bitmap);
                                }
                            }
                        }, mIconWidth, mIconWidth);
            } else {
                // Non-remote paths are loaded through AssetsManager at the icon width.
                holder.iconView.setImageBitmap(AssetsManager.getInstance()
                        .getImage(iconPath, mIconWidth).getBitmap());
            }

            if (event.mRead) {
                // INVISIBLE, unlike GONE, keeps the dot's space, so read and unread rows stay
                // aligned.
                holder.unreadIconView.setVisibility(View.INVISIBLE);
            } else {
                holder.unreadIconView.setVisibility(View.VISIBLE);
            }

            User inviter = event.mInviter;
            if (inviter == null) {
                // When there is no inviter the organizer is named instead.
                inviter = event.mOrganizer;
            }
            RSVP rsvp = event.mRsvp;
            if (rsvp == null) {
                // A missing RSVP is treated as NotReplied, which falls to the default invitation
                // wording.
                rsvp = RSVP.NotReplied;
            }

            if (inviter == null) {
                // Explicitly cleared so a recycled row does not keep the previous subject.
                holder.subjectView.setText("");
            } else {
                switch (rsvp) {
                    case Attending:
                        holder.subjectView.setText(getString(R.string.s_notif_invite_event_attend,
                                inviter.mName));
                        break;
                    case Declined:
                        holder.subjectView.setText(getString(R.string.s_notif_invite_event_decline,
                                inviter.mName));
                        break;
                    default:
                        holder.subjectView.setText(getString(R.string.s_notif_invite_event,
                                inviter.mName));
                        break;
                }
            }
        }
    }

    /**
     * Holds the name, RSVP and time found at one index of the three comma lists. getLatestAttendee
     * also reuses it to return a formatted subject, with time left null.
     */
    private static class AttendeeWrapper {
        public AttendeeWrapper(String name, String rsvp, String time) {
            this.name = name;
            this.rsvp = rsvp;
            this.time = time;
        }

        private final String name;
        private final String rsvp;
        private final String time;
    }

    /**
     * Sorts by time string in descending lexicographic order. For numeric strings of equal length,
     * such as "205" and "198", the larger one comes first.
     */
    private final Comparator<AttendeeWrapper> mComparator = new Comparator<NotificationActivity.AttendeeWrapper>() {
        @Override
        public int compare(AttendeeWrapper lhs, AttendeeWrapper rhs) {
            return rhs.time.compareTo(lhs.time);
        }
    };

    private class ResponseAdapter extends CursorAdapter {
        public ResponseAdapter(Context context) {
            super(context, null);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return newNotificationItem(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final NotificationHolder holder = (NotificationHolder) view.getTag();

            // Reads columns directly by attendee-projection index instead of building an Event.
            holder.titleView.setText(cursor.getString(Event.EVENT_ATTENDEE_COLUMN_TITLE));

            Calendar scal = CalendarUtils.getCalendar(cursor.getLong(Event.EVENT_ATTENDEE_COLUMN_START_TIME));
            // Same rule as InvitationAdapter: all-day or an end time of 0 selects the date-only
            // format.
            if (cursor.getInt(Event.EVENT_ATTENDEE_COLUMN_ALL_DAY) == 1
                    || cursor.getLong(Event.EVENT_ATTENDEE_COLUMN_END_TIME) == 0) {
                holder.timeView.setText(mDateFormat.format(scal.getTime()));
            } else {
                holder.timeView.setText(mDateTimeFormat.format(scal.getTime()));
            }

            final String iconPath = cursor.getString(Event.EVENT_ATTENDEE_COLUMN_ICON_PATH);
            // As in InvitationAdapter, a late image is applied only to a row that still shows it.
            holder.iconView.setTag(iconPath);
            if (ImageUtils.isRemoteImage(iconPath)) {
                holder.iconView.setImageDrawable(null);
                VolleyController.getInstance().requestImage(iconPath,
                        new VolleyController.OnImageLoaded() {
                            @Override
                            public void OnLoaded(String url, Bitmap bitmap) {
                                if (!isFinishing() && iconPath.equals(holder.iconView.getTag())) {
                                    holder.iconView.setImageBitmap(bitmap);
                                }
                            }
                        }, mIconWidth, mIconWidth);
            } else {
                holder.iconView.setImageBitmap(AssetsManager.getInstance()
                        .getImage(iconPath, mIconWidth).getBitmap());
            }

            // Only a value of exactly 1 counts as read; any other value shows the unread dot.
            if (cursor.getInt(Event.EVENT_ATTENDEE_COLUMN_READ) == 1) {
                holder.unreadIconView.setVisibility(View.INVISIBLE);
            } else {
                holder.unreadIconView.setVisibility(View.VISIBLE);
            }

            // The subject is a summary of the latest attendees, or blank when no summary can be
            // built.
            AttendeeWrapper attendee = getLatestAttendee(cursor);
            if (attendee == null) {
                holder.subjectView.setText("");
            } else {
                holder.subjectView.setText(attendee.name);
            }
        }

        // Builds the subject line from the comma-separated attendee names, RSVPs and times
        private AttendeeWrapper getLatestAttendee(Cursor cursor) {
            // The three columns are parallel comma-separated lists: entry i of each describes the
            // same attendee.
            String names = cursor.getString(Event.EVENT_ATTENDEE_COLUMN_DISPLAY_NAME);
            String rsvps = cursor.getString(Event.EVENT_ATTENDEE_COLUMN_RSVP_STATUS);
            String times = cursor.getString(Event.EVENT_ATTENDEE_COLUMN_LAST_UPDATED);
            AttendeeWrapper wrapper = null;
            // If any of the three lists is null the result is null and the subject stays blank.
            if (names != null && rsvps != null && times != null) {
                String[] anames = names.split(",");
                String[] arsvps = rsvps.split(",");
                String[] atimes = times.split(",");
                // The lists must have at least two entries and the same length. Example: names
                // "A,B,C", RSVPs "Attending,Attending,Attending", times "3,5,4" pass with length
                // 3.
                if (anames.length >= 2 && arsvps.length >= 2 && anames.length == arsvps.length
                        && atimes.length == arsvps.length) {
                    // Groups attendees by their raw RSVP string; the initial capacity of 4 is only
                    // a sizing hint.
                    Map<String, List<AttendeeWrapper>> map = new HashMap<String, List<AttendeeWrapper>>(
                            4);
                    final int cnt = arsvps.length;
                    for (int i = 0; i < cnt; ++i) {
                        List<AttendeeWrapper> list = map.get(arsvps[i]);
                        if (list == null) {
                            list = new ArrayList<AttendeeWrapper>();
                            map.put(arsvps[i], list);
                        }
                        list.add(new AttendeeWrapper(anames[i], arsvps[i], atimes[i]));
                    }

                    // The lookup key is the enum constant's name, so an RSVP entry counts only if
                    // it matches that name exactly, including case.
                    String rsvp = RSVP.Attending.name();
                    List<AttendeeWrapper> list = map.get(rsvp);
                    // At least two Attending entries are needed; with one or none, the Declined
                    // group is tried instead.
                    if (list != null && list.size() > 1) {
                        Collections.sort(list, mComparator);
                        AttendeeWrapper first = list.get(0);
                        // Counts attendees beyond the first two. Tracing the example: times 5, 4
                        // and 3 sort as B, C, A; first is B; others is 3 - 2 = 1, so the "more
                        // than 3" string gets B and 1. With exactly two attending, others is 0 and
                        // the other string is used.
                        int others = list.size() - 2;
                        if (others > 0) {
                            wrapper = new AttendeeWrapper(getString(
                                    R.string.s_event_friend_respond_more_than_3, first.name, others),
                                    rsvp, null);
                        } else {
                            wrapper = new AttendeeWrapper(getString(
                                    R.string.s_event_friend_respond_less_than_3, first.name), rsvp,
                                    null);
                        }
                    } else {
                        // A single decliner is enough here. If there is no Declined group either,
                        // the result stays null.
                        rsvp = RSVP.Declined.name();
                        list = map.get(rsvp);
                        if (list != null) {
                            Collections.sort(list, mComparator);
                            // After the descending sort, the first entry is the decliner with the
                            // greatest time string.
                            AttendeeWrapper first = list.get(0);
                            wrapper = new AttendeeWrapper(getString(R.string.s_notif_decline_event,
                                    first.name), rsvp, null);
                        }
                    }
                }
            }
            return wrapper;
        }
    }

    private class SystemMessageAdapter extends CursorAdapter {
        public SystemMessageAdapter(Context context) {
            super(context, null);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The visibility changes are made once per created view. Every row of this adapter
            // comes from here, so bindView only sets the unread dot and the text.
            View view = newNotificationItem(context);
            NotificationHolder holder = (NotificationHolder) view.getTag();
            holder.msgView.setVisibility(View.VISIBLE);
            holder.badgeView.setVisibility(View.VISIBLE);

            holder.subjectView.setVisibility(View.GONE);
            holder.titleView.setVisibility(View.GONE);
            holder.timeView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            NotificationHolder holder = (NotificationHolder) view.getTag();
            // Builds a SystemMessage from the current row of SystemMessage.PROJECTION.
            SystemMessage msg = new SystemMessage(cursor);

            if (msg.mRead) {
                holder.unreadIconView.setVisibility(View.INVISIBLE);
            } else {
                holder.unreadIconView.setVisibility(View.VISIBLE);
            }
            holder.msgView.setText(msg.mMessage);
        }
    }

    /**
     * Filled once in newNotificationItem and stored as the row's tag; the adapters read it back in
     * bindView.
     */
    private static class NotificationHolder {
        ImageView iconView;
        ImageView unreadIconView;
        ImageView badgeView;
        TextView titleView;
        TextView subjectView;
        TextView timeView;
        TextView msgView;
    }
}
