// Stand-in for the SyncML program's provider (authority syncml): its sync log in SQLite, which the SyncML
// service reads to tell whether a sync with the server has succeeded.
package com.android.syncml.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SyncMLProviderStandIn extends ContentProvider {
    /** Register with Robolectric.setupContentProvider(SyncMLProviderStandIn.class, SyncML.AUTHORITY). */
    public static final String AUTHORITY = SyncML.AUTHORITY;

    private static final int SYNC_LOG = 1;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, "synclog", SYNC_LOG);
    }

    private SQLiteOpenHelper mHelper;

    public SyncMLProviderStandIn() {
    }

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** One row per sync of a profile's database: when, its Status (SyncLog.STATUS_SUCCEED or _FAILED) and counts. */
    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "syncml.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE synclog (_id INTEGER PRIMARY KEY AUTOINCREMENT, ProfileID INTEGER,"
                    + " LastSuccessTime INTEGER, ClientDbUri TEXT, LastSyncTime INTEGER, Status INTEGER, errorCode INTEGER,"
                    + " ClientAdd INTEGER, ClientUpdate INTEGER, ClientDelete INTEGER, ServerAdd INTEGER,"
                    + " ServerUpdate INTEGER, ServerDelete INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        Cursor c = mHelper.getReadableDatabase().query("synclog", projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), SyncML.SyncLog.CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long id = mHelper.getWritableDatabase().insertOrThrow("synclog", null, values);
        getContext().getContentResolver().notifyChange(SyncML.SyncLog.CONTENT_URI, null, false);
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
        check(uri);
        return SyncML.SyncLog.CONTENT_TYPE;
    }

    private static void check(Uri uri) {
        if (sMatcher.match(uri) != SYNC_LOG) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
