// Stand-in for the phone's call log provider (authority call_log), which kept its calls in the contacts
// provider's database: the calls table, and the calls_photo views that join each call to its caller's contact.
package com.android.providers.contacts;

import static com.android.providers.SQLiteProviderStandIn.and;
import static com.android.providers.SQLiteProviderStandIn.selectStatement;
import static com.android.providers.SQLiteProviderStandIn.withId;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

public class CallLogProviderStandIn extends ContentProvider {
    /** Register with Robolectric.setupContentProvider(CallLogProviderStandIn.class, AUTHORITY), beside the contacts provider. */
    public static final String AUTHORITY = CallLog.AUTHORITY;

    private static final int CALLS = 1, CALLS_ID = 2, CALLS_PHOTO = 3, CALLS_PHOTO_INCOMING = 4, CALLS_PHOTO_OUTGOING = 5,
            CALLS_PHOTO_MISSED = 6, CALLS_PHOTO_BLOCKED = 7, CALLS_PHOTO_CONTACT = 8;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, "calls", CALLS);
        sMatcher.addURI(AUTHORITY, "calls/#", CALLS_ID);
        sMatcher.addURI(AUTHORITY, "calls_photo", CALLS_PHOTO);
        sMatcher.addURI(AUTHORITY, "calls_photo/incoming", CALLS_PHOTO_INCOMING);
        sMatcher.addURI(AUTHORITY, "calls_photo/outgoing", CALLS_PHOTO_OUTGOING);
        sMatcher.addURI(AUTHORITY, "calls_photo/missed", CALLS_PHOTO_MISSED);
        sMatcher.addURI(AUTHORITY, "calls_photo/blocked", CALLS_PHOTO_BLOCKED);
        sMatcher.addURI(AUTHORITY, "calls_photo/#", CALLS_PHOTO_CONTACT);
    }

    private SQLiteOpenHelper mHelper;

    public CallLogProviderStandIn() {
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The calls table and its views, created with the contacts provider's database. A call's caller is the contact
     * owning a phone row whose number matches the call's (the same number first, then the oldest row).
     * Blocked calls are those the blacklist rejected (type BLOCKED_TYPE); they stay out of the call history lists.
     */
    static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " duration INTEGER, type INTEGER, new INTEGER NOT NULL DEFAULT 1, name TEXT, numbertype INTEGER,"
                + " numberlabel TEXT, is_read INTEGER NOT NULL DEFAULT 0, callType INTEGER)");
        String phones = "SELECT MIN(d._id) FROM data_m d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE d.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "' AND r.deleted = 0 AND ";
        db.execSQL("CREATE VIEW calls_caller AS SELECT cl.*, COALESCE((" + phones + "d.data1 = cl.number), (" + phones
                + "PHONE_NUMBERS_EQUAL(d.data1, cl.number))) AS caller_data_id FROM calls cl");
        db.execSQL("CREATE VIEW view_calls AS SELECT cc._id AS _id, cc.number AS number, cc.date AS date,"
                + " cc.duration AS duration, cc.type AS type, cc.new AS new, cc.name AS name, cc.numbertype AS numbertype,"
                + " cc.numberlabel AS numberlabel, cc.is_read AS is_read, cc.callType AS callType,"
                + " d.raw_contact_id AS raw_contact_id FROM calls_caller cc LEFT JOIN data d ON d._id = cc.caller_data_id");
        db.execSQL("CREATE VIEW view_calls_photo AS SELECT cc._id AS _id, cc.number AS number, cc.date AS date,"
                + " cc.duration AS duration, cc.type AS type, cc.new AS new, cc.name AS name,"
                + " CASE WHEN d._id IS NULL THEN cc.numbertype ELSE d.data2 END AS numbertype,"
                + " CASE WHEN d._id IS NULL THEN cc.numberlabel ELSE d.data3 END AS numberlabel,"
                + " cc.is_read AS is_read, cc.callType AS callType, d.raw_contact_id AS raw_contact_id,"
                + " r.contact_id AS contact_id, r.account_type AS account_type, c.display_name AS display_name,"
                + " c.photo_id AS photo_id, c.lookup AS lookup FROM calls_caller cc"
                + " LEFT JOIN data d ON d._id = cc.caller_data_id LEFT JOIN raw_contacts r ON r._id = d.raw_contact_id"
                + " LEFT JOIN contacts c ON c._id = r.contact_id");
    }

    /** The contacts provider's database, shared as on the phone. */
    private SQLiteDatabase db() {
        if (mHelper == null) {
            ContentProviderClient client = getContext().getContentResolver()
                    .acquireContentProviderClient(ContactsProviderStandIn.AUTHORITY);
            if (client == null) {
                throw new IllegalStateException("The call log needs the contacts provider");
            }
            try {
                mHelper = ((ContactsProviderStandIn) client.getLocalContentProvider()).getDatabaseHelper();
            } finally {
                client.release();
            }
        }
        return mHelper.getWritableDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String where = null;
        String[] whereArgs = null;
        switch (sMatcher.match(uri)) {
            case CALLS:
                table = "view_calls";
                break;
            case CALLS_ID:
                table = "view_calls";
                where = "_id = ?";
                whereArgs = new String[] { uri.getLastPathSegment() };
                break;
            case CALLS_PHOTO:
                table = "view_calls_photo";
                where = "type <> " + Calls.BLOCKED_TYPE;
                break;
            case CALLS_PHOTO_INCOMING:
                table = "view_calls_photo";
                where = "type = " + Calls.INCOMING_TYPE;
                break;
            case CALLS_PHOTO_OUTGOING:
                table = "view_calls_photo";
                where = "type = " + Calls.OUTGOING_TYPE;
                break;
            case CALLS_PHOTO_MISSED:
                table = "view_calls_photo";
                where = "type = " + Calls.MISSED_TYPE;
                break;
            case CALLS_PHOTO_BLOCKED:
                table = "view_calls_photo";
                where = "type = " + Calls.BLOCKED_TYPE;
                break;
            case CALLS_PHOTO_CONTACT:
                table = "view_calls_photo";
                where = "type <> " + Calls.BLOCKED_TYPE + " AND contact_id = ?";
                whereArgs = new String[] { uri.getLastPathSegment() };
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Callers name the calls table in their selections ("calls._id=5").
        String sql = selectStatement(projection, table + " calls", and(where, selection),
                TextUtils.isEmpty(sortOrder) ? Calls.DEFAULT_SORT_ORDER : sortOrder);
        Cursor c = db().rawQuery(sql, concat(whereArgs, selectionArgs));
        c.setNotificationUri(getContext().getContentResolver(), CallLog.CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sMatcher.match(uri) != CALLS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db().insertOrThrow("calls", null, values);
        notifyChange();
        return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String ids = matchingIds(uri, selection);
        int count = db().update("calls", values, ids, matchingArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String ids = matchingIds(uri, selection);
        int count = db().delete("calls", ids, matchingArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /** The calls a write reaches: its selection is read against the calls as queried (raw_contact_id included). */
    private static String matchingIds(Uri uri, String selection) {
        switch (sMatcher.match(uri)) {
            case CALLS:
                return "_id IN (SELECT _id FROM view_calls calls" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")";
            case CALLS_ID:
                return "_id IN (SELECT _id FROM view_calls calls WHERE " + and("_id = ?", selection) + ")";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] matchingArgs(Uri uri, String[] selectionArgs) {
        return sMatcher.match(uri) == CALLS_ID ? withId(Long.parseLong(uri.getLastPathSegment()), selectionArgs)
                : selectionArgs;
    }

    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
            case CALLS:
                return Calls.CONTENT_TYPE;
            case CALLS_ID:
                return Calls.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null, false);
    }

    private static String[] concat(String[] a, String[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
