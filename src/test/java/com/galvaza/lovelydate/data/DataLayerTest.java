/*
 * Exercises the data classes against the app's content provider in a Robolectric application:
 * Event save, diff, update and delete; month queries split by reply; attendee counts for one
 * event; PeriodLog periods, averages and most recent log; and the delete records kept for
 * server-side period logs. Each test saves its own rows and queries them back, and the counts
 * asserted assume no other rows are stored.
 */
package com.galvaza.lovelydate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * clear() zeroes every field, milliseconds included, so the result is exactly on the hour;
     * month is the 0-based Calendar constant.
     */
    private static long time(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, 0);
        return c.getTimeInMillis();
    }

    /**
     * Saves a one-hour event with the given reply, null meaning no reply set.
     */
    private Event saveEvent(String title, long start, RSVP rsvp) {
        Event event = new Event();
        event.mTitle = title;
        event.mStartTime = start;
        event.mEndTime = start + 3600000L;
        event.mRsvp = rsvp;
        event.save(mContext);
        return event;
    }

    @Test
    public void eventSavedChangedAndDeletedThroughTheProvider() {
        Event event = saveEvent("Dinner", time(2026, Calendar.MARCH, 10, 19), null);
        Event stored = Event.restoreWithId(mContext, event.mId);
        assertEquals("Dinner", stored.mTitle);
        // An event saved without a source reads back as LovelyDay.
        assertEquals(Source.LovelyDay, stored.mSource);

        Event changed = Event.restoreWithId(mContext, event.mId);
        changed.mTitle = "Late dinner";
        changed.mRemindTime = 15;
        // Only the columns that differ go into the diff: title and remind time, hence 2.
        ContentValues diff = Event.diff(changed, stored);
        assertEquals(2, diff.size());
        stored.update(mContext, diff);
        Event reread = Event.restoreWithId(mContext, event.mId);
        assertEquals("Late dinner", reread.mTitle);
        assertEquals(15, reread.mRemindTime);
        // Two reads of the same row differ in nothing, and diff then returns null, not an empty
        // set.
        assertNull(Event.diff(reread, Event.restoreWithId(mContext, event.mId)));

        // delete returns the number of rows removed.
        assertEquals(1, stored.delete(mContext));
        assertNull(Event.restoreWithId(mContext, event.mId));
    }

    @Test
    public void monthQueryReturnsRepliedEventsOfTheWindowOnly() {
        // Of the five events, the replied query keeps the one with no reply and the attending one,
        // drops declined and not replied, and leaves out next year's by the month window;
        // SORT_BY_TIME puts the 10th before the 12th.
        saveEvent("in month", time(2026, Calendar.MARCH, 10, 9), null);
        saveEvent("attending", time(2026, Calendar.MARCH, 12, 9), RSVP.Attending);
        saveEvent("declined", time(2026, Calendar.MARCH, 13, 9), RSVP.Declined);
        saveEvent("not replied", time(2026, Calendar.MARCH, 14, 9), RSVP.NotReplied);
        saveEvent("next year", time(2027, Calendar.MARCH, 10, 9), null);
        Cursor c = mContext.getContentResolver().query(Event.CONTENT_URI, Event.PROJECTION,
                Event.SELECTION_BY_TIME_REPLIED, Event.getMonthSelectionArguments(2026, Calendar.MARCH),
                Event.SORT_BY_TIME);
        try {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("in month", new Event(c).mTitle);
            c.moveToNext();
            assertEquals("attending", new Event(c).mTitle);
        } finally {
            c.close();
        }
        // The not-replied query over the same month keeps only the NotReplied event.
        c = mContext.getContentResolver().query(Event.CONTENT_URI, Event.PROJECTION,
                Event.SELECTION_BY_TIME_NOT_REPLIED, Event.getMonthSelectionArguments(2026, Calendar.MARCH),
                Event.SORT_BY_TIME);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("not replied", new Event(c).mTitle);
        } finally {
            c.close();
        }
    }

    @Test
    public void attendeeCountCountsOneEventByReply() {
        Event event = saveEvent("Party", time(2026, Calendar.MARCH, 10, 19), null);
        Event other = saveEvent("Other", time(2026, Calendar.MARCH, 11, 19), null);
        // Four replies on the party and one attending reply on the other event, which must not be
        // counted.
        RSVP[] replies = {RSVP.Attending, RSVP.Attending, RSVP.Declined, RSVP.NotReplied};
        for (RSVP rsvp : replies) {
            Attendee attendee = new Attendee();
            attendee.mEventId = event.mId;
            attendee.mRsvp = rsvp;
            attendee.save(mContext);
        }
        Attendee elsewhere = new Attendee();
        elsewhere.mEventId = other.mId;
        elsewhere.mRsvp = RSVP.Attending;
        elsewhere.save(mContext);
        // Proves the attendee on the other event was stored with that event's id, so it exists for
        // the count to ignore.
        assertEquals(other.mId, Attendee.restoreWithId(mContext, elsewhere.mId).mEventId);

        final AttendeeCount[] result = new AttendeeCount[1];
        AttendeeCount.loadByEventId(mContext, event.mId, new AttendeeCount.OnAttendeeCountListener() {
            @Override
            public void onResult(AttendeeCount attendeeCount) {
                result[0] = attendeeCount;
            }
        });
        // The result is read right after the call, so the assertions expect onResult to have run
        // before loadByEventId returned.
        assertEquals(2, result[0].getCount(RSVP.Attending));
        assertEquals(1, result[0].getCount(RSVP.Declined));
        assertEquals(0, result[0].getCount(RSVP.Maybe));
        // The total counts every reply, Declined and NotReplied included, so 4.
        assertEquals(4, result[0].getTotalCount());
    }

    private PeriodLog savePeriodLog(long start, int days, boolean started, long extId) {
        PeriodLog log = new PeriodLog();
        log.mStartTime = start;
        // The end is the start plus whole days of 86400000 ms.
        log.mEndTime = start + days * 86400000L;
        log.mDays = days;
        log.mStarted = started;
        log.mExtId = extId;
        log.save(mContext);
        return log;
    }

    @Test
    public void periodStatAndPeriodsFollowTheLogs() {
        PeriodLog first = savePeriodLog(time(2026, Calendar.JANUARY, 1, 0), 4, false, 0);
        PeriodLog second = savePeriodLog(time(2026, Calendar.JANUARY, 30, 0), 6, false, 0);
        savePeriodLog(time(2026, Calendar.FEBRUARY, 28, 0), 2, true, 0);

        PeriodLog.updatePeriods(mContext);
        assertEquals(28, PeriodLog.restoreWithId(mContext, first.mId).mPeriod);
        assertEquals(30, PeriodLog.restoreWithId(mContext, second.mId).mPeriod);

        // the started log is left out of the averages
        PeriodLog.PeriodStat stat = PeriodLog.getStat(mContext);
        // The averages come from the two finished logs: periods (28 + 30) / 2 = 29 and days (4 +
        // 6) / 2 = 5.
        assertEquals(29, stat.mAvgPeriod);
        assertEquals(5, stat.mAvgDays);
        // With false the newest log is the started one of February 28; with true it is passed over
        // and the newest finished log is returned.
        assertEquals(time(2026, Calendar.FEBRUARY, 28, 0), PeriodLog.getMostRecent(mContext, false).mStartTime);
        assertEquals(second.mId, PeriodLog.getMostRecent(mContext, true).mId);
    }

    @Test
    public void deletingAServerPeriodLogRecordsItForTheServer() {
        PeriodLog local = savePeriodLog(time(2026, Calendar.JANUARY, 1, 0), 4, false, 0);
        // A nonzero ext id marks a log known to the server; only its delete leaves a row at
        // DELETE_CONTENT_URI, holding 77, while the local log's delete leaves none.
        PeriodLog fromServer = savePeriodLog(time(2026, Calendar.FEBRUARY, 1, 0), 4, false, 77);
        assertEquals(1, local.delete(mContext));
        assertEquals(1, fromServer.delete(mContext));

        Cursor c = mContext.getContentResolver().query(PeriodLog.DELETE_CONTENT_URI, PeriodLog.DELETE_PROJECTION,
                null, null, null);
        try {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(77, c.getLong(PeriodLog.DELETE_PROJECTION_COLUMN_EXT_ID));
        } finally {
            c.close();
        }
        // Once every log is deleted, getStat still returns a stat rather than null.
        assertNotNull(PeriodLog.getStat(mContext));
    }
}
