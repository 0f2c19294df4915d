/*
 * Collects column values for a change into a ContentValues created on the first put. get returns
 * null when nothing was put.
 */
package com.galvaza.lovelydate.utils;

import android.content.ContentValues;

public class EntityDiff {

    private ContentValues cv;

    public void put(String key, String value) {
        ensureContentValues();
        cv.put(key, value);
    }

    private void ensureContentValues() {
        if (cv == null) {
            cv = new ContentValues();
        }
    }

    public ContentValues get() {
        return cv;
    }

    public void put(String key, int value) {
        ensureContentValues();
        cv.put(key, value);
    }

    public void put(String key, long value) {
        ensureContentValues();
        cv.put(key, value);
    }

}
