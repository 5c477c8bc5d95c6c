package com.android.htccontacts.group;

import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the group tests share: contacts and groups entered through the provider, waits, the rows shown. */
final class GroupTestData {

    static final String ACCOUNT_TYPE = "com.google";
    static final String ACCOUNT_NAME = "ann@example.com";

    private GroupTestData() {
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A contact of the Google account with its name and, if given, a mobile number; returns its contact id. */
    static long insertContact(String name, String number) {
        ContentResolver r = resolver();
        ContentValues v = new ContentValues();
        v.put(RawContacts.ACCOUNT_NAME, ACCOUNT_NAME);
        v.put(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE);
        long rawId = ContentUris.parseId(r.insert(RawContacts.CONTENT_URI, v));
        v.clear();
        v.put(Data.RAW_CONTACT_ID, rawId);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        r.insert(Data.CONTENT_URI, v);
        if (number != null) {
            v.clear();
            v.put(Data.RAW_CONTACT_ID, rawId);
            v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, number);
            v.put(Phone.TYPE, Phone.TYPE_MOBILE);
            v.put(Data.IS_PRIMARY, 1);
            v.put(Data.IS_SUPER_PRIMARY, 1);
            r.insert(Data.CONTENT_URI, v);
        }
        Cursor c = r.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
                new String[] { RawContacts.CONTACT_ID }, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** Gives the contact a primary email address. */
    static void insertEmail(long contactId, String address) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawContactId(contactId));
        v.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        v.put(Email.DATA, address);
        v.put(Data.IS_PRIMARY, 1);
        v.put(Data.IS_SUPER_PRIMARY, 1);
        resolver().insert(Data.CONTENT_URI, v);
    }

    private static long rawContactId(long contactId) {
        Cursor c = resolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** A group of the Google account holding the given contacts, as a sync would write it. */
    static long insertGroup(String title, long... contactIds) {
        ContentResolver r = resolver();
        ContentValues v = new ContentValues();
        v.put(Groups.TITLE, title);
        v.put(Groups.ACCOUNT_NAME, ACCOUNT_NAME);
        v.put(Groups.ACCOUNT_TYPE, ACCOUNT_TYPE);
        v.put(Groups.GROUP_VISIBLE, 1);
        long groupId = ContentUris.parseId(r.insert(Groups.CONTENT_URI, v));
        for (long contactId : contactIds) {
            v.clear();
            v.put(Data.RAW_CONTACT_ID, rawContactId(contactId));
            v.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            v.put(GroupMembership.GROUP_ROW_ID, groupId);
            r.insert(Data.CONTENT_URI, v);
        }
        return groupId;
    }

    /** The titles of the groups not deleted, as stored. */
    static List<String> groupTitles() {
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

    /** Runs the main looper, letting the screens' background threads work, until the condition holds. */
    static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** The texts of the list's rows as they are laid out (every TextView of a row, joined by "|"). */
    static List<String> rows(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(list.getChildAt(i), sb);
            rows.add(sb.toString());
        }
        return rows;
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(sb.length() > 0 ? "|" : "").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
