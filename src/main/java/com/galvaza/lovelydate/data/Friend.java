/*
 * Describes one friend row: table and index DDL, a projection with matching index constants, and
 * conversion to and from ContentValues with gender and source stored as enum names. Lookups fetch
 * a friend by local row id or by userId, or fetch several friends by userIds in one query.
 * Event.updateGuests uses that list lookup to turn guest ids into attendees.
 */
package com.galvaza.lovelydate.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galvaza.lovelydate.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Friend extends Entity implements UserInterface {
    public static final String TYPE = "vnd.android.cursor.item/friend";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/friend");
    public static final String TABLE_NAME = "Friend";

    public static final String GENDER = "gender";
    public static final String PROFILE_ICON = "profileIcon";
    public static final String SOURCE = "source";
    public static final String BIRTHDAY = "birthday";

    /**
     * restore reads by the PROJECTION_COLUMN_* positions below, so this order and those constants
     * change together, with _id first for Entity.
     */
    public static final String[] PROJECTION = {
        Entity.ID,               // 0
        USER_ID,                 // 1
        DISPLAY_NAME,            // 2
        GENDER,                  // 3
        PROFILE_ICON,            // 4
        SOURCE,                  // 5
        BIRTHDAY,                // 6
    };

    public static final int PROJECTION_COLUMN_ID = 0;
    public static final int PROJECTION_COLUMN_USER_ID = 1;
    public static final int PROJECTION_COLUMN_DISPLAY_NAME = 2;
    public static final int PROJECTION_COLUMN_GENDER = 3;
    public static final int PROJECTION_COLUMN_PROFILE_ICON = 4;
    public static final int PROJECTION_COLUMN_SOURCE = 5;
    public static final int PROJECTION_COLUMN_BIRTHDAY = 6;

    public static final String USER_ID_SELECTION = "userId=?";
    public static final String SOURCE_SELECTION = SOURCE + "=?";

    /**
     * Sorts ascending on the stored birthday integer.
     */
    public static final String ORDER_BY_BIRTHDAY = BIRTHDAY;

    static final String CREATE_TABLE =
            "create table if not exists " + TABLE_NAME + " (" +
                    Entity.ID + " integer primary key autoincrement, " +
                    "userId text, " +
                    "displayName text, " +
                    BIRTHDAY + " integer, " +
                    GENDER + " text, " +
                    PROFILE_ICON + " text, " +
                    SOURCE + " text" +
                    ");";
    /**
     * Indexes userId, the column searched by restoreWithUserId and getFriends.
     */
    static final String CREATE_USER_ID_INDEX = "create index if not exists " + TABLE_NAME + "_userId on " + TABLE_NAME + "(userId);";


    public String mUserId;
    public String mDisplayName;
    public Gender mGender;
    public String mProfileIcon;
    /**
     * Can be null on a new instance; toContentValues replaces null with the default source before
     * writing.
     */
    public Source mSource;
    public int mBirthday;



    public Friend() {
        super();
        mBaseUri = CONTENT_URI;
    }

    public Friend(Cursor cursor) {
        this();
        restore(cursor);
    }

    public static Friend restoreWithId(Context context, long id) {
        return restoreContentWithId(context, Friend.class, CONTENT_URI, PROJECTION, id);
    }

    public static Friend restoreWithUserId(Context context, String userId) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(CONTENT_URI, PROJECTION, USER_ID_SELECTION, new String[] { userId }, null);
        try {
            // Only the first row with this userId is returned; no row or a null cursor gives null.
            if (c != null && c.moveToFirst()) return new Friend(c);
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(USER_ID, mUserId);
        cv.put(DISPLAY_NAME, mDisplayName);
        cv.put(PROFILE_ICON, mProfileIcon);
        // A null gender is replaced by Unknown on the instance itself, so the column always
        // receives a name that restore can parse.
        mGender = mGender == null
                ? Gender.Unknown : mGender;
        cv.put(GENDER, mGender.name());
        mSource = mSource == null ? Source.LovelyDay : mSource;
        cv.put(SOURCE, mSource.toString());
        cv.put(BIRTHDAY, mBirthday);
        return cv;
    }

    @Override
    public void restore(Cursor cursor) {
        super.restore(cursor);
        mUserId = cursor.getString(PROJECTION_COLUMN_USER_ID);
        mDisplayName = cursor.getString(PROJECTION_COLUMN_DISPLAY_NAME);
        // Enum.valueOf throws for a null or unrecognized name; rows written by toContentValues
        // always hold a Gender name.
        mGender = Gender.valueOf(cursor.getString(PROJECTION_COLUMN_GENDER));
        mProfileIcon = cursor.getString(PROJECTION_COLUMN_PROFILE_ICON);
        String source = cursor.getString(PROJECTION_COLUMN_SOURCE);
        if (null == source) {
            mSource = Source.LovelyDay;
        } else {
            mSource = Source.valueOf(source);
        }
        mBirthday = cursor.getInt(PROJECTION_COLUMN_BIRTHDAY);
    }

    public static List<Friend> getFriends(Context context, String[] userIds) {
        // One ? per id, all bound in a single query with no batching, so three ids give userId in
        // (?,?,?).
        String selection = "userId in (" + placeholders(userIds.length) + ")";

        Cursor cursor = context.getContentResolver().query(CONTENT_URI, PROJECTION, selection, userIds, null);
        // Sized for the request, but friends come back in cursor order and ids without a row are
        // simply absent.
        List<Friend> friends = new ArrayList<Friend>(userIds.length);
        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    Friend friend = new Friend(cursor);
                    friends.add(friend);
                }
            } finally {
                cursor.close();
            }
        }
        return friends;
    }

    /**
     * Same as Event's helper: count comma-separated ? markers, empty for 0.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }
}
