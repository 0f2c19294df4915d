/*
 * Shows only the rows of a wrapped cursor that a RowFilter accepts. mIndex maps each visible
 * position to a wrapped-cursor position, and mPos tracks the visible position. Every move goes
 * through moveToPosition. requery rebuilds the index and runs the filter again.
 */
package com.galvaza.lovelydate.utils;

import android.database.Cursor;
import android.database.CursorWrapper;

public class FilterCursor extends CursorWrapper {
    protected int mCount;

    protected int mPos = -1;

    /**
     * Sized to the full wrapped count, but only the first mCount entries are valid after
     * filtering.
     */
    protected int[] mIndex;

    protected final RowFilter mFilter;

    public FilterCursor(Cursor cursor) {
        this(cursor, null);
    }

    /**
     * buildIndex must run before performFilter, which fills the array it allocates. With a null
     * filter, every row stays visible in its own order.
     */
    public FilterCursor(Cursor cursor, RowFilter filter) {
        super(cursor);
        buildIndex(cursor);
        mFilter = filter;
        performFilter();
    }

    private void buildIndex(Cursor cursor) {
        mCount = cursor.getCount();
        mPos = -1;
        mIndex = new int[mCount];
        for (int i = 0; i < mCount; i++)
            mIndex[i] = i;
    }

    /**
     * For example, if the wrapped rows are 0 to 4 and the filter accepts 1 and 3, mIndex starts
     * with {1, 3} and mCount becomes 2.
     */
    private void performFilter() {
        if (this.mFilter != null) {
            Cursor cursor = getWrappedCursor();
            cursor.moveToPosition(-1);

            int pos = 0;

            while (cursor.moveToNext()) {
                if (mFilter.isAccepted(cursor)) {
                    mIndex[pos++] = cursor.getPosition();
                }
            }

            mCount = pos;
            mPos = -1;
            // Leaves the wrapped cursor before its first row, matching mPos = -1.
            cursor.moveToPosition(-1);
        }
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public int getPosition() {
        return mPos;
    }

    @Override
    public boolean isAfterLast() {
        return mPos >= (mCount);
    }

    @Override
    public boolean isBeforeFirst() {
        return mPos < 0;
    }

    @Override
    public boolean isFirst() {
        return mPos == 0;
    }

    @Override
    public boolean isLast() {
        return mPos == (mCount - 1);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(mPos + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(mCount - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPos + 1);
    }

    @Override
    public boolean moveToPosition(int position) {
        if (position >= mCount) {
            // after the last row, as isAfterLast reports
            mPos = mCount;
            return false;
        }
        if (position < 0) {
            mPos = -1;
            return false;
        }
        else {
            // Returns without moving the wrapped cursor. This relies on the wrapped cursor still
            // being at mIndex[mPos].
            if (mPos == position) {
                return true;
            }
            else {
                mPos = position;
                // mPos is updated before the wrapped move, so it changes even if the wrapped
                // cursor fails to move.
                return super.moveToPosition(mIndex[position]);
            }
        }
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPos - 1);
    }

    @Override
    public boolean requery() {
        // Resets the count first, so a failed requery leaves an empty view.
        mCount = 0;
        mPos = -1;
        boolean success = super.requery();
        if (success) {
            buildIndex(getWrappedCursor());
            performFilter();
        }
        return success;
    }

    public interface RowFilter {
        public boolean isAccepted(Cursor cursor);
    }

}
