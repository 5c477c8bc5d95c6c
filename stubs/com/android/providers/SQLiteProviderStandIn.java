// Not a stand-in itself: what the stand-ins of the device's SQLite providers share: their database (made by the
// subclass at version 1, never upgraded), their SELECT statements and WHERE clauses, and their change notices.
package com.android.providers;

import android.content.ContentProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public abstract class SQLiteProviderStandIn extends ContentProvider {
    private final String mDatabaseName;
    protected SQLiteOpenHelper mHelper;

    protected SQLiteProviderStandIn(String databaseName) {
        mDatabaseName = databaseName;
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), mDatabaseName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Fills a new database: its tables, views and first rows. */
    protected abstract void createTables(SQLiteDatabase db);

    /** The rows of one table, watched under notificationUri. */
    protected Cursor queryTable(String table, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, Uri notificationUri) {
        Cursor c = mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), notificationUri);
        return c;
    }

    /** Tells the observers of uri that it changed, asking for no sync. */
    protected void notifyObservers(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null, false);
    }

    /** Throws IllegalArgumentException unless the matcher gives uri the code. */
    protected static void requireMatch(UriMatcher matcher, Uri uri, int code) {
        if (matcher.match(uri) != code) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** "SELECT projection FROM table", with " WHERE where" and " ORDER BY orderBy" where they are not empty. */
    public static String selectStatement(String[] projection, String table, CharSequence where, String orderBy) {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection == null || projection.length == 0 ? "*" : TextUtils.join(", ", projection));
        sql.append(" FROM ").append(table);
        if (!TextUtils.isEmpty(where)) {
            sql.append(" WHERE ").append(where);
        }
        if (!TextUtils.isEmpty(orderBy)) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return sql.toString();
    }

    /** Both clauses, or the one that is not empty. */
    public static String and(String a, String b) {
        if (TextUtils.isEmpty(b)) {
            return a;
        }
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        return "(" + a + ") AND (" + b + ")";
    }

    /** The arguments of and("_id = ?", selection): the id, then the selection's own. */
    public static String[] withId(long id, String[] selectionArgs) {
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = String.valueOf(id);
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    /** n placeholders "?, ?, ..." for an IN list. */
    public static String placeholders(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(i == 0 ? "?" : ", ?");
        }
        return b.toString();
    }
}
