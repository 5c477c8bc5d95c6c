// Stand-in for the vendor framework's SIM import (com.htc.util.contacts.ImportUtils).
package com.htc.util.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class ImportUtils {
    private static final String TAG = "ImportUtils";

    /**
     * Copies count records of the SIM phonebook cursor, from position on, into new contacts of the
     * account: the name, the number (mobile), the second number and the e-mail addresses (comma
     * separated on the SIM).
     */
    public static void importSimIntoContactDb(Cursor simCursor, ContentResolver resolver, Account account,
            int position, int count) {
        int name = simCursor.getColumnIndex("name");
        int number = simCursor.getColumnIndex("number");
        int number1 = simCursor.getColumnIndex("number1");
        int emails = simCursor.getColumnIndex("emails");
        for (int i = position; i < position + count && simCursor.moveToPosition(i); i++) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_NAME, account == null ? null : account.name)
                    .withValue(RawContacts.ACCOUNT_TYPE, account == null ? null : account.type)
                    .build());
            String displayName = name < 0 ? null : simCursor.getString(name);
            if (!TextUtils.isEmpty(displayName)) {
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME, displayName)
                        .build());
            }
            addPhone(ops, number < 0 ? null : simCursor.getString(number), Phone.TYPE_MOBILE);
            addPhone(ops, number1 < 0 ? null : simCursor.getString(number1), Phone.TYPE_OTHER);
            String addresses = emails < 0 ? null : simCursor.getString(emails);
            if (!TextUtils.isEmpty(addresses)) {
                for (String address : addresses.split(",")) {
                    if (!TextUtils.isEmpty(address.trim())) {
                        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                                .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                                .withValue(Email.TYPE, Email.TYPE_MOBILE)
                                .withValue(Email.DATA, address.trim())
                                .build());
                    }
                }
            }
            try {
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                Log.e(TAG, "SIM record " + i + " not imported", e);
            }
        }
    }

    private static void addPhone(ArrayList<ContentProviderOperation> ops, String number, int type) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.TYPE, type)
                .withValue(Phone.NUMBER, number)
                .build());
    }
}
