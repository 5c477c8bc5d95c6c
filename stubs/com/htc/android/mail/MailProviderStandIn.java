// Stand-in for the phone's mail provider (authority mail): mail accounts and their messages in SQLite, with the
// views and commands the contact card's mail tab uses (messages with their account, read/unread, flag, delete).
package com.htc.android.mail;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.providers.SQLiteProviderStandIn;

/**
 * Keeps mail accounts and messages in mail.db and answers the mail URIs from them.
 * allmessages_with_account and peopleMessageIds read the messages left-joined to their accounts,
 * and peopleMessageIds replaces any projection with the message id and arrival date. Writes reach
 * only these URIs: insert to accounts or messages, update to messages/addtrack/# and
 * setMessageStatus/read or unread/#, and delete to deleteMessage/#. Each write that changes a row
 * notifies allmessages_with_account, the URI every query cursor watches. getType gives null for
 * every URI.
 */
public class MailProviderStandIn extends SQLiteProviderStandIn {
    /** Register with Robolectric.setupContentProvider(MailProviderStandIn.class, AUTHORITY). */
    public static final String AUTHORITY = "mail";
    static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    static final Uri ACCOUNTS_URI = Uri.withAppendedPath(AUTHORITY_URI, "accounts");
    static final Uri MESSAGES_URI = Uri.withAppendedPath(AUTHORITY_URI, "messages");
    static final Uri MESSAGES_WITH_ACCOUNT_URI = Uri.withAppendedPath(AUTHORITY_URI, "allmessages_with_account");

    private static final int ACCOUNTS = 1, MESSAGES = 2, MESSAGES_ADDTRACK = 3, MESSAGES_WITH_ACCOUNT = 4,
            PEOPLE_MESSAGE_IDS = 5, SET_READ = 6, SET_UNREAD = 7, DELETE_MESSAGE = 8;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        UriMatcher m = sMatcher;
        m.addURI(AUTHORITY, "accounts", ACCOUNTS);
        m.addURI(AUTHORITY, "messages", MESSAGES);
        m.addURI(AUTHORITY, "messages/addtrack/#", MESSAGES_ADDTRACK);
        m.addURI(AUTHORITY, "allmessages_with_account", MESSAGES_WITH_ACCOUNT);
        m.addURI(AUTHORITY, "peopleMessageIds", PEOPLE_MESSAGE_IDS);
        m.addURI(AUTHORITY, "setMessageStatus/read/#", SET_READ);
        m.addURI(AUTHORITY, "setMessageStatus/unread/#", SET_UNREAD);
        m.addURI(AUTHORITY, "deleteMessage/#", DELETE_MESSAGE);
    }

    /** The messages joined with their accounts, under the tables' own names (callers write "messages._id"). */
    private static final String MESSAGES_JOIN = "messages LEFT JOIN accounts ON accounts._id = messages._account";

    public MailProviderStandIn() {
        super("mail.db");
    }

    /**
     * An account's _provider is the name of its kind of server as the user sees it. A message's _internaldate is
     * when it arrived, _read 1 once read, _flags 2 while flagged, _group its conversation.
     */
    @Override
    protected void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, _name TEXT, _provider TEXT)");
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, _account INTEGER,"
                + " _mailboxId INTEGER, _from TEXT, _fromEmail TEXT, _subject TEXT, _subjtype INTEGER,"
                + " _internaldate INTEGER, _read INTEGER NOT NULL DEFAULT 0, _flags INTEGER NOT NULL DEFAULT 0,"
                + " _group TEXT)");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String where = selection;
        switch (sMatcher.match(uri)) {
            case ACCOUNTS:
                table = "accounts";
                break;
            case MESSAGES:
                table = "messages";
                break;
            case MESSAGES_WITH_ACCOUNT:
                table = MESSAGES_JOIN;
                break;
            case PEOPLE_MESSAGE_IDS:
                // The ids of the messages a contact's mail list shows, in its order, for the viewer to page through.
                table = MESSAGES_JOIN;
                projection = new String[] { "messages._id AS _id", "messages._internaldate AS _date" };
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = mHelper.getReadableDatabase().rawQuery(selectStatement(projection, table, where, sortOrder),
                selectionArgs);
        c.setNotificationUri(getContext().getContentResolver(), MESSAGES_WITH_ACCOUNT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri result;
        switch (sMatcher.match(uri)) {
            case ACCOUNTS:
                result = ContentUris.withAppendedId(ACCOUNTS_URI, db.insertOrThrow("accounts", null, values));
                break;
            case MESSAGES:
                result = ContentUris.withAppendedId(MESSAGES_URI, db.insertOrThrow("messages", null, values));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange();
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (sMatcher.match(uri)) {
            case MESSAGES_ADDTRACK:
                count = db.update("messages", values, and("_id = ?", selection),
                        withId(ContentUris.parseId(uri), selectionArgs));
                break;
            case SET_READ:
            case SET_UNREAD: {
                ContentValues read = new ContentValues();
                read.put("_read", sMatcher.match(uri) == SET_READ ? 1 : 0);
                count = db.update("messages", read, "_id = ?", new String[] { String.valueOf(ContentUris.parseId(uri)) });
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (sMatcher.match(uri)) {
            case DELETE_MESSAGE:
                count = db.delete("messages", and("_id = ?", selection), withId(ContentUris.parseId(uri), selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Every change shows in the messages-with-account view, which the mail lists observe. */
    private void notifyChange() {
        notifyObservers(MESSAGES_WITH_ACCOUNT_URI);
    }
}
