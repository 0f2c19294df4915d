/*
 * Counts an event's attendees per RSVP value: loadByEventId queries the provider's
 * attendeeCount/<eventId> URI, which groups Attendee rows by rsvpStatus, stores each group's count
 * at its RSVP ordinal, sums a total and hands the result to the listener on the calling thread
 * before the cursor closes. Instances come only from loadByEventId.
 */
package com.galvaza.lovelydate.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Attendee count group by rsvpStatus
 */
public class AttendeeCount {
    public static final Uri CONTENT_URI = Uri.parse("content://" + Entity.AUTHORITY + "/attendeeCount");

    public static final String COUNT = "count(1)";
    public static final String[] PROJECTION = {Attendee.RSVP_STATUS, COUNT};
    public static final int PROJECTION_COLUMN_RSVP_STATUS = 0;
    public static final int PROJECTION_COLUMN_COUNT = 1;
    /**
     * Indexed by RSVP.ordinal(); a status with no rows keeps 0. Example: groups of 3 and 2 put 3
     * and 2 in their two slots and give a total of 5.
     */
    private final int[] mCounts;
    private int mTotalCount;

    private AttendeeCount() {
        mCounts = new int[RSVP.values().length];
    }

    public static void loadByEventId(Context context, long eventId, OnAttendeeCountListener listener) {
        Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(CONTENT_URI, eventId), PROJECTION, null, null, null);
        // With a null cursor the listener is never called.
        if (cursor != null) {
            try {
                AttendeeCount attendeeCount = new AttendeeCount();
                int total = 0;
                while (cursor.moveToNext()) {
                    // A group whose rsvpStatus is null, or names no RSVP constant, makes valueOf
                    // throw out of this method after the cursor closes.
                    RSVP rsvp = RSVP.valueOf(cursor.getString(PROJECTION_COLUMN_RSVP_STATUS));
                    int count = cursor.getInt(PROJECTION_COLUMN_COUNT);
                    attendeeCount.mCounts[rsvp.ordinal()] = count;
                    total += count;
                }
                attendeeCount.mTotalCount = total;
                // With a null listener the counts are built and then dropped.
                if (listener != null) {
                    listener.onResult(attendeeCount);
                }
            } finally {
                cursor.close();
            }
        }
    }

    public int getCount(RSVP rsvp) {
        return mCounts[rsvp.ordinal()];
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public interface OnAttendeeCountListener {
        void onResult(AttendeeCount attendeeCount);
    }
}
