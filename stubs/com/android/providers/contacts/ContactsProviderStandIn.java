// Stand-in for the phone's contacts provider (authority com.android.contacts, with the vendor's extensions),
// its SIM phonebook (authority icc), its SIM number lookup (authority com.android.htccontacts) and its old API
// (authority contacts, LegacyApiSupport): SQLite tables.
package com.android.providers.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.android.providers.SQLiteProviderStandIn;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ContactsProviderStandIn extends SQLiteProviderStandIn {
    public static final String AUTHORITY = "com.android.contacts";
    public static final String ICC_AUTHORITY = "icc";
    public static final String SIM_LOOKUP_AUTHORITY = "com.android.htccontacts";
    /** Register with Robolectric.setupContentProvider(ContactsProviderStandIn.class, AUTHORITIES). */
    public static final String AUTHORITIES = AUTHORITY + ";" + ICC_AUTHORITY + ";" + SIM_LOOKUP_AUTHORITY + ";"
            + LegacyApiSupport.AUTHORITY;

    static final String SIM_ACCOUNT_TYPE = "com.anddroid.contacts.sim";
    static final String SIM_ACCOUNT_NAME = "SIM";
    static final String FAVORITE_GROUP = "Favorite_8656150684447252476_6727701920173350445";
    /** ADN records a SIM holds. */
    static final int SIM_CAPACITY = 250;
    static final Uri ADN_FULL_URI = Uri.parse("content://icc/phonebook/full");
    static final Uri ADN_ERROR_URI = Uri.parse("content://icc/phonebook/error");

    private static final String MEMBERSHIP = GroupMembership.CONTENT_ITEM_TYPE;
    static final String MY_CARD = "SELECT contact_id FROM raw_contacts WHERE account_name='HTC'"
            + " AND account_type='DeviceOnly' AND sourceid='HTC_01'";

    private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_SIMPLE = 3, CONTACTS_FILTER = 4,
            CONTACTS_STREQUENT = 5, CONTACTS_STREQUENT_FILTER = 6, CONTACTS_LOOKUP = 7, CONTACTS_LOOKUP_ID = 8,
            CONTACTS_ID_DATA = 9, CONTACTS_ID_PHOTO = 10, CONTACTS_SUGGEST = 11, CONTACTS_GROUP_FAVORITE = 12,
            CONTACTS_UPDATE_FAVORITE = 13, CONTACTS_INFO = 14, CONTACTS_ALL_DATA = 15,
            RAW_CONTACTS = 20, RAW_CONTACTS_ID = 21, RAW_CONTACTS_ID_DATA = 22, RAW_CONTACTS_RAW = 23,
            RAW_CONTACTS_MY_CARD = 24, RAW_CONTACT_ENTITIES = 25, RAW_CONTACT_COUNTS = 26,
            DATA = 30, DATA_ID = 31, PHONES = 32, PHONES_ID = 33, PHONES_FILTER = 34, EMAILS = 35, EMAILS_ID = 36,
            EMAILS_FILTER = 37, POSTALS = 38, POSTALS_ID = 39, PHONE_LOOKUP = 40,
            GROUPS = 50, GROUPS_ID = 51, GROUPS_SUMMARY = 52, GROUPS_RAW = 53, GROUPS_NAME_SUMMARY = 54,
            GROUPS_NAME_LIST = 55, GROUPS_NAME_COUNT = 56, GROUP_MEMBERS = 57, GROUPS_DELETE = 58,
            GROUPS_FAVORITE_PHOTO = 59, GROUPS_VISIBLE_ACCOUNTS = 60, GROUP_MEMBER_LIST = 61, GROUP_HAS_MEMBER = 62,
            GROUPS_WITH_FAVORITE = 63,
            AGG_EXCEPTIONS = 70, AGG_EXCEPTIONS_MANUAL = 71, SETTINGS = 72, SETTINGS_ACCOUNTS = 73, IP_DIAL = 74,
            BLACKLIST = 80, BLACKLIST_CANDIDATE = 81, BLOCKED_NUMBER = 82, BLOCKED_NUMBER_ID = 83, BLOCKED_SIM = 84,
            BLOCKED_SIM_ID = 85, BLACKLIST_PASSWORD = 86, SUGGEST_EXCEPTION = 87, EVENT_INSTANCES = 88,
            SIM_SOURCE_ID = 89, ICC_PHONEBOOK = 90, ICC_PHONEBOOK_ID = 91, SIM_PHONES_FILTER = 92, STATUS_UPDATES = 93;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        UriMatcher m = sMatcher;
        String a = AUTHORITY;
        m.addURI(a, "contacts", CONTACTS);
        m.addURI(a, "contacts/simple", CONTACTS_SIMPLE);
        m.addURI(a, "contacts/filter", CONTACTS_FILTER);
        m.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
        m.addURI(a, "contacts/strequent", CONTACTS_STREQUENT);
        m.addURI(a, "contacts/strequent/filter/*", CONTACTS_STREQUENT_FILTER);
        m.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
        m.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        m.addURI(a, "contacts/group_with_favorite/*", CONTACTS_GROUP_FAVORITE);
        m.addURI(a, "contacts/update_favorite", CONTACTS_UPDATE_FAVORITE);
        m.addURI(a, "contacts/contacts_info/#", CONTACTS_INFO);
        m.addURI(a, "contacts/allphone", CONTACTS_ALL_DATA);
        m.addURI(a, "contacts/allphone/*", CONTACTS_ALL_DATA);
        m.addURI(a, "contacts/allmail", CONTACTS_ALL_DATA);
        m.addURI(a, "contacts/allmail/*", CONTACTS_ALL_DATA);
        m.addURI(a, "contacts/allmessage", CONTACTS_ALL_DATA);
        m.addURI(a, "contacts/allmessage/*", CONTACTS_ALL_DATA);
        m.addURI(a, "contacts/#", CONTACTS_ID);
        m.addURI(a, "contacts/#/data", CONTACTS_ID_DATA);
        m.addURI(a, "contacts/#/photo", CONTACTS_ID_PHOTO);
        m.addURI(a, "contacts/#/suggestions", CONTACTS_SUGGEST);
        m.addURI(a, "contacts/#/suggestions/*", CONTACTS_SUGGEST);
        m.addURI(a, "contacts/#/suggest_filter", CONTACTS_SUGGEST);
        m.addURI(a, "contacts/#/suggest_filter/*", CONTACTS_SUGGEST);
        m.addURI(a, "raw_contacts", RAW_CONTACTS);
        m.addURI(a, "raw_contacts/raw", RAW_CONTACTS_RAW);
        m.addURI(a, "raw_contacts/createMyContactIfNotExists", RAW_CONTACTS_MY_CARD);
        m.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
        m.addURI(a, "raw_contacts/#/data", RAW_CONTACTS_ID_DATA);
        m.addURI(a, "raw_contact_entities", RAW_CONTACT_ENTITIES);
        m.addURI(a, "rawcontact/counts", RAW_CONTACT_COUNTS);
        m.addURI(a, "data", DATA);
        m.addURI(a, "data/phones", PHONES);
        m.addURI(a, "data/phones/filter", PHONES_FILTER);
        m.addURI(a, "data/phones/filter/*", PHONES_FILTER);
        m.addURI(a, "data/phones/#", PHONES_ID);
        m.addURI(a, "data/emails", EMAILS);
        m.addURI(a, "data/emails/filter", EMAILS_FILTER);
        m.addURI(a, "data/emails/filter/*", EMAILS_FILTER);
        m.addURI(a, "data/emails/#", EMAILS_ID);
        m.addURI(a, "data/postals", POSTALS);
        m.addURI(a, "data/postals/#", POSTALS_ID);
        m.addURI(a, "data/#", DATA_ID);
        m.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        m.addURI(a, "groups", GROUPS);
        m.addURI(a, "groups/#", GROUPS_ID);
        m.addURI(a, "groups_summary", GROUPS_SUMMARY);
        m.addURI(a, "groups_raw", GROUPS_RAW);
        m.addURI(a, "groups_name_summary", GROUPS_NAME_SUMMARY);
        m.addURI(a, "groups_name_summary/*", GROUPS_NAME_SUMMARY);
        m.addURI(a, "groups_name_list", GROUPS_NAME_LIST);
        m.addURI(a, "groups_name_count/*", GROUPS_NAME_COUNT);
        m.addURI(a, "group_members/#", GROUP_MEMBERS);
        m.addURI(a, "groups_delete/#", GROUPS_DELETE);
        m.addURI(a, "groups_favorite_photo", GROUPS_FAVORITE_PHOTO);
        m.addURI(a, "groups_visible/accounts", GROUPS_VISIBLE_ACCOUNTS);
        m.addURI(a, "group_with_favorite", GROUPS_WITH_FAVORITE);
        m.addURI(a, "GGroupMemberList/has_member", GROUP_HAS_MEMBER);
        m.addURI(a, "GGroupMemberList/*", GROUP_MEMBER_LIST);
        m.addURI(a, "GGroupMemberList/*/*", GROUP_MEMBER_LIST);
        m.addURI(a, "aggregation_exceptions", AGG_EXCEPTIONS);
        m.addURI(a, "aggregation_exceptions_manual/#", AGG_EXCEPTIONS_MANUAL);
        m.addURI(a, "settings", SETTINGS);
        m.addURI(a, "settings/accounts", SETTINGS_ACCOUNTS);
        m.addURI(a, "ip_dial", IP_DIAL);
        m.addURI(a, "blacklist", BLACKLIST);
        m.addURI(a, "blacklist_candidate", BLACKLIST_CANDIDATE);
        m.addURI(a, "blocked_number", BLOCKED_NUMBER);
        m.addURI(a, "blocked_number/#", BLOCKED_NUMBER_ID);
        m.addURI(a, "blocked_sim", BLOCKED_SIM);
        m.addURI(a, "blocked_sim/#", BLOCKED_SIM_ID);
        m.addURI(a, "blacklist_password", BLACKLIST_PASSWORD);
        m.addURI(a, "suggest_exception", SUGGEST_EXCEPTION);
        m.addURI(a, "event_instances/with_range", EVENT_INSTANCES);
        m.addURI(a, "sim_contacts/source_id/#", SIM_SOURCE_ID);
        m.addURI(a, "status_updates", STATUS_UPDATES);
        m.addURI(ICC_AUTHORITY, "phonebook", ICC_PHONEBOOK);
        m.addURI(ICC_AUTHORITY, "phonebook/#", ICC_PHONEBOOK_ID);
        m.addURI(SIM_LOOKUP_AUTHORITY, "sim/phones/filter/*", SIM_PHONES_FILTER);
    }

    private final LegacyApiSupport mLegacy = new LegacyApiSupport();

    public ContactsProviderStandIn() {
        super("contacts2.db");
    }

    /** The database, which the call log (CallLogProviderStandIn) shares, as on the phone. */
    SQLiteOpenHelper getDatabaseHelper() {
        return mHelper;
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        StringBuilder dataCols = new StringBuilder();
        for (int i = 1; i <= 14; i++) {
            dataCols.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER,"
                + " display_name TEXT, phonetic_name TEXT, sort_key TEXT, photo_id INTEGER,"
                + " custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0,"
                + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER,"
                + " starred INTEGER NOT NULL DEFAULT 0, has_phone_number INTEGER NOT NULL DEFAULT 0,"
                + " lookup TEXT, default_action TEXT, status_update_id INTEGER, custom_name INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
                + " aggregation_mode INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT,"
                + " send_to_voicemail INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0,"
                + " last_time_contacted INTEGER, starred INTEGER NOT NULL DEFAULT 0, display_name TEXT,"
                + " phonetic_name TEXT, sort_key TEXT, name_verified INTEGER NOT NULL DEFAULT 0,"
                + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype_id INTEGER NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0,"
                + " is_default_action INTEGER NOT NULL DEFAULT 0" + dataCols + ", data15 BLOB,"
                + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
        db.execSQL("CREATE TABLE mimetypes (_id INTEGER PRIMARY KEY AUTOINCREMENT, mimetype TEXT NOT NULL UNIQUE)");
        db.execSQL("CREATE VIEW data_m AS SELECT data.*, mimetypes.mimetype AS mimetype FROM data"
                + " JOIN mimetypes ON mimetypes._id = data.mimetype_id");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                + " dirty INTEGER NOT NULL DEFAULT 0, title TEXT, notes TEXT, system_id TEXT,"
                + " deleted INTEGER NOT NULL DEFAULT 0, group_visible INTEGER NOT NULL DEFAULT 0,"
                + " should_sync INTEGER NOT NULL DEFAULT 1, sortorder INTEGER, photo BLOB,"
                + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
        db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT,"
                + " ungrouped_visible INTEGER NOT NULL DEFAULT 1, should_sync INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE agg_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL,"
                + " raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)");
        db.execSQL("CREATE TABLE suggest_exception (_id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER,"
                + " target_id INTEGER)");
        db.execSQL("CREATE TABLE blocked_number (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT)");
        db.execSQL("CREATE TABLE blocked_sim (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER UNIQUE)");
        db.execSQL("CREATE TABLE blacklist_password (_id INTEGER PRIMARY KEY AUTOINCREMENT, password TEXT)");
        db.execSQL("CREATE TABLE ip_dial (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT)");
        db.execSQL("CREATE TABLE sim_phonebook (record_number INTEGER PRIMARY KEY, name TEXT, number TEXT,"
                + " number1 TEXT, number2 TEXT, emails TEXT)");
        db.execSQL("CREATE TABLE status_updates (presence_data_id INTEGER PRIMARY KEY, status TEXT, status_ts INTEGER,"
                + " status_res_package TEXT, status_label INTEGER, status_icon INTEGER)");
        CallLogProviderStandIn.createTables(db);

        String membershipOf = "SELECT 1 FROM data_m d JOIN groups g ON g._id = d.data1 WHERE d.raw_contact_id = r._id"
                + " AND d.mimetype = '" + MEMBERSHIP + "' AND g.deleted = 0";
        // Several columns are fixed values in this stub, unlike the platform's provider.
        // display_name_source is always 40 (StructuredName), even when the name comes from a
        // company, number or email. display_name_alt and sort_key_alt repeat display_name and
        // sort_key instead of giving the family-name-first form. photo_uri and photo_thumb_uri are
        // always NULL, even for a contact with a photo. The presence and status columns are always
        // NULL, even when status_update_id names a status.
        db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c.name_raw_contact_id AS name_raw_contact_id,"
                + " c.display_name AS display_name, c.display_name AS display_name_alt, 40 AS display_name_source,"
                + " c.phonetic_name AS phonetic_name, c.sort_key AS sort_key, c.sort_key AS sort_key_alt,"
                + " c.photo_id AS photo_id, NULL AS photo_uri, NULL AS photo_thumb_uri, NULL AS ext_photo_url,"
                + " c.custom_ringtone AS custom_ringtone, c.send_to_voicemail AS send_to_voicemail,"
                + " c.times_contacted AS times_contacted, c.last_time_contacted AS last_time_contacted,"
                + " c.starred AS starred, c.has_phone_number AS has_phone_number, c.lookup AS lookup,"
                + " c.default_action AS default_action, c.status_update_id AS status_update_id,"
                + " nr.account_type AS ext_account_Type, nr.account_type AS account_type,"
                + " nr.account_name AS account_name, 0 AS is_user_profile, NULL AS contact_presence,"
                + " NULL AS contact_chat_capability, NULL AS contact_status, NULL AS contact_status_ts,"
                + " NULL AS contact_status_res_package, NULL AS contact_status_label, NULL AS contact_status_icon,"
                + " EXISTS (SELECT 1 FROM raw_contacts r LEFT JOIN settings s ON s.account_name IS r.account_name"
                + " AND s.account_type IS r.account_type WHERE r.contact_id = c._id AND r.deleted = 0 AND ("
                + " EXISTS (" + membershipOf + " AND g.group_visible = 1)"
                + " OR (NOT EXISTS (" + membershipOf + ") AND IFNULL(s.ungrouped_visible, 1) = 1))) AS in_visible_group"
                + " FROM contacts c LEFT JOIN raw_contacts nr ON nr._id = c.name_raw_contact_id");
        StringBuilder dataSelect = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            dataSelect.append(" d.data").append(i).append(" AS data").append(i).append(",");
        }
        // res_package and the presence columns (mode, status, presence, chat_capability) are
        // always NULL in this stub. The platform's provider fills them from the row's presence and
        // status updates.
        db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                + " d.mimetype AS mimetype, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary,"
                + " d.data_version AS data_version, d.is_default_action AS is_default_action," + dataSelect
                + " d.data_sync1 AS data_sync1, d.data_sync2 AS data_sync2, d.data_sync3 AS data_sync3,"
                + " d.data_sync4 AS data_sync4, NULL AS res_package,"
                + " CASE WHEN d.mimetype = '" + MEMBERSHIP + "' THEN (SELECT sourceid FROM groups WHERE _id = d.data1)"
                + " END AS group_sourceid, r.contact_id AS contact_id, r.account_name AS account_name,"
                + " r.account_type AS account_type, r.account_type AS ext_account_Type, r.sourceid AS sourceid,"
                + " r.version AS version, r.dirty AS dirty, r.deleted AS deleted, r.name_verified AS name_verified,"
                + " c.display_name AS display_name, c.display_name_alt AS display_name_alt,"
                + " c.phonetic_name AS phonetic_name, c.sort_key AS sort_key, c.photo_id AS photo_id,"
                + " NULL AS ext_photo_url, c.custom_ringtone AS custom_ringtone,"
                + " c.send_to_voicemail AS send_to_voicemail, c.times_contacted AS times_contacted,"
                + " c.last_time_contacted AS last_time_contacted, c.starred AS starred,"
                + " c.has_phone_number AS has_phone_number, c.lookup AS lookup, c.in_visible_group AS in_visible_group,"
                + " c.default_action AS default_action, c.status_update_id AS status_update_id,"
                + " NULL AS mode, NULL AS status, NULL AS presence, NULL AS chat_capability"
                + " FROM data_m d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN view_contacts c ON c._id = r.contact_id"
                + " WHERE r.deleted = 0");
        // raw_contact_is_read_only is always 0 and data_set always NULL in this stub. The
        // platform's provider derives read-only from the account's sync adapter and keeps data_set
        // as a stored column.
        db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, r.display_name AS display_name_alt,"
                + " 40 AS display_name_source, r.sort_key AS sort_key_alt, 0 AS raw_contact_is_read_only,"
                + " r.account_type AS ext_account_Type, NULL AS data_set, r.account_type AS account_type_and_data_set,"
                + " (SELECT d._id FROM data_m d WHERE d.raw_contact_id = r._id AND d.mimetype = '" + Photo.CONTENT_ITEM_TYPE
                + "' AND d.data15 IS NOT NULL ORDER BY d._id LIMIT 1) AS photo_id"
                + " FROM raw_contacts r");
        // auto_add, favorites and group_is_read_only are fixed at 0 in this stub, and the groups
        // table has no columns for them. In the platform's provider they are stored columns of
        // each group.
        db.execSQL("CREATE VIEW view_groups AS SELECT g.*, NULL AS res_package, NULL AS title_res, 0 AS auto_add,"
                + " 0 AS favorites, 0 AS group_is_read_only,"
                + " (SELECT COUNT(DISTINCT r.contact_id) FROM data_m d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                + " WHERE d.mimetype = '" + MEMBERSHIP + "' AND d.data1 = g._id AND r.deleted = 0) AS summ_count,"
                + " (SELECT COUNT(DISTINCT r.contact_id) FROM data_m d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                + " JOIN contacts c ON c._id = r.contact_id WHERE d.mimetype = '" + MEMBERSHIP + "' AND d.data1 = g._id"
                + " AND r.deleted = 0 AND c.has_phone_number = 1) AS summ_phones FROM groups g");
    }

    // ---------------------------------------------------------------- queries

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (LegacyApiSupport.handles(uri)) {
            Cursor legacy = mLegacy.query(db, uri, projection, selection, selectionArgs, sortOrder);
            legacy.setNotificationUri(getContext().getContentResolver(), android.provider.ContactsContract.AUTHORITY_URI);
            return legacy;
        }
        int match = sMatcher.match(uri);
        String limit = uri.getQueryParameter("limit");
        Query q = new Query();
        switch (match) {
            case CONTACTS:
                q.table("view_contacts");
                break;
            case CONTACTS_SIMPLE:
                q.table("view_contacts");
                q.defaultSort = "sort_key COLLATE LOCALIZED ASC";
                break;
            case CONTACTS_ID:
                q.table("view_contacts").where("_id = ?", uri.getPathSegments().get(1));
                break;
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID: {
                long id = lookupContactId(db, uri);
                q.table("view_contacts").where("_id = ?", String.valueOf(id));
                break;
            }
            case CONTACTS_FILTER: {
                String filter = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : "";
                q.table("view_contacts");
                if (!TextUtils.isEmpty(filter)) {
                    q.where(nameFilter("display_name", "phonetic_name"), nameArgs(filter, 2));
                }
                q.defaultSort = "display_name COLLATE LOCALIZED ASC";
                break;
            }
            case CONTACTS_STREQUENT:
            case CONTACTS_STREQUENT_FILTER:
                q.table("view_contacts").where("(starred = 1 OR times_contacted > 0)");
                if (match == CONTACTS_STREQUENT_FILTER) {
                    q.where(nameFilter("display_name", "phonetic_name"), nameArgs(uri.getLastPathSegment(), 2));
                }
                q.defaultSort = "starred DESC, times_contacted DESC, display_name COLLATE LOCALIZED ASC";
                break;
            case CONTACTS_ID_DATA:
                q.table("view_data").where("contact_id = ?", uri.getPathSegments().get(1));
                break;
            case CONTACTS_ID_PHOTO:
                q.table("view_data").where("_id = (SELECT photo_id FROM contacts WHERE _id = ?)",
                        uri.getPathSegments().get(1));
                break;
            case CONTACTS_SUGGEST: {
                List<String> segs = uri.getPathSegments();
                long id = Long.parseLong(segs.get(1));
                String filter = segs.size() > 3 ? segs.get(3) : null;
                Set<Long> ids = suggestions(db, id, filter);
                q.table("view_contacts").where("_id IN (" + placeholders(ids.size()) + ")", idArgs(ids));
                q.defaultSort = "display_name COLLATE LOCALIZED ASC";
                break;
            }
            case CONTACTS_GROUP_FAVORITE:
                q.table("view_contacts");
                groupMembersClause(q, uri.getLastPathSegment(), "_id");
                q.defaultSort = "display_name COLLATE LOCALIZED ASC";
                break;
            case CONTACTS_ALL_DATA: {
                List<String> segs = uri.getPathSegments();
                q.table("view_data").where(kindClause(segs.get(1).substring(3), "view_data"))
                        .where("contact_id NOT IN (" + MY_CARD + ")");
                if (segs.size() > 2) {
                    String f = segs.get(2);
                    q.where("(" + nameFilter("display_name", "phonetic_name") + " OR data1 LIKE ?)",
                            concat(nameArgs(f, 2), new String[] { "%" + f + "%" }));
                }
                q.defaultSort = "display_name COLLATE LOCALIZED ASC, contact_id, mimetype DESC, _id";
                if (projection == null) {
                    // the pickers read these rows by column index
                    projection = new String[] { "display_name", "photo_id", "raw_contact_id", "account_type", "_id",
                            "mimetype", "data1", "data2", "data3", "ext_photo_url", "contact_id" };
                }
                break;
            }
            case RAW_CONTACTS:
            case RAW_CONTACTS_RAW:
                q.table("view_raw_contacts");
                break;
            case RAW_CONTACTS_ID:
                q.table("view_raw_contacts").where("_id = ?", uri.getPathSegments().get(1));
                break;
            case RAW_CONTACTS_ID_DATA:
                q.table("view_data").where("raw_contact_id = ?", uri.getPathSegments().get(1));
                break;
            case RAW_CONTACT_ENTITIES: {
                StringBuilder cols = new StringBuilder();
                for (int i = 1; i <= 15; i++) {
                    cols.append(", d.data").append(i).append(" AS data").append(i);
                }
                q.table("(SELECT r._id AS _id, r.contact_id AS contact_id, r.account_name AS account_name,"
                        + " r.account_type AS account_type, r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty,"
                        + " r.deleted AS deleted, r.starred AS starred, r.custom_ringtone AS custom_ringtone,"
                        + " r.send_to_voicemail AS send_to_voicemail, r.name_verified AS name_verified,"
                        + " r.sync1 AS sync1, r.sync2 AS sync2, r.sync3 AS sync3, r.sync4 AS sync4,"
                        + " d._id AS data_id, d.mimetype AS mimetype, d.is_primary AS is_primary,"
                        + " d.is_super_primary AS is_super_primary, d.data_version AS data_version,"
                        + " d.is_default_action AS is_default_action" + cols + ","
                        + " d.data_sync1 AS data_sync1, d.data_sync2 AS data_sync2, d.data_sync3 AS data_sync3,"
                        + " d.data_sync4 AS data_sync4, CASE WHEN d.mimetype = '" + MEMBERSHIP + "' THEN"
                        + " (SELECT sourceid FROM groups WHERE _id = d.data1) END AS group_sourceid"
                        + " FROM raw_contacts r LEFT JOIN data_m d ON d.raw_contact_id = r._id)");
                q.defaultSort = "_id, data_id";
                break;
            }
            case RAW_CONTACT_COUNTS:
                q.table("(SELECT r.account_type AS account_type, COUNT(DISTINCT r.contact_id) AS count"
                        + " FROM raw_contacts r WHERE r.deleted = 0 GROUP BY r.account_type)");
                break;
            case DATA:
                q.table("view_data");
                break;
            case DATA_ID:
            case PHONES_ID:
            case EMAILS_ID:
            case POSTALS_ID:
                q.table("view_data").where("_id = ?", uri.getLastPathSegment());
                break;
            case PHONES:
                q.table("view_data").where("mimetype = ?", Phone.CONTENT_ITEM_TYPE);
                break;
            case EMAILS:
                q.table("view_data").where("mimetype = ?", Email.CONTENT_ITEM_TYPE);
                break;
            case POSTALS:
                q.table("view_data").where("mimetype = ?", StructuredPostal.CONTENT_ITEM_TYPE);
                break;
            case PHONES_FILTER: {
                q.table("view_data").where("mimetype = ?", Phone.CONTENT_ITEM_TYPE);
                String f = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : "";
                if (!TextUtils.isEmpty(f)) {
                    String digits = PhoneNumberUtils.stripSeparators(f);
                    if (TextUtils.isEmpty(digits)) {
                        q.where(nameFilter("display_name", "phonetic_name"), nameArgs(f, 2));
                    } else {
                        q.where("(" + nameFilter("display_name", "phonetic_name") + " OR data1 LIKE ? OR "
                                + "REPLACE(REPLACE(REPLACE(data1, '-', ''), ' ', ''), '(', '') LIKE ?)",
                                concat(nameArgs(f, 2), new String[] { "%" + f + "%", "%" + digits + "%" }));
                    }
                }
                q.defaultSort = "display_name COLLATE LOCALIZED ASC";
                break;
            }
            case EMAILS_FILTER: {
                q.table("view_data").where("mimetype = ?", Email.CONTENT_ITEM_TYPE);
                String f = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : "";
                if (!TextUtils.isEmpty(f)) {
                    q.where("(" + nameFilter("display_name", "phonetic_name") + " OR data1 LIKE ?)",
                            concat(nameArgs(f, 2), new String[] { f + "%" }));
                }
                q.defaultSort = "display_name COLLATE LOCALIZED ASC";
                break;
            }
            case PHONE_LOOKUP: {
                List<Long> ids = matchingPhones(db, uri.getLastPathSegment(), null);
                q.table("(SELECT contact_id AS _id, lookup, display_name, last_time_contacted, times_contacted,"
                        + " starred, in_visible_group, photo_id, custom_ringtone, has_phone_number, send_to_voicemail,"
                        + " data1 AS number, data2 AS type, data3 AS label, data4 AS normalized_number, _id AS data_id"
                        + " FROM view_data WHERE _id IN (" + placeholders(ids.size()) + "))", idArgs(ids));
                break;
            }
            case GROUPS:
            case GROUPS_SUMMARY:
            case GROUPS_RAW:
                q.table("view_groups");
                break;
            case GROUPS_ID:
                q.table("view_groups").where("_id = ?", uri.getLastPathSegment());
                break;
            case GROUPS_NAME_SUMMARY:
            case GROUPS_NAME_LIST:
                q.table(groupsByTitle("1"), FAVORITE_GROUP);
                if (uri.getPathSegments().size() > 1) {
                    q.where("title = ?", uri.getLastPathSegment());
                }
                q.defaultSort = "title COLLATE LOCALIZED ASC";
                break;
            case GROUPS_NAME_COUNT: {
                String title = uri.getLastPathSegment();
                q.table(groupsByTitle("1"), FAVORITE_GROUP).where("title = ?", title);
                if (FAVORITE_GROUP.equals(title) && !hasRows(db, "SELECT 1 FROM groups WHERE title = ?", title)) {
                    q = new Query();
                    q.table("(SELECT ? AS title, COUNT(*) AS summ_count FROM contacts WHERE starred = 1 AND _id NOT IN ("
                            + MY_CARD + "))", title);
                }
                break;
            }
            case GROUP_MEMBER_LIST: {
                List<String> segs = uri.getPathSegments();
                q.table(groupsByTitle(kindClause(segs.get(1), "k")), FAVORITE_GROUP).where("summ_count > 0");
                if (segs.size() > 2) {
                    q.where("title LIKE ?", "%" + segs.get(2) + "%");
                }
                q.defaultSort = "title COLLATE LOCALIZED ASC";
                break;
            }
            case GROUP_HAS_MEMBER:
                q.table("(SELECT COUNT(*) AS count FROM " + groupsByTitle("1") + " WHERE summ_count > 0)", FAVORITE_GROUP);
                break;
            case GROUPS_VISIBLE_ACCOUNTS:
                q.table("(SELECT account_type, MAX(group_visible) AS group_visible FROM groups WHERE deleted = 0"
                        + " GROUP BY account_type)");
                break;
            case AGG_EXCEPTIONS:
                q.table("agg_exceptions");
                break;
            case SETTINGS:
                q.table("settings");
                break;
            case SETTINGS_ACCOUNTS:
                q.table("(SELECT account_type, MAX(ungrouped_visible) AS ungrouped_visible FROM settings"
                        + " GROUP BY account_type)");
                break;
            case IP_DIAL:
                q.table("ip_dial");
                break;
            case BLACKLIST:
                q.table("(SELECT _id, display_name, lookup, photo_id, has_phone_number, ext_account_Type, sort_key"
                        + " FROM view_contacts WHERE send_to_voicemail = 1 AND (ext_account_Type IS NOT '" + SIM_ACCOUNT_TYPE
                        + "' OR _id IN (SELECT contact_id FROM blocked_sim))"
                        + " UNION ALL SELECT _id, number AS display_name, NULL AS lookup, 0 AS photo_id,"
                        + " 1 AS has_phone_number, 'block_number' AS ext_account_Type, number AS sort_key FROM blocked_number)");
                q.defaultSort = "display_name COLLATE LOCALIZED ASC";
                break;
            case BLACKLIST_CANDIDATE:
                q.table("(SELECT * FROM view_contacts WHERE send_to_voicemail = 0)");
                q.defaultSort = "display_name COLLATE LOCALIZED ASC";
                break;
            case BLOCKED_NUMBER:
                q.table("blocked_number");
                break;
            case BLOCKED_NUMBER_ID:
                q.table("blocked_number").where("_id = ?", uri.getLastPathSegment());
                break;
            case BLOCKED_SIM:
                q.table("blocked_sim");
                break;
            case BLOCKED_SIM_ID:
                q.table("blocked_sim").where("contact_id = ?", uri.getLastPathSegment());
                break;
            case BLACKLIST_PASSWORD:
                q.table("blacklist_password");
                break;
            case SUGGEST_EXCEPTION:
                q.table("suggest_exception");
                break;
            case EVENT_INSTANCES:
                q.table(eventInstances(db, uri));
                break;
            case SIM_SOURCE_ID:
                q.table("(SELECT CAST(sourceid AS INTEGER) AS record_number, contact_id FROM raw_contacts"
                        + " WHERE account_type = '" + SIM_ACCOUNT_TYPE + "' AND deleted = 0)")
                        .where("contact_id = ?", uri.getLastPathSegment());
                break;
            case ICC_PHONEBOOK:
                q.table("(SELECT name, number, record_number AS _id, record_number, number1, emails, number2"
                        + " FROM sim_phonebook)");
                q.defaultSort = "record_number";
                break;
            case ICC_PHONEBOOK_ID:
                q.table("(SELECT name, number, record_number AS _id, record_number, number1, emails, number2"
                        + " FROM sim_phonebook)").where("record_number = ?", uri.getLastPathSegment());
                break;
            case STATUS_UPDATES:
                q.table("status_updates");
                break;
            case SIM_PHONES_FILTER: {
                List<Long> records = matchingSimRecords(db, uri.getLastPathSegment());
                q.table("(SELECT name, number, record_number, " + Phone.TYPE_MOBILE + " AS type FROM sim_phonebook"
                        + " WHERE record_number IN (" + placeholders(records.size()) + "))", idArgs(records));
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = q.run(db, projection, selection, selectionArgs, sortOrder, limit);
        c.setNotificationUri(getContext().getContentResolver(), rootOf(uri));
        return c;
    }

    /** Builder of "SELECT projection FROM table WHERE ... ORDER BY ... LIMIT ...", with bound arguments in order. */
    private static final class Query {
        String table;
        final ArrayList<String> tableArgs = new ArrayList<String>();
        final ArrayList<String> clauses = new ArrayList<String>();
        final ArrayList<String> whereArgs = new ArrayList<String>();
        String defaultSort;

        Query table(String t, String... args) {
            table = t;
            for (String a : args) {
                tableArgs.add(a);
            }
            return this;
        }

        Query where(String clause, String... args) {
            clauses.add(clause);
            for (String a : args) {
                whereArgs.add(a);
            }
            return this;
        }

        Cursor run(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder,
                String limit) {
            ArrayList<String> args = new ArrayList<String>(tableArgs);
            ArrayList<String> all = new ArrayList<String>(clauses);
            args.addAll(whereArgs);
            if (!TextUtils.isEmpty(selection)) {
                all.add(selection);
                if (selectionArgs != null) {
                    for (String a : selectionArgs) {
                        args.add(a);
                    }
                }
            }
            String where = all.isEmpty() ? null : "(" + TextUtils.join(") AND (", all) + ")";
            StringBuilder sql = new StringBuilder(selectStatement(projection, table, where,
                    TextUtils.isEmpty(sortOrder) ? defaultSort : sortOrder));
            if (!TextUtils.isEmpty(limit)) {
                sql.append(" LIMIT ?");
                args.add(String.valueOf(Integer.parseInt(limit)));
            }
            return db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
        }
    }

    private static Uri rootOf(Uri uri) {
        return Uri.parse("content://" + uri.getAuthority());
    }

    private static String nameFilter(String nameColumn, String phoneticColumn) {
        return "(" + nameColumn + " LIKE ? OR " + nameColumn + " LIKE ? OR " + phoneticColumn + " LIKE ? OR "
                + phoneticColumn + " LIKE ?)";
    }

    private static String[] nameArgs(String filter, int columns) {
        String[] args = new String[columns * 2];
        for (int i = 0; i < columns; i++) {
            args[i * 2] = filter + "%";
            args[i * 2 + 1] = "% " + filter + "%";
        }
        return args;
    }

    private static String[] concat(String[] a, String[] b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static String[] idArgs(Collection<Long> ids) {
        String[] args = new String[ids.size()];
        int i = 0;
        for (long id : ids) {
            args[i++] = String.valueOf(id);
        }
        return args;
    }

    /** The data kinds of contacts/allphone|allmail|allmessage and GGroupMemberList/phone|mail|message. */
    private static String kindClause(String kind, String alias) {
        String phone = alias + ".mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
        String mail = alias + ".mimetype = '" + Email.CONTENT_ITEM_TYPE + "'";
        if ("phone".equals(kind)) {
            return phone;
        } else if ("mail".equals(kind)) {
            return mail;
        } else if ("message".equals(kind)) {
            return "(" + phone + " OR " + mail + ")";
        }
        return "1";
    }

    /**
     * Groups merged by title (over accounts), with summ_count the number of member contacts having data of the
     * given kind; the favourites group's members are the starred contacts. Takes the favourite title as argument.
     */
    private static String groupsByTitle(String kindClause) {
        String kind = "1".equals(kindClause) ? "" : " AND EXISTS (SELECT 1 FROM data_m k JOIN raw_contacts kr ON kr._id = k.raw_contact_id"
                + " WHERE kr.contact_id = %s AND kr.deleted = 0 AND " + kindClause + ")";
        return "(SELECT MIN(g._id) AS _id, g.title AS title, MAX(g.group_visible) AS group_visible, 0 AS deleted,"
                + " MIN(g.system_id) AS system_id, MIN(g.account_name) AS account_name, MIN(g.account_type) AS account_type,"
                + " MIN(g.sourceid) AS sourceid, MIN(g.sortorder) AS sortorder, MAX(g.photo) AS photo, g.notes AS notes,"
                + " CASE WHEN g.title = ? THEN (SELECT COUNT(*) FROM contacts sc WHERE sc.starred = 1 AND sc._id NOT IN ("
                + MY_CARD + ")" + String.format(kind, "sc._id") + ")"
                + " ELSE (SELECT COUNT(DISTINCT r.contact_id) FROM data_m d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                + " JOIN groups gg ON gg._id = d.data1 WHERE d.mimetype = '" + MEMBERSHIP + "' AND gg.title = g.title"
                + " AND gg.deleted = 0 AND r.deleted = 0" + String.format(kind, "r.contact_id") + ") END AS summ_count"
                + " FROM groups g WHERE g.deleted = 0 GROUP BY g.title)";
    }

    /** Contacts of the group titled title: the starred ones for the favourites group. */
    private static void groupMembersClause(Query q, String title, String idColumn) {
        if (FAVORITE_GROUP.equals(title)) {
            q.where("starred = 1 AND " + idColumn + " NOT IN (" + MY_CARD + ")");
        } else {
            q.where(idColumn + " IN (SELECT r.contact_id FROM data_m d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                    + " JOIN groups g ON g._id = d.data1 WHERE d.mimetype = '" + MEMBERSHIP + "' AND g.title = ?"
                    + " AND g.deleted = 0 AND r.deleted = 0)", title);
        }
    }

    private static boolean hasRows(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private static long longFor(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    private static List<Long> ids(SQLiteDatabase db, String sql, String... args) {
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    ids.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    private static List<Long> ids(SQLiteDatabase db, String table, String selection, String[] args) {
        return ids(db, "SELECT _id FROM " + table + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection),
                args == null ? new String[0] : args);
    }

    /** contacts/lookup/KEY[/ID]: the id when it still carries the key, else the contact that carries the key. */
    private static long lookupContactId(SQLiteDatabase db, Uri uri) {
        List<String> segs = uri.getPathSegments();
        String key = segs.get(2);
        if (segs.size() > 3) {
            String id = segs.get(3);
            if (hasRows(db, "SELECT 1 FROM contacts WHERE _id = ? AND lookup = ?", id, key)) {
                return Long.parseLong(id);
            }
        }
        long id = longFor(db, "SELECT _id FROM contacts WHERE lookup = ?", key);
        if (id < 0) {
            for (String part : key.split("\\.")) {
                if (part.startsWith("r")) {
                    id = longFor(db, "SELECT contact_id FROM raw_contacts WHERE _id = ? AND deleted = 0", part.substring(1));
                    if (id >= 0) {
                        break;
                    }
                }
            }
        }
        return id;
    }

    /** Data ids of phone rows whose number matches, optionally of one contact. */
    private static List<Long> matchingPhones(SQLiteDatabase db, String number, String excludeContact) {
        ArrayList<Long> ids = new ArrayList<Long>();
        if (TextUtils.isEmpty(number)) {
            return ids;
        }
        Cursor c = db.rawQuery("SELECT d._id, d.data1, r.contact_id FROM data_m d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                + " WHERE d.mimetype = ? AND r.deleted = 0", new String[] { Phone.CONTENT_ITEM_TYPE });
        try {
            while (c.moveToNext()) {
                if (excludeContact != null && excludeContact.equals(c.getString(2))) {
                    continue;
                }
                if (c.getString(1) != null && PhoneNumberUtils.compare(number, c.getString(1))) {
                    ids.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    private static List<Long> matchingSimRecords(SQLiteDatabase db, String number) {
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor c = db.rawQuery("SELECT record_number, number, number1, number2 FROM sim_phonebook", null);
        try {
            while (c.moveToNext()) {
                for (int i = 1; i <= 3; i++) {
                    if (!TextUtils.isEmpty(c.getString(i)) && PhoneNumberUtils.compare(number, c.getString(i))) {
                        ids.add(c.getLong(0));
                        break;
                    }
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /**
     * Contacts to suggest joining with contactId: same name, a shared number or a shared email; leaving out the
     * contact itself, the owner's card and the pairs the user rejected. With a filter: contacts whose name matches it.
     */
    private static Set<Long> suggestions(SQLiteDatabase db, long contactId, String filter) {
        String id = String.valueOf(contactId);
        LinkedHashSet<Long> result = new LinkedHashSet<Long>();
        if (!TextUtils.isEmpty(filter)) {
            result.addAll(ids(db, "SELECT _id FROM contacts WHERE _id <> ? AND (display_name LIKE ? OR display_name LIKE ?)",
                    id, filter + "%", "% " + filter + "%"));
        } else {
            result.addAll(ids(db, "SELECT o._id FROM contacts o, contacts s WHERE s._id = ? AND o._id <> s._id"
                    + " AND s.display_name IS NOT NULL AND s.display_name <> '' AND LOWER(o.display_name) = LOWER(s.display_name)", id));
            Cursor c = db.rawQuery("SELECT d.data1 FROM data_m d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                    + " WHERE r.contact_id = ? AND r.deleted = 0 AND d.mimetype = ?", new String[] { id, Phone.CONTENT_ITEM_TYPE });
            try {
                while (c.moveToNext()) {
                    for (long dataId : matchingPhones(db, c.getString(0), id)) {
                        result.add(longFor(db, "SELECT r.contact_id FROM data_m d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                                + " WHERE d._id = ?", String.valueOf(dataId)));
                    }
                }
            } finally {
                c.close();
            }
            result.addAll(ids(db, "SELECT DISTINCT r2.contact_id FROM data_m d1 JOIN raw_contacts r1 ON r1._id = d1.raw_contact_id,"
                    + " data_m d2 JOIN raw_contacts r2 ON r2._id = d2.raw_contact_id WHERE r1.contact_id = ? AND r2.contact_id <> ?"
                    + " AND d1.mimetype = ? AND d2.mimetype = d1.mimetype AND r1.deleted = 0 AND r2.deleted = 0"
                    + " AND LOWER(d1.data1) = LOWER(d2.data1)", id, id, Email.CONTENT_ITEM_TYPE));
        }
        result.removeAll(ids(db, "SELECT target_id FROM suggest_exception WHERE source_id = ?"
                + " UNION SELECT source_id FROM suggest_exception WHERE target_id = ?", id, id));
        result.removeAll(ids(db, MY_CARD));
        result.remove(contactId);
        return result;
    }

    /**
     * Occurrences of the contacts' events (yearly dates of Event rows) between the parameters e_start and e_end,
     * as a table: _id, time, is_read, notify_location, raw_contact_id, contact_id, data1..3 and the contact's columns.
     */
    private static String eventInstances(SQLiteDatabase db, Uri uri) {
        long start = parseLong(uri.getQueryParameter("e_start"), 0);
        long end = parseLong(uri.getQueryParameter("e_end"), Long.MAX_VALUE);
        db.execSQL("CREATE TEMP TABLE IF NOT EXISTS event_instances (_id INTEGER, time INTEGER, is_read INTEGER,"
                + " notify_location INTEGER, raw_contact_id INTEGER, contact_id INTEGER, data1 TEXT, data2 TEXT, data3 TEXT)");
        db.execSQL("DELETE FROM event_instances");
        Cursor c = db.rawQuery("SELECT _id, raw_contact_id, contact_id, data1, data2, data3 FROM view_data WHERE mimetype = ?",
                new String[] { Event.CONTENT_ITEM_TYPE });
        try {
            while (c.moveToNext()) {
                int[] md = monthDay(c.getString(3));
                if (md == null) {
                    continue;
                }
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(start);
                int firstYear = cal.get(Calendar.YEAR);
                for (int year = firstYear; ; year++) {
                    cal.clear();
                    cal.set(year, md[0], md[1], 0, 0, 0);
                    long time = cal.getTimeInMillis();
                    if (time > end || year > firstYear + 100) {
                        break;
                    }
                    if (time >= start) {
                        ContentValues v = new ContentValues();
                        v.put("_id", c.getLong(0));
                        v.put("time", time);
                        v.put("is_read", 0);
                        v.put("notify_location", 1);
                        v.put("raw_contact_id", c.getLong(1));
                        v.put("contact_id", c.getLong(2));
                        v.put("data1", c.getString(3));
                        v.put("data2", vendorEventType(c.getString(4)));
                        v.put("data3", c.getString(5));
                        db.insert("event_instances", null, v);
                    }
                }
            }
        } finally {
            c.close();
        }
        return "(SELECT e.*, vc.display_name AS display_name, vc.photo_id AS photo_id, vc.lookup AS lookup,"
                + " vc.has_phone_number AS has_phone_number, vc.starred AS starred FROM event_instances e"
                + " JOIN view_contacts vc ON vc._id = e.contact_id)";
    }

    /** The vendor's event types (1 birthday, 2 anniversary, 3 other) of a platform Event.TYPE. */
    private static String vendorEventType(String type) {
        if (String.valueOf(Event.TYPE_BIRTHDAY).equals(type)) {
            return "1";
        }
        return String.valueOf(Event.TYPE_ANNIVERSARY).equals(type) ? "2" : "3";
    }

    /** Month (0-based) and day of an event date: yyyy-MM-dd, --MM-dd or yyyyMMdd. */
    private static int[] monthDay(String date) {
        if (date == null) {
            return null;
        }
        String d = date.trim();
        try {
            if (d.startsWith("--") && d.length() >= 7) {
                return new int[] { Integer.parseInt(d.substring(2, 4)) - 1, Integer.parseInt(d.substring(5, 7)) };
            } else if (d.length() >= 10 && d.charAt(4) == '-') {
                return new int[] { Integer.parseInt(d.substring(5, 7)) - 1, Integer.parseInt(d.substring(8, 10)) };
            } else if (d.length() == 8 && TextUtils.isDigitsOnly(d)) {
                return new int[] { Integer.parseInt(d.substring(4, 6)) - 1, Integer.parseInt(d.substring(6, 8)) };
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    private static long parseLong(String s, long dflt) {
        try {
            return s == null ? dflt : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ---------------------------------------------------------------- writes

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        Uri result;
        db.beginTransaction();
        try {
            result = insertInTransaction(db, uri, v);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return result;
    }

    private Uri insertInTransaction(SQLiteDatabase db, Uri uri, ContentValues v) {
        int match = sMatcher.match(uri);
        switch (match) {
            case RAW_CONTACTS:
                return ContentUris.withAppendedId(android.provider.ContactsContract.RawContacts.CONTENT_URI,
                        insertRawContact(db, v));
            case RAW_CONTACTS_MY_CARD: {
                long id = longFor(db, "SELECT _id FROM raw_contacts WHERE account_name = 'HTC' AND account_type = 'DeviceOnly'"
                        + " AND sourceid = 'HTC_01' AND deleted = 0");
                if (id < 0) {
                    v.put("account_name", "HTC");
                    v.put("account_type", "DeviceOnly");
                    v.put("sourceid", "HTC_01");
                    id = insertRawContact(db, v);
                }
                return ContentUris.withAppendedId(android.provider.ContactsContract.RawContacts.CONTENT_URI, id);
            }
            case RAW_CONTACTS_ID_DATA:
                v.put("raw_contact_id", Long.parseLong(uri.getPathSegments().get(1)));
                return ContentUris.withAppendedId(android.provider.ContactsContract.Data.CONTENT_URI, insertData(db, v));
            case DATA:
                return ContentUris.withAppendedId(android.provider.ContactsContract.Data.CONTENT_URI, insertData(db, v));
            case PHONES:
                v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
                return ContentUris.withAppendedId(android.provider.ContactsContract.Data.CONTENT_URI, insertData(db, v));
            case EMAILS:
                v.put("mimetype", Email.CONTENT_ITEM_TYPE);
                return ContentUris.withAppendedId(android.provider.ContactsContract.Data.CONTENT_URI, insertData(db, v));
            case GROUPS: {
                v.remove("summ_count");
                long id = db.insertOrThrow("groups", "title", v);
                ensureSettings(db, v.getAsString("account_name"), v.getAsString("account_type"));
                return ContentUris.withAppendedId(android.provider.ContactsContract.Groups.CONTENT_URI, id);
            }
            case AGG_EXCEPTIONS:
                setAggregationException(db, v);
                return uri;
            case SETTINGS: {
                String name = v.getAsString("account_name");
                String type = v.getAsString("account_type");
                db.delete("settings", "account_name IS ? AND account_type IS ?", new String[] { name, type });
                db.insertOrThrow("settings", null, v);
                return uri;
            }
            case IP_DIAL:
                return ContentUris.withAppendedId(uri, db.insertOrThrow("ip_dial", "number", v));
            case BLOCKED_NUMBER:
                return ContentUris.withAppendedId(uri, db.insertOrThrow("blocked_number", "number", v));
            case BLOCKED_SIM:
            case BLOCKED_SIM_ID: {
                if (match == BLOCKED_SIM_ID) {
                    v.put("contact_id", Long.parseLong(uri.getLastPathSegment()));
                }
                long id = db.insertWithOnConflict("blocked_sim", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/blocked_sim"), id);
            }
            case BLACKLIST_PASSWORD:
                db.delete("blacklist_password", null, null);
                return ContentUris.withAppendedId(uri, db.insertOrThrow("blacklist_password", null, v));
            case SUGGEST_EXCEPTION:
                return ContentUris.withAppendedId(uri, db.insertOrThrow("suggest_exception", null, v));
            case ICC_PHONEBOOK:
                return insertSimRecord(db, v);
            case STATUS_UPDATES:
                return insertStatusUpdate(db, v);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        int count;
        db.beginTransaction();
        try {
            count = updateInTransaction(db, uri, v, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private int updateInTransaction(SQLiteDatabase db, Uri uri, ContentValues v, String selection, String[] args) {
        int match = sMatcher.match(uri);
        switch (match) {
            case CONTACTS:
            case CONTACTS_UPDATE_FAVORITE:
                return updateContacts(db, ids(db, "view_contacts", selection, args), v);
            case CONTACTS_ID:
                return updateContacts(db, ids(db, "view_contacts", and("_id = ?", selection),
                        withId(Long.parseLong(uri.getLastPathSegment()), args)), v);
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                return updateContacts(db, ids(db, "view_contacts", and("_id = ?", selection),
                        withId(lookupContactId(db, uri), args)), v);
            case CONTACTS_INFO: {
                long id = Long.parseLong(uri.getLastPathSegment());
                ContentValues cv = new ContentValues();
                for (String key : new String[] { "display_name", "name_raw_contact_id", "photo_id" }) {
                    if (v.containsKey(key)) {
                        cv.put(key, v.getAsString(key));
                    }
                }
                if (v.containsKey("display_name")) {
                    cv.put("custom_name", 1);
                }
                if (cv.size() == 0) {
                    return 0;
                }
                int n = db.update("contacts", cv, "_id = ?", new String[] { String.valueOf(id) });
                aggregate(db, id);
                return n;
            }
            case RAW_CONTACTS:
            case RAW_CONTACTS_RAW:
                return updateRawContacts(db, ids(db, "raw_contacts", selection, args), v);
            case RAW_CONTACTS_ID:
                return updateRawContacts(db, ids(db, "raw_contacts", and("_id = ?", selection),
                        withId(Long.parseLong(uri.getLastPathSegment()), args)), v);
            case DATA:
            case PHONES:
            case EMAILS:
            case POSTALS:
                return updateData(db, ids(db, "view_data", and(dataKind(match), selection), args), v);
            case DATA_ID:
            case PHONES_ID:
            case EMAILS_ID:
            case POSTALS_ID:
                return updateData(db, ids(db, "view_data", and("_id = ?", selection),
                        withId(Long.parseLong(uri.getLastPathSegment()), args)), v);
            case GROUPS:
            case GROUPS_RAW:
                v.remove("summ_count");
                return updateGroups(db, ids(db, "groups", selection, args), v);
            case GROUPS_ID:
                v.remove("summ_count");
                return updateGroups(db, ids(db, "groups", and("_id = ?", selection),
                        withId(Long.parseLong(uri.getLastPathSegment()), args)), v);
            case GROUPS_FAVORITE_PHOTO: {
                ContentValues cv = new ContentValues();
                cv.put("photo", v.getAsByteArray("photo"));
                return db.update("groups", cv, and("title = ?", selection), concat(new String[] { FAVORITE_GROUP },
                        args == null ? new String[0] : args));
            }
            case AGG_EXCEPTIONS:
            case AGG_EXCEPTIONS_MANUAL:
                setAggregationException(db, v);
                return 1;
            case SETTINGS:
                return db.update("settings", v, selection, args);
            case IP_DIAL:
                return db.update("ip_dial", v, selection, args);
            case BLOCKED_NUMBER:
                return db.update("blocked_number", v, selection, args);
            case BLACKLIST_PASSWORD:
                return db.update("blacklist_password", v, selection, args);
            case SUGGEST_EXCEPTION:
                return db.update("suggest_exception", v, selection, args);
            case ICC_PHONEBOOK_ID:
                return updateSimRecord(db, Long.parseLong(uri.getLastPathSegment()), v);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = deleteInTransaction(db, uri, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private int deleteInTransaction(SQLiteDatabase db, Uri uri, String selection, String[] args) {
        int match = sMatcher.match(uri);
        switch (match) {
            case CONTACTS:
                return deleteContacts(db, ids(db, "view_contacts", selection, args));
            case CONTACTS_ID:
                return deleteContacts(db, ids(db, "view_contacts", and("_id = ?", selection),
                        withId(Long.parseLong(uri.getLastPathSegment()), args)));
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                return deleteContacts(db, ids(db, "view_contacts", and("_id = ?", selection),
                        withId(lookupContactId(db, uri), args)));
            case RAW_CONTACTS:
            case RAW_CONTACTS_RAW:
                return deleteRawContacts(db, ids(db, "raw_contacts", selection, args));
            case RAW_CONTACTS_ID:
                return deleteRawContacts(db, ids(db, "raw_contacts", and("_id = ?", selection),
                        withId(Long.parseLong(uri.getLastPathSegment()), args)));
            case DATA:
            case PHONES:
            case EMAILS:
            case POSTALS:
                return deleteData(db, ids(db, "view_data", and(dataKind(match), selection), args));
            case DATA_ID:
            case PHONES_ID:
            case EMAILS_ID:
            case POSTALS_ID:
                return deleteData(db, ids(db, "view_data", and("_id = ?", selection),
                        withId(Long.parseLong(uri.getLastPathSegment()), args)));
            case GROUPS:
            case GROUPS_RAW:
            case GROUPS_WITH_FAVORITE:
                return deleteGroups(db, ids(db, "groups", selection, args));
            case GROUPS_ID:
                return deleteGroups(db, ids(db, "groups", and("_id = ?", selection),
                        withId(Long.parseLong(uri.getLastPathSegment()), args)));
            case GROUPS_DELETE: {
                // The group as the lists show it: this row and the unsynced rows of the same title.
                String id = uri.getLastPathSegment();
                return deleteGroups(db, ids(db, "SELECT _id FROM groups WHERE _id = ? OR (sourceid IS NULL AND title ="
                        + " (SELECT title FROM groups WHERE _id = ?))", id, id));
            }
            case GROUP_MEMBERS: {
                List<Long> data = ids(db, "SELECT d._id FROM data_m d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                        + " WHERE r.contact_id = ? AND d.mimetype = ?", uri.getLastPathSegment(), MEMBERSHIP);
                return deleteData(db, data);
            }
            case AGG_EXCEPTIONS:
                return db.delete("agg_exceptions", selection, args);
            case SETTINGS:
                return db.delete("settings", selection, args);
            case IP_DIAL:
                return db.delete("ip_dial", selection, args);
            case BLOCKED_NUMBER:
                return db.delete("blocked_number", selection, args);
            case BLOCKED_NUMBER_ID:
                return db.delete("blocked_number", and("_id = ?", selection),
                        withId(Long.parseLong(uri.getLastPathSegment()), args));
            case BLOCKED_SIM:
                return db.delete("blocked_sim", selection, args);
            case BLOCKED_SIM_ID:
                return db.delete("blocked_sim", and("contact_id = ?", selection),
                        withId(Long.parseLong(uri.getLastPathSegment()), args));
            case BLACKLIST_PASSWORD:
                return db.delete("blacklist_password", selection, args);
            case SUGGEST_EXCEPTION:
                return db.delete("suggest_exception", selection, args);
            case ICC_PHONEBOOK_ID:
                return deleteSimRecord(db, Long.parseLong(uri.getLastPathSegment()));
            case ICC_PHONEBOOK: {
                int n = 0;
                for (long record : ids(db, "SELECT record_number FROM sim_phonebook"
                        + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection), args == null ? new String[0] : args)) {
                    n += deleteSimRecord(db, record);
                }
                return n;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        if (LegacyApiSupport.handles(uri)) {
            return mLegacy.getType(uri);
        }
        switch (sMatcher.match(uri)) {
            case CONTACTS:
            case CONTACTS_SIMPLE:
            case CONTACTS_FILTER:
            case CONTACTS_STREQUENT:
            case CONTACTS_STREQUENT_FILTER:
                return android.provider.ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                return android.provider.ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS:
                return android.provider.ContactsContract.RawContacts.CONTENT_TYPE;
            case RAW_CONTACTS_ID:
                return android.provider.ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
            case DATA:
                return android.provider.ContactsContract.Data.CONTENT_TYPE;
            case DATA_ID: {
                SQLiteDatabase db = mHelper.getReadableDatabase();
                Cursor c = db.rawQuery("SELECT mimetype FROM data_m WHERE _id = ?", new String[] { uri.getLastPathSegment() });
                try {
                    return c.moveToFirst() ? c.getString(0) : null;
                } finally {
                    c.close();
                }
            }
            case PHONES:
                return Phone.CONTENT_TYPE;
            case PHONES_ID:
                return Phone.CONTENT_ITEM_TYPE;
            case EMAILS:
                return Email.CONTENT_TYPE;
            case EMAILS_ID:
                return Email.CONTENT_ITEM_TYPE;
            case POSTALS:
                return StructuredPostal.CONTENT_TYPE;
            case POSTALS_ID:
                return StructuredPostal.CONTENT_ITEM_TYPE;
            case GROUPS:
                return android.provider.ContactsContract.Groups.CONTENT_TYPE;
            case GROUPS_ID:
                return android.provider.ContactsContract.Groups.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    /**
     * Notifies the authority's root, as the phone's provider does; the contacts authority's too (SIM records are
     * contacts), and raw_contacts, whose observers a host that matches by path alone would not reach otherwise.
     */
    private void notifyChange(Uri uri) {
        notifyObservers(rootOf(uri));
        if (!AUTHORITY.equals(uri.getAuthority())) {
            notifyObservers(android.provider.ContactsContract.AUTHORITY_URI);
        }
        notifyObservers(android.provider.ContactsContract.RawContacts.CONTENT_URI);
    }

    private static String dataKind(int match) {
        switch (match) {
            case PHONES:
                return "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
            case EMAILS:
                return "mimetype = '" + Email.CONTENT_ITEM_TYPE + "'";
            case POSTALS:
                return "mimetype = '" + StructuredPostal.CONTENT_ITEM_TYPE + "'";
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- raw contacts, data, aggregation

    private long insertRawContact(SQLiteDatabase db, ContentValues v) {
        ContentValues raw = new ContentValues();
        for (String key : new String[] { "account_name", "account_type", "sourceid", "version", "dirty", "deleted",
                "aggregation_mode", "custom_ringtone", "send_to_voicemail", "times_contacted", "last_time_contacted",
                "starred", "name_verified", "sync1", "sync2", "sync3", "sync4" }) {
            if (v.containsKey(key)) {
                raw.put(key, v.getAsString(key));
            }
        }
        // An account name without a type, or a type without a name, is stored as given. The
        // platform's provider throws IllegalArgumentException unless both or neither are set.
        long rawId = db.insertOrThrow("raw_contacts", "account_name", raw);
        ContentValues contact = new ContentValues();
        contact.put("name_raw_contact_id", rawId);
        // Each new raw contact gets a contact of its own. Unlike the platform's provider in its
        // default aggregation mode, this stub never joins raw contacts by matching names, numbers
        // or emails. Raw contacts share a contact here only through a keep-together aggregation
        // exception, and aggregation_mode is stored but never read.
        long contactId = db.insertOrThrow("contacts", null, contact);
        ContentValues link = new ContentValues();
        link.put("contact_id", contactId);
        db.update("raw_contacts", link, "_id = ?", new String[] { String.valueOf(rawId) });
        ensureSettings(db, raw.getAsString("account_name"), raw.getAsString("account_type"));
        aggregate(db, contactId);
        return rawId;
    }

    /** Every account the provider holds data of has a settings row; its contacts start visible. */
    private static void ensureSettings(SQLiteDatabase db, String name, String type) {
        if (name == null && type == null) {
            return;
        }
        if (!hasRows(db, "SELECT 1 FROM settings WHERE account_name IS ? AND account_type IS ?", name, type)) {
            ContentValues s = new ContentValues();
            s.put("account_name", name);
            s.put("account_type", type);
            db.insert("settings", null, s);
        }
    }

    private long insertData(SQLiteDatabase db, ContentValues v) {
        if (!v.containsKey("raw_contact_id") || !v.containsKey("mimetype")) {
            throw new IllegalArgumentException("raw_contact_id and mimetype are required");
        }
        String mimetype = v.getAsString("mimetype");
        if (MEMBERSHIP.equals(mimetype) && v.containsKey("group_sourceid")) {
            long groupId = longFor(db, "SELECT g._id FROM groups g, raw_contacts r WHERE r._id = ? AND g.sourceid = ?"
                    + " AND g.account_name IS r.account_name AND g.account_type IS r.account_type",
                    v.getAsString("raw_contact_id"), v.getAsString("group_sourceid"));
            if (groupId >= 0) {
                v.put("data1", groupId);
            }
        }
        v.remove("group_sourceid");
        if (Integer.valueOf(1).equals(v.getAsInteger("is_super_primary"))) {
            v.put("is_primary", 1);
        }
        // Rows are stored as given, unlike the platform's provider. A structured name's display
        // name is not split into its parts, and data1 is not built from the parts. A phone row's
        // normalized number (data4) is not filled, so PHONE_LOOKUP hands back as normalized_number
        // only what the caller wrote there.
        long id = insertDataRow(db, v);
        afterDataChange(db, id, v);
        return id;
    }

    /** Data rows keep their MIME type as a mimetypes row id. */
    private static long insertDataRow(SQLiteDatabase db, ContentValues v) {
        ContentValues row = new ContentValues(v);
        row.remove("mimetype");
        row.put("mimetype_id", mimetypeId(db, v.getAsString("mimetype")));
        return db.insertOrThrow("data", null, row);
    }

    private static long mimetypeId(SQLiteDatabase db, String mimetype) {
        long id = longFor(db, "SELECT _id FROM mimetypes WHERE mimetype = ?", mimetype);
        if (id < 0) {
            ContentValues m = new ContentValues();
            m.put("mimetype", mimetype);
            id = db.insertOrThrow("mimetypes", null, m);
        }
        return id;
    }

    private int updateData(SQLiteDatabase db, List<Long> ids, ContentValues v) {
        v.remove("_id");
        v.remove("group_sourceid");
        if (Integer.valueOf(1).equals(v.getAsInteger("is_super_primary"))) {
            v.put("is_primary", 1);
        }
        ContentValues dataValues = new ContentValues();
        for (String key : v.keySet()) {
            if (key.equals("mimetype")) {
                dataValues.put("mimetype_id", mimetypeId(db, v.getAsString(key)));
            } else if (key.startsWith("data") || key.startsWith("is_") || key.equals("raw_contact_id")) {
                Object o = v.get(key);
                if (o instanceof byte[]) {
                    dataValues.put(key, (byte[]) o);
                } else {
                    dataValues.put(key, v.getAsString(key));
                }
            }
        }
        Set<Long> contacts = new LinkedHashSet<Long>();
        for (long id : ids) {
            contacts.add(contactOfData(db, id));
            if (dataValues.size() > 0) {
                db.update("data", dataValues, "_id = ?", new String[] { String.valueOf(id) });
            }
            afterDataChange(db, id, v);
            contacts.add(contactOfData(db, id));
        }
        for (long c : contacts) {
            aggregate(db, c);
        }
        return ids.size();
    }

    private int deleteData(SQLiteDatabase db, List<Long> ids) {
        Set<Long> contacts = new LinkedHashSet<Long>();
        for (long id : ids) {
            contacts.add(contactOfData(db, id));
            db.delete("data", "_id = ?", new String[] { String.valueOf(id) });
        }
        for (long c : contacts) {
            aggregate(db, c);
        }
        return ids.size();
    }

    /** A super-primary row is the only one of its kind in its contact; a primary one the only one in its raw contact. */
    private void afterDataChange(SQLiteDatabase db, long dataId, ContentValues v) {
        Cursor c = db.rawQuery("SELECT d.raw_contact_id, d.mimetype, r.contact_id, d.mimetype_id FROM data_m d JOIN raw_contacts r"
                + " ON r._id = d.raw_contact_id WHERE d._id = ?", new String[] { String.valueOf(dataId) });
        try {
            if (!c.moveToFirst()) {
                return;
            }
            String id = String.valueOf(dataId);
            if (Integer.valueOf(1).equals(v.getAsInteger("is_super_primary"))) {
                db.execSQL("UPDATE data SET is_super_primary = 0 WHERE _id <> ? AND mimetype_id = ? AND raw_contact_id IN"
                        + " (SELECT _id FROM raw_contacts WHERE contact_id = ?)", new Object[] { id, c.getLong(3), c.getLong(2) });
            }
            if (Integer.valueOf(1).equals(v.getAsInteger("is_primary"))) {
                db.execSQL("UPDATE data SET is_primary = 0 WHERE _id <> ? AND mimetype_id = ? AND raw_contact_id = ?",
                        new Object[] { id, c.getLong(3), c.getLong(0) });
            }
            aggregate(db, c.getLong(2));
        } finally {
            c.close();
        }
    }

    private static long contactOfData(SQLiteDatabase db, long dataId) {
        return longFor(db, "SELECT r.contact_id FROM data_m d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE d._id = ?",
                String.valueOf(dataId));
    }

    private int updateRawContacts(SQLiteDatabase db, List<Long> ids, ContentValues v) {
        ContentValues raw = new ContentValues();
        for (String key : new String[] { "account_name", "account_type", "sourceid", "version", "dirty", "deleted",
                "aggregation_mode", "custom_ringtone", "send_to_voicemail", "times_contacted", "last_time_contacted",
                "starred", "name_verified", "sync1", "sync2", "sync3", "sync4" }) {
            if (v.containsKey(key)) {
                raw.put(key, v.getAsString(key));
            }
        }
        if (raw.size() == 0) {
            return ids.size();
        }
        if (Integer.valueOf(1).equals(raw.getAsInteger("deleted"))) {
            return deleteRawContacts(db, ids);
        }
        Set<Long> contacts = new LinkedHashSet<Long>();
        for (long id : ids) {
            // This stub never sets dirty or raises version when a raw contact or its data changes,
            // and it ignores caller_is_syncadapter. The platform's provider raises the version on
            // each change and marks the raw contact dirty unless the caller is a sync adapter.
            db.update("raw_contacts", raw, "_id = ?", new String[] { String.valueOf(id) });
            contacts.add(longFor(db, "SELECT contact_id FROM raw_contacts WHERE _id = ?", String.valueOf(id)));
        }
        for (long c : contacts) {
            aggregate(db, c);
        }
        return ids.size();
    }

    /**
     * Raw contacts are removed at once, whoever asks. For a raw contact of an account, the
     * platform's provider only sets deleted = 1 and takes it out of its contact. It leaves the row
     * for the sync adapter to remove with caller_is_syncadapter.
     */
    private int deleteRawContacts(SQLiteDatabase db, List<Long> ids) {
        Set<Long> contacts = new LinkedHashSet<Long>();
        for (long id : ids) {
            String sid = String.valueOf(id);
            contacts.add(longFor(db, "SELECT contact_id FROM raw_contacts WHERE _id = ?", sid));
            db.delete("sim_phonebook", "record_number IN (SELECT CAST(sourceid AS INTEGER) FROM raw_contacts WHERE _id = ?"
                    + " AND account_type = ?)", new String[] { sid, SIM_ACCOUNT_TYPE });
            // Only the data rows go; their rows in status_updates stay. The platform's provider
            // removes a raw contact's status updates together with it.
            db.delete("data", "raw_contact_id = ?", new String[] { sid });
            db.delete("agg_exceptions", "raw_contact_id1 = ? OR raw_contact_id2 = ?", new String[] { sid, sid });
            db.delete("raw_contacts", "_id = ?", new String[] { sid });
        }
        for (long c : contacts) {
            aggregate(db, c);
        }
        return ids.size();
    }

    /** Contact-level values go to the contact and its raw contacts. */
    private int updateContacts(SQLiteDatabase db, List<Long> ids, ContentValues v) {
        ContentValues raw = new ContentValues();
        for (String key : new String[] { "starred", "send_to_voicemail", "custom_ringtone", "times_contacted",
                "last_time_contacted" }) {
            if (v.containsKey(key)) {
                raw.put(key, v.getAsString(key));
            }
        }
        ContentValues contact = new ContentValues();
        if (v.containsKey("default_action")) {
            contact.put("default_action", v.getAsString("default_action"));
        }
        for (long id : ids) {
            String sid = String.valueOf(id);
            if (raw.size() > 0) {
                db.update("raw_contacts", raw, "contact_id = ?", new String[] { sid });
            }
            if (contact.size() > 0) {
                db.update("contacts", contact, "_id = ?", new String[] { sid });
            }
            aggregate(db, id);
        }
        return ids.size();
    }

    private int deleteContacts(SQLiteDatabase db, List<Long> ids) {
        for (long id : ids) {
            String sid = String.valueOf(id);
            deleteRawContacts(db, ids(db, "SELECT _id FROM raw_contacts WHERE contact_id = ?", sid));
            db.delete("contacts", "_id = ?", new String[] { sid });
            db.delete("blocked_sim", "contact_id = ?", new String[] { sid });
        }
        return ids.size();
    }

    private int updateGroups(SQLiteDatabase db, List<Long> ids, ContentValues v) {
        if (Integer.valueOf(1).equals(v.getAsInteger("deleted"))) {
            return deleteGroups(db, ids);
        }
        for (long id : ids) {
            db.update("groups", v, "_id = ?", new String[] { String.valueOf(id) });
        }
        return ids.size();
    }

    /**
     * Groups are removed at once, with their membership rows. When the caller is not a sync
     * adapter, the platform's provider only sets the group's deleted flag and leaves the row for
     * the sync adapter to remove.
     */
    private int deleteGroups(SQLiteDatabase db, List<Long> ids) {
        for (long id : ids) {
            deleteData(db, ids(db, "SELECT _id FROM data_m WHERE mimetype = ? AND data1 = ?", MEMBERSHIP, String.valueOf(id)));
            db.delete("groups", "_id = ?", new String[] { String.valueOf(id) });
        }
        return ids.size();
    }

    /** Keep together joins the two raw contacts' contacts; keep separate takes the second out; automatic forgets the rule. */
    private void setAggregationException(SQLiteDatabase db, ContentValues v) {
        int type = v.getAsInteger("type");
        long raw1 = v.getAsLong("raw_contact_id1");
        long raw2 = v.getAsLong("raw_contact_id2");
        String r1 = String.valueOf(raw1);
        String r2 = String.valueOf(raw2);
        db.delete("agg_exceptions", "(raw_contact_id1 = ? AND raw_contact_id2 = ?) OR (raw_contact_id1 = ? AND raw_contact_id2 = ?)",
                new String[] { r1, r2, r2, r1 });
        // Unlike the platform's provider, which reaggregates both raw contacts by its matching
        // rules, TYPE_AUTOMATIC here only forgets the rule. The raw contacts stay in the contacts
        // they are already in.
        if (type == android.provider.ContactsContract.AggregationExceptions.TYPE_AUTOMATIC) {
            return;
        }
        ContentValues row = new ContentValues();
        row.put("type", type);
        row.put("raw_contact_id1", raw1);
        row.put("raw_contact_id2", raw2);
        db.insert("agg_exceptions", null, row);
        long c1 = longFor(db, "SELECT contact_id FROM raw_contacts WHERE _id = ?", r1);
        long c2 = longFor(db, "SELECT contact_id FROM raw_contacts WHERE _id = ?", r2);
        if (c1 < 0 || c2 < 0) {
            return;
        }
        if (type == android.provider.ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER && c1 != c2) {
            ContentValues move = new ContentValues();
            move.put("contact_id", c1);
            db.update("raw_contacts", move, "contact_id = ?", new String[] { String.valueOf(c2) });
            long starred = longFor(db, "SELECT starred FROM contacts WHERE _id = ?", String.valueOf(c2));
            if (starred == 1) {
                db.execSQL("UPDATE raw_contacts SET starred = 1 WHERE contact_id = ?", new Object[] { c1 });
            }
            db.execSQL("UPDATE blocked_sim SET contact_id = ? WHERE contact_id = ?", new Object[] { c1, c2 });
            db.delete("contacts", "_id = ?", new String[] { String.valueOf(c2) });
            aggregate(db, c1);
        } else if (type == android.provider.ContactsContract.AggregationExceptions.TYPE_KEEP_SEPARATE && c1 == c2) {
            ContentValues contact = new ContentValues();
            contact.put("name_raw_contact_id", raw2);
            long newContact = db.insertOrThrow("contacts", null, contact);
            ContentValues move = new ContentValues();
            move.put("contact_id", newContact);
            db.update("raw_contacts", move, "_id = ?", new String[] { r2 });
            aggregate(db, c1);
            aggregate(db, newContact);
        }
    }

    /**
     * Recomputes a contact from its raw contacts: each raw contact's name; the contact's name (its chosen name
     * raw contact, else a verified one, else the first named), starred, send_to_voicemail (all raw contacts),
     * ringtone, counters, has_phone_number, photo (the chosen photo row while it exists) and lookup key.
     * A contact without raw contacts is removed.
     */
    private void aggregate(SQLiteDatabase db, long contactId) {
        if (contactId < 0) {
            return;
        }
        String cid = String.valueOf(contactId);
        List<Long> raws = ids(db, "SELECT _id FROM raw_contacts WHERE contact_id = ? AND deleted = 0 ORDER BY _id", cid);
        if (raws.isEmpty()) {
            db.delete("contacts", "_id = ?", new String[] { cid });
            db.delete("blocked_sim", "contact_id = ?", new String[] { cid });
            return;
        }
        long nameRaw = -1;
        long verified = -1;
        long firstNamed = -1;
        long chosen = longFor(db, "SELECT name_raw_contact_id FROM contacts WHERE _id = ?", cid);
        StringBuilder lookup = new StringBuilder();
        for (long raw : raws) {
            String[] name = rawName(db, raw);
            ContentValues rv = new ContentValues();
            rv.put("display_name", name[0]);
            rv.put("phonetic_name", name[1]);
            rv.put("sort_key", TextUtils.isEmpty(name[1]) ? name[0] : name[1]);
            db.update("raw_contacts", rv, "_id = ?", new String[] { String.valueOf(raw) });
            if (raw == chosen) {
                nameRaw = raw;
            }
            if (verified < 0 && longFor(db, "SELECT name_verified FROM raw_contacts WHERE _id = ?", String.valueOf(raw)) == 1) {
                verified = raw;
            }
            if (firstNamed < 0 && !TextUtils.isEmpty(name[0])) {
                firstNamed = raw;
            }
            if (lookup.length() > 0) {
                lookup.append('.');
            }
            // Lookup keys here list the contact's raw contact ids, for example r3.r7, and
            // lookupContactId falls back on those ids. The platform's provider builds its keys
            // differently, from accounts, source ids and names, so a key taken from a device does
            // not resolve here.
            lookup.append('r').append(raw);
        }
        if (nameRaw < 0) {
            nameRaw = verified >= 0 ? verified : (firstNamed >= 0 ? firstNamed : raws.get(0));
        }
        ContentValues cv = new ContentValues();
        cv.put("name_raw_contact_id", nameRaw);
        if (longFor(db, "SELECT custom_name FROM contacts WHERE _id = ?", cid) != 1) {
            Cursor n = db.rawQuery("SELECT display_name, phonetic_name, sort_key FROM raw_contacts WHERE _id = ?",
                    new String[] { String.valueOf(nameRaw) });
            try {
                if (n.moveToFirst()) {
                    cv.put("display_name", n.getString(0));
                    cv.put("phonetic_name", n.getString(1));
                    cv.put("sort_key", n.getString(2));
                }
            } finally {
                n.close();
            }
        } else {
            cv.put("sort_key", DatabaseUtils.stringForQuery(db,
                    "SELECT IFNULL(phonetic_name, display_name) FROM contacts WHERE _id = ?", new String[] { cid }));
        }
        Cursor a = db.rawQuery("SELECT MAX(starred), MIN(send_to_voicemail), MAX(custom_ringtone), MAX(times_contacted),"
                + " MAX(last_time_contacted) FROM raw_contacts WHERE contact_id = ? AND deleted = 0", new String[] { cid });
        try {
            a.moveToFirst();
            cv.put("starred", a.getInt(0));
            cv.put("send_to_voicemail", a.getInt(1));
            cv.put("custom_ringtone", a.getString(2));
            cv.put("times_contacted", a.getInt(3));
            if (a.isNull(4)) {
                cv.putNull("last_time_contacted");
            } else {
                cv.put("last_time_contacted", a.getLong(4));
            }
        } finally {
            a.close();
        }
        String rawIn = "SELECT _id FROM raw_contacts WHERE contact_id = ? AND deleted = 0";
        cv.put("has_phone_number", hasRows(db, "SELECT 1 FROM data_m WHERE mimetype = ? AND raw_contact_id IN (" + rawIn + ")",
                Phone.CONTENT_ITEM_TYPE, cid) ? 1 : 0);
        long photo = longFor(db, "SELECT photo_id FROM contacts WHERE _id = ?", cid);
        if (photo <= 0 || !hasRows(db, "SELECT 1 FROM data_m WHERE _id = ? AND mimetype = ? AND data15 IS NOT NULL"
                + " AND raw_contact_id IN (" + rawIn + ")", String.valueOf(photo), Photo.CONTENT_ITEM_TYPE, cid)) {
            photo = longFor(db, "SELECT _id FROM data_m WHERE mimetype = ? AND data15 IS NOT NULL AND raw_contact_id IN ("
                    + rawIn + ") ORDER BY is_super_primary DESC, is_primary DESC, _id", Photo.CONTENT_ITEM_TYPE, cid);
        }
        if (photo > 0) {
            cv.put("photo_id", photo);
        } else {
            cv.putNull("photo_id");
        }
        long status = longFor(db, "SELECT s.presence_data_id FROM status_updates s JOIN data d ON d._id = s.presence_data_id"
                + " WHERE d.raw_contact_id IN (" + rawIn + ") ORDER BY s.status_ts DESC, s.presence_data_id DESC", cid);
        if (status > 0) {
            cv.put("status_update_id", status);
        } else {
            cv.putNull("status_update_id");
        }
        cv.put("lookup", lookup.toString());
        db.update("contacts", cv, "_id = ?", new String[] { cid });
    }

    /** A data row's status: one per row, a new one replaces it. Its contact's status_update_id names its latest status. */
    private Uri insertStatusUpdate(SQLiteDatabase db, ContentValues v) {
        Long dataId = v.getAsLong("presence_data_id");
        // Only presence_data_id locates the data row here. The platform's provider also accepts an
        // IM protocol and handle in its place and finds the matching IM row itself.
        if (dataId == null) {
            throw new IllegalArgumentException("presence_data_id is required");
        }
        ContentValues row = new ContentValues();
        row.put("presence_data_id", dataId);
        // Only these status columns are kept, so a presence value given with the status is
        // dropped. The platform's provider stores it and reports it as the data row's and the
        // contact's presence.
        for (String key : new String[] { "status", "status_ts", "status_res_package", "status_label", "status_icon" }) {
            if (v.containsKey(key)) {
                row.put(key, v.getAsString(key));
            }
        }
        if (row.get("status_ts") == null) {
            row.put("status_ts", System.currentTimeMillis());
        }
        db.insertWithOnConflict("status_updates", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        aggregate(db, contactOfData(db, dataId));
        return ContentUris.withAppendedId(android.provider.ContactsContract.StatusUpdates.CONTENT_URI, dataId);
    }

    /** A raw contact's display name (structured name, else company, else number, else email) and phonetic name. */
    private static String[] rawName(SQLiteDatabase db, long rawId) {
        String id = String.valueOf(rawId);
        String display = null;
        String phonetic = null;
        Cursor c = db.rawQuery("SELECT data1, data2, data3, data4, data5, data6, data7, data8, data9 FROM data_m"
                + " WHERE raw_contact_id = ? AND mimetype = ? ORDER BY is_primary DESC, _id LIMIT 1",
                new String[] { id, StructuredName.CONTENT_ITEM_TYPE });
        try {
            if (c.moveToFirst()) {
                display = c.getString(0);
                if (TextUtils.isEmpty(display)) {
                    display = joinNonEmpty(" ", c.getString(3), c.getString(1), c.getString(4), c.getString(2), c.getString(5));
                }
                phonetic = joinNonEmpty(" ", c.getString(8), c.getString(6), c.getString(7));
            }
        } finally {
            c.close();
        }
        String[] fallbacks = { Organization.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE };
        for (int i = 0; TextUtils.isEmpty(display) && i < fallbacks.length; i++) {
            Cursor f = db.rawQuery("SELECT data1 FROM data_m WHERE raw_contact_id = ? AND mimetype = ? AND data1 IS NOT NULL"
                    + " AND data1 <> '' ORDER BY is_primary DESC, _id LIMIT 1", new String[] { id, fallbacks[i] });
            try {
                if (f.moveToFirst()) {
                    display = f.getString(0);
                }
            } finally {
                f.close();
            }
        }
        return new String[] { TextUtils.isEmpty(display) ? null : display, TextUtils.isEmpty(phonetic) ? null : phonetic };
    }

    private static String joinNonEmpty(String sep, String... parts) {
        StringBuilder b = new StringBuilder();
        for (String p : parts) {
            if (!TextUtils.isEmpty(p)) {
                if (b.length() > 0) {
                    b.append(sep);
                }
                b.append(p);
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- SIM phonebook

    /** A new ADN record in the first free slot, mirrored as a contact of the SIM account. */
    private Uri insertSimRecord(SQLiteDatabase db, ContentValues v) {
        String name = v.getAsString("name");
        String number = v.getAsString("number");
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(number)) {
            return ADN_ERROR_URI;
        }
        long record = -1;
        for (long r = 1; r <= SIM_CAPACITY; r++) {
            if (!hasRows(db, "SELECT 1 FROM sim_phonebook WHERE record_number = ?", String.valueOf(r))) {
                record = r;
                break;
            }
        }
        if (record < 0) {
            return ADN_FULL_URI;
        }
        ContentValues row = simValues(v);
        row.put("record_number", record);
        db.insertOrThrow("sim_phonebook", null, row);
        ContentValues raw = new ContentValues();
        raw.put("account_name", SIM_ACCOUNT_NAME);
        raw.put("account_type", SIM_ACCOUNT_TYPE);
        raw.put("sourceid", String.valueOf(record));
        long rawId = insertRawContact(db, raw);
        writeSimData(db, rawId, row);
        return ContentUris.withAppendedId(com.android.internal.telephony.IccContract.IccPhonebook.CONTENT_URI, record);
    }

    private int updateSimRecord(SQLiteDatabase db, long record, ContentValues v) {
        String rec = String.valueOf(record);
        ContentValues row = simValues(v);
        if (db.update("sim_phonebook", row, "record_number = ?", new String[] { rec }) == 0) {
            return 0;
        }
        Cursor c = db.rawQuery("SELECT name, number, number1, number2, emails FROM sim_phonebook WHERE record_number = ?",
                new String[] { rec });
        ContentValues all = new ContentValues();
        try {
            c.moveToFirst();
            all.put("name", c.getString(0));
            all.put("number", c.getString(1));
            all.put("number1", c.getString(2));
            all.put("number2", c.getString(3));
            all.put("emails", c.getString(4));
        } finally {
            c.close();
        }
        for (long rawId : ids(db, "SELECT _id FROM raw_contacts WHERE account_type = ? AND sourceid = ?", SIM_ACCOUNT_TYPE, rec)) {
            db.delete("data", "raw_contact_id = ? AND mimetype_id IN (SELECT _id FROM mimetypes WHERE mimetype IN (?, ?, ?))",
                    new String[] { String.valueOf(rawId), StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
                            Email.CONTENT_ITEM_TYPE });
            writeSimData(db, rawId, all);
        }
        return 1;
    }

    private int deleteSimRecord(SQLiteDatabase db, long record) {
        String rec = String.valueOf(record);
        int n = db.delete("sim_phonebook", "record_number = ?", new String[] { rec });
        for (long contact : ids(db, "SELECT contact_id FROM raw_contacts WHERE account_type = ? AND sourceid = ?",
                SIM_ACCOUNT_TYPE, rec)) {
            deleteRawContacts(db, ids(db, "SELECT _id FROM raw_contacts WHERE account_type = ? AND sourceid = ?",
                    SIM_ACCOUNT_TYPE, rec));
            aggregate(db, contact);
        }
        return n;
    }

    private static ContentValues simValues(ContentValues v) {
        ContentValues row = new ContentValues();
        for (String key : new String[] { "name", "number", "number1", "number2", "emails" }) {
            if (v.containsKey(key)) {
                row.put(key, v.getAsString(key));
            }
        }
        return row;
    }

    private void writeSimData(SQLiteDatabase db, long rawId, ContentValues row) {
        if (!TextUtils.isEmpty(row.getAsString("name"))) {
            ContentValues d = new ContentValues();
            d.put("raw_contact_id", rawId);
            d.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
            d.put("data1", row.getAsString("name"));
            d.put("data2", row.getAsString("name"));
            insertDataRow(db, d);
        }
        String[][] numbers = { { "number", String.valueOf(Phone.TYPE_MOBILE) }, { "number1", String.valueOf(Phone.TYPE_OTHER) },
                { "number2", String.valueOf(Phone.TYPE_OTHER) } };
        for (String[] n : numbers) {
            if (!TextUtils.isEmpty(row.getAsString(n[0]))) {
                ContentValues d = new ContentValues();
                d.put("raw_contact_id", rawId);
                d.put("mimetype", Phone.CONTENT_ITEM_TYPE);
                d.put("data1", row.getAsString(n[0]));
                d.put("data2", n[1]);
                insertDataRow(db, d);
            }
        }
        String emails = row.getAsString("emails");
        if (!TextUtils.isEmpty(emails)) {
            for (String email : emails.split(",")) {
                if (!TextUtils.isEmpty(email.trim())) {
                    ContentValues d = new ContentValues();
                    d.put("raw_contact_id", rawId);
                    d.put("mimetype", Email.CONTENT_ITEM_TYPE);
                    d.put("data1", email.trim());
                    d.put("data2", Email.TYPE_HOME);
                    insertDataRow(db, d);
                }
            }
        }
        aggregate(db, longFor(db, "SELECT contact_id FROM raw_contacts WHERE _id = ?", String.valueOf(rawId)));
    }
}
