// Stand-in for the phone vendor's com.htc.provider.ContactsContract (favourites, default groups, SIM contacts).
package com.htc.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;

public final class ContactsContract {
    public static final String AUTHORITY = "com.android.contacts";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private ContactsContract() {
    }

    public static final class Contacts {
        /** Updates of contacts by _id that set starred (favourites) and default_action. */
        public static final Uri UPDATE_FAVORITE_URI = Uri.withAppendedPath(AUTHORITY_URI, "contacts/update_favorite");
        /** Selection on contacts leaving out the phone owner's own card. */
        public static final String EXCLUDE_MY_CONTACT_CARD = "_id NOT IN (SELECT contact_id FROM raw_contacts"
                + " WHERE account_name='HTC' AND account_type='DeviceOnly' AND sourceid='HTC_01')";
    }

    public static final class Groups {
        private static final String[] DEFAULT_GROUP_NAMES = new String[] {
            "Favorite_8656150684447252476_6727701920173350445", "VIP",
            "System Group: Family", "System Group: Friends", "System Group: Coworkers"
        };

        /** True for the titles of the groups every phone starts with. */
        public static boolean isDefaultGroupName(String name) {
            for (String defaultName : DEFAULT_GROUP_NAMES) {
                if (defaultName.equals(name)) {
                    return true;
                }
            }
            return false;
        }

        public static final class Favorite {
            /** Update with the column photo (JPEG bytes, or null to clear): the favourites group's picture. */
            public static final Uri UPDATE_FAVORITE_GROUP_PHOTO_URI = Uri.withAppendedPath(AUTHORITY_URI, "groups_favorite_photo");
        }
    }

    public static final class Phone {
        /** Column of a phone or email data row: the contact's default action. */
        public static final String IS_DEFAULT_ACTION = "is_default_action";

        /** Clears the default-action flag of the data rows dataIds and sets it on defaultDataId. */
        public static void resetIsDefaultAction(ContentResolver resolver, ArrayList<Long> dataIds, long defaultDataId) {
            ContentValues values = new ContentValues(1);
            if (dataIds != null) {
                values.put(IS_DEFAULT_ACTION, 0);
                for (Long id : dataIds) {
                    if (id != null && id.longValue() != defaultDataId) {
                        resolver.update(android.provider.ContactsContract.Data.CONTENT_URI, values,
                                android.provider.ContactsContract.Data._ID + "=?", new String[] { String.valueOf(id) });
                    }
                }
            }
            if (defaultDataId > 0) {
                values.put(IS_DEFAULT_ACTION, 1);
                resolver.update(android.provider.ContactsContract.Data.CONTENT_URI, values,
                        android.provider.ContactsContract.Data._ID + "=?", new String[] { String.valueOf(defaultDataId) });
            }
        }
    }

    public static final class SIMContacts {
        public static final String ACCOUNT_TYPE = "com.anddroid.contacts.sim";
        /** Append a contact id: one row whose column 0 is the SIM record number of that contact. */
        public static final Uri CONTENT_URI_SOURCE_ID = Uri.withAppendedPath(AUTHORITY_URI, "sim_contacts/source_id");
    }
}
