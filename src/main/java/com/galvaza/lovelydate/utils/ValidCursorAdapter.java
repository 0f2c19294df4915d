/*
 * Extends CursorAdapter with a check that a position can be read from the current cursor, for
 * subclasses to call before they move to a row.
 */
package com.galvaza.lovelydate.utils;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

public abstract class ValidCursorAdapter extends CursorAdapter {

	@SuppressWarnings("deprecation")
	public ValidCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	public ValidCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	public ValidCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}

	/**
	 * False for a null, closed or empty cursor, or a position outside 0 to count - 1; e.g. with 5
	 * rows, positions 0 to 4 pass and 5 is rejected.
	 */
	protected boolean isValid(int position) {
		Cursor cursor = getCursor();
		if (cursor == null || position < 0) {
			return false;
		}
		int cnt = cursor.getCount();
		if (cursor.isClosed() || cnt <= 0 || position >= cnt) {
			return false;
		}
		return true;
	}
}
