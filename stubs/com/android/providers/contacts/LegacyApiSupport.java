// Stand-in for the contacts provider's answers on the old authority "contacts" (android.provider.Contacts: people,
// their phones, contact methods (emails and postal addresses), group members, favourites, SIM records), read from
// the contacts provider's own tables through views.
package com.android.providers.contacts;

import static com.android.providers.SQLiteProviderStandIn.placeholders;
import static com.android.providers.SQLiteProviderStandIn.selectStatement;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

final class LegacyApiSupport {
    static final String AUTHORITY = android.provider.Contacts.AUTHORITY;

    /** The type column of content://contacts/simAndContacts for a SIM record. */
    private static final int TYPE_SIM = 20;

    private static final int PEOPLE = 1, PEOPLE_ID = 2, PEOPLE_PHONES = 3, PEOPLE_MEMBERS = 4, PEOPLE_NON_MEMBERS = 5,
            FAVORITES = 6, SIM_AND_CONTACTS = 7, SIM = 8, SIM_ID = 9, CONTACT_METHODS = 10, PHONES = 11,
            PHONES_ID = 12;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        UriMatcher m = sMatcher;
        m.addURI(AUTHORITY, "people", PEOPLE);
        m.addURI(AUTHORITY, "people/members/#", PEOPLE_MEMBERS);
        m.addURI(AUTHORITY, "people/non_members/#/*/*", PEOPLE_NON_MEMBERS);
        m.addURI(AUTHORITY, "people/#", PEOPLE_ID);
        m.addURI(AUTHORITY, "people/#/phones", PEOPLE_PHONES);
        m.addURI(AUTHORITY, "phones", PHONES);
        m.addURI(AUTHORITY, "phones/#", PHONES_ID);
        m.addURI(AUTHORITY, "contact_methods", CONTACT_METHODS);
        m.addURI(AUTHORITY, "contacts/favorite", FAVORITES);
        m.addURI(AUTHORITY, "simAndContacts", SIM_AND_CONTACTS);
        m.addURI(AUTHORITY, "sim", SIM);
        m.addURI(AUTHORITY, "sim/#", SIM_ID);
    }

    private boolean mViewsCreated;

    /**
     * The views of the old tables over the contacts provider's: a person is a contact (those of the SIM account are
     * SIM records instead), with its name, counters and primary phone and email data rows; no presence (mode) and no
     * photo file (the photos are data rows).
     */
    private void createViews(SQLiteDatabase db) {
        if (mViewsCreated) {
            return;
        }
        String primary = "(SELECT d._id FROM view_data d WHERE d.contact_id = c._id AND d.mimetype = '%s'"
                + " ORDER BY d.is_super_primary DESC, d.is_primary DESC, d._id LIMIT 1)";
        db.execSQL("CREATE VIEW IF NOT EXISTS view_v1_people AS SELECT c._id AS _id, c.display_name AS name,"
                + " c.display_name AS display_name, c.phonetic_name AS phonetic_name, c.starred AS starred,"
                + " c.times_contacted AS times_contacted, c.last_time_contacted AS last_time_contacted,"
                + " c.custom_ringtone AS custom_ringtone, c.send_to_voicemail AS send_to_voicemail,"
                + " " + String.format(primary, Phone.CONTENT_ITEM_TYPE) + " AS primary_phone,"
                + " " + String.format(primary, Email.CONTENT_ITEM_TYPE) + " AS primary_email,"
                + " NULL AS mode, NULL AS photo FROM view_contacts c"
                + " WHERE c.account_type IS NOT '" + ContactsProviderStandIn.SIM_ACCOUNT_TYPE + "'");
        db.execSQL("CREATE VIEW IF NOT EXISTS view_v1_phones AS SELECT d._id AS _id, d.contact_id AS person,"
                + " d.data2 AS type, d.data3 AS label, d.data1 AS number, d.is_primary AS isprimary,"
                + " d.display_name AS name, d.display_name AS display_name FROM view_data d"
                + " WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE VIEW IF NOT EXISTS view_v1_contact_methods AS SELECT d._id AS _id, d.contact_id AS person,"
                + " CASE d.mimetype WHEN '" + Email.CONTENT_ITEM_TYPE + "' THEN 1 ELSE 2 END AS kind,"
                + " d.data2 AS type, d.data3 AS label, d.data1 AS data, d.is_primary AS isprimary,"
                + " d.display_name AS name, d.display_name AS display_name FROM view_data d"
                + " WHERE d.mimetype IN ('" + Email.CONTENT_ITEM_TYPE + "', '" + StructuredPostal.CONTENT_ITEM_TYPE + "')");
        db.execSQL("CREATE VIEW IF NOT EXISTS view_v1_sim AS SELECT record_number AS _id, name, number,"
                + " (SELECT contact_id FROM raw_contacts r WHERE r.account_type = '" + ContactsProviderStandIn.SIM_ACCOUNT_TYPE
                + "' AND r.sourceid = CAST(record_number AS TEXT) AND r.deleted = 0) AS person FROM sim_phonebook");
        mViewsCreated = true;
    }

    static boolean handles(Uri uri) {
        return AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * Only the people list and a single person get a MIME type in this stub; other matched paths
     * such as phones or contact_methods give null, while the real provider reports a type for them
     * as well.
     */
    String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
            case PEOPLE:
                return android.provider.Contacts.People.CONTENT_TYPE;
            case PEOPLE_ID:
                return android.provider.Contacts.People.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        createViews(db);
        List<String> segs = uri.getPathSegments();
        StringBuilder where = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();
        String table = "view_v1_people";
        String defaultSort = "name COLLATE LOCALIZED ASC";
        switch (sMatcher.match(uri)) {
            case PEOPLE:
                break;
            case PEOPLE_ID:
                where.append("_id = ?");
                args.add(segs.get(1));
                break;
            case PEOPLE_PHONES:
                table = "view_v1_phones";
                where.append("person = ?");
                args.add(segs.get(1));
                defaultSort = "_id";
                break;
            case PHONES:
                table = "view_v1_phones";
                break;
            case PHONES_ID:
                table = "view_v1_phones";
                where.append("_id = ?");
                args.add(segs.get(1));
                break;
            case CONTACT_METHODS:
                table = "view_v1_contact_methods";
                break;
            case PEOPLE_MEMBERS:
                where.append("_id IN (").append(members(db, segs.get(2), args)).append(")");
                break;
            case PEOPLE_NON_MEMBERS: {
                // shown: those not in the group and those the caller counts out of it (include), less those it
                // counts in (exclude)
                List<String> include = idList(segs.get(4));
                where.append("(_id NOT IN (").append(members(db, segs.get(2), args)).append(") OR _id IN (")
                        .append(placeholders(include.size())).append("))");
                args.addAll(include);
                List<String> exclude = idList(segs.get(3));
                where.append(" AND _id NOT IN (").append(placeholders(exclude.size())).append(")");
                args.addAll(exclude);
                break;
            }
            case FAVORITES:
                where.append("starred = 1 AND _id NOT IN (" + ContactsProviderStandIn.MY_CARD + ")");
                break;
            case SIM_AND_CONTACTS:
                table = "(SELECT _id, name, photo, _id AS person, NULL AS recordNumber, 0 AS type FROM view_v1_people"
                        + " UNION ALL SELECT _id, name, NULL AS photo, person, _id AS recordNumber, " + TYPE_SIM
                        + " AS type FROM view_v1_sim)";
                break;
            case SIM:
                table = "view_v1_sim";
                defaultSort = "_id";
                break;
            case SIM_ID:
                table = "view_v1_sim";
                where.append("_id = ?");
                args.add(segs.get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (!TextUtils.isEmpty(selection)) {
            where.append(where.length() > 0 ? " AND (" : "(").append(selection).append(")");
            if (selectionArgs != null) {
                for (String a : selectionArgs) {
                    args.add(a);
                }
            }
        }
        String sql = selectStatement(projection, table, where,
                TextUtils.isEmpty(sortOrder) ? defaultSort : sortOrder);
        return db.rawQuery(sql, args.toArray(new String[args.size()]));
    }

    /**
     * The contacts in the group of the id, as the groups screens count them: members of every group of its title,
     * the starred contacts for the favourites group. Adds its arguments to args.
     */
    private static String members(SQLiteDatabase db, String groupId, ArrayList<String> args) {
        Cursor c = db.rawQuery("SELECT title FROM groups WHERE _id = ? AND deleted = 0", new String[] { groupId });
        String title;
        try {
            title = c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
        if (ContactsProviderStandIn.FAVORITE_GROUP.equals(title)) {
            return "SELECT _id FROM contacts WHERE starred = 1 AND _id NOT IN (" + ContactsProviderStandIn.MY_CARD + ")";
        }
        args.add(android.provider.ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        args.add(groupId);
        return "SELECT r.contact_id FROM data_m d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN groups g"
                + " ON g._id = d.data1 WHERE d.mimetype = ? AND g.title IN (SELECT title FROM groups WHERE _id = ?"
                + " AND deleted = 0) AND g.deleted = 0 AND r.deleted = 0";
    }

    /** The ids of a path segment "(1,2,3)"; "()" has none. */
    private static List<String> idList(String segment) {
        ArrayList<String> ids = new ArrayList<String>();
        String inner = segment.replace("(", "").replace(")", "");
        for (String id : inner.split(",")) {
            if (!TextUtils.isEmpty(id.trim())) {
                ids.add(String.valueOf(Long.parseLong(id.trim())));
            }
        }
        return ids;
    }
}
