/*
 * Builds an event editing form inside a scroll view. It inflates its layout once, wires the icon,
 * title, all-day, start/end picker, reminder and invite controls, and later turns the form back
 * into an Event. updateEvent loads an existing Event into the controls and remembers it, so
 * toEvent writes the edited values back into that same object; otherwise toEvent fills a new
 * Event. The reminder button's text is the state shared by the reminder dialog, its adapter and
 * toEvent, which maps that title back to a reminder value. The icon view's tag holds either a path
 * string or a Sticker, and getIconPath reads it back.
 */
package com.galvaza.lovelydate.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.controller.AssetsManager;
import com.galvaza.lovelydate.controller.ReminderMap;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.data.Source;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.LogHelper;
import com.galvaza.lovelydate.utils.MainThreadUtils;
import com.galvaza.lovelydate.utils.SystemUtils;
import com.galvaza.lovelydate.utils.TimePickerUtils;

import java.util.Calendar;

public class EditEventView extends ScrollView {
    private static final String TAG = LogHelper.getTag(EditEventView.class);

    /**
     * mAnimIconView and mEventIconView show the same icon; updateIcon makes exactly one of them
     * visible, and animated data selects the GIF view.
     */
    private GifImageView mAnimIconView;
    private ImageView mEventIconView;
    private EditText mEventTitleView;
    private CheckBox mAllDayCheckBox;

    private DateTimePickerButton mStartTimeButton;
    /**
     * A read-only EditText (init removes its key listener) that only holds focus and shows the
     * time-range error popup; it is hidden until an error is shown.
     */
    private EditText mTimeErrorView;
    private DateTimePickerButton mEndTimeButton;

    private Button mInviteButton;

    /**
     * The reminder dialog, built lazily by showReminder and then reused; it is set to null when
     * the all-day box changes, so the next open rebuilds the list for the other reminder set.
     */
    private AlertDialog mDialog;

    private Button mReminderButton;
    private ReminderMap mReminderMap;

    private TextView mDescView;

    private OnEditEventClickListener mOnEditEventClickListener;
    private View.OnClickListener mOnInviteClickListener;

    /**
     * Pixel size from the event_icon_width dimension, passed to AssetsManager when a static icon
     * is loaded.
     */
    private int mEventIconSize;
    /**
     * The Event given to updateEvent, or null; when set, toEvent modifies it in place.
     */
    private Event mEvent;
    /**
     * Becomes true once the user types into the title; after that a chosen sticker no longer
     * replaces the title.
     */
    private boolean mEdited;

    /**
     * Guests from the last updateGuests call, or null if there was none; toEvent adds their count
     * to the invite count.
     */
    private String[] mGuests;

    public EditEventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EditEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditEventView(Context context) {
        super(context);
        init();
    }

    public void updateEvent(Event event) {
        mEvent = event;
        // The displayed icon and the tag both take the event's path, so getIconPath returns it
        // unchanged unless a sticker is picked later.
        updateIcon(event.mIconPath);
        mEventIconView.setTag(event.mIconPath);
        mEventTitleView.setText(event.mTitle);

        // If this changes the box's state, its change listener resets the reminder text to the
        // default. The reminder text is set from the event only afterwards, so the event's value
        // is not overwritten.
        mAllDayCheckBox.setChecked(event.mAllDay);

        // Start and end are converted from the event's millisecond times through CalendarUtils.
        mStartTimeButton.setDateTime(CalendarUtils.getCalendar(event.mStartTime));
        mEndTimeButton.setDateTime(CalendarUtils.getCalendar(event.mEndTime));
        mReminderButton.setText(mReminderMap.getTitleByValue(event.mAllDay, event.mRemindTime));

        mDescView.setText(event.mDesc);

        // The invite text is formatted with mInviteCount minus one, so a count of 3 passes 2; with
        // 0 or 1 the button keeps its current text.
        if (event.mInviteCount > 1) {
            mInviteButton.setText(getContext().getResources().getString(R.string.s_event_invite_msg,
                    event.mInviteCount - 1));
        }
    }

