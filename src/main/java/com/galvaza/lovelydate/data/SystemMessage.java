/*
 * Maps a system message row, with its text, link, read flag and creation time, to and from the
 * content provider. restore reads by the PROJECTION_COLUMN_* indices, and toContentValues writes
 * every column but _ID.
 */
package com.galvaza.lovelydate.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class SystemMessage extends Entity {

	public static final String TABLE_NAME = "SystemMessage";

	public static final String TYPE = "vnd.android.cursor.item/systemMessage";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/systemMessage");

	/**
	 * read defaults to 0, so a message inserted without that value starts unread.
	 */
	static final String CREATE_TABLE = "create table if not exists " + TABLE_NAME + " (" //
			+ Entity._ID + " integer primary key autoincrement, " //
			+ SystemMessage.MESSAGE_ID + " integer, " //
			+ SystemMessage.MESSAGE + " text, " //
			+ SystemMessage.URL + " text, " //
			+ SystemMessage.READ + " integer default 0, "//
			+ SystemMessage.CREATED_TIME + " integer);";

	public static final String MESSAGE_ID = "messageId";

	public static final String MESSAGE = "message";

	public static final String URL = "url";

	public static final String READ = "read";

	public static final String CREATED_TIME = "createdTime";

	/**
	 * Takes one argument, a creation time, and matches messages created at or after it.
	 */
	public static final String CREATED_TIME_SELECTION = CREATED_TIME + ">=?";

	/**
	 * Newest message first.
	 */
	public static final String ORDER_BY_TIME = CREATED_TIME + " desc";

	/**
	 * The order here defines the PROJECTION_COLUMN_* indices that restore reads by.
	 */
	public static final String[] PROJECTION = { _ID, // 0
			MESSAGE_ID, // 1
			MESSAGE, // 2
			URL, // 3
			READ, // 4
			CREATED_TIME, // 5
	};

	public static final int PROJECTION_COLUMN_ID = 0;

	public static final int PROJECTION_COLUMN_MESSAGE_ID = 1;

	public static final int PROJECTION_COLUMN_MESSAGE = 2;

	public static final int PROJECTION_COLUMN_URL = 3;

	public static final int PROJECTION_COLUMN_READ = 4;

	public static final int PROJECTION_COLUMN_CREATED_TIME = 5;

	public long mMessageId;

	public String mMessage;

	public String mUrl;

	public boolean mRead;

	public long mCreatedTime;

	/**
	 * Points the inherited mBaseUri at this table's content URI.
	 */
	public SystemMessage() {
		mBaseUri = CONTENT_URI;
	}

	public SystemMessage(Cursor cursor) {
		this();
		restore(cursor);
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(MESSAGE_ID, mMessageId);
		cv.put(MESSAGE, mMessage);
		cv.put(URL, mUrl);
		// The read flag is stored as 1 or 0, and restore treats only 1 as read.
		cv.put(READ, mRead ? 1 : 0);
		cv.put(CREATED_TIME, mCreatedTime);
		return cv;
	}

	@Override
	public void restore(Cursor cursor) {
		super.restore(cursor);
		mMessageId = cursor.getLong(PROJECTION_COLUMN_MESSAGE_ID);
		mMessage = cursor.getString(PROJECTION_COLUMN_MESSAGE);
		mUrl = cursor.getString(PROJECTION_COLUMN_URL);
		mRead = cursor.getInt(PROJECTION_COLUMN_READ) == 1;
		mCreatedTime = cursor.getLong(PROJECTION_COLUMN_CREATED_TIME);
	}
}
