/*
 * Serves the app's tables through content URIs under Entity.AUTHORITY, backed by one SQLite
 * database that getDatabase opens from DbHelper on first use. Each match code carries its table
 * index above TABLE_SHIFT, so match >> TABLE_SHIFT picks a name from TABLE_NAMES, while the low
 * bits separate a whole table, one row by id, and views. For row URIs whereWithId adds the id to
 * the caller's selection; after a write notifyChanges signals the table's base URI, or that URI
 * plus the row id, and may ask for a sync. Deleting a PeriodLog row with a positive extId first
 * records it in the delete table.
 */
package com.galvaza.lovelydate.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.galvaza.lovelydate.utils.LogHelper;

public class CalendarProvider extends ContentProvider {
    private static final String TAG = LogHelper.getTag(CalendarProvider.class);
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Each table gets a block of 4096 codes. Example: ATTENDEE_COUNT is (3 << 12) + 2 = 12290, and
     * 12290 >> 12 = 3 picks TABLE_NAMES[3], the Attendee table.
     */
    private static final int TABLE_SHIFT = 12;
    /**
     * 0 << 12 is 0, so EVENT is 0, which stays apart from UriMatcher.NO_MATCH (-1) that findMatch
     * rejects.
     */
    private static final int EVENT_BASE = 0 << TABLE_SHIFT;
    private static final int EVENT = EVENT_BASE;
    private static final int EVENT_ID = EVENT_BASE + 1;
    private static final int EVENT_ATTENDEE = EVENT_BASE + 2;
    private static final int ACCOUNT_BASE = 1 << TABLE_SHIFT;
    private static final int ACCOUNT = ACCOUNT_BASE;
    private static final int ACCOUNT_ID = ACCOUNT_BASE + 1;
    private static final int FRIEND_BASE = 2 << TABLE_SHIFT;
    private static final int FRIEND = FRIEND_BASE;
    private static final int FRIEND_ID = FRIEND_BASE + 1;
    private static final int ATTENDEE_BASE = 3 << TABLE_SHIFT;
    private static final int ATTENDEE = ATTENDEE_BASE;
    private static final int ATTENDEE_ID = ATTENDEE_BASE + 1;
    private static final int ATTENDEE_COUNT = ATTENDEE_BASE + 2;
    private static final int SYSTEM_MESSAGE_BASE = 4 << TABLE_SHIFT;
    private static final int SYSTEM_MESSAGE = SYSTEM_MESSAGE_BASE;
    private static final int SYSTEM_MESSAGE_ID = SYSTEM_MESSAGE_BASE + 1;
    private static final int PERIOD_LOG_BASE = 5 << TABLE_SHIFT;
    private static final int PERIOD_LOG = PERIOD_LOG_BASE;
    private static final int PERIOD_LOG_ID = PERIOD_LOG_BASE + 1;
    private static final int PERIOD_LOG_STAT = PERIOD_LOG_BASE + 2;
    /**
     * Gives PeriodLog.DELETE_TABLE_NAME its own table index, so the delete table is reached
     * through the periodLog/delete URIs.
     */
    private static final int PERIOD_LOG_DELETE_BASE = 6 << TABLE_SHIFT;
    private static final int PERIOD_LOG_DELETE = PERIOD_LOG_DELETE_BASE;
    private static final int PERIOD_LOG_DELETE_ID = PERIOD_LOG_DELETE_BASE + 1;

    /**
     * Indexed by the number shifted into each *_BASE, 0 through 6, so the order here must follow
     * those bases; a new table needs the next base and an entry at that index.
     */
    private static final String[] TABLE_NAMES = {
            Event.TABLE_NAME,
            SnAccount.TABLE_NAME,
            Friend.TABLE_NAME,
            Attendee.TABLE_NAME,
            SystemMessage.TABLE_NAME,
            PeriodLog.TABLE_NAME,
            PeriodLog.DELETE_TABLE_NAME
    };

