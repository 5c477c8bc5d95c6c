package com.android.htccontacts.card;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.htccontacts.ContactDetailTabActivity;
import com.android.htccontacts.util.ContactsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the card tests share: contacts entered through the provider, the card opened, waits, the rows shown. */
final class CardTestData {

    private CardTestData() {
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * A contact of the phone's Google account with its name, a mobile number and, if given, an email;
     * returns its id.
     */
    static long insertContact(String name, String number, String email) {
        Account google = new Account("ann@example.com", "com.google");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(google);
        ContentResolver r = resolver();
        ContentValues v = new ContentValues();
        v.put(RawContacts.ACCOUNT_NAME, google.name);
        v.put(RawContacts.ACCOUNT_TYPE, google.type);
        long rawId = ContentUris.parseId(r.insert(RawContacts.CONTENT_URI, v));
        v.clear();
        v.put(Data.RAW_CONTACT_ID, rawId);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        r.insert(Data.CONTENT_URI, v);
        v.clear();
        v.put(Data.RAW_CONTACT_ID, rawId);
        v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, number);
        v.put(Phone.TYPE, Phone.TYPE_MOBILE);
        r.insert(Data.CONTENT_URI, v);
        if (email != null) {
            v.clear();
            v.put(Data.RAW_CONTACT_ID, rawId);
            v.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            v.put(Email.DATA, email);
            v.put(Email.TYPE, Email.TYPE_HOME);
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

    /** The card of the contact, opened as the app opens it. */
    static ContactDetailTabActivity openCard(long contactId) {
        Intent intent = ContactsUtils.getViewContactCardIntent(resolver(), contactId);
        return Robolectric.buildActivity(ContactDetailTabActivity.class, intent).setup().get();
    }

    /** The card of the tab with this tag, made current. */
    static Activity showTab(ContactDetailTabActivity card, String tag) {
        card.getTabHost().setCurrentTabByTag(tag);
        ShadowLooper.idleMainLooper();
        return card.getCurrentActivity();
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
