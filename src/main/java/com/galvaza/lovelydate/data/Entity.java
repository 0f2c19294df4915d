/*
 * Base class for rows reached through the app's content provider. It holds the local row id and
 * base URI, turns a subclass's ContentValues into insert and update calls on the ContentResolver,
 * and rebuilds subclass instances from a cursor by reflection. A subclass sets mBaseUri in its
 * constructor, implements toContentValues and restore, and puts the _id column first in any
 * projection it reads. save works only on an unsaved instance and update only on a saved one, and
 * both pass the upsync flag to the provider as a URI query parameter.
 */
package com.galvaza.lovelydate.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public abstract class Entity implements BaseColumns {

    public static final String AUTHORITY = "com.galvaza.lovelyday";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Sentinel id for an instance not yet inserted; isSaved compares mId against it and save
     * replaces it with the provider's new id.
     */
    public static final long NOT_SAVED = -1;
    public static final String ID = "_id";
    /**
     * Every projection read by restore or getContent must list _id at this index, because both
     * read the id from column 0.
     */
    public static final int ID_PROJECTION_COLUMN_ID = 0;
    public static final String ID_SELECTION = ID + "=?";
    public static final String[] ID_PROJECTION = new String[] { ID };
    public static final String PARAMETER_LIMIT = "limit";
    /**
     * Used both as the query parameter name added by buildUri and, in Event, as a column name.
     */
    public static final String UPSYNC = "upsync";

    public long mId = NOT_SAVED;
    /**
     * Built on the first getUri call from mBaseUri and the mId of that moment, then reused.
     */
    protected Uri mUri;
    protected Uri mBaseUri;

    public void restore(Cursor cursor) {
        mId = cursor.getLong(ID_PROJECTION_COLUMN_ID);
    }

    public Uri getBaseUri() {
        return mBaseUri;
    }

    public static <T extends Entity> T restoreContentWithId(Context context,
                                                            Class<T> klass, Uri contentUri,
                                                            String[] contentProjection, long id) {
        Uri uri = ContentUris.withAppendedId(contentUri, id);
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(uri, contentProjection, null, null, null);
        // A null cursor becomes ProviderUnavailableException, while a query with no rows gives
        // null.
        if (c == null) throw new ProviderUnavailableException();
        try {
            if (!c.moveToFirst()) return null;
            return getContent(c, klass);
        } finally {
            c.close();
        }
    }

    public Uri getUri() {
        if (mUri == null) mUri = ContentUris.withAppendedId(mBaseUri, mId);
        return mUri;
    }

    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    // Create an Entity given a Cursor
    public static <T extends Entity> T getContent(Cursor cursor, Class<T> klass) {
        try {
            // newInstance needs a public no-argument constructor; on a reflection failure the
            // stack trace is printed and the method returns null.
            T content = klass.newInstance();
            content.mId = cursor.getLong(ID_PROJECTION_COLUMN_ID);
            content.restore(cursor);
            return content;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    public abstract ContentValues toContentValues();

    public Uri save(Context context) {
        return save(context, true);
    }

    /**
     * Convenience method to save an entity in the database.
     * @param context the context of the caller
     * @return the URI of the created row
     */
    public Uri save(Context context, boolean upsync) {
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri res = context.getContentResolver().insert(buildUri(mBaseUri, upsync), toContentValues());
        mId = Long.parseLong(res.getPathSegments().get(1));
        return res;
    }

    public static Uri buildUri(Uri uri, boolean upsync) {
        // For example, a row URI ending in /event/7 with upsync true becomes /event/7?upsync=true.
        return uri.buildUpon()
            .appendQueryParameter(UPSYNC, Boolean.toString(upsync))
            .build();
    }

    public int update(Context context, ContentValues cv) {
        // Unlike save(Context), which defaults upsync to true, this overload sends false.
        return update(context, cv, false);
    }

    /**
     * Convenience method to update an entity in the database.
     * @param context the context of the caller
     * @param cv the content values to update in the database
     * @return the number of updated rows
     */
    public int update(Context context, ContentValues cv, boolean upsync) {
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        return context.getContentResolver().update(buildUri(getUri(), upsync), cv, null, null);
    }

    public int delete(Context context) {
        ContentResolver cr = context.getContentResolver();
        return cr.delete(ContentUris.withAppendedId(mBaseUri, mId), null, null);
    }

    public static int update(Context context, Uri baseUri, long id, ContentValues cv) {
        return update(context, baseUri, id, cv, false);
    }

    public static int update(Context context, Uri baseUri, long id, ContentValues cv, boolean upsync) {
        ContentResolver cr = context.getContentResolver();
        return cr.update(buildUri(ContentUris.withAppendedId(baseUri, id), upsync), cv, null, null);
    }

    public static int delete(Context context, Uri baseUri, long id) {
        ContentResolver cr = context.getContentResolver();
        return cr.delete(ContentUris.withAppendedId(baseUri, id), null, null);
    }

    public static int count(Context context, Uri uri, String selection, String[] args) {
        ContentResolver resolver = context.getContentResolver();
        // Only the _id column is fetched because just the row count is used; a null cursor counts
        // as 0.
        Cursor cursor = resolver.query(uri, Entity.ID_PROJECTION, selection, args, null);
        int count = 0;
        try {
            if (cursor != null) {
                count = cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
}