    static {
        // A "#" segment matches digits only, so event/attendee, periodLog/stat and
        // periodLog/delete do not collide with the id patterns beside them.
        sURIMatcher.addURI(Entity.AUTHORITY, "event", EVENT);
        sURIMatcher.addURI(Entity.AUTHORITY, "event/#", EVENT_ID);
        sURIMatcher.addURI(Entity.AUTHORITY, "event/attendee", EVENT_ATTENDEE);
        sURIMatcher.addURI(Entity.AUTHORITY, "account", ACCOUNT);
        sURIMatcher.addURI(Entity.AUTHORITY, "account/#", ACCOUNT_ID);
        sURIMatcher.addURI(Entity.AUTHORITY, "friend", FRIEND);
        sURIMatcher.addURI(Entity.AUTHORITY, "friend/#", FRIEND_ID);
        sURIMatcher.addURI(Entity.AUTHORITY, "attendee", ATTENDEE);
        sURIMatcher.addURI(Entity.AUTHORITY, "attendee/#", ATTENDEE_ID);
        sURIMatcher.addURI(Entity.AUTHORITY, "attendeeCount/#", ATTENDEE_COUNT);
        sURIMatcher.addURI(Entity.AUTHORITY, "systemMessage", SYSTEM_MESSAGE);
        sURIMatcher.addURI(Entity.AUTHORITY, "systemMessage/#", SYSTEM_MESSAGE_ID);
        sURIMatcher.addURI(Entity.AUTHORITY, "periodLog", PERIOD_LOG);
        sURIMatcher.addURI(Entity.AUTHORITY, "periodLog/#", PERIOD_LOG_ID);
        sURIMatcher.addURI(Entity.AUTHORITY, "periodLog/stat", PERIOD_LOG_STAT);
        sURIMatcher.addURI(Entity.AUTHORITY, "periodLog/delete", PERIOD_LOG_DELETE);
        sURIMatcher.addURI(Entity.AUTHORITY, "periodLog/delete/#", PERIOD_LOG_DELETE_ID);
    }

    private SQLiteDatabase mDatabase;

    /**
     * query, getType, insert, delete and update all call this first, so an unregistered URI fails
     * with IllegalArgumentException before the database is opened.
     */
    private static int findMatch(Uri uri) {
        int match = sURIMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return match;
    }

