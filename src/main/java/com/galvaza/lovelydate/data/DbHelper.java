/*
 * Opens CalendarProvider.db at version 2 for CalendarProvider, and on first creation builds the
 * tables and indexes from the entities' CREATE statements.
 */
package com.galvaza.lovelydate.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "CalendarProvider.db";
    public static final int DB_VERSION = 2;

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the database file is new; each table is created before its indexes, which
     * refer to it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Event.CREATE_TABLE);
        //  Indexes for Event table
        db.execSQL(Event.CREATE_START_TIME_INDEX);
        db.execSQL(Event.CREATE_END_TIME_INDEX);
        db.execSQL(Event.CREATE_RSVP_INDEX);
        db.execSQL(Event.CREATE_EVENT_ID_INDEX);

        db.execSQL(SnAccount.CREATE_TABLE);
        // Indexes for SNAccount table
        db.execSQL(SnAccount.CREATE_USER_ID_INDEX);

        db.execSQL(Friend.CREATE_TABLE);
        // Indexes for Friend table
        db.execSQL(Friend.CREATE_USER_ID_INDEX);

        db.execSQL(Attendee.CREATE_TABLE);
        // Indexes for Attendee table
        db.execSQL(Attendee.CREATE_EVENT_ID_INDEX);

        db.execSQL(SystemMessage.CREATE_TABLE);

        db.execSQL(PeriodLog.CREATE_TABLE);

        db.execSQL(PeriodLog.CREATE_DELETE_TABLE);
    }

    /**
     * Empty: when an existing database has a lower stored version than DB_VERSION, the helper
     * calls this and changes no table or index, so statements added to onCreate reach only newly
     * created databases.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
