// Stand-in for the phone vendor's com.htc.provider.IccContract (SIM phonebook URIs of SIM contacts).
package com.htc.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

public final class IccContract {
    private IccContract() {
    }

    /** The SIM phonebook record behind a SIM contact, to delete it; null if the contact has none. */
    public static Uri getDeleteIccPhonebookUri(int contactId, ContentResolver resolver) {
        Cursor c = resolver.query(ContentUris.withAppendedId(ContactsContract.SIMContacts.CONTENT_URI_SOURCE_ID, contactId),
                null, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst() || c.isNull(0)) {
                return null;
            }
            return ContentUris.withAppendedId(com.android.internal.telephony.IccContract.IccPhonebook.CONTENT_URI, c.getLong(0));
        } finally {
            c.close();
        }
    }
}