    /**
     * Opens nothing; the database is created on the first query, insert, update or delete through
     * getDatabase.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * Opened on first call and then reused for every later call on this provider. Synchronized,
     * so that calls on several binder threads open one database.
     */
    private synchronized SQLiteDatabase getDatabase(Context context) {
        if (mDatabase != null) {
            return mDatabase;
        }
        // getWritableDatabase creates the file and runs DbHelper.onCreate when it does not exist
        // yet.
        mDatabase = new DbHelper(context).getWritableDatabase();
        return mDatabase;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = findMatch(uri);
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        // Used only when sqb stays null; the view cases read from the builder's tables instead.
        int table = match >> TABLE_SHIFT;
        // The limit query parameter applies only to the db.query path below; the builder's query
        // call takes no limit.
        String groupBy = null, having = null, limit = uri.getQueryParameter(Entity.PARAMETER_LIMIT);
        SelectionHolder holder = null;
        SQLiteQueryBuilder sqb = null;
        switch (match) {
            case EVENT:
            case ACCOUNT:
            case FRIEND:
            case ATTENDEE:
            case SYSTEM_MESSAGE:
            case PERIOD_LOG:
            case PERIOD_LOG_DELETE:
                break;
            // Reads PeriodLog.STAT_VIEW with the caller's projection, selection and order.
            case PERIOD_LOG_STAT:
                sqb = new SQLiteQueryBuilder();
                sqb.setTables(PeriodLog.STAT_VIEW);
                break;
            // Reads Event.EVENT_ATTENDEE_VIEW, with projection names translated through
            // EVENT_ATTENDEE_MAP.
            case EVENT_ATTENDEE:
                sqb = new SQLiteQueryBuilder();
                sqb.setTables(Event.EVENT_ATTENDEE_VIEW);
                sqb.setProjectionMap(Event.EVENT_ATTENDEE_MAP);
                break;
            // Replaces the caller's selection and arguments with the event id from the path and
            // groups by rsvpStatus, so a projection such as AttendeeCount.PROJECTION yields one
            // row per status. Example: attendeeCount/42 runs on the Attendee table with eventId=?
            // and ["42"].
            case ATTENDEE_COUNT:
                groupBy = Attendee.RSVP_STATUS;
                selection = Attendee.EVENT_ID_SELECTION;
                selectionArgs = new String[]{uri.getLastPathSegment()};
                limit = null;
                break;
            case EVENT_ID:
            case ACCOUNT_ID:
            case FRIEND_ID:
            case ATTENDEE_ID:
            case SYSTEM_MESSAGE_ID:
            case PERIOD_LOG_ID:
                // Row URIs keep the caller's selection and narrow it to the id in the last path
                // segment.
                holder = whereWithId(uri, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (holder != null) {
            selection = holder.selection;
            selectionArgs = holder.selectionArgs;
        }
        // Plain and row URIs query TABLE_NAMES[table] directly; the two views go through the
        // builder.
        Cursor c = sqb == null ? db.query(TABLE_NAMES[table], projection, selection, selectionArgs, groupBy, having, sortOrder, limit)
                : sqb.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder);
        // Cursors watch their table's base URI together with the URIs below it, so the row-level
        // URIs that notifyChanges sends also reach them; ATTENDEE_COUNT and EVENT_ATTENDEE cursors
        // watch the Attendee and Event URIs.
        c.setNotificationUri(context.getContentResolver(), getBaseUri(match));
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // EVENT_ATTENDEE and ATTENDEE_COUNT fall to the default and get null; URIs that match
        // nothing throw in findMatch first.
        int match = findMatch(uri);
        switch (match) {
            case EVENT:
            case EVENT_ID:
                return Event.TYPE;
            case ACCOUNT:
            case ACCOUNT_ID:
                return SnAccount.TYPE;
            case FRIEND:
            case FRIEND_ID:
                return Friend.TYPE;
            case ATTENDEE:
            case ATTENDEE_ID:
                return Attendee.TYPE;
            case SYSTEM_MESSAGE:
            case SYSTEM_MESSAGE_ID:
                return SystemMessage.TYPE;
            case PERIOD_LOG:
            case PERIOD_LOG_ID:
            case PERIOD_LOG_STAT:
            case PERIOD_LOG_DELETE:
            case PERIOD_LOG_DELETE_ID:
                return PeriodLog.TYPE;
            default:
                return null;
        }
    }

    /**
     * Maps every match code to its table's CONTENT_URI, the views to the table they read, and both
     * delete-table codes to PeriodLog.CONTENT_URI, so changes there notify PeriodLog observers.
     */
    private Uri getBaseUri(int match) {
        Uri uri;
        switch (match) {
            case EVENT:
            case EVENT_ID:
            case EVENT_ATTENDEE:
                uri = Event.CONTENT_URI;
                break;
            case ACCOUNT:
            case ACCOUNT_ID:
                uri = SnAccount.CONTENT_URI;
                break;
            case FRIEND:
            case FRIEND_ID:
                uri = Friend.CONTENT_URI;
                break;
            case ATTENDEE:
            case ATTENDEE_ID:
            case ATTENDEE_COUNT:
                uri = Attendee.CONTENT_URI;
                break;
            case SYSTEM_MESSAGE:
            case SYSTEM_MESSAGE_ID:
                uri = SystemMessage.CONTENT_URI;
                break;
            case PERIOD_LOG:
            case PERIOD_LOG_ID:
            case PERIOD_LOG_STAT:
            case PERIOD_LOG_DELETE:
            case PERIOD_LOG_DELETE_ID:
                uri = PeriodLog.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Unknown Match " + match);
        }
        return uri;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = findMatch(uri);
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        SQLiteDatabase db = getDatabase(context);
        int table = match >> TABLE_SHIFT;
        // Stays false unless set below, so inserts into other tables never ask for a sync.
        boolean upsync = false;
        switch (match) {
            // EVENT and PERIOD_LOG read the upsync query parameter, true when absent, then fall
            // through to break; row URIs and views are rejected, since insert takes only a whole
            // table.
            case EVENT:
            case PERIOD_LOG:
                upsync = uri.getBooleanQueryParameter(Entity.UPSYNC, true);
            case ACCOUNT:
            case FRIEND:
            case ATTENDEE:
            case SYSTEM_MESSAGE:
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // On success the new row id is appended to the request URI; a failed insert returns -1,
        // which is appended and notified like an id.
        long rowId = db.insert(TABLE_NAMES[table], "foo", values);
        uri = ContentUris.withAppendedId(uri, rowId);
        notifyChanges(resolver, match, upsync, rowId);
        return uri;
    }

    /**
     * A rowId of 0 marks a change not tied to one row and signals the base URI alone; sync is
     * passed as syncToNetwork. Example: an update of event/7 with upsync true calls notifyChange
     * on Event.CONTENT_URI/7 with sync true.
     */
    private void notifyChanges(ContentResolver resolver, int match, boolean sync, long rowId) {
        resolver.notifyChange(rowId == 0 ? getBaseUri(match) : ContentUris.withAppendedId(getBaseUri(match), rowId), null, sync);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = findMatch(uri);
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        SQLiteDatabase db = getDatabase(context);
        int table = match >> TABLE_SHIFT;
        SelectionHolder holder = null;
        // PERIOD_LOG is not listed, so PeriodLog rows can be deleted only by id, through the
        // branch that records them; the whole delete table can be cleared through
        // PERIOD_LOG_DELETE.
        switch (match) {
            case EVENT:
            case ACCOUNT:
            case FRIEND:
            case ATTENDEE:
            case SYSTEM_MESSAGE:
            case PERIOD_LOG_DELETE:
                break;
            case EVENT_ID:
            case ACCOUNT_ID:
            case FRIEND_ID:
            case ATTENDEE_ID:
            case SYSTEM_MESSAGE_ID:
            case PERIOD_LOG_ID:
            case PERIOD_LOG_DELETE_ID:
                holder = whereWithId(uri, selection, selectionArgs);
                // Must run before db.delete: once the row is gone its extId can no longer be
                // copied into PeriodLogDelete. holder.id is digits only, since the URI matched
                // "#". The row is looked up with the caller's selection too, so a row that the
                // delete leaves is not recorded.
                if (match == PERIOD_LOG_ID) {
                    Cursor c = db.query(PeriodLog.TABLE_NAME, PeriodLog.EXT_ID_PROJECTION, holder.selection, holder.selectionArgs, null, null, null);
                    if (c != null) {
                        try {
                            if (c.moveToNext()) {
                                // Only a row whose extId is above 0 gets a record; holder.id
                                // completes the PeriodLog.INSERT_DELETE statement.
                                if (c.getLong(0) > 0) {
                                    // has an external id, record the deletion in PeriodLogDelete table
                                    db.execSQL(PeriodLog.INSERT_DELETE + holder.id);
                                }
                            }
                        } finally {
                            c.close();
                        }
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (holder != null) {

            selection = holder.selection;
            selectionArgs = holder.selectionArgs;
        }
        int result = db.delete(TABLE_NAMES[table], selection, selectionArgs);
        if (result > 0) {
            // Deletes never request a sync; a notification goes out only when at least one row
            // went, to the base URI for bulk deletes and to base/id for row deletes.
            notifyChanges(resolver, match, false, holder == null ? 0 : Long.parseLong(holder.id));
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = findMatch(uri);
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        SQLiteDatabase db = getDatabase(context);
        int table = match >> TABLE_SHIFT;
        SelectionHolder holder = null;
        boolean upsync = false;
        // EVENT_ID and PERIOD_LOG_ID read the upsync parameter, true when absent, and fall through
        // to whereWithId with the other row URIs; EVENT and PERIOD_LOG read it the same way before
        // break. Views and the delete table cannot be updated and throw.
        switch (match) {
            case EVENT_ID:
            case PERIOD_LOG_ID:
                upsync = uri.getBooleanQueryParameter(Entity.UPSYNC, true);
            case ACCOUNT_ID:
            case FRIEND_ID:
            case ATTENDEE_ID:
            case SYSTEM_MESSAGE_ID:
                holder = whereWithId(uri, selection, selectionArgs);
                break;
            case EVENT:
            case PERIOD_LOG:
                upsync = uri.getBooleanQueryParameter(Entity.UPSYNC, true);
            case ACCOUNT:
            case FRIEND:
            case ATTENDEE:
            case SYSTEM_MESSAGE:
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (holder != null) {
            selection = holder.selection;
            selectionArgs = holder.selectionArgs;
        }
        int result = db.update(TABLE_NAMES[table], values, selection, selectionArgs);
        if (result > 0) {
            // A bulk update passes 0 and signals the base URI; a row update signals that row's
            // URI.
            notifyChanges(resolver, match, upsync, holder == null ? 0 : Long.parseLong(holder.id));
        }
        return result;
    }

    /**
     * Puts the id test first and the caller's selection in parentheses after it, so an OR inside
     * the selection cannot widen the match, and shifts the caller's arguments one place right to
     * follow the id. Example: event/7 with selection "a=? OR b=?" and args [x, y] gives the ID
     * column =? AND (a=? OR b=?) with [7, x, y].
     */
    private SelectionHolder whereWithId(Uri uri, String selection, String[] selectionArgs) {
        SelectionHolder holder = new SelectionHolder();
        String id = uri.getLastPathSegment();
        StringBuilder sb = new StringBuilder(256);
        sb.append(Entity.ID);
        sb.append("=?");
        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        holder.selection = sb.toString();
        // Build selection args
        if (selectionArgs == null) {
            holder.selectionArgs = new String[]{id};
        } else {
            holder.selectionArgs = new String[selectionArgs.length + 1];
            System.arraycopy(selectionArgs, 0, holder.selectionArgs, 1, selectionArgs.length);
            holder.selectionArgs[0] = id;
        }
        holder.id = id;
        return holder;
    }

    /**
     * Carries the merged selection and arguments plus the raw id string, which delete and update
     * parse for notifications and delete uses in the PeriodLog record.
     */
    private static class SelectionHolder {
        String selection, id;
        String[] selectionArgs;
    }
}