    public void setAllDayEvent(boolean allDay) {
        mAllDayCheckBox.setChecked(allDay);
    }

    /**
     * Animated image bytes are tried first. A null path skips that lookup and goes straight to the
     * static image, which is requested with the same path and mEventIconSize.
     */
    public void updateIcon(String path) {
        byte[] data = null;
        if (path != null) {
            data = AssetsManager.getInstance().getAnimImageData(path);
        }

        if (data == null) {
            mEventIconView.setImageDrawable(AssetsManager.getInstance().getImage(path, mEventIconSize));
            mAnimIconView.setVisibility(View.GONE);
            mEventIconView.setVisibility(View.VISIBLE);
        } else {
            mEventIconView.setVisibility(View.GONE);
            mAnimIconView.setImageStream(data);
            mAnimIconView.setVisibility(View.VISIBLE);
        }
    }

    private void init() {
        final Context context = getContext();
        final Resources res = context.getResources();

        mEventIconSize = res.getDimensionPixelSize(R.dimen.event_icon_width);

        // The layout is inflated into this view before any findViewById, because every child
        // lookup below depends on it.
        LayoutInflater.from(getContext()).inflate(R.layout.edit_event_view, this, true);

        mReminderMap = ReminderMap.getInstance(context);

        mEventIconView = (ImageView) findViewById(R.id.event_icon);

        // One listener serves both icon views, so tapping either the static or the animated icon
        // reports mEventIconView to the listener.
        final View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnEditEventClickListener != null) {
                    mOnEditEventClickListener.onIconClick(mEventIconView);
                }
            }
        };
        mEventIconView.setOnClickListener(iconClickListener);
        mAnimIconView = (GifImageView) findViewById(R.id.anim_event_icon);
        mAnimIconView.setOnClickListener(iconClickListener);

        mEventTitleView = (EditText) findViewById(R.id.event_title);
        mEventTitleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a change that inserts exactly one character, as typing does, counts as an
                // edit; setText with a longer title does not set the flag.
                if (count == 1) {
                    mEdited = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The "no title" error is cleared as soon as the title has any text.
                if (mEventTitleView.getError() != null && s.length() > 0) {
                    mEventTitleView.setError(null);
                }
            }
        });
        mEventTitleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title also dismisses a shown error.
                mEventTitleView.setError(null);
            }
        });

        mAllDayCheckBox = (CheckBox) findViewById(R.id.all_day);
        // Tapping the label next to the checkbox toggles it, which runs the same change listener
        // as tapping the box itself.
        findViewById(R.id.all_day_title).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mAllDayCheckBox.setChecked(!mAllDayCheckBox.isChecked());
            }
        });
        mAllDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // In all-day mode the time parts of both pickers are hidden and the reminder falls
                // back to the all-day default. The cached dialog is dropped because its list was
                // built for the other mode.
                mStartTimeButton.showTimePickerButton(!isChecked);
                mEndTimeButton.showTimePickerButton(!isChecked);
                mReminderButton.setText(mReminderMap.getDefaultTitle(isChecked));
                mDialog = null;
            }
        });

        mStartTimeButton = (DateTimePickerButton) findViewById(R.id.start_time_button);
        // The start picker accepts every choice and instead moves the end forward whenever the end
        // would fall before the new start.
        mStartTimeButton.setOnDateTimeSetListener(new DateTimePickerButton.OnDateTimeSetListener() {
            @Override
            public void onDateSet(DateTimePickerButton view, int year, int month, int dayOfMonth) {
                validateEndTime();
            }

            @Override
            public void onTimeSet(DateTimePickerButton view, int hourOfDay, int minute) {
                validateEndTime();
            }

            @Override
            public boolean isDateSetAcceptable(DateTimePickerButton view, int year, int month, int dayOfMonth) {
                return true;
            }

            @Override
            public boolean isTimeSetAcceptable(DateTimePickerButton view, int hourOfDay, int minute) {
                return true;
            }

            private void validateEndTime() {
                // Example: the start is moved to 10:30 while the end is 9:00 on the same day. The
                // end then gets the start's date, hour 10, and minute 30 plus
                // TimePickerUtils.MINUTES_OF_HOUR.
                if (mEndTimeButton.getTimeInMillis() < mStartTimeButton.getTimeInMillis()) {
                    mEndTimeButton.setDate(mStartTimeButton.getYear(), mStartTimeButton.getMonth(),
                            mStartTimeButton.getDayOfMonth());
                    mEndTimeButton.setTime(mStartTimeButton.getHourOfDay(),
                            mStartTimeButton.getMinute() + TimePickerUtils.MINUTES_OF_HOUR);
                }
            }
        });

        mTimeErrorView = (EditText) findViewById(R.id.time_error);
        mTimeErrorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the error field dismisses its error popup.
                mTimeErrorView.setError(null);
            }
        });
        // With no key listener the field cannot be typed into, but it can still take focus and
        // show an error.
        mTimeErrorView.setKeyListener(null);

        mEndTimeButton = (DateTimePickerButton) findViewById(R.id.end_time_button);
        // The end picker rejects a choice that would put the end before the start, and shows the
        // error through checkError.
        mEndTimeButton.setOnDateTimeSetListener(new DateTimePickerButton.OnDateTimeSetListener() {
            @Override
            public void onDateSet(DateTimePickerButton view, int year, int month, int dayOfMonth) {
            }

            @Override
            public void onTimeSet(DateTimePickerButton view, int hourOfDay, int minute) {
            }

            @Override
            public boolean isDateSetAcceptable(DateTimePickerButton view, int year, int month, int dayOfMonth) {
                // Only dates are compared: both calendars are truncated to midnight, so any end
                // day on or after the start day passes. For example, with a start on day 5 at
                // 14:00, choosing day 5 passes and day 4 fails.
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, dayOfMonth, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                Calendar scal = mStartTimeButton.getCalendar();
                scal.set(Calendar.HOUR_OF_DAY, 0);
                scal.set(Calendar.MINUTE, 0);
                scal.set(Calendar.SECOND, 0);
                scal.set(Calendar.MILLISECOND, 0);
                return checkError(scal.getTimeInMillis() <= cal.getTimeInMillis());
            }

            @Override
            public boolean isTimeSetAcceptable(DateTimePickerButton view, int hourOfDay, int minute) {
                // The new hour and minute are applied to the end's current date. The end must be
                // strictly later than the start, so equal times are rejected.
                Calendar cal = mEndTimeButton.getCalendar();
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                return checkError(mStartTimeButton.getTimeInMillis() < cal.getTimeInMillis());
            }

            // On acceptance the error is cleared and hidden, but only if one is showing. On
            // rejection the error field is shown, focused and given the message. The argument is
            // returned unchanged.
            private boolean checkError(boolean accepted) {
                if (accepted) {
                    if (mTimeErrorView.getError() != null) {
                        mTimeErrorView.setError(null);
                        mTimeErrorView.setVisibility(View.GONE);
                    }
                } else {
                    mTimeErrorView.setVisibility(View.VISIBLE);
                    mTimeErrorView.requestFocus();
                    mTimeErrorView.setError(res.getString(R.string.s_alert_event_time_setting_error));
                }
                return accepted;
            }
        });

        // Default start is the next whole hour and the end one hour after that. At 9:40 this gives
        // 10:00 to 11:00; at 23:40 the start is 0:00 the next day.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.MINUTE, 0);
        mStartTimeButton.setDateTime(cal);
        cal.add(Calendar.HOUR_OF_DAY, 1);
        mEndTimeButton.setDateTime(cal);

        mInviteButton = (Button) findViewById(R.id.invite_button);
        mInviteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnInviteClickListener != null) {
                    mOnInviteClickListener.onClick(v);
                }
            }
        });

        mReminderButton = (Button) findViewById(R.id.reminder_button);
        mReminderButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The soft keyboard is hidden only when the view's context is an Activity.
                if (context instanceof Activity) {
                    SystemUtils.hideSoftKeyBoard((Activity) context);
                }
                // showReminder is run through MainThreadUtils.postAnimation with the tapped view
                // instead of being called directly.
                MainThreadUtils.postAnimation(new Runnable() {
                    @Override
                    public void run() {
                        showReminder(view);
                    }
                });
            }
        });
        // The initial reminder text is the default for the checkbox's state at inflation.
        mReminderButton.setText(mReminderMap.getDefaultTitle(mAllDayCheckBox.isChecked()));

        mDescView = (TextView) findViewById(R.id.event_description);
    }

    public void setOnInviteClickListener(View.OnClickListener listener) {
        mOnInviteClickListener = listener;
    }

    /**
     * The dialog is built once per all-day mode because the adapter captures the mode when it is
     * created, which is why the all-day listener clears mDialog.
     */
    private void showReminder(View view) {
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.reminder_list, null);

            ListView listView = (ListView) viewGroup.findViewById(R.id.list);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a row stores its title as the button text; toEvent and the adapter's
                    // check mark both read the choice back from that text.
                    mReminderButton.setText(mReminderMap.getTitleByIndex(
                            mAllDayCheckBox.isChecked(), position));
                    // mDialog is already assigned by the time a row can be tapped, since the
                    // dialog is only shown after create.
                    mDialog.dismiss();
                }
            });
            listView.setAdapter(new ReminderAdapter(mAllDayCheckBox.isChecked()));

            builder.setView(viewGroup);

            mDialog = builder.create();
        }
        mDialog.show();
    }

    public void setOnEditEventClickListener(OnEditEventClickListener listener) {
        mOnEditEventClickListener = listener;
    }

    public void setDateTime(int year, int month, int day) {
        // A non-positive year or day and a negative month are rejected. The month is zero-based as
        // in Calendar, so 0 is January.
        if (!(year > 0 && month >= 0 && day > 0)) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        // Only the date is replaced; the hour and minute stay those of the current moment, and the
        // end is set one hour later.
        cal.set(year, month, day);
        mStartTimeButton.setDateTime(cal);
        cal.add(Calendar.HOUR_OF_DAY, 1);
        mEndTimeButton.setDateTime(cal);
    }

    public interface OnEditEventClickListener {
        public void onIconClick(View v);
    }

    public void updateEventTitle(AssetsManager.Sticker sticker) {
        updateIcon(sticker.getImagePath());
        // The tag now holds the Sticker, so getIconPath takes the path from it.
        mEventIconView.setTag(sticker);
        // A sticker sets the title only until the user has typed in it, and the cursor is placed
        // at the end of the new title.
        if (!mEdited) {
            mEventTitleView.setText(sticker.title);
            mEventTitleView.setSelection(mEventTitleView.getText().length());
        }
    }

    private String getIconPath() {
        // Returns null when the tag is neither a Sticker nor a String, as before any event or
        // sticker has been set.
        Object tag = mEventIconView.getTag();
        if (tag instanceof AssetsManager.Sticker) {
            return ((AssetsManager.Sticker) tag).getImagePath();
        } else if (tag instanceof String) {
            return (String) tag;
        }

        return null;
    }

    private boolean validate() {
        boolean valid = false;
        // A title of only spaces counts as empty, and in that case the time range is not checked.
        if (TextUtils.isEmpty(mEventTitleView.getText().toString().trim())) {
            mEventTitleView.setError(getContext().getResources().getString(R.string.s_alert_event_no_title));
        } else {
            boolean correctRange = false;

            // For all-day events only the days are compared, and the end may fall on the same day
            // as the start; timed events need the end strictly after the start.
            if (mAllDayCheckBox.isChecked()) {
                Calendar cal = mStartTimeButton.getCalendar();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                long startTime = cal.getTimeInMillis();
                cal = mEndTimeButton.getCalendar();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                if (startTime <= cal.getTimeInMillis()) {
                    correctRange = true;
                }
            } else {
                if (mStartTimeButton.getTimeInMillis() < mEndTimeButton.getTimeInMillis()) {
                    correctRange = true;
                }
            }

            if (!correctRange) {
                mTimeErrorView.setVisibility(View.VISIBLE);
                mTimeErrorView.requestFocus();
                mTimeErrorView.setError(getContext().getResources()
                        .getString(R.string.s_alert_event_time_setting_error));
            } else {
                valid = true;
            }
        }

        return valid;
    }

    public void requestTitleViewFocus() {
        mEventTitleView.requestFocus();
    }

    /**
     * Returns null without changing anything when validation fails; by then validate has already
     * shown the error.
     */
    public Event toEvent() {
        if (!validate()) {
            return null;
        }
        Event event;
        if (mEvent == null) {
            event = new Event();
        } else {
            event = mEvent;
        }

        event.mIconPath = getIconPath();
        event.mTitle = mEventTitleView.getText().toString();
        event.mAllDay = mAllDayCheckBox.isChecked();
        // An all-day event starts at 0:00 on the start day (hour and minute set to zero) and ends
        // at 23:59:59 on the end day.
        if (event.mAllDay) {
            Calendar cal = mStartTimeButton.getCalendar();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            event.mStartTime = cal.getTimeInMillis();

            cal = mEndTimeButton.getCalendar();
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            event.mEndTime = cal.getTimeInMillis();
        } else {
            event.mStartTime = mStartTimeButton.getTimeInMillis();
            event.mEndTime = mEndTimeButton.getTimeInMillis();
        }
        // The reminder value is looked up by the button's title within the reminder set for the
        // current all-day mode.
        event.mRemindTime = mReminderMap.getValueByTitle(event.mAllDay, mReminderButton.getText().toString());
        event.mDesc = mDescView.getText().toString();

        // Guests are added to the stored count. With 0 stored and 2 guests the event gets 2 and
        // its source becomes Facebook; with 0 stored and no guests it stays LovelyDay.
        event.mInviteCount += (mGuests != null ? mGuests.length : 0);
        event.mSource = event.mInviteCount > 0 ? Source.Facebook : Source.LovelyDay;

        return event;
    }

    /**
     * Holds a reminder row's views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ReminderItem {
        private TextView titleView;
        private ImageView checkedView;
    }

    /**
     * Lists reminder titles for the one all-day mode fixed at construction.
     */
    private class ReminderAdapter extends BaseAdapter {

        private final boolean mAllDay;

        public ReminderAdapter(boolean allDay) {
            mAllDay = allDay;
        }

        @Override
        public int getCount() {
            return mReminderMap.getCount(mAllDay);
        }

        @Override
        public Object getItem(int position) {
            return mReminderMap.getTitleByIndex(mAllDay, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReminderItem item;
            if (convertView == null) {
                // New rows are inflated once and keep their ReminderItem in the tag; recycled rows
                // reuse it.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.reminder_item, null);
                item = new ReminderItem();
                item.titleView = (TextView) convertView.findViewById(R.id.title);
                item.checkedView = (ImageView) convertView.findViewById(R.id.checked);
                convertView.setTag(item);
            } else {
                item = (ReminderItem) convertView.getTag();
            }

            String title = mReminderMap.getTitleByIndex(mAllDay, position);

            item.titleView.setText(title);

            // The check mark goes on the row whose title equals the reminder button's text, which
            // is the current choice.
            if (title.equals(mReminderButton.getText().toString())) {
                item.checkedView.setVisibility(View.VISIBLE);
            } else {
                item.checkedView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    public void updateGuests(String[] friends) {
        // An empty array clears the invite text; otherwise the text shows the number of friends.
        // The array is kept as given and is what getGuests returns.
        if (friends.length == 0) {
            mInviteButton.setText("");
        } else {
            mInviteButton.setText(getContext().getResources().getString(R.string.s_event_invite_msg, friends.length));
        }
        mGuests = friends;
    }

    public String[] getGuests() {
        return mGuests;
    }
}
