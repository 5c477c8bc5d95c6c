// Stand-in for the phone's messaging provider view of all messages (authority allmessages): the SMS, MMS and
// visual voicemail messages in one SQLite table, as the contact card's messages tab and the list counts read them.
package com.android.providers.telephony;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.providers.SQLiteProviderStandIn;

public class AllMessagesProviderStandIn extends SQLiteProviderStandIn {
    /** Register with Robolectric.setupContentProvider(AllMessagesProviderStandIn.class, AUTHORITY). */
    public static final String AUTHORITY = "allmessages";
    static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/allmessages");

    private static final int ALL_MESSAGES = 1;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, "allmessages", ALL_MESSAGES);
    }

    public AllMessagesProviderStandIn() {
        super("allmessages.db");
    }

    /**
     * msg_type 1 is an SMS, 0 an MMS; sms_type is an SMS's box (1 received), mms_type an MMS's message type
     * (130 notification, 132 retrieved); transport_type "sms", "mms" or "vvm"; sub is an SMS's text or an MMS's
     * encoded subject in the charset sub_cs; ptime a voicemail's length in seconds.
     */
    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE allmessages (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " htcthread_id INTEGER, address TEXT, date INTEGER, sub TEXT, sub_cs INTEGER,"
                + " read INTEGER NOT NULL DEFAULT 0, msg_type INTEGER, sms_type INTEGER, mms_type INTEGER,"
                + " transport_type TEXT, vvm_id TEXT, vvm_type INTEGER, ptime INTEGER,"
                + " is_private INTEGER NOT NULL DEFAULT 0, is_urgent INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        requireMatch(sMatcher, uri, ALL_MESSAGES);
        return queryTable("allmessages", projection, selection, selectionArgs, sortOrder, CONTENT_URI);
    }

    /** A message without a thread joins the thread of its address (the same number, or the same email address), else a new one. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        requireMatch(sMatcher, uri, ALL_MESSAGES);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        if (v.get("thread_id") == null) {
            String address = v.getAsString("address");
            long thread = 0;
            if (address != null) {
                String sameAddress = address.indexOf('@') >= 0 ? "address = ?" : "PHONE_NUMBERS_EQUAL(address, ?)";
                thread = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(thread_id), 0) FROM allmessages WHERE "
                        + sameAddress, new String[] { address });
            }
            if (thread == 0) {
                thread = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(thread_id), 0) + 1 FROM allmessages", null);
            }
            v.put("thread_id", thread);
        }
        long id = db.insertOrThrow("allmessages", null, v);
        notifyObservers(CONTENT_URI);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Messages are read only here: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Messages are read only here: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
