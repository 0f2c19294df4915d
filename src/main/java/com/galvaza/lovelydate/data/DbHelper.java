package com.galvaza.lovelydate.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the schema for CalendarProvider. Table and column names here must match the provider's
 * TABLE_NAMES and its raw SQL.
 */
public class DbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "CalendarProvider.db";
    /**
     * Raising this calls onUpgrade, which is empty, so existing databases keep their current
     * tables. onCreate runs only for a new database.
     */
    public static final int DB_VERSION = 2;

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // read and upsync default to 0. title, allDay, startTime, endTime, iconPath, read and
        // hosted are selected by name in the provider's event/attendee view.
        db.execSQL("create table if not exists Event (_id integer primary key autoincrement, eventId text, iconPath text, title text, startTime integer, endTime integer, allDay integer, remindTime integer, desc text, source text, organizer text, rsvpStatus text, inviteCount integer default 0, hosted integer, inviter text, read integer default 0,upsync integer default 0 );");
        //  Indexes for Event table
        db.execSQL("create index if not exists Event_startTime on Event(startTime);");
        db.execSQL("create index if not exists Event_endTime on Event(endTime);");
        db.execSQL("create index if not exists Event_rsvpStatus on Event(rsvpStatus);");
        db.execSQL("create index if not exists Event_eventId on Event(eventId);");

        db.execSQL("create table if not exists SnAccount (_id integer primary key autoincrement, userId text, userName text, displayName text, email text, birthday integer, gender text, profileIcon text,  access_token text, source text);");
        // Indexes for SNAccount table
        db.execSQL("create index if not exists SnAccount_userId on SnAccount(userId);");

        db.execSQL("create table if not exists Friend (_id integer primary key autoincrement, userId text, displayName text, birthday integer, gender text, profileIcon text, source text);");
        // Indexes for Friend table
        db.execSQL("create index if not exists Friend_userId on Friend(userId);");

        // Schema comes from Attendee so that its column names stay in step with
        // Attendee.PROJECTION.
        db.execSQL(Attendee.CREATE_TABLE);
        // Indexes for Attendee table
        db.execSQL(Attendee.CREATE_EVENT_ID_INDEX);

        db.execSQL("create table if not exists SystemMessage (_id integer primary key autoincrement, messageId integer, message text, url text, read integer default 0, createdTime integer);");

        // period defaults to 28. The stats query averages only rows with started=0. extId decides
        // whether a deletion is recorded in PeriodLogDelete.
        db.execSQL("create table if not exists PeriodLog (_id integer primary key autoincrement, startTime integer, endTime integer, period integer default 28, days integer, started integer default 0,upsync integer default 0, extId integer);");

        // Holds the extId of each deleted PeriodLog row that had a positive extId.
        db.execSQL("create table if not exists PeriodLogDelete (_id integer primary key autoincrement, extId integer);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
