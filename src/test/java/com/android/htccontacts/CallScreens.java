package com.android.htccontacts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.htccontacts.blacklist.HtcBlackListActivity;
import com.android.htccontacts.blacklist.HtcEnterBlacklistPwActivity;
import com.android.htccontacts.widget.HtcButtonFrameLayout;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What the call history and blacklist tests share: calls and contacts entered through the providers, the user's steps. */
public final class CallScreens {

    private CallScreens() {
    }

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A call as the phone logs it; returns its id. */
    public static long insertCall(String number, int type, long date, boolean isNew) {
        ContentValues v = new ContentValues();
        v.put(Calls.NUMBER, number);
        v.put(Calls.TYPE, type);
        v.put(Calls.DATE, date);
        v.put(Calls.DURATION, 20);
        v.put(Calls.NEW, isNew ? 1 : 0);
        return ContentUris.parseId(resolver().insert(Calls.CONTENT_URI, v));
    }

    /** A phone contact with a mobile number, sent to voicemail (blocked) or not; returns its contact id. */
    public static long insertContact(String name, String number, boolean blocked) {
        ContentResolver r = resolver();
        ContentValues v = new ContentValues();
        v.put(RawContacts.ACCOUNT_NAME, "ann@example.com");
        v.put(RawContacts.ACCOUNT_TYPE, "com.google");
        v.put(RawContacts.SEND_TO_VOICEMAIL, blocked ? 1 : 0);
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
        return queryLong(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId), RawContacts.CONTACT_ID);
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

    /** Runs the main looper, letting the screens' background threads work, until the condition holds. */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out: " + what);
    }

    /** The list laid out, so its rows exist as views. */
    public static ListView shownList(Activity a) {
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Long-presses a row and picks the context menu entry with the given label. */
    public static void contextMenu(Activity a, int position, int labelRes) {
        ListView list = shownList(a);
        a.openContextMenu(list.getChildAt(position - list.getFirstVisiblePosition()));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        String label = a.getString(labelRes);
        for (int i = 0; i < items.getCount(); i++) {
            if (label.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no context menu entry " + label);
    }

    /** Presses Menu and picks the entry with the given label. */
    public static void optionsMenu(Activity a, int labelRes) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        String label = a.getString(labelRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && label.contentEquals(item.getTitle())) {
                a.onOptionsItemSelected(item);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no menu entry " + label);
    }

    /** Answers the dialog shown last with its positive button. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Hands a result to a tab's activity the platform's way: the host's dispatchActivityResult with the child's
     * id (Robolectric records no target when a child of an ActivityGroup starts an activity for result).
     */
    public static void deliverResult(Activity host, Activity child, int requestCode, int resultCode, Intent data) {
        ReflectionHelpers.callInstanceMethod(Activity.class, host, "dispatchActivityResult",
                ClassParameter.from(String.class, ReflectionHelpers.getField(child, "mEmbeddedID")),
                ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Intent.class, data), ClassParameter.from(ComponentCaller.class, null),
                ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        ShadowLooper.idleMainLooper();
    }

    /** Types the entries into the password screen's fields, in order, and presses OK; returns the screen started next. */
    public static Intent submitPassword(HtcEnterBlacklistPwActivity a, String... entries) {
        LinearLayout input = (LinearLayout) a.findViewById(R.id.input_layout);
        for (int i = 0; i < entries.length; i++) {
            ((EditText) input.getChildAt(2 * i + 1)).setText(entries[i]);
        }
        ((HtcButtonFrameLayout) a.findViewById(R.id.ButtonLayout)).getButton1View().performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(a).getNextStartedActivity();
    }

    /** From Call History's Menu into the blacklist: the password screen, a new password, then the blacklist's tabs. */
    public static HtcBlackListActivity openBlacklist(String password) {
        BrowseCallHistoryActivity calls = Robolectric.buildActivity(BrowseCallHistoryActivity.class).setup().get();
        optionsMenu(calls, R.string.htc_title_black_list);
        Intent guard = shadowOf(calls).getNextStartedActivity();
        HtcEnterBlacklistPwActivity pw = Robolectric.buildActivity(HtcEnterBlacklistPwActivity.class, guard).setup().get();
        Intent next = submitPassword(pw, password, password);
        assertNotNull(next);
        HtcBlackListActivity blacklist = Robolectric.buildActivity(HtcBlackListActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return blacklist;
    }
}
