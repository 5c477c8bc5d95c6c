package com.android.htccontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.android.htccontacts.ui.DisplayViewContactsOptionActivity;
import com.android.htccontacts.widget.HtcButtonFrameLayout;

/** The All People list: its context menu, options menu, rows and search key, on the provider's contacts. */
@RunWith(RobolectricTestRunner.class)
public class BrowseContactsAllActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<BrowseContactsAllActivity> mController;

    /** The list with its rows: "Add contact", "My contact card", then Alice, Bob and Carol. */
    private BrowseContactsAllActivity start() throws Exception {
        AppStart.insertContacts(mApp, AppStart.CONTACTS);
        mController = Robolectric.buildActivity(BrowseContactsAllActivity.class).setup();
        BrowseContactsAllActivity activity = mController.get();
        idleUntil(activity, 5);
        return activity;
    }

    private static void idleUntil(BrowseContactsAllActivity activity, int rows) throws InterruptedException {
        ListView list = activity.getListView();
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() != rows); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
        list.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row and returns the menu shown. */
    private AlertDialog contextMenu(BrowseContactsAllActivity activity, int position) {
        ListView list = activity.getListView();
        activity.openContextMenu(list.getChildAt(position - list.getFirstVisiblePosition()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            items.add(String.valueOf(dialog.getListView().getAdapter().getItem(i)));
        }
        return items;
    }

    private int count(String name) {
        Cursor c = mApp.getContentResolver().query(Contacts.CONTENT_URI, null, Contacts.DISPLAY_NAME + "=?",
                new String[] { name }, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private long contactId(String name) {
        Cursor c = mApp.getContentResolver().query(Contacts.CONTENT_URI, new String[] { Contacts._ID },
                Contacts.DISPLAY_NAME + "=?", new String[] { name }, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void contextMenuCallsThePrimaryNumberAndEdits() throws Exception {
        BrowseContactsAllActivity activity = start();
        AlertDialog menu = contextMenu(activity, 3);
        assertEquals("[Call Mobile, Edit contact, Delete contact, Send contact as vCard]", items(menu).toString());

        shadowOf(menu).clickOnItem(0);

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL_PRIVILEGED, call.getAction());
        assertEquals("tel:" + android.net.Uri.encode("+1 555 0102"), call.getData().toString());
        assertEquals("Bob Brown", call.getStringExtra("name"));

        shadowOf(contextMenu(activity, 3)).clickOnItem(1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(contactId("Bob Brown"), ContentUris.parseId(edit.getData()));
        assertEquals("com.android.htccontacts.ui.EditContactActivity",
                mApp.getPackageManager().resolveActivity(edit.setDataAndType(edit.getData(), edit.resolveType(mApp)), 0)
                        .activityInfo.name);
    }

    @Test
    public void contextMenuSendsTheContactAsVCard() throws Exception {
        BrowseContactsAllActivity activity = start();
        shadowOf(contextMenu(activity, 4)).clickOnItem(3);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.htccontacts.ACTION_SEND_CONTACT", send.getAction());
        assertEquals("text/x-vCard", send.getType());
        assertEquals(HtcSendContactActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        Cursor c = mApp.getContentResolver().query(send.getData(), new String[] { Contacts.DISPLAY_NAME }, null, null, null);
        c.moveToFirst();
        assertEquals("Carol Chen", c.getString(0));
        c.close();
    }

    @Test
    public void contextMenuDeleteRemovesTheContactOnlyWhenConfirmed() throws Exception {
        BrowseContactsAllActivity activity = start();
        shadowOf(contextMenu(activity, 2)).clickOnItem(2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("Alice Archer"));

        shadowOf(contextMenu(activity, 2)).clickOnItem(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, count("Alice Archer"));
        assertEquals(1, count("Bob Brown"));
    }

    @Test
    public void deleteSeveralDeletesWhatThePickerReturns() throws Exception {
        BrowseContactsAllActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 3));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ContactListPicker.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("DELETE_CONTACT", false));

        // The picker cancelled: nothing goes.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(1, count("Alice Archer"));

        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.add((int) contactId("Alice Archer"));
        ids.add((int) contactId("Carol Chen"));
        Intent picked = new Intent().putIntegerArrayListExtra("SELECTED_ID", ids)
                .putExtra("SELECT_CONTACT_IS_SIM", new boolean[] { false, false });
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        for (int i = 0; i < 100 && count("Carol Chen") > 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(0, count("Alice Archer"));
        assertEquals(0, count("Carol Chen"));
        assertEquals(1, count("Bob Brown"));
    }

    @Test
    public void displayOptionsPhonesOnlyLeavesTheContactsWithoutNumberOut() throws Exception {
        BrowseContactsAllActivity activity = start();
        ContentValues values = new ContentValues();
        values.putNull(RawContacts.ACCOUNT_TYPE);
        long raw = ContentUris.parseId(mApp.getContentResolver().insert(RawContacts.CONTENT_URI, values));
        values.clear();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, "Dan Day");
        mApp.getContentResolver().insert(Data.CONTENT_URI, values);
        idleUntil(activity, 6);

        activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 2));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        mController.pause();
        DisplayViewContactsOptionActivity options =
                Robolectric.buildActivity(DisplayViewContactsOptionActivity.class, request.intent).setup().get();
        ListView optionList = options.getListView();
        for (int i = 0; i < 100 && optionList.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        optionList.performItemClick(null, 0, 0);
        ((HtcButtonFrameLayout) options.findViewById(R.id.ButtonLayout)).getButton1View().performClick();
        for (int i = 0; i < 100 && !options.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue(shadowOf(options).getResultIntent().getBooleanExtra("DISPLAY_VIEW_OPTION_FLAG", false));

        shadowOf(activity).receiveResult(request.intent, shadowOf(options).getResultCode(),
                shadowOf(options).getResultIntent());
        mController.resume();
        idleUntil(activity, 5);
        assertEquals(0, rowsNamed(activity, "Dan Day"));
    }

    private static int rowsNamed(BrowseContactsAllActivity activity, String name) {
        int n = 0;
        for (int i = 0; i < activity.getListView().getAdapter().getCount(); i++) {
            Object item = activity.getListView().getAdapter().getItem(i);
            if (item instanceof Cursor && name.equals(((Cursor) item).getString(((Cursor) item)
                    .getColumnIndex(Contacts.DISPLAY_NAME)))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void importExportWithoutSimOffersTheSdCardAndExports() throws Exception {
        BrowseContactsAllActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 4));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            labels.add(mApp.getString((Integer) dialog.getListView().getAdapter().getItem(i)));
        }
        assertEquals("[Import from SD card, Export to SD card]", labels.toString());

        shadowOf(dialog).clickOnItem(1);

        assertEquals("com.android.htccontacts.ExportVCardActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent clickRow(BrowseContactsAllActivity activity, int position) throws InterruptedException {
        ListView list = activity.getListView();
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void myContactCardRowEditsAnEmptyCardElseShowsIt() throws Exception {
        BrowseContactsAllActivity activity = start();
        long raw = ContentUris.parseId(mApp.getContentResolver().insert(
                Uri.withAppendedPath(RawContacts.CONTENT_URI, "createMyContactIfNotExists"), new ContentValues()));
        Cursor card = mApp.getContentResolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw),
                new String[] { RawContacts.CONTACT_ID }, null, null, null);
        card.moveToFirst();
        long contact = card.getLong(0);
        card.close();

        Intent edit = clickRow(activity, 1);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(contact, ContentUris.parseId(edit.getData()));

        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, "Me Myself");
        mApp.getContentResolver().insert(Data.CONTENT_URI, values);
        assertEquals(HtcViewMyContactCardActivity.class.getName(), clickRow(activity, 1).getComponent().getClassName());

        // The "Add contact" row takes the tap itself.
        activity.getListView().getChildAt(0).performClick();
        assertEquals(Intent.ACTION_INSERT, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void addContactAndCompanyDirectoryWithoutExchange() throws Exception {
        BrowseContactsAllActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 1));
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("com.android.htccontacts.ui.EditContactActivity", add.getComponent().getClassName());

        activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 5));
        assertEquals("com.htc.android.mail.easclient.EASClient",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLetterKeyStartsTheContactsSearch() throws Exception {
        BrowseContactsAllActivity activity = start();
        activity.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));

        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(KeyEvent.KEYCODE_B, search.getBundleExtra("keyCodeBundle").getInt("keyCode"));
        // As the phone does, the type comes from the provider.
        search.setDataAndType(search.getData(), search.resolveType(mApp));
        assertEquals("com.android.htccontacts.app.ContactsListActivity",
                mApp.getPackageManager().resolveActivity(search, 0).activityInfo.name);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ipDialWhereItsFlagIsOnDialsTheNumberWithThePrefix() throws Exception {
        ContentValues prefix = new ContentValues();
        prefix.put("number", "17951");
        mApp.getContentResolver().insert(Uri.parse("content://com.android.contacts/ip_dial"), prefix);
        System.setProperty("contacts.customization.ipdial", "true");
        try {
            BrowseContactsAllActivity activity = start();
            AlertDialog menu = contextMenu(activity, 3);
            assertEquals("[Call Mobile, Edit contact, Delete contact, Send contact as vCard, IP dial]",
                    items(menu).toString());

            shadowOf(menu).clickOnItem(4);

            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("17951+1 555 0102", dial.getData().getSchemeSpecificPart());
        } finally {
            System.clearProperty("contacts.customization.ipdial");
        }
    }
}
