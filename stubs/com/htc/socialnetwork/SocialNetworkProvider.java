// Stand-in for the phone's social network program: the content provider of its local store (the
// users, their status and profile updates, albums, new photos, messages and invites that the
// program keeps for each signed-in network). The servers are not rebuilt: rows enter by insert.
package com.htc.socialnetwork;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.providers.SQLiteProviderStandIn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class SocialNetworkProvider extends SQLiteProviderStandIn {
    public static final String AUTHORITY = "com.htc.socialnetwork";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /** Path of the raw query: the next path segment is a whole SELECT statement. */
    static final String RAW_QUERY = "raw_query";

    private static final HashSet<String> TABLES = new HashSet<String>(Arrays.asList(
            "service", "user", "album", "photo_update", "profile_update", "msg_update",
            "friend_invite", "group_invite"));

    private static final String[] SERVICES = { "facebook", "flickr" };

    public SocialNetworkProvider() {
        super("socialnetwork.db");
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE service (_id INTEGER PRIMARY KEY AUTOINCREMENT, service_name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, sid INTEGER,"
                + " user_id TEXT, user_name TEXT, full_name TEXT, buddy_icon_url TEXT, profile_url TEXT,"
                + " status TEXT, status_update_time INTEGER DEFAULT 0, profile_update_time INTEGER DEFAULT 0,"
                + " birthday TEXT, contact_id INTEGER, friend_of INTEGER, active_account TEXT DEFAULT 'N')");
        db.execSQL("CREATE TABLE album (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER,"
                + " album_id TEXT, album_name TEXT, visible INTEGER DEFAULT 0, photo_count INTEGER DEFAULT 0,"
                + " cover_url TEXT, update_time INTEGER DEFAULT 0, last_check_time INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE photo_update (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER,"
                + " aid INTEGER, is_read INTEGER DEFAULT 0, photo_update_time INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE profile_update (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER,"
                + " type TEXT, extra TEXT, is_read INTEGER DEFAULT 0, last_check_time INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE msg_update (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER,"
                + " type TEXT, count INTEGER DEFAULT 0, last_check_time INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE friend_invite (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER,"
                + " status TEXT, request_time INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE group_invite (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER,"
                + " status TEXT, request_time INTEGER DEFAULT 0)");
        // the networks this program serves
        for (String name : SERVICES) {
            ContentValues values = new ContentValues();
            values.put("service_name", name);
            db.insert("service", null, values);
        }
    }

    /** The table a uri names, or null; with "/<id>" the row is added to the selection. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty() || !TABLES.contains(path.get(0))) {
            return null;
        }
        return path.get(0);
    }

    private static String selection(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 2) {
            return selection;
        }
        String byId = "_id=?";
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() < 2 ? selectionArgs : withId(ContentUris.parseId(uri), selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        Cursor c;
        if (path.size() == 2 && RAW_QUERY.equals(path.get(0))) {
            c = mHelper.getReadableDatabase().rawQuery(path.get(1), selectionArgs);
        } else {
            String table = table(uri);
            if (table == null) {
                return null;
            }
            c = mHelper.getReadableDatabase().query(table, projection, selection(uri, selection),
                    selectionArgs(uri, selectionArgs), null, null, sortOrder);
        }
        c.setNotificationUri(getContext().getContentResolver(), AUTHORITY_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        long id = mHelper.getWritableDatabase().insert(table, null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(Uri.withAppendedPath(AUTHORITY_URI, table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (table == null) {
            return 0;
        }
        int count = mHelper.getWritableDatabase().update(table, values, selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (table == null) {
            return 0;
        }
        int count = mHelper.getWritableDatabase().delete(table, selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String table = table(uri);
        if (table == null) {
            return null;
        }
        return (uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
                + "vnd.htc.socialnetwork." + table;
    }
}
