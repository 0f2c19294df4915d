/*
 * Describes one event row: its column names, a projection with matching index constants, SQL
 * selection fragments, table and index DDL, and a joined event-attendee view. toContentValues and
 * restore mirror each other, storing booleans as 0 or 1, enums by name, users as JSON strings and
 * the upsync state as its ordinal, and reading them back by the PROJECTION_COLUMN_* positions.
 * Static helpers build time-window arguments for SELECTION_BY_TIME, load events by eventId in
 * batches, and compute the changed columns between two instances. The guest-taking save and update
 * first write the event row, then add attendee rows for guests found in the Friend table.
 */
package com.galvaza.lovelydate.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galvaza.lovelydate.sync.Upsync;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.EntityDiff;
import com.galvaza.lovelydate.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Event extends Entity {
    public static final String TYPE = "vnd.android.cursor.item/event";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/event");
    public static final Uri CONTENT_URI_ATTENDEE = Uri.parse("content://" + AUTHORITY + "/event/attendee");
    public static final String TABLE_NAME = "Event";

    public static final String EVENT_ID = "eventId";
    public static final String ICON_PATH = "iconPath";
    public static final String TITLE = "title";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String ALL_DAY = "allDay";
    public static final String DESC = "desc";
    public static final String REMIND_TIME = "remindTime";
    public static final String SOURCE = "source";
    public static final String ORGANIZER = "organizer";
    public static final String RSVP_STATUS = "rsvpStatus";
    public static final String INVITE_COUNT = "inviteCount";
    public static final String HOSTED = "hosted";
    public static final String INVITER = "inviter";
    public static final String READ = "read";

    /**
     * restore reads by the PROJECTION_COLUMN_* indices below, so this order and those constants
     * must change together, with _id first for Entity.
     */
    public static final String[] PROJECTION = {
            Entity.ID,                  // 0
            ICON_PATH,                  // 1
            TITLE,                      // 2
            START_TIME,                 // 3
            END_TIME,                   // 4
            ALL_DAY,                    // 5
            DESC,                       // 6
            REMIND_TIME,                // 7
            SOURCE,                     // 8
            ORGANIZER,                  // 9
            EVENT_ID,                   // 10
            RSVP_STATUS,                // 11
            INVITE_COUNT,               // 12
            HOSTED,                     // 13
            INVITER,                    // 14
            READ,                       // 15
            UPSYNC,                     // 16
    };


    /**
     * All-day rows come first because 1 sorts before 0 in descending order; ties are ordered by
     * start time, then end time.
     */
    public static final String SORT_BY_TIME = ALL_DAY + " DESC, " + START_TIME + " ASC, " + END_TIME + " ASC";



    public static final int PROJECTION_COLUMN_ID = 0;
    public static final int PROJECTION_COLUMN_ICON_PATH = 1;
    public static final int PROJECTION_COLUMN_TITLE = 2;
    public static final int PROJECTION_COLUMN_START_TIME = 3;
    public static final int PROJECTION_COLUMN_END_TIME = 4;
    public static final int PROJECTION_COLUMN_ALL_DAY = 5;
    public static final int PROJECTION_COLUMN_DESC = 6;
    public static final int PROJECTION_COLUMN_REMIND_TIME = 7;
    public static final int PROJECTION_COLUMN_SOURCE = 8;
    public static final int PROJECTION_COLUMN_ORGANIZER = 9;
    public static final int PROJECTION_COLUMN_EVENT_ID = 10;
    public static final int PROJECTION_COLUMN_RSVP_STATUS = 11;
    public static final int PROJECTION_COLUMN_INVITE_COUNT = 12;
    public static final int PROJECTION_COLUMN_HOSTED = 13;
    public static final int PROJECTION_COLUMN_INVITER = 14;
    public static final int PROJECTION_COLUMN_READ = 15;
    public static final int PROJECTION_COLUMN_UPSYNC = 16;

    /**
     * Takes four arguments: window start, end, start, end. The first clause keeps events that
     * overlap the window, and the second keeps events starting inside it, which also covers rows
     * whose end time is below their start time. For a window from S to E, an event running from
     * before S to after S passes the first clause, and one ending before S fails both.
     */
    public static final String SELECTION_BY_TIME = "((" + END_TIME + ">=? AND " + START_TIME + " <= ?) OR (" + START_TIME + " >= ? AND " + START_TIME + " <=?))";
    public static final String SELECTION_BY_TIME_AND_SOURCE = SELECTION_BY_TIME + " AND " + SOURCE + "=?";
    /**
     * A null status counts as replied here, alongside the statuses listed by RSVP.getReplyList.
     */
    public static final String SELECTION_BY_TIME_REPLIED = SELECTION_BY_TIME + " AND (" + RSVP_STATUS + " is null OR " + RSVP_STATUS + " in ("
            + RSVP.getReplyList() + "))";
    /**
     * The NotReplied status is inlined as a quoted literal, so this selection still takes only the
     * four time arguments.
     */
    public static final String SELECTION_BY_TIME_NOT_REPLIED = SELECTION_BY_TIME + " AND (" + RSVP_STATUS + "='" + RSVP.NotReplied + "')";
    public static final String SELECTION_BY_HOSTED = HOSTED + "=?";
    /**
     * Takes two arguments: a row passes when its end time is at or after the first, or its start
     * time is at or after the second. This one is for rows with hosted 0, and
     * SELECTION_BY_RESPONSE applies the same test to hosted 1.
     */
    public static final String SELECTION_BY_INVITATION = HOSTED + "=0 AND (" + END_TIME + ">=? OR " + START_TIME + ">=?)";
    public static final String SELECTION_BY_RESPONSE = HOSTED + "=1 AND (" + END_TIME + ">=? OR " + START_TIME + ">=?)";
    /**
     * Matches stored Upsync ordinals 1 and 2, so it depends on the declaration order of the Upsync
     * constants.
     */
    public static final String SELECTION_BY_UPSYNC = UPSYNC + " in (1, 2)";
    public static final String SELECTION_BY_EVENT_ID = EVENT_ID + "=?";
    /**
     * The %s is filled by String.format with one ? per id, as loadEventsByEventIdList does with
     * placeholders.
     */
    public static final String SELECTION_BY_EVENT_ID_LIST = EVENT_ID + " in (%s)";


    /**
     * Positions in EVENT_ATTENDEE_PROJECTION, not PROJECTION. The view behind it uses an inner
     * join on the attendee eventId and the event's local _id, so an event with no Attending or
     * Declined attendee yields no row. displayName, rsvp and lastUpdated arrive as comma-separated
     * lists built by group_concat.
     */
    public static final int EVENT_ATTENDEE_COLUMN_ID = 0;
    public static final int EVENT_ATTENDEE_COLUMN_EVENT_ID = 1;
    public static final int EVENT_ATTENDEE_COLUMN_TITLE = 2;
    public static final int EVENT_ATTENDEE_COLUMN_ALL_DAY = 3;
    public static final int EVENT_ATTENDEE_COLUMN_START_TIME = 4;
    public static final int EVENT_ATTENDEE_COLUMN_DISPLAY_NAME = 5;
    public static final int EVENT_ATTENDEE_COLUMN_RSVP_STATUS = 6;
    public static final int EVENT_ATTENDEE_COLUMN_LAST_UPDATED = 7;
    public static final int EVENT_ATTENDEE_COLUMN_END_TIME = 8;
    public static final int EVENT_ATTENDEE_COLUMN_ICON_PATH = 9;
    public static final int EVENT_ATTENDEE_COLUMN_READ = 10;
    public static final int EVENT_ATTENDEE_COLUMN_HOSTED = 11;

    // Events joined with the concatenated names, replies and update times of attendees who accepted or declined
    public static final String EVENT_ATTENDEE_VIEW =
        "(select " + ID + ", " + EVENT_ID + ", " + TITLE + ", " + ALL_DAY + ", " + START_TIME + ", " + END_TIME + ", " + ICON_PATH + ", " + READ +
        ", displayName, rsvp, lastUpdated, " + HOSTED +
        " from " + "(select * from event join (select eventId, group_concat(displayName) as displayName, group_concat(" + RSVP_STATUS + ") as rsvp, group_concat(lastUpdated) as lastUpdated from "
        + "attendee where " + RSVP_STATUS + " in ('Attending', 'Declined')" + " group by eventId) a on event." + ID + "=a.eventId))";

    /**
     * Maps each of the twelve view column names to itself, the same names as
     * EVENT_ATTENDEE_PROJECTION; it is an anonymous HashMap subclass filled by an instance
     * initializer.
     */
    public static final Map<String, String> EVENT_ATTENDEE_MAP =
            new HashMap<String, String>(){
                {
                    put(ID, ID);
                    put(EVENT_ID, EVENT_ID);
                    put(TITLE, TITLE);
                    put(ALL_DAY, ALL_DAY);
                    put(START_TIME, START_TIME);
                    put(END_TIME, END_TIME);
                    put(ICON_PATH, ICON_PATH);
                    put(READ, READ);
                    put(HOSTED, HOSTED);
                    put("displayName", "displayName");
                    put("rsvp", "rsvp");
                    put("lastUpdated", "lastUpdated");
                }
            };
    public static final String[] EVENT_ATTENDEE_PROJECTION = {
            ID,                         // 0
            EVENT_ID,                   // 1
            TITLE,                      // 2
            ALL_DAY,                    // 3
            START_TIME,                 // 4
            "displayName",              // 5
            "rsvp",                     // 6
            "lastUpdated",              // 7
            END_TIME,                   // 8
            ICON_PATH,                  // 9
            READ,                       // 10
            HOSTED,                     // 11
    };

    /**
     * inviteCount, read and upsync default to 0, so rows inserted without them read back as count
     * 0, unread and upsync ordinal 0.
     */
    static final String CREATE_TABLE =
            "create table if not exists " + TABLE_NAME + " (" +
            Entity.ID + " integer primary key autoincrement, " +
            EVENT_ID + " text, " +
            ICON_PATH + " text, " +
            TITLE + " text, " +
            START_TIME + " integer, " +
            END_TIME + " integer, " +
            ALL_DAY + " integer, " +
            REMIND_TIME + " integer, " +
            DESC + " text, " +
            SOURCE + " text, " +
            ORGANIZER + " text, " +
            RSVP_STATUS + " text, " +
            INVITE_COUNT + " integer default 0, " +
            HOSTED + " integer, " +
            INVITER + " text, " +
            READ + " integer default 0," +
            UPSYNC + " integer default 0 " +
            ");";

    /**
     * These indexes serve the lookups by eventId, the time-window selections and the rsvpStatus
     * filters.
     */
    static final String CREATE_EVENT_ID_INDEX = "create index if not exists " + TABLE_NAME + "_" + EVENT_ID + " on " + TABLE_NAME + "(" + EVENT_ID + ");";
    static final String CREATE_START_TIME_INDEX = "create index if not exists " + TABLE_NAME + "_" + START_TIME + " on " + TABLE_NAME + "(" + START_TIME + ");";
    static final String CREATE_END_TIME_INDEX = "create index if not exists " + TABLE_NAME + "_" + END_TIME + " on " + TABLE_NAME + "(" + END_TIME + ");";
    static final String CREATE_RSVP_INDEX = "create index if not exists " + TABLE_NAME + "_" + RSVP_STATUS + " on " + TABLE_NAME + "(" + RSVP_STATUS + ");";

    /**
     * Defaults for a new event: hosted is true and upsync is Upsync.None, and toContentValues
     * restores the default source if this field is null.
     */
    public Source mSource = Source.LovelyDay;
    public User mOrganizer;
    public String mEventId;
    public String mIconPath;
    public String mTitle;
    public long mStartTime;
    public long mEndTime;
    public boolean mAllDay;
    public String mDesc;
    public int mRemindTime;

    public RSVP mRsvp;
    public int mInviteCount;
    public boolean mHosted = true;
    public User mInviter;
    public boolean mRead;
    public Upsync mUpsync = Upsync.None;

    public Event() {
        super();
        // Points Entity's save, update, delete and getUri at the event URI.
        mBaseUri = CONTENT_URI;
    }

    public Event(Cursor cursor) {
        this();
        restore(cursor);
    }

    // Given a local row id, return the event
    public static Event restoreWithId(Context context, long id) {
        return restoreContentWithId(context, Event.class, CONTENT_URI, PROJECTION, id);
    }

    public static Event restoreWithEventId(Context context, String eventId) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(CONTENT_URI, PROJECTION, SELECTION_BY_EVENT_ID, new String[] { eventId }, null);
        try {
            // Only the first row matching eventId is returned; unlike restoreContentWithId, a null
            // cursor gives null rather than an exception.
            if (c != null && c.moveToFirst()) return new Event(c);
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(ICON_PATH, mIconPath);
        cv.put(TITLE, mTitle);
        cv.put(START_TIME, mStartTime);
        cv.put(END_TIME, mEndTime);
        cv.put(ALL_DAY, mAllDay ? 1 : 0);
        cv.put(DESC, mDesc);
        cv.put(REMIND_TIME, mRemindTime);
        // A null source is replaced on the instance itself, so the field is non-null after this
        // call.
        if (mSource == null) {
            mSource = Source.LovelyDay;
        }
        cv.put(SOURCE, mSource.toString());
        // Users are stored as JSON text here and rebuilt with User.fromJSONString in restore.
        cv.put(ORGANIZER, mOrganizer == null ? null : mOrganizer.toJSONString());
        cv.put(EVENT_ID, mEventId);
        cv.put(RSVP_STATUS, mRsvp == null ? null : mRsvp.toString());
        cv.put(INVITE_COUNT, mInviteCount);
        cv.put(HOSTED, mHosted ? 1 : 0);
        cv.put(INVITER, mInviter != null ? mInviter.toJSONString() : null);
        cv.put(READ, mRead ? 1 : 0);
        // Stored as the ordinal, which restore uses to index Upsync.values(), so reordering the
        // Upsync constants changes the meaning of existing rows.
        cv.put(UPSYNC, mUpsync.ordinal());
        return cv;
    }

    @Override
    public void restore(Cursor cursor) {
        super.restore(cursor);
        mIconPath = cursor.getString(PROJECTION_COLUMN_ICON_PATH);
        mTitle = cursor.getString(PROJECTION_COLUMN_TITLE);
        mStartTime = cursor.getLong(PROJECTION_COLUMN_START_TIME);
        mEndTime = cursor.getLong(PROJECTION_COLUMN_END_TIME);
        // Any stored value other than 1 reads as false.
        mAllDay = cursor.getInt(PROJECTION_COLUMN_ALL_DAY) == 1;
        mDesc = cursor.getString(PROJECTION_COLUMN_DESC);
        mRemindTime = cursor.getInt(PROJECTION_COLUMN_REMIND_TIME);
        String source = cursor.getString(PROJECTION_COLUMN_SOURCE);
        if (null == source) {
            mSource = Source.LovelyDay;
        } else {
            // Enum.valueOf throws IllegalArgumentException for a name that is not a Source
            // constant.
            mSource = Source.valueOf(source);
        }
        mOrganizer = User.fromJSONString(cursor.getString(PROJECTION_COLUMN_ORGANIZER));
        mEventId = cursor.getString(PROJECTION_COLUMN_EVENT_ID);
        String rsvp = cursor.getString(PROJECTION_COLUMN_RSVP_STATUS);
        mRsvp = rsvp == null ? null : RSVP.valueOf(rsvp);
        mInviteCount = cursor.getInt(PROJECTION_COLUMN_INVITE_COUNT);
        mHosted = cursor.getInt(PROJECTION_COLUMN_HOSTED) == 1;
        mInviter = User.fromJSONString(cursor.getString(PROJECTION_COLUMN_INVITER));
        mRead = cursor.getInt(PROJECTION_COLUMN_READ) == 1;
        mUpsync = Upsync.values()[cursor.getInt(PROJECTION_COLUMN_UPSYNC)];
    }

    public static String[] getDaySelectionArguments(int year, int month, int day) {
        // Uses the default time zone; month is Calendar's zero-based month, so 0 means January,
        // and the time fields are reset to midnight below.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        String start = Long.toString(calendar.getTimeInMillis());

        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        String end = Long.toString(calendar.getTimeInMillis());

        // The four values fill SELECTION_BY_TIME's placeholders in order, making the window run
        // from the first to the last millisecond of that day.
        return  new String[] {start, end, start, end};
    }

    public static String[] getMonthSelectionArguments(int year, int month) {
        // CalendarUtils.getMonthCalendar supplies the day the window starts on, at its midnight.
        Calendar calendar = CalendarUtils.getMonthCalendar(null, year, month);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        String start = Long.toString(calendar.getTimeInMillis());

        // The end is the last millisecond of the day CalendarUtils.MONTH_DAYS days after the start
        // day.
        calendar.add(Calendar.DATE, CalendarUtils.MONTH_DAYS);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        String end = Long.toString(calendar.getTimeInMillis());

        return  new String[] {start, end, start, end};
    }

    /**
     * Caps the ids bound in one query, so each IN list has at most 100 parameters.
     */
    private static final int MAX_ID_COUNT = 100;

    public static List<Event> loadEventsByEventIdList(Context context, List<String> eventIdList) {
        List<Event> events = new ArrayList<Event>();
        ContentResolver resolver = context.getContentResolver();

        // Ceiling division gives the number of chunks: 250 ids give (250 + 99) / 100 = 3 chunks
        // covering 0-99, 100-199 and 200-249. An empty list gives 0 queries and an empty result.
        int count = (eventIdList.size() + MAX_ID_COUNT - 1) / MAX_ID_COUNT;
        for (int i = 0; i < count; ++i) {
            int from = i * MAX_ID_COUNT;
            List<String> chunk = eventIdList.subList(from, Math.min(eventIdList.size(), from + MAX_ID_COUNT));
            Cursor cursor = resolver.query(CONTENT_URI, PROJECTION,
                    String.format(SELECTION_BY_EVENT_ID_LIST, placeholders(chunk.size())),
                    chunk.toArray(new String[chunk.size()]), null);
            // Results are appended chunk by chunk in cursor order, not in the order of
            // eventIdList, and ids with no row add nothing.
            if (null != cursor) {
                try {
                    while (cursor.moveToNext()) {
                        Event event = new Event(cursor);
                        events.add(event);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return events;
    }

    /**
     * Builds count comma-separated ? markers, so 3 gives ?,?,? and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    public void save(Context context, String[] guests) {
        // Entity.save runs first with upsync true and assigns mId, which updateGuests needs as the
        // attendees' event id.
        super.save(context);
        updateGuests(context, guests);
    }

    public void update(Context context, ContentValues cv, String[] guests) {
        // Uses the upsync-false overload and writes cv to the row without changing this instance's
        // fields.
        super.update(context, cv);
        updateGuests(context, guests);
    }

    /**
     * Update guests info.
     */
    public void updateGuests(Context context, String[] guests) {
        // A missing or empty guest array adds nothing, so Friend.getFriends is never called with
        // zero ids from here.
        if (guests == null || guests.length == 0) return;

        // Attendee rows are keyed by this event's local row id, so the event must already be
        // saved.
        List<String> attendees = Attendee.getAttendeeIds(context, mId);

        // Only guests that have a Friend row produce attendees; unknown user ids are skipped.
        List<Friend> friends = Friend.getFriends(context, guests);
        for (Friend friend : friends) {
            // Existing attendees are left as they are and none are removed, so repeated calls with
            // the same guests add nothing.
            if (!attendees.contains(friend.mUserId)) {
                Attendee attendee = new Attendee();
                attendee.mUserId = friend.mUserId;
                attendee.mDisplayName = friend.mDisplayName;
                attendee.mProfileIcon = friend.mProfileIcon;
                attendee.mEventId = mId;
                attendee.mLastUpdated = System.currentTimeMillis();
                // New attendees start as NotReplied and take the event's source.
                attendee.mRsvp = RSVP.NotReplied;
                attendee.mSource = mSource;
                attendee.save(context);
            }
        }
    }

    /**
     * Returns the columns whose values in src differ from orig, holding src's values. Desc,
     * all-day, end time, invite count, icon path, remind time, rsvp, source, start time and title
     * are compared; organizer, eventId, hosted, inviter, read and upsync are not. For example, if
     * only the title differs, the diff holds just the title column.
     */
    public static ContentValues diff(Event src, Event orig) {
        EntityDiff diff = new EntityDiff();

        if (!StringUtils.equals(src.mDesc, orig.mDesc)) diff.put(DESC, src.mDesc);
        if (src.mAllDay != orig.mAllDay) diff.put(ALL_DAY, src.mAllDay ? 1 : 0);
        if (src.mEndTime != orig.mEndTime) diff.put(END_TIME, src.mEndTime);
        if (src.mInviteCount != orig.mInviteCount) diff.put(INVITE_COUNT, src.mInviteCount);
        if (!StringUtils.equals(src.mIconPath, orig.mIconPath)) diff.put(ICON_PATH, src.mIconPath);
        if (src.mRemindTime != orig.mRemindTime) diff.put(REMIND_TIME, src.mRemindTime);
        // Enum constants are compared by reference, and the rsvp is written by name, or null when
        // src has none.
        if (src.mRsvp != orig.mRsvp) diff.put(RSVP_STATUS, src.mRsvp == null ? null : src.mRsvp.name());
        if (src.mSource != orig.mSource) diff.put(SOURCE, src.mSource.name());
        if (src.mStartTime != orig.mStartTime) diff.put(START_TIME, src.mStartTime);
        if (!StringUtils.equals(src.mTitle, orig.mTitle)) diff.put(TITLE, src.mTitle);

        return diff.get();
    }
}
