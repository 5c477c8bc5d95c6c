// Stand-in for the SyncML program's provider (authority syncml): its sync log in SQLite, which the SyncML
// service reads to tell whether a sync with the server has succeeded.
package com.android.syncml.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.providers.SQLiteProviderStandIn;

/**
 * Keeps the sync log in its own syncml.db. Rows can be inserted and queried, and each insert
 * notifies SyncML.SyncLog.CONTENT_URI, but update and delete always throw
 * UnsupportedOperationException.
 */
public class SyncMLProviderStandIn extends SQLiteProviderStandIn {
    /** Register with Robolectric.setupContentProvider(SyncMLProviderStandIn.class, SyncML.AUTHORITY). */
    public static final String AUTHORITY = SyncML.AUTHORITY;

    private static final int SYNC_LOG = 1;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, "synclog", SYNC_LOG);
    }

    public SyncMLProviderStandIn() {
        super("syncml.db");
    }

    /** One row per sync of a profile's database: when, its Status (SyncLog.STATUS_SUCCEED or _FAILED) and counts. */
    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE synclog (_id INTEGER PRIMARY KEY AUTOINCREMENT, ProfileID INTEGER,"
                + " LastSuccessTime INTEGER, ClientDbUri TEXT, LastSyncTime INTEGER, Status INTEGER, errorCode INTEGER,"
                + " ClientAdd INTEGER, ClientUpdate INTEGER, ClientDelete INTEGER, ServerAdd INTEGER,"
                + " ServerUpdate INTEGER, ServerDelete INTEGER)");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        requireMatch(sMatcher, uri, SYNC_LOG);
        return queryTable("synclog", projection, selection, selectionArgs, sortOrder, SyncML.SyncLog.CONTENT_URI);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        requireMatch(sMatcher, uri, SYNC_LOG);
        long id = mHelper.getWritableDatabase().insertOrThrow("synclog", null, values);
        notifyObservers(SyncML.SyncLog.CONTENT_URI);
        return ContentUris.withAppendedId(SyncML.SyncLog.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The sync log is only read here: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The sync log is only read here: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        requireMatch(sMatcher, uri, SYNC_LOG);
        return SyncML.SyncLog.CONTENT_TYPE;
    }
}
