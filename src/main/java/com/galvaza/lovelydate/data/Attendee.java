/*
 * Maps one Attendee row to public fields and back: toContentValues turns the fields into
 * ContentValues for writes, and restore fills them from a cursor whose columns follow PROJECTION
 * order. The two enum fields are stored as text and rebuilt with valueOf, and a null source is
 * written and read as LovelyDay. DbHelper runs CREATE_TABLE and CREATE_EVENT_ID_INDEX, and
 * getAttendeeIds lists one event's user ids through the provider.
 */
package com.galvaza.lovelydate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity for table "Attendee"
 */
public class Attendee extends Entity implements UserInterface {

    public static final String TABLE_NAME = "Attendee";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/attendee");
    public static final String TYPE = "vnd.android.cursor.item/attendee";

    public static final String SOURCE = "source";
    public static final String RSVP_STATUS = "rsvpStatus";
    public static final String EVENT_ID = "eventId";
    public static final String LAST_UPDATED = "lastUpdated";
    public static final String EVENT_ID_SELECTION = "eventId=?";

    /**
     * restore reads by position, so this order must match the PROJECTION_COLUMN_* indexes below;
     * moving a column here without renumbering them reads the wrong values.
     */
    public static final String[] PROJECTION = {ID, USER_ID, DISPLAY_NAME, PROFILE_ICON, SOURCE, RSVP_STATUS, EVENT_ID, LAST_UPDATED};
    public static final int PROJECTION_COLUMN_ID = 0;
    public static final int PROJECTION_COLUMN_USER_ID = 1;
    public static final int PROJECTION_COLUMN_DISPLAY_NAME = 2;
    public static final int PROJECTION_COLUMN_PROFILE_ICON = 3;
    public static final int PROJECTION_COLUMN_SOURCE = 4;
    public static final int PROJECTION_COLUMN_RSVP_STATUS = 5;
    public static final int PROJECTION_COLUMN_EVENT_ID = 6;
    public static final int PROJECTION_COLUMN_LAST_UPDATED = 7;

    /**
     * The column names here must equal the constants above; "if not exists" lets the statement run
     * on a database that already has the table.
     */
    static final String CREATE_TABLE = "create table if not exists " + TABLE_NAME + " (_id integer primary key autoincrement"
            + ", userId text"
            + ", displayName text"
            + ", profileIcon text"
            + ", source text"
            + ", rsvpStatus text"
            + ", eventId integer"
            + ", lastUpdated integer"
            + ");";
    /**
     * Serves lookups by eventId, such as EVENT_ID_SELECTION and the per-event grouping in the
     * provider's ATTENDEE_COUNT query.
     */
    static final String CREATE_EVENT_ID_INDEX = "create index if not exists " + TABLE_NAME + "_eventId" + " on " + TABLE_NAME + "(" + EVENT_ID + ");";
    public RSVP mRsvp;
    public String mUserId, mDisplayName, mProfileIcon;
    public long mEventId, mLastUpdated;
    public Source mSource;

    public Attendee() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * The cursor must already sit on a row and carry the PROJECTION columns, since restore reads
     * them by index.
     */
    public Attendee(Cursor cursor) {
        this();
        restore(cursor);
    }

    public static Attendee restoreWithId(Context context, long id) {
        return restoreContentWithId(context, Attendee.class, CONTENT_URI, PROJECTION, id);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(USER_ID, mUserId);
        cv.put(DISPLAY_NAME, mDisplayName);
        cv.put(PROFILE_ICON, mProfileIcon);

        // A null source is also written back into the field, so calling this changes the object.
        if (mSource == null) {
            mSource = Source.LovelyDay;
        }
        cv.put(SOURCE, mSource.toString());
        cv.put(EVENT_ID, mEventId);
        // A null RSVP is stored as SQL null, and restore reads it back as null.
        cv.put(RSVP_STATUS, mRsvp == null ? null : mRsvp.toString());
        cv.put(LAST_UPDATED, mLastUpdated);
        return cv;
    }

    @Override
    public void restore(Cursor cursor) {
        super.restore(cursor);
        mUserId = cursor.getString(PROJECTION_COLUMN_USER_ID);
        mDisplayName = cursor.getString(PROJECTION_COLUMN_DISPLAY_NAME);
        mProfileIcon = cursor.getString(PROJECTION_COLUMN_PROFILE_ICON);
        String source = cursor.getString(PROJECTION_COLUMN_SOURCE);
        // A null column gives LovelyDay, matching toContentValues; text that names no Source
        // constant makes valueOf throw IllegalArgumentException.
        if (source == null) {
            mSource = Source.LovelyDay;
        } else {
            mSource = Source.valueOf(source);
        }
        mEventId = cursor.getLong(PROJECTION_COLUMN_EVENT_ID);
        String rsvp = cursor.getString(PROJECTION_COLUMN_RSVP_STATUS);
        mRsvp = rsvp == null ? null : RSVP.valueOf(rsvp);
        mLastUpdated = cursor.getLong(PROJECTION_COLUMN_LAST_UPDATED);
    }

    /**
     * Returns the user ids of the rows whose eventId equals the argument, in no set order since no
     * sort is passed; the list is empty when no row matches or the resolver returns a null cursor.
     */
    public static List<String> getAttendeeIds(Context context, long eventId) {
        List<String> list = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[]{USER_ID}, EVENT_ID_SELECTION, new String[]{Long.toString(eventId)}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }
}
