package com.android.htccontacts;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.htc.socialnetwork.SocialNetworkProvider;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** What the tests put into the phone: its accounts, and the providers' rows (contacts, calls, groups, social network) read back too. */
public final class ProviderTestData {

    public static final String GOOGLE_ACCOUNT_NAME = "ann@example.com";
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String PHONE_ACCOUNT_NAME = "phone";
    public static final String PHONE_ACCOUNT_TYPE = "com.htc.android.pcsc";

    private ProviderTestData() {
    }

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** An account the phone holds, as its account manager lists it. */
    public static void addAccount(Account account) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
    }

    /** A contact to insert with this display name, in the Google account unless told otherwise. */
    public static NewContact contact(String displayName) {
        return new NewContact(displayName);
    }

    /** A contact as a sync or the editor writes it: one raw contact with its data rows, inserted in order. */
    public static final class NewContact {
        private String mAccountName = GOOGLE_ACCOUNT_NAME;
        private String mAccountType = GOOGLE_ACCOUNT_TYPE;
        private Boolean mSentToVoicemail;
        private final ContentValues mName = new ContentValues();
        private final List<ContentValues> mRows = new ArrayList<ContentValues>();

        private NewContact(String displayName) {
            mName.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            mName.put(StructuredName.DISPLAY_NAME, displayName);
            mRows.add(mName);
        }

        public NewContact inAccount(String accountName, String accountType) {
            mAccountName = accountName;
            mAccountType = accountType;
            return this;
        }

        /** Blocked (sent to voicemail) or not. */
        public NewContact sentToVoicemail(boolean blocked) {
            mSentToVoicemail = blocked;
            return this;
        }

        public NewContact givenAndFamilyName(String given, String family) {
            mName.put(StructuredName.GIVEN_NAME, given);
            mName.put(StructuredName.FAMILY_NAME, family);
            return this;
        }

        public NewContact phone(String number, int type) {
            mRows.add(row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number, Phone.TYPE, type));
            return this;
        }

        /** A number that is the contact's primary (and super primary) one. */
        public NewContact primaryPhone(String number, int type) {
            ContentValues row = row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number, Phone.TYPE, type);
            row.put(Data.IS_PRIMARY, 1);
            row.put(Data.IS_SUPER_PRIMARY, 1);
            mRows.add(row);
            return this;
        }

        public NewContact email(String address, int type) {
            mRows.add(row(Email.CONTENT_ITEM_TYPE, Email.DATA, address, Email.TYPE, type));
            return this;
        }

        /** Inserts the contact; returns its contact id. */
        public long insert() {
            ContentValues raw = new ContentValues();
            raw.put(RawContacts.ACCOUNT_NAME, mAccountName);
            raw.put(RawContacts.ACCOUNT_TYPE, mAccountType);
            if (mSentToVoicemail != null) {
                raw.put(RawContacts.SEND_TO_VOICEMAIL, mSentToVoicemail ? 1 : 0);
            }
            long rawContactId = ContentUris.parseId(resolver().insert(RawContacts.CONTENT_URI, raw));
            for (ContentValues row : mRows) {
                insertData(rawContactId, row);
            }
            return contactIdOfRawContact(rawContactId);
        }

        private static ContentValues row(String mimeType, String valueColumn, String value, String typeColumn, int type) {
            ContentValues row = new ContentValues();
            row.put(Data.MIMETYPE, mimeType);
            row.put(valueColumn, value);
            row.put(typeColumn, type);
            return row;
        }
    }

    /** A raw contact of the account, without data; returns its id. */
    public static long insertRawContact(String accountName, String accountType) {
        ContentValues v = new ContentValues();
        v.put(RawContacts.ACCOUNT_NAME, accountName);
        v.put(RawContacts.ACCOUNT_TYPE, accountType);
        return ContentUris.parseId(resolver().insert(RawContacts.CONTENT_URI, v));
    }

    /** A data row of the raw contact; returns its id. */
    public static long insertData(long rawContactId, ContentValues row) {
        ContentValues v = new ContentValues(row);
        v.put(Data.RAW_CONTACT_ID, rawContactId);
        return ContentUris.parseId(resolver().insert(Data.CONTENT_URI, v));
    }

    /** A data row of the raw contact holding one value; returns its id. */
    public static long insertData(long rawContactId, String mimeType, String column, String value) {
        ContentValues v = new ContentValues();
        v.put(Data.MIMETYPE, mimeType);
        v.put(column, value);
        return insertData(rawContactId, v);
    }

    /** Gives the contact (its first raw contact) a primary email address. */
    public static void insertPrimaryEmail(long contactId, String address) {
        ContentValues v = new ContentValues();
        v.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        v.put(Email.DATA, address);
        v.put(Data.IS_PRIMARY, 1);
        v.put(Data.IS_SUPER_PRIMARY, 1);
        insertData(rawContactIds(contactId).get(0), v);
    }

    public static long contactIdOfRawContact(long rawContactId) {
        return queryLong(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), RawContacts.CONTACT_ID);
    }

    /** The ids of the contact's raw contacts, in the order they were made. */
    public static List<Long> rawContactIds(long contactId) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = resolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, RawContacts._ID);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** The id of the contact shown under this name. */
    public static long contactIdNamed(String name) {
        Cursor c = resolver().query(Contacts.CONTENT_URI, new String[] { Contacts._ID },
                Contacts.DISPLAY_NAME + "=?", new String[] { name }, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** How many contacts are shown under this name. */
    public static int contactsNamed(String name) {
        Cursor c = resolver().query(Contacts.CONTENT_URI, null, Contacts.DISPLAY_NAME + "=?",
                new String[] { name }, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** The first row's value of a column, or -1 without rows. */
    public static long queryLong(Uri uri, String column) {
        Cursor c = resolver().query(uri, new String[] { column }, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    public static int count(Uri uri, String selection) {
        Cursor c = resolver().query(uri, null, selection, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** A call as the phone logs it, its "new" flag left to the call log; returns its id. */
    public static long insertCall(String number, int type, long date, long duration) {
        return ContentUris.parseId(resolver().insert(Calls.CONTENT_URI, callValues(number, type, date, duration)));
    }

    /** A call as the phone logs it, new (not yet seen) or not; returns its id. */
    public static long insertCall(String number, int type, long date, long duration, boolean isNew) {
        ContentValues v = callValues(number, type, date, duration);
        v.put(Calls.NEW, isNew ? 1 : 0);
        return ContentUris.parseId(resolver().insert(Calls.CONTENT_URI, v));
    }

    private static ContentValues callValues(String number, int type, long date, long duration) {
        ContentValues v = new ContentValues();
        v.put(Calls.NUMBER, number);
        v.put(Calls.TYPE, type);
        v.put(Calls.DATE, date);
        v.put(Calls.DURATION, duration);
        return v;
    }

    /** A visible group of the Google account holding the given contacts, as a sync would write it. */
    public static long insertGroup(String title, long... contactIds) {
        ContentValues v = new ContentValues();
        v.put(Groups.TITLE, title);
        v.put(Groups.ACCOUNT_NAME, GOOGLE_ACCOUNT_NAME);
        v.put(Groups.ACCOUNT_TYPE, GOOGLE_ACCOUNT_TYPE);
        v.put(Groups.GROUP_VISIBLE, 1);
        return insertGroup(v, contactIds);
    }

    /** A group of the given columns holding the given contacts (each by its first raw contact); returns its id. */
    public static long insertGroup(ContentValues group, long... contactIds) {
        long groupId = ContentUris.parseId(resolver().insert(Groups.CONTENT_URI, group));
        for (long contactId : contactIds) {
            ContentValues v = new ContentValues();
            v.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            v.put(GroupMembership.GROUP_ROW_ID, groupId);
            insertData(rawContactIds(contactId).get(0), v);
        }
        return groupId;
    }

    /** The titles of the groups not deleted, as stored. */
    public static List<String> groupTitles() {
        List<String> titles = new ArrayList<String>();
        Cursor c = resolver().query(Groups.CONTENT_URI, new String[] { Groups.TITLE }, Groups.DELETED + "=0",
                null, Groups.TITLE);
        try {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return titles;
    }

    /** A prefix that IP dial offers to put before a number. */
    public static void insertIpDialPrefix(String prefix) {
        ContentValues v = new ContentValues();
        v.put("number", prefix);
        resolver().insert(Uri.parse("content://com.android.contacts/ip_dial"), v);
    }

    /** A row of the social network provider's table, from column, value pairs (values stored as text). */
    public static void insertSocialRow(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        resolver().insert(Uri.withAppendedPath(SocialNetworkProvider.AUTHORITY_URI, table), values);
    }
}
