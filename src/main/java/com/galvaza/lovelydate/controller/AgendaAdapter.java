/*
 * Builds the rows of a one-month agenda list and renders them as list views. update walks each day
 * of the given month and looks up that day's events in an EventMap by date signature. For each day
 * with events it appends a header row followed by event rows; for today with no events it appends
 * a header and an empty-today row. Each row is an EventWrapper whose Type ordinal doubles as the
 * list view type, so getView picks one of three layouts and reuses convertView through a
 * ViewHolder kept in its tag. Theme colors are set by update and read while binding, so update has
 * to run before rows are drawn.
 */
package com.galvaza.lovelydate.controller;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.utils.ArrayResources;
import com.galvaza.lovelydate.utils.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AgendaAdapter extends BaseAdapter {

    /**
     * Caches a row's child views in the row's tag so a recycled row skips findViewById; header and
     * empty-today rows fill only textView.
     */
    private static class ViewHolder {

        ImageView iconView;

        ImageView rightIconView;

        TextView textView;

        TextView timeView;

        View dividerView;

    }

    /**
     * One row of the flat agenda list: mType picks the layout, and mSignature is the date
     * signature of the day the row sits under. Event rows set mEvent and leave mTitle null; header
     * and empty-today rows set mTitle and leave mEvent null.
     */
    public static class EventWrapper {

        public enum Type {
            Event, Header, EmptyToday;
        }

        public static EventWrapper newEvent(Event event, int signature) {
            return new EventWrapper(Type.Event, signature, null, event);
        }

        public static EventWrapper newHeader(String header, int signature) {
            return new EventWrapper(Type.Header, signature, header, null);
        }

        public static EventWrapper newEmptyToday(String header, int signature) {
            return new EventWrapper(Type.EmptyToday, signature, header, null);
        }

        public final Type mType;

        public final Event mEvent;
        public final String mTitle;
        public final int mSignature;

        private EventWrapper(Type type, int signature, String title, Event event) {
            mType = type;
            mEvent = event;
            mTitle = title;
            mSignature = signature;
        }

    }

    /**
     * Rows in display order, cleared and rebuilt by each update call.
     */
    private final List<EventWrapper> mList = new ArrayList<EventWrapper>();

    private final Context mContext;

    private final SimpleDateFormat mHeaderDateFormat;
    private final SimpleDateFormat mTimeFormat;
    private final SimpleDateFormat mDateTimeFormat;

    private final String mEmptyTodayStr;
    private final int mIconWidth;
    private final String mEndTimePrefix;
    private final String mAllDayStr;

    /**
     * Theme colors of the month last passed to update; they hold 0 until update runs.
     */
    private int mWeekdayColor;
    private int mGridColor;

    public AgendaAdapter(Context context) {
        mContext = context;
        Resources res = context.getResources();
        // Patterns come from string resources; a SimpleDateFormat built from a bare pattern uses
        // the default locale.
        mHeaderDateFormat = new SimpleDateFormat(res.getString(R.string.agenda_view_header_time_format));
        mTimeFormat = new SimpleDateFormat(res.getString(R.string.day_view_time_format));
        mDateTimeFormat = new SimpleDateFormat(res.getString(R.string.day_view_date_time_format));
        mEmptyTodayStr = res.getString(R.string.s_message_empty_event);
        mIconWidth = res.getDimensionPixelSize(R.dimen.day_view_icon_width);
        // Padded with a space on each side because it is glued directly between or beside
        // formatted times.
        mEndTimePrefix = " " + res.getString(R.string.view_event_end_time_prefix) + " ";
        mAllDayStr = res.getString(R.string.s_whole_day);
    }

    /**
     * Month is zero-based as in Calendar, and the theme index repeats every THEME_CYCLE_SIZE
     * months. The loop starts on day 1 and adds one day until the month field changes, so a 30-day
     * month runs 30 times. Returns the index of the last row added for today, or -1 when today is
     * not in this month; e.g. with today's header at row 4 and two events at rows 5 and 6 it
     * returns 6.
     */
    public int update(int year, int month, EventMap eventMap) {
        int theme = month % CalendarUtils.THEME_CYCLE_SIZE;
        mGridColor = ArrayResources.getThemeGridColor(mContext, theme);
        mWeekdayColor = ArrayResources.getThemeWeekdayColor(mContext, theme);

        Calendar today = Calendar.getInstance();
        int todaySign = CalendarUtils.getDateSignature(today);
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);
        mList.clear();
        int idx = -1;
        while (calendar.get(Calendar.MONTH) == month) {
            int sign = CalendarUtils.getDateSignature(calendar);
            EventMap.DayEvents dEvents = eventMap.get(sign);
            // Days that have no events and are not today add no rows; today always gets a header,
            // followed by the empty-today row when it has no events.
            if (dEvents != null) {
                mList.add(EventWrapper.newHeader(mHeaderDateFormat.format(calendar.getTime()), sign));
                addEvents(dEvents.getEvents(), sign);
            } else if (sign == todaySign) {
                mList.add(EventWrapper.newHeader(mHeaderDateFormat.format(calendar.getTime()), sign));
                mList.add(EventWrapper.newEmptyToday(mEmptyTodayStr, sign));
            }
            // Checked after both branches, so idx lands on today's last added row: its last event
            // or its empty-today row.
            if (sign == todaySign) {
                idx = mList.size() - 1;
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        notifyDataSetChanged();
        return idx;
    }

    private void addEvents(List<Event> events, int sign) {
        for (Event event : events) {
            mList.add(EventWrapper.newEvent(event, sign));
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Day headers are not clickable; event and empty-today rows are.
        return mList.get(position).mType != EventWrapper.Type.Header;
    }

    @Override
    public int getItemViewType(int position) {
        // Ordinals 0 to 2 stay inside the range getViewTypeCount declares, so the list only hands
        // back a convertView inflated for the same type.
        return mList.get(position).mType.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return EventWrapper.Type.values().length;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        EventWrapper obj = mList.get(position);
        // Event rows use the event's id; the other rows use the date signature, so a day's header
        // and empty-today row report the same id.
        return obj.mType == EventWrapper.Type.Event ? obj.mEvent.mId : obj.mSignature;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        EventWrapper wrapper = mList.get(position);
        switch (wrapper.mType) {
            case Event:
                view = getEventView(wrapper, convertView);
                break;
            case EmptyToday:
                view = getEmptyTodayView(wrapper, convertView);
                break;
            // Serves Header rows.
            default:
                view = getHeaderView(wrapper, convertView);
        }
        return view;
    }

    private View getHeaderView(EventWrapper wrapper, View view) {
        ViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.agenda_view_header, null);
            holder = new ViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.text_view);
            holder.textView.setTextColor(mWeekdayColor);
            view.setBackgroundColor(mGridColor);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.textView.setText(wrapper.mTitle);
        // A recycled row may come from a month of another theme.
        holder.textView.setTextColor(mWeekdayColor);
        view.setBackgroundColor(mGridColor);

        return view;
    }

    private View getEmptyTodayView(EventWrapper wrapper, View view) {
        ViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.agenda_view_empty_today, null);
            holder = new ViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.text_view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.textView.setText(wrapper.mTitle);
        return view;
    }

    private View getEventView(EventWrapper wrapper, View view) {
        ViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.agenda_view_event, null);
            holder = new ViewHolder();
            holder.iconView = (ImageView) view.findViewById(R.id.icon_view);
            holder.rightIconView = (ImageView) view.findViewById(R.id.right_icon_view);
            holder.textView = (TextView) view.findViewById(R.id.text_view);
            holder.timeView = (TextView) view.findViewById(R.id.time_view);
            holder.dividerView = view.findViewById(R.id.divider);
            holder.timeView.setTextColor(mWeekdayColor);
            holder.dividerView.setBackgroundColor(mGridColor);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Theme colors are set on every bind, as a recycled row may come from a month of another
        // theme.
        holder.timeView.setTextColor(mWeekdayColor);
        holder.dividerView.setBackgroundColor(mGridColor);

        Event event = wrapper.mEvent;
        Calendar scal = CalendarUtils.getCalendar(event.mStartTime);
        // All-day events, and events whose end time is 0, show the all-day label instead of times.
        if (event.mAllDay || event.mEndTime == 0) {
            holder.timeView.setText(mAllDayStr);
        } else {
            Calendar ecal = CalendarUtils.getCalendar(event.mEndTime);
            // Multi-day example: an event from the evening of day 5 to the morning of day 6 shows
            // "start + prefix" under day 5 and "prefix + end" under day 6. A day strictly between
            // start and end shows the all-day label, the prefix and the full end date-time.
            if (CalendarUtils.isSameDay(scal, ecal)) {
                holder.timeView
                        .setText(mTimeFormat.format(scal.getTime()) + mEndTimePrefix + mTimeFormat.format(ecal.getTime()));
            } else if (wrapper.mSignature == CalendarUtils.getDateSignature(scal)) {
                holder.timeView.setText(mTimeFormat.format(scal.getTime()) + mEndTimePrefix);
            } else if (wrapper.mSignature == CalendarUtils.getDateSignature(ecal)) {
                holder.timeView.setText(mEndTimePrefix + mTimeFormat.format(ecal.getTime()));
            } else {
                holder.timeView.setText(mAllDayStr + mEndTimePrefix + mDateTimeFormat.format(ecal.getTime()));
            }
        }

        holder.textView.setText(event.mTitle);

        // The drawable may be a default sticker while a remote icon is still downloading; see
        // AssetsManager.getImage.
        holder.iconView.setImageDrawable(AssetsManager.getInstance().getImage(event.mIconPath, mIconWidth));

        // The right icon is shown only when more than one invite is counted.
        holder.rightIconView.setVisibility(event.mInviteCount > 1 ? View.VISIBLE : View.GONE);
        return view;
    }

}
