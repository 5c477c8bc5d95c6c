// Stand-in for the phone vendor's additions to the contacts contract (android.provider.HtcContactsContract).
package android.provider;

import android.app.ActivityThread;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public final class HtcContactsContract {
    public static final String AUTHORITY = "com.android.contacts";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /** Account of the phone owner's own card ("my contact card"). */
    static final String MY_CARD_RAW_CONTACTS = "SELECT contact_id FROM raw_contacts WHERE account_name='HTC'"
            + " AND account_type='DeviceOnly' AND sourceid='HTC_01'";

    private HtcContactsContract() {
    }

    public static final class BALCKLIST {
        /** Contacts flagged send_to_voicemail, joined with the blocked numbers and SIM entries. */
        public static final Uri BLACKLIST_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "blacklist");
        /** Contacts that can still be blocked. */
        public static final Uri BLACKLIST_CANDIDATE_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "blacklist_candidate");
        /** Calls the blacklist rejected, kept in the call log. */
        public static final Uri BLOCK_CALL_LOG_CONTENT_URI = Uri.parse("content://call_log/calls_photo/blocked");
        /** Whether this phone build has call blocking: a setting of the build (as BuildUtils' flags), on unless turned off. */
        public static boolean enableBlacklist =
                !"false".equalsIgnoreCase(String.valueOf(System.getProperty("contacts.build.blacklist")).trim());
    }

    public static final class BLACKLIST_PASSWORD {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "blacklist_password");
    }

    public static final class BLOCKED_NUMBER {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "blocked_number");
    }

    public static final class BLOCKED_SIM {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "blocked_sim");
    }

    public static final class Contacts {
        /** The contacts of the lists, with the vendor's summary columns. */
        public static final Uri SIMPLE_CONTENT_URI = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "simple");
        /** Append a group title: the contacts of that group, or the starred ones for the favourite group. */
        public static final Uri GRUOP_FAVORITE_URI = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "group_with_favorite");

        public static String addClauseOnlyVisible(String where) {
            String clause = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1 AND "
                    + com.htc.provider.ContactsContract.Contacts.EXCLUDE_MY_CONTACT_CARD;
            if (where == null || where.trim().length() == 0) {
                return clause;
            }
            return "(" + where + ") AND " + clause;
        }

        public static String includeMyContactClause(String where) {
            String clause = ContactsContract.Contacts._ID + " IN (" + MY_CARD_RAW_CONTACTS + ")";
            if (where == null || where.trim().length() == 0) {
                return clause;
            }
            return "(" + where + ") OR " + clause;
        }

        public static Intent getViewContactCardIntent(ContentResolver resolver, long contactId, boolean isSim) {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            if (isSim) {
                uri = Uri.parse(uri + "?" + ContactsContract.RawContacts.ACCOUNT_TYPE + "=" + "com.anddroid.contacts.sim");
            } else {
                Uri lookupUri = ContactsContract.Contacts.getLookupUri(resolver, uri);
                if (lookupUri != null) {
                    uri = lookupUri;
                }
            }
            return new Intent(Intent.ACTION_VIEW, uri);
        }
    }

    public static final class EventInstance {
        /** Events of contacts between the query parameters e_start and e_end (milliseconds). */
        public static final Uri WITH_RANGE_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "event_instances/with_range");
    }

    public static final class Groups {
        /** Groups with their member counts. */
        public static final Uri CONTENT_NAME_SUMMARY_URI = Uri.withAppendedPath(AUTHORITY_URI, "groups_name_summary");
        /** One row per group title, merged over accounts, with member counts. */
        public static final Uri CONTENT_NAME_LIST_URI = Uri.withAppendedPath(AUTHORITY_URI, "groups_name_list");
        /** Append a contact id: that contact's memberships. */
        public static final Uri MEMBER_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "group_members");
        /** Append a group id: deletes the group and its memberships. */
        public static final Uri DELETE_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "groups_delete");
    }

    public static final class SuggestException {
        /** Pairs of contacts the user said are not to be suggested for joining. */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "suggest_exception");
    }

    /** Contact thumbnails; a thumbnail id is the id of the photo's data row. */
    public static final class ThumbnailsSequence {
        public static Bitmap loadImageFromFile(String path, BitmapFactory.Options opts) {
            if (path == null) {
                return null;
            }
            return BitmapFactory.decodeFile(path, opts);
        }

        public static Bitmap loadThumbnail(long thumbnailId, BitmapFactory.Options opts) {
            if (thumbnailId <= 0 || ActivityThread.currentApplication() == null) {
                return null;
            }
            return loadThumbnail(thumbnailId, opts, ActivityThread.currentApplication().getContentResolver());
        }

        public static Bitmap loadContactThumbnail(long contactId, BitmapFactory.Options opts, ContentResolver cr) {
            long photoId = queryLong(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                    ContactsContract.Contacts.PHOTO_ID, null, null);
            return loadThumbnail(photoId, opts, cr);
        }

        public static Bitmap loadRawContactThumbnail(long rawContactId, BitmapFactory.Options opts, ContentResolver cr) {
            return loadThumbnail(loadRawContactThumbnailId(rawContactId, cr), opts, cr);
        }

        public static long loadRawContactThumbnailId(long rawContactId, ContentResolver cr) {
            return queryLong(cr, ContactsContract.Data.CONTENT_URI, ContactsContract.Data._ID,
                    ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=? AND "
                            + ContactsContract.CommonDataKinds.Photo.PHOTO + " IS NOT NULL",
                    new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE });
        }

        private static Bitmap loadThumbnail(long thumbnailId, BitmapFactory.Options opts, ContentResolver cr) {
            if (thumbnailId <= 0) {
                return null;
            }
            Cursor c = cr.query(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, thumbnailId),
                    new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
            if (c == null) {
                return null;
            }
            try {
                byte[] data = c.moveToFirst() ? c.getBlob(0) : null;
                return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            } finally {
                c.close();
            }
        }

        private static long queryLong(ContentResolver cr, Uri uri, String column, String selection, String[] args) {
            Cursor c = cr.query(uri, new String[] { column }, selection, args, null);
            if (c == null) {
                return 0;
            }
            try {
                return c.moveToFirst() ? c.getLong(0) : 0;
            } finally {
                c.close();
            }
        }
    }
}
