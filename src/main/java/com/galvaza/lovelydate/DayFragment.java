/*
 * Shows the events of one chosen day in a list, or an empty view that opens a new-event screen for
 * that day. update sets the day, its weekday color and its date signature. loadEvents then posts
 * to the main thread to start or restart a cursor loader, whose callback swaps the result into the
 * adapter and shows either the list or the empty view. A content observer, registered in onCreate
 * and unregistered in onDestroy, reloads on changes under the events URI. The adapter caches one
 * Event per row id, words each row's time relative to the shown day, and loads its icon from
 * assets or over the network.
 */
package com.galvaza.lovelydate;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvaza.lovelydate.controller.AssetsManager;
import com.galvaza.lovelydate.controller.VolleyController;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.ArrayResources;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.ImageUtils;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.MainThreadUtils;
import com.galvaza.lovelydate.utils.ValidCursorAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DayFragment extends Fragment {

    public static final String TAG = DayFragment.class.getSimpleName();

    /**
     * Id of the only loader this fragment runs; loadEvents checks whether it exists to choose
     * between init and restart.
     */
    private static final int EVENT_LOADER = 10;

    private ListView mListView;
    private View mEmptyView;
    private EventsAdapter mAdapter;

    private Calendar mCalendar;
    private ActionBar mActionBar;

    private EventLoaderCallback mEventLoaderCallback;

    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mTimeFormat;
    private SimpleDateFormat mDateTimeFormat;
    private int mWeekdayColor;

    private String mAllDayStr;
    private String mEndTimePrefix;

    /**
     * Date signature of the shown day, set by update; bindView compares it with the start and end
     * day signatures of multi-day events to decide which times to show.
     */
    private int mSignature;
    private int mIconWidth;

    /**
     * The Handler is bound to the looper of the thread that builds the fragment, so onChange and
     * the reload run there; registration passes true, so changes to URIs below Event.CONTENT_URI
     * also trigger it.
     */
    private final ContentObserver mEventObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadEvents();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEventLoaderCallback = new EventLoaderCallback();

        final Resources res = getActivity().getResources();
        mIconWidth = res.getDimensionPixelSize(R.dimen.day_view_icon_width);

        mAdapter = new EventsAdapter(getActivity());
        mDateFormat = new SimpleDateFormat(getString(R.string.day_view_title_format));
        mTimeFormat = new SimpleDateFormat(getString(R.string.day_view_time_format));
        mDateTimeFormat = new SimpleDateFormat(res.getString(R.string.day_view_date_time_format));
        // Padded with a space on each side so bindView can join it directly between, after or
        // before formatted times.
        mEndTimePrefix = " " + res.getString(R.string.view_event_end_time_prefix) + " ";
        mAllDayStr = res.getString(R.string.s_whole_day);

        initActionBar();

        // Add an event observer
        getActivity().getContentResolver().registerContentObserver(Event.CONTENT_URI, true, mEventObserver);
    }

    @Override
    public void onDestroy() {
        getActivity().getContentResolver().unregisterContentObserver(mEventObserver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.day_fragment, container, false);

        mListView = (ListView) rootView.findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The view intent receives the event row id.
                ActivityUtils.launchActivity(getActivity(), IntentUtils.getViewEventIntent(getActivity(),
                        mAdapter.getItemId(position)));
            }
        });

        mEmptyView = rootView.findViewById(R.id.empty_view);
        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.launchActivity(getActivity(), IntentUtils.getNewEventIntent(getActivity(), mCalendar.get
                        (Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)));
            }
        });

        // Loads only if update has already set the day, because onCreateLoader reads mCalendar; if
        // update comes later, it starts the load itself once mListView exists.
        if (mCalendar != null) {
            loadEvents();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initActionBar() {
        mActionBar = getActivity().getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Does nothing until a day has been set and the action bar has been obtained in onCreate, so
     * it can be called in either order.
     */
    public void updateActionBarTitle() {
        if (mCalendar != null && mActionBar != null) {
            mActionBar.setTitle(mDateFormat.format(mCalendar.getTime()));
        }
    }

    /**
     * month is zero-based as in Calendar.MONTH; only the date fields are set, so hour and minute
     * keep the current time.
     */
    public void update(final int year, final int month, final int date) {
        mCalendar = Calendar.getInstance();
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);
        mCalendar.set(Calendar.DAY_OF_MONTH, date);
        // The weekday color cycles by month: with a cycle size of 4, months 1 and 5 would share a
        // color.
        mWeekdayColor = ArrayResources.getThemeWeekdayColor(getActivity(), month % CalendarUtils.THEME_CYCLE_SIZE);
        mSignature = CalendarUtils.getDateSignature(mCalendar);

        // Before onCreateView the load is left to onCreateView, since onLoadFinished needs
        // mListView and mEmptyView.
        if (mListView != null) {
            loadEvents();
        }

        updateActionBarTitle();
    }

    /**
     * Posted to the main thread and skipped once the fragment is detached, because
     * getLoaderManager needs an attached fragment. After the first load, restartLoader is used so
     * that onCreateLoader builds a new query from the current mCalendar.
     */
    private void loadEvents() {
        MainThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    final LoaderManager lman = getLoaderManager();
                    if (lman.getLoader(EVENT_LOADER) == null) {
                        lman.initLoader(EVENT_LOADER, null, mEventLoaderCallback);
                    } else {
                        lman.restartLoader(EVENT_LOADER, null, mEventLoaderCallback);
                    }
                }
            }
        });
    }

    /**
     * Queries events for one day using Event.getDaySelectionArguments, ordered by time.
     */
    private static class DayEventsLoader extends CursorLoader {
        public DayEventsLoader(Context context, int year, int month, int date) {
            super(context, Event.CONTENT_URI, Event.PROJECTION, Event.SELECTION_BY_TIME_REPLIED, Event
                    .getDaySelectionArguments(year, month, date), Event.SORT_BY_TIME);
        }
    }

    private class EventLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new DayEventsLoader(getActivity(), mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.DAY_OF_MONTH));
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The cursor is owned by the loader, so it is swapped rather than closed here. Events
            // built from the old cursor may be out of date.
            mAdapter.events.clear();
            mAdapter.swapCursor(data);
            // An empty result hides the list and shows the clickable empty view, which offers to
            // create an event on this day.
            if (data.getCount() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else {
                mEmptyView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The events cache is left as it is here; the next onLoadFinished clears it.
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Row child views, stored as the row's tag in newView so bindView does no repeated lookups.
     */
    private static class EventHolder {
        ImageView iconView;
        ImageView rightIconView;
        TextView textView;
        TextView timeView;
    }

    private class EventsAdapter extends ValidCursorAdapter {
        /**
         * Each Event is built once per row id and reused on later binds of
         * the same row until a new cursor is loaded.
         */
        private final LongSparseArray<Event> events = new LongSparseArray<Event>();

        public EventsAdapter(Context context) {
            super(context, null);
        }

        @Override
        public long getItemId(int position) {
            // For a valid position the id is read from the event id column, so item clicks pass
            // the event row id; otherwise the superclass value is used.
            return isValid(position) ? ((Cursor) getItem(position)).getLong(Event.PROJECTION_COLUMN_ID) : super.getItemId(position);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.day_view_item, null);
            EventHolder holder = new EventHolder();
            holder.iconView = (ImageView) root.findViewById(R.id.icon_view);
            holder.rightIconView = (ImageView) root.findViewById(R.id.right_icon_view);
            holder.textView = (TextView) root.findViewById(R.id.text_view);
            holder.timeView = (TextView) root.findViewById(R.id.time_view);
            // Set at creation, but bindView sets it again because rows are recycled.
            holder.timeView.setTextColor(mWeekdayColor);

            root.setTag(holder);
            return root;
        }

        /**
         * Looks up the current cursor row's id; on a miss it builds an Event from the row and
         * caches it under event.mId, so later binds of that id reuse it.
         */
        private Event getEvent(Cursor cursor) {
            Event event = events.get(cursor.getLong(Event.PROJECTION_COLUMN_ID));
            if (event == null) {
                event = new Event(cursor);
                events.put(event.mId, event);
            }
            return event;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final EventHolder holder = (EventHolder) view.getTag();

            final Event event = getEvent(cursor);
            holder.textView.setText(event.mTitle);
            // A reused row may come from a day of another month.
            holder.timeView.setTextColor(mWeekdayColor);
            final Calendar scal = CalendarUtils.getCalendar(event.mStartTime);
            // An all-day event, or one with an end time of zero, shows only the whole-day string.
            if (event.mAllDay || event.mEndTime == 0) {
                holder.timeView.setText(mAllDayStr);
            } else {
                final Calendar ecal = CalendarUtils.getCalendar(event.mEndTime);
                // Same-day events show start, prefix and end. Multi-day events depend on the shown
                // day: for one running 22:00 to 02:00 next day, the start day shows start time
                // plus prefix, the next day shows prefix plus end time, and a middle day of a
                // longer event shows the whole-day string, the prefix and the end date and time.
                if (CalendarUtils.isSameDay(scal, ecal)) {
                    holder.timeView.setText(mTimeFormat.format(scal.getTime()) + mEndTimePrefix + mTimeFormat.format(ecal
                            .getTime()));
                } else {
                    if (mSignature == CalendarUtils.getDateSignature(scal)) {
                        holder.timeView.setText(mTimeFormat.format(scal.getTime()) + mEndTimePrefix);
                    } else if (mSignature == CalendarUtils.getDateSignature(ecal)) {
                        holder.timeView.setText(mEndTimePrefix + mTimeFormat.format(ecal.getTime()));
                    } else {
                        holder.timeView.setText(mAllDayStr + mEndTimePrefix + mDateTimeFormat.format(ecal.getTime()));
                    }
                }
            }

            // Remote images go through Volley, and other paths load from assets. Both are sized to
            // mIconWidth.
            final String iconPath = cursor.getString(Event.PROJECTION_COLUMN_ICON_PATH);
            // The row's view may be reused for another event before a remote image arrives, so
            // the image is applied only while the row still shows this path.
            holder.iconView.setTag(iconPath);
            // The image is cleared first so a recycled row does not keep showing the previous
            // event's icon while the request is pending.
            if (ImageUtils.isRemoteImage(iconPath)) {
                holder.iconView.setImageDrawable(null);
                VolleyController.getInstance().requestImage(iconPath, new VolleyController.OnImageLoaded() {
                    @Override
                    public void OnLoaded(String url, Bitmap result) {
                        if (isAdded() && iconPath.equals(holder.iconView.getTag())) {
                            holder.iconView.setImageBitmap(result);
                        }
                    }
                }, mIconWidth, mIconWidth);
            } else {
                // Asset images are loaded synchronously on the binding thread.
                holder.iconView.setImageBitmap(AssetsManager.getInstance()
                        .getImage(iconPath, mIconWidth).getBitmap());
            }

            // The right-hand icon appears only when the event has more than one invite.
            if (event.mInviteCount > 1) {
                holder.rightIconView.setVisibility(View.VISIBLE);
            } else {
                holder.rightIconView.setVisibility(View.GONE);
            }
        }

    }
}
