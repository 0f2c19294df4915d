/*
 * Stores a social-network account row and converts it to and from the content provider. Lookups by
 * row id, user id or source each query CONTENT_URI with PROJECTION. Each returns the first
 * matching row as an SnAccount, or null when none matches. restore reads columns by the
 * PROJECTION_COLUMN_* indices. toContentValues writes gender and source as enum names that restore
 * turns back with valueOf, so stored text must match those names exactly.
 */
package com.galvaza.lovelydate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SnAccount extends Entity implements UserInterface {

	public static final String TABLE_NAME = "SnAccount";

	public static final String TYPE = "vnd.android.cursor.item/account";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/account");

	/**
	 * Birthday is stored as an integer, and gender and source as text names.
	 */
	static final String CREATE_TABLE = "create table if not exists " + TABLE_NAME + " (" //
			+ Entity._ID + " integer primary key autoincrement, " //
			+ USER_ID + " text, " //
			+ SnAccount.USER_NAME + " text, " //
			+ DISPLAY_NAME + " text, " //
			+ SnAccount.EMAIL + " text, " //
			+ SnAccount.BIRTHDAY + " integer, "//
			+ SnAccount.GENDER + " text, " //
			+ PROFILE_ICON + " text, " //
			+ SnAccount.ACCESS_TOKEN + " text, "//
			+ SnAccount.SOURCE + " text);";


	/**
	 * Index on userId backing USER_ID_SELECTION lookups.
	 */
	static final String CREATE_USER_ID_INDEX = "create index if not exists SnAccount_userId on " + TABLE_NAME + "("
			+ USER_ID + ");";

	public static final String BIRTHDAY = "birthday";

	public static final String EMAIL = "email";

	public static final String SOURCE = "source";

	public static final String ACCESS_TOKEN = " access_token";

	public static final String USER_NAME = "userName";

	public static final String GENDER = "gender";

	/**
	 * The order here defines the PROJECTION_COLUMN_* indices; restore reads by index, so any
	 * cursor given to it must use this projection.
	 */
	public static final String[] PROJECTION = { _ID, // 0
			USER_ID, // 1
			USER_NAME, // 2
			DISPLAY_NAME, // 3
			EMAIL, // 4
			GENDER, // 5
			PROFILE_ICON, // 6
			SOURCE, // 7
			BIRTHDAY, // 8
			ACCESS_TOKEN // 9
	};

	/**
	 * Each takes one selection argument: a user id, or a Source's toString text.
	 */
	public static final String USER_ID_SELECTION = USER_ID + "=?";

	public static final String SOURCE_SELECTION = SOURCE + "=?";

	public static final int PROJECTION_COLUMN_ID = 0;

	public static final int PROJECTION_COLUMN_USER_ID = 1;

	public static final int PROJECTION_COLUMN_USER_NAME = 2;

	public static final int PROJECTION_COLUMN_DISPLAY_NAME = 3;

	public static final int PROJECTION_COLUMN_EMAIL = 4;

	public static final int PROJECTION_COLUMN_GENDER = 5;

	public static final int PROJECTION_COLUMN_PROFILE_ICON = 6;

	public static final int PROJECTION_COLUMN_SOURCE = 7;

	public static final int PROJECTION_COLUMN_BIRTHDAY = 8;

	public static final int PROJECTION_COLUMN_ACCESS_TOKEN = 9;


	public String mUserId;

	public String mUserName;

	public String mDisplayName;

	public String mEmail;

	public Gender mGender;

	public String mProfileIcon;

	public Source mSource;

	public int mBirthday;

	public String mAccessToken;

	/**
	 * Construct an empty Account.
	 */
	public SnAccount() {
		mBaseUri = CONTENT_URI;
	}

	/**
	 * Construct Account by retrieving information from provided Cursor.
	 */
	public SnAccount(Cursor cursor) {
		this();
		restore(cursor);
	}

	/**
	 * Email when present, else the user id; null only if both are null.
	 */
	public String getUniqueId() {
		return mEmail == null ? mUserId : mEmail;
	}

	public static SnAccount restoreWithId(Context context, long id) {
		return restoreContentWithId(context, SnAccount.class, CONTENT_URI, PROJECTION, id);
	}

	/**
	 * Returns the first row with this user id, or null; several rows sharing one id are not told
	 * apart.
	 */
	public static SnAccount restoreWithUserId(Context context, String userId) {
		SnAccount account = null;
		Cursor c = context.getContentResolver().query(CONTENT_URI, PROJECTION, USER_ID_SELECTION, new String[] { userId }, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					account = new SnAccount(c);
				}
			} finally {
				c.close();
			}
		}
		return account;
	}

	public static SnAccount restoreWithSource(Context context, Source source) {
		SnAccount account = null;
		// Since Source does not override toString, source.toString() equals the constant's name
		// and so matches the text toContentValues stores.
		Cursor c = context.getContentResolver().query(CONTENT_URI, PROJECTION, SOURCE_SELECTION,
				new String[] { source.toString() }, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					account = new SnAccount(c);
				}
			} finally {
				c.close();
			}
		}
		return account;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(USER_ID, mUserId);
		cv.put(USER_NAME, mUserName);
		cv.put(DISPLAY_NAME, mDisplayName);
		cv.put(EMAIL, mEmail);
		// Null gender and source are replaced on the object itself, not just in the values, so
		// calling toContentValues, or toString, changes these fields.
		if (mGender == null) {
			mGender = Gender.Unknown;
		}
		cv.put(GENDER, mGender.name());
		cv.put(PROFILE_ICON, mProfileIcon);
		if (mSource == null) {
			mSource = Source.LovelyDay;
		}
		cv.put(SOURCE, mSource.toString());
		cv.put(BIRTHDAY, mBirthday);
		cv.put(ACCESS_TOKEN, mAccessToken);
		return cv;
	}

	@Override
	public String toString() {
		return toContentValues().toString();
	}

	@Override
	public void restore(Cursor cursor) {
		super.restore(cursor);
		mUserId = cursor.getString(PROJECTION_COLUMN_USER_ID);
		mUserName = cursor.getString(PROJECTION_COLUMN_USER_NAME);
		mDisplayName = cursor.getString(PROJECTION_COLUMN_DISPLAY_NAME);
		mEmail = cursor.getString(PROJECTION_COLUMN_EMAIL);
		mGender = Gender.valueOf(cursor.getString(PROJECTION_COLUMN_GENDER));
		mProfileIcon = cursor.getString(PROJECTION_COLUMN_PROFILE_ICON);

		String source = cursor.getString(PROJECTION_COLUMN_SOURCE);
		// A null source column reads as LovelyDay, the same default toContentValues applies.
		if (source == null) {
			mSource = Source.LovelyDay;
		} else {
			mSource = Source.valueOf(source);
		}
		mBirthday = cursor.getInt(PROJECTION_COLUMN_BIRTHDAY);
		mAccessToken = cursor.getString(PROJECTION_COLUMN_ACCESS_TOKEN);
	}

	/**
	 * Copies only profile details; this account keeps its own ids, icon, source and access token.
	 */
	public void copyInfo(SnAccount another) {
		mUserName = another.mUserName;
		mDisplayName = another.mDisplayName;
		mEmail = another.mEmail;
		mGender = another.mGender;
		mBirthday = another.mBirthday;
	}
}
