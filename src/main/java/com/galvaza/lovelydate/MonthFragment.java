/*
 * Shows one month of events as either a day grid or an agenda list. update stores the year and
 * month, refreshes the themed images and the grid, and calls loadEvents, which starts or restarts
 * a single cursor loader. The loader callback turns the cursor into an EventMap that feeds both
 * the MonthView and the AgendaAdapter, then reapplies the view mode. A content observer registered
 * in onCreate and removed in onDestroy reloads on event changes, and onResume reloads as well.
 * Setters may run before onCreateView, so they store state that onCreateView applies once the
 * views exist.
 */
package com.galvaza.lovelydate;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvaza.lovelydate.controller.AgendaAdapter;
import com.galvaza.lovelydate.controller.EventMap;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.utils.ActivityUtils;
import com.galvaza.lovelydate.utils.ArrayResources;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.IntentUtils;
import com.galvaza.lovelydate.utils.LogHelper;
import com.galvaza.lovelydate.widget.MonthView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthFragment extends Fragment {

    /**
     * Loader id for loading events for current month
     */
    private static final int EVENT_LOADER = 1;

    /**
     * Selects which of the grid or the agenda list is visible; setViewMode applies it.
     */
    public enum ViewMode {
        MonthView,
        AgendaView
    }

    /**
     * Called when the today image is tapped and the agenda cannot simply scroll to today in the
     * shown month.
     */
    public interface OnCalendarClickListener {
        void onTodayClick();
    }

    /**
     * One map reused for every load; it is updated in place and handed to both the grid and the
     * agenda adapter.
     */
    private final EventMap mEventMap = new EventMap();
    private final ContentObserver mEventObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any change under Event.CONTENT_URI, including descendant URIs, reloads the month.
            // The observer's Handler is created with the fragment, so this runs on that thread.
            // A notice posted before the fragment was removed is dropped.
            if (isAdded()) {
                loadEvents();
            }
        }
    };
    private ViewMode mViewMode = ViewMode.MonthView;
    /**
     * Month number in Calendar.MONTH terms, as the today click compares it with
     * cal.get(Calendar.MONTH); a year of 0 means no month has been set yet.
     */
    private int mYear;
    private int mMonth;
    private AgendaAdapter mAgendaAdapter;
    private MonthView mMonthView;
    private ImageView mBannerImageView;
    private ImageView mMonthImageView;
    private ImageView mTodayImageView;
    private TextView mYearView;
    private ListView mAgendaView;
    private View mEmptyAgendaView;

    private OnCalendarClickListener mOnCalendarClickListener;
    private MonthView.OnMonthDayClickListener mOnMonthDayClickListener;
    private MonthView.OnMonthDayLongClickListener mOnMonthDayLongClickListener;

    /**
     * Created with the fragment, so the debug reset runnable runs on that thread.
     */
    private Handler mHandler = new Handler();
    private Runnable mResetDebugCounter;
    /**
     * Counts banner taps inside the current ten-second window.
     */
    private int mDebugCount;

    private EventLoaderCallback mEventLoaderCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEventLoaderCallback = new EventLoaderCallback();
        
        // Passing true also matches descendant URIs; both this call and the matching unregister
        // need an attached activity.
        getActivity().getContentResolver().registerContentObserver(
                Event.CONTENT_URI, true, mEventObserver);
    }

    @Override
    public void onDestroy() {
    	getActivity().getContentResolver().unregisterContentObserver(mEventObserver);
    	super.onDestroy();
    }

    /**
     * Year and month are stored first, so onCreateView can reapply them and onCreateLoader reads
     * them when the loader is built.
     */
    public void update(int year, int month) {
        mYear = year;
        mMonth = month;
        final Context context = getActivity();
        if (mBannerImageView != null) {
            mBannerImageView.setImageDrawable(ArrayResources.getThemeCalBanner(
                    context, month));
        }
        if (mMonthImageView != null) {
            mMonthImageView.setImageDrawable(ArrayResources
                    .getThemeCalMonth(context, month));
        }
        // The today image and year colour use month % THEME_CYCLE_SIZE, while the banner and month
        // images take the raw month.
        if (mTodayImageView != null) {
            mTodayImageView.setImageDrawable(ArrayResources
                    .getThemeCalToday(context, month % CalendarUtils.THEME_CYCLE_SIZE));
        }
        if (mYearView != null) {
            mYearView.setText(Integer.toString(year));
            mYearView.setTextColor(ArrayResources.getThemeGridTodayColor(context,
                    month % CalendarUtils.THEME_CYCLE_SIZE));
        }
        // Events are loaded only once the grid exists, because onLoadFinished writes into it.
        if (mMonthView != null) {
            mMonthView.update(year, month);
            loadEvents();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadEvents();
    }
    
    /**
     * initLoader on an existing loader would keep its old query, and onCreateLoader reads mYear
     * and mMonth only when it builds one; later calls therefore restart so a new month or changed
     * data is queried.
     */
    private void loadEvents() {
        LoaderManager lman = getLoaderManager();
        Loader<Cursor> loader = lman.getLoader(EVENT_LOADER);
        if (loader == null) {
            lman.initLoader(EVENT_LOADER, null, mEventLoaderCallback);
        } else {
            lman.restartLoader(EVENT_LOADER, null, mEventLoaderCallback);
        }
    }

    /**
     * Only stored here; the grid's forwarding listener reads it at click time, so it may be set
     * before or after the view exists.
     */
    public void setOnMonthDayClickListner(MonthView.OnMonthDayClickListener listener) {
        mOnMonthDayClickListener = listener;
    }
    
    public void setOnMonthDayLongClickListner(MonthView.OnMonthDayLongClickListener listener) {
        mOnMonthDayLongClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.month_fragment, container, false);
        mBannerImageView = (ImageView) rootView.findViewById(R.id.banner_image);
        mMonthImageView = (ImageView) rootView.findViewById(R.id.month_image);
        // Eight taps within ten seconds of the first one toggle LogHelper.DEBUG. Tap one sets the
        // count to 1 and posts a 10000 ms reset; tap eight makes it 8 > 7, flips the flag, zeroes
        // the count and cancels that reset, and a fresh window starts below. Later taps never
        // extend a window.
        mBannerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDebugCount++;
                if (mDebugCount > 7) {
                    LogHelper.DEBUG = !LogHelper.DEBUG;
                    mDebugCount = 0;
                    if (mResetDebugCounter != null) {
                        mHandler.removeCallbacks(mResetDebugCounter);
                        mResetDebugCounter = null;
                    }
                    Toast.makeText(getActivity(),
                            "Debug mode is turned " + (LogHelper.DEBUG ? "on" : "off"),
                            Toast.LENGTH_SHORT).show();
                }
                // Starts a window only when none is pending, so the reset time counts from the
                // first tap.
                if (mResetDebugCounter == null) {
                    mResetDebugCounter = new Runnable() {
                        @Override
                        public void run() {
                            mDebugCount = 0;
                            mResetDebugCounter = null;
                        }
                    };
                    mHandler.postDelayed(mResetDebugCounter, 10000);
                }

            }
        });
        mTodayImageView = (ImageView) rootView.findViewById(R.id.today_image);
        mYearView = (TextView) rootView.findViewById(R.id.year_view);
        mMonthView = (MonthView) rootView.findViewById(R.id.month_view);
        // Forwarders let the host swap or clear its listeners at any time; a null host listener
        // makes the click a no-op.
        mMonthView.setOnMonthDayClickListner(new MonthView.OnMonthDayClickListener() {
            @Override
            public void onClick(int year, int month, int day, List<Event> events) {
                if (mOnMonthDayClickListener != null) {
                    mOnMonthDayClickListener.onClick(year, month, day, events);
                }
            }
        });
        mMonthView.setOnMonthDayLongClickListner(new MonthView.OnMonthDayLongClickListener() {
            @Override
            public void onLongClick(int year, int month, int day,
                    List<Event> events) {
                if(mOnMonthDayLongClickListener != null) {
                	mOnMonthDayLongClickListener.onLongClick(year, month, day, events);
                }
            }
        });
        mTodayImageView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // In agenda mode on the current month, today is scrolled to in place; in any other
                // case the host is told, if it set a listener.
                if (mViewMode == ViewMode.AgendaView && cal.get(Calendar.YEAR) == mYear && cal.get(Calendar.MONTH) == mMonth) {
                    scrollToToday(cal);
                } else if (mOnCalendarClickListener != null) {
                    mOnCalendarClickListener.onTodayClick();
                }
            }
        });

        mAgendaView = (ListView) rootView.findViewById(R.id.agenda_view);
        mAgendaAdapter = new AgendaAdapter(getActivity());
        mAgendaView.setAdapter(mAgendaAdapter);
        mAgendaView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Event rows open that event by its row id; every other row type opens a new event
                // on today's date, whatever month is shown.
                AgendaAdapter.EventWrapper wrapper = (AgendaAdapter.EventWrapper) mAgendaAdapter
                        .getItem(position);
                if (wrapper.mType == AgendaAdapter.EventWrapper.Type.Event) {
                    ActivityUtils.launchActivity(getActivity(),
                            IntentUtils.getViewEventIntent(getActivity(), id));
                } else {
                    Calendar cal = Calendar.getInstance();
                    ActivityUtils.launchActivity(
                            getActivity(),
                            IntentUtils.getNewEventIntent(getActivity(),
                                    cal.get(Calendar.YEAR),
                                    cal.get(Calendar.MONTH),
                                    cal.get(Calendar.DATE)));
                }
            }
        });
        mEmptyAgendaView = rootView.findViewById(R.id.empty_view);
        mEmptyAgendaView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A tap on the empty agenda creates an event on day 1 of the shown month.
                ActivityUtils.launchActivity(
                        getActivity(),
                        IntentUtils.getNewEventIntent(getActivity(), mYear,
                                mMonth, 1));
            }
        });
        // Reapplies the mode and the month that earlier calls could only store while the views
        // were null.
        setViewMode(mViewMode);
        if (mYear != 0) {
            update(mYear, mMonth);
        }
        return rootView;
    }
    
    /**
     * Scans the rows in order and scrolls to the first whose date signature equals the given day;
     * with no match nothing scrolls. Returns early before onCreateView has built the adapter.
     */
    public void scrollToToday(Calendar cal) {
        if (mAgendaAdapter == null) {
            return;
        }
        int today = CalendarUtils.getDateSignature(cal);
        int cnt = mAgendaAdapter.getCount();
        for (int i =0 ;i < cnt; i++) {
            AgendaAdapter.EventWrapper wrapper = (AgendaAdapter.EventWrapper) mAgendaAdapter.getItem(i);
            if (wrapper.mSignature == today) {
                mAgendaView.smoothScrollToPosition(i);
                break;
            }
        }
    }
    
    public void setOnCalendarClickListener(OnCalendarClickListener listener) {
        mOnCalendarClickListener = listener;
    }
    
    /**
     * Cancels any long press pending on the month view.
     */
    public void cancelLongPress() {
        // A no-op before the grid is created.
        if (mMonthView != null) {
            mMonthView.removeLongPressCallbacks();
        }
    }

    /**
     * In agenda mode an adapter with zero rows shows the empty view instead of the list;
     * onLoadFinished calls this again so that choice follows each load.
     */
    public void setViewMode(ViewMode viewMode) {
        mViewMode = viewMode;
        if (mMonthView != null && mAgendaView != null) {
            if (viewMode == ViewMode.MonthView) {
                mMonthView.setVisibility(View.VISIBLE);
                mAgendaView.setVisibility(View.GONE);
                mEmptyAgendaView.setVisibility(View.GONE);
            } else {
                mMonthView.setVisibility(View.GONE);
                if (mAgendaAdapter.getCount() == 0) {
                    mAgendaView.setVisibility(View.GONE);
                    mEmptyAgendaView.setVisibility(View.VISIBLE);
                } else {
                    mAgendaView.setVisibility(View.VISIBLE);
                    mEmptyAgendaView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Bridges the loader to the views: it builds the month loader from the stored year and month
     * and copies each result into the map, grid and agenda.
     */
    private class EventLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new MonthEventsLoader(getActivity(), mYear, mMonth);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // A null cursor yields an empty list, which clears the month grid and the agenda. The
            // loader owns the cursor and may deliver it again, so it is read from the start and
            // left open.
            List<Event> list = new ArrayList<Event>();
            if (cursor != null) {
                // Rewinds to before the first row so every row is read, even if the cursor was
                // moved earlier.
                cursor.moveToPosition(-1);
            }
            while (cursor != null && cursor.moveToNext()) {
                Event e = new Event(cursor);
                list.add(e);
            }
            // The map is filled before it goes to the grid and the adapter, so both see the same
            // events.
            mEventMap.update(list);
            mMonthView.setEventMap(mEventMap);
            // The adapter returns a row to select, or -1 when there is none to jump to.
            int pos = mAgendaAdapter.update(mYear, mMonth, mEventMap);
            if (pos > -1) {
                mAgendaView.setSelection(pos);
            }
            // Re-evaluates the empty agenda view now that the row count has changed.
            setViewMode(mViewMode);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    /**
     * Queries Event.CONTENT_URI for the given month using Event's selection and arguments, sorted
     * by Event.SORT_BY_TIME; year and month are fixed at construction, which is why loadEvents
     * restarts it.
     */
    private static class MonthEventsLoader extends CursorLoader {
        public MonthEventsLoader(Context context, int year, int month) {
            super(context, Event.CONTENT_URI, Event.PROJECTION,
                    Event.SELECTION_BY_TIME_REPLIED,
                    Event.getMonthSelectionArguments(year, month), Event.SORT_BY_TIME);
        }
    }
}
