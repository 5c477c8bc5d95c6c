package com.android.htccontacts.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;

import com.android.htccontacts.R;
import com.android.htccontacts.widget.HtcButtonFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Linking by hand, opened as the contact card's Link opens it, and what Save leaves in the provider. */
@RunWith(RobolectricTestRunner.class)
public class ContactLinkActivityTest {

    @Test
    public void linkingTheSuggestedContactMakesOneContact() {
        long ann = insertContact("Ann Lee", "com.google");
        long annAtWork = insertContact("Ann Lee", "com.android.exchange");
        insertContact("Bob Roe", "com.google");

        ContactLinkActivity link = open(ann);
        tapRow(link, 1);
        ((HtcButtonFrameLayout) link.findViewById(R.id.ButtonLayout)).getButton1View().performClick();
        waitForFinish(link);

        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
        long linked = ContentUris.parseId(shadowOf(link).getResultIntent().getData());
        assertEquals(2, rawContactIds(linked).size());
        assertEquals(2, count(Contacts.CONTENT_URI));
        assertEquals(0, rawContactIds(ann == linked ? annAtWork : ann).size());
    }

    @Test
    public void unlinkingAnEntrySplitsItOff() {
        long ann = insertContact("Ann Lee", "com.google");
        long other = insertContact("Ann Smith", "com.android.exchange");
        long otherRaw = rawContactIds(other).get(0);
        ContentValues v = new ContentValues();
        v.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
        v.put(AggregationExceptions.RAW_CONTACT_ID1, rawContactIds(ann).get(0));
        v.put(AggregationExceptions.RAW_CONTACT_ID2, otherRaw);
        resolver().update(AggregationExceptions.CONTENT_URI, v, null, null);
        assertEquals(1, count(Contacts.CONTENT_URI));

        ContactLinkActivity link = open(ann);
        tapRow(link, 2);
        ((HtcButtonFrameLayout) link.findViewById(R.id.ButtonLayout)).getButton1View().performClick();
        waitForFinish(link);

        assertEquals(2, count(Contacts.CONTENT_URI));
        assertEquals(1, rawContactIds(ann).size());
    }

    private static ContactLinkActivity open(long contactId) {
        Intent intent = new Intent();
        intent.putExtra("contact_id", contactId);
        intent.setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
        return Robolectric.buildActivity(ContactLinkActivity.class, intent).setup().get();
    }

    /** Taps the first row of the given kind (ListItemCache.mType). */
    private static void tapRow(ContactLinkActivity link, int type) {
        ListView list = link.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTag() instanceof ContactLinkActivity.ListItemCache
                    && ((ContactLinkActivity.ListItemCache) row.getTag()).mType == type
                    && ((ContactLinkActivity.ListItemCache) row.getTag()).mPos == (type == 2 ? 1 : 0)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        fail("no row of type " + type);
    }

    private static void waitForFinish(Activity activity) {
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(true, activity.isFinishing());
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A contact with one raw contact of the account type, named; returns its contact id. */
    private static long insertContact(String name, String accountType) {
        ContentValues v = new ContentValues();
        v.put(RawContacts.ACCOUNT_NAME, "ann@example.com");
        v.put(RawContacts.ACCOUNT_TYPE, accountType);
        long rawId = ContentUris.parseId(resolver().insert(RawContacts.CONTENT_URI, v));
        v.clear();
        v.put(Data.RAW_CONTACT_ID, rawId);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        resolver().insert(Data.CONTENT_URI, v);
        Cursor c = resolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
                new String[] { RawContacts.CONTACT_ID }, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    private static List<Long> rawContactIds(long contactId) {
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

    private static int count(android.net.Uri uri) {
        Cursor c = resolver().query(uri, new String[] { Contacts._ID }, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
