/*
 * Each test calls start(), which seeds Alice, Bob and Carol through AppStart.insertContacts,
 * builds the activity and waits until its five rows are shown. Rows 0 to 4 are "Add contact", "My
 * contact card", Alice, Bob and Carol, so a long press on row 3 is always Bob's menu. Options are
 * chosen by passing RoboMenuItem ids Menu.FIRST + n to onOptionsItemSelected. Results of started
 * activities are fed back with receiveResult. Provider state is checked through ProviderTestData's
 * counts and ids.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ProviderTestData.contact;
import static com.android.htccontacts.ProviderTestData.contactIdNamed;
import static com.android.htccontacts.ProviderTestData.contactIdOfRawContact;
import static com.android.htccontacts.ProviderTestData.contactsNamed;
import static com.android.htccontacts.ProviderTestData.insertData;
import static com.android.htccontacts.ProviderTestData.insertIpDialPrefix;
import static com.android.htccontacts.ScreenSteps.dialogItems;
import static com.android.htccontacts.ScreenSteps.longPress;
import static com.android.htccontacts.ScreenSteps.pressButton1;
import static com.android.htccontacts.ScreenSteps.pressLatestDialogButton;
import static com.android.htccontacts.ScreenSteps.waitForRowsShown;
import static com.android.htccontacts.ScreenSteps.waitUntil;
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
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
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

/** The All People list: its context menu, options menu, rows and search key, on the provider's contacts. */
@RunWith(RobolectricTestRunner.class)
public class BrowseContactsAllActivityTest {

    /**
     * JUnit creates a new instance for each test, so each test gets this field from that test's
     * application.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * start() sets the controller; the display-options test uses it to pause and resume the list
     * around the options screen.
     */
    private ActivityController<BrowseContactsAllActivity> mController;

    /** The list with its rows: "Add contact", "My contact card", then Alice, Bob and Carol. */
    private BrowseContactsAllActivity start() throws Exception {
        AppStart.insertContacts(mApp, AppStart.CONTACTS);
        mController = Robolectric.buildActivity(BrowseContactsAllActivity.class).setup();
        BrowseContactsAllActivity activity = mController.get();
        // The rows come from an asynchronous query, so the test waits for them before using any
        // position.
        waitForRowsShown(activity.getListView(), 5);
        return activity;
    }

    /** Long-presses the row and returns the menu shown. */
    private AlertDialog contextMenu(BrowseContactsAllActivity activity, int position) {
        // longPress returns the dialog that holds the row's context menu.
        return longPress(activity, activity.getListView(), position);
    }

    @Test
    public void contextMenuCallsThePrimaryNumberAndEdits() throws Exception {
        BrowseContactsAllActivity activity = start();
        AlertDialog menu = contextMenu(activity, 3);
        // Bob has a single mobile number, so the menu has one call item, labelled with the
        // number's type.
        assertEquals("[Call Mobile, Edit contact, Delete contact, Send contact as vCard]", dialogItems(menu).toString());

        shadowOf(menu).clickOnItem(0);

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL_PRIVILEGED, call.getAction());
        // The number is Uri-encoded in the tel URI, so its spaces and the plus sign are escaped
        // rather than passed raw.
        assertEquals("tel:" + android.net.Uri.encode("+1 555 0102"), call.getData().toString());
        assertEquals("Bob Brown", call.getStringExtra("name"));

        shadowOf(contextMenu(activity, 3)).clickOnItem(1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The last segment of the edit URI is the contact id.
        assertEquals(contactIdNamed("Bob Brown"), ContentUris.parseId(edit.getData()));
        // The editor is matched by MIME type, so the type is first resolved from the provider
        // before resolveActivity looks for it.
        assertEquals("com.android.htccontacts.ui.EditContactActivity",
                mApp.getPackageManager().resolveActivity(edit.setDataAndType(edit.getData(), edit.resolveType(mApp)), 0)
                        .activityInfo.name);
    }

    @Test
    public void contextMenuSendsTheContactAsVCard() throws Exception {
        BrowseContactsAllActivity activity = start();
        // Item 3 on row 4 sends Carol as a vCard.
        shadowOf(contextMenu(activity, 4)).clickOnItem(3);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.htccontacts.ACTION_SEND_CONTACT", send.getAction());
        assertEquals("text/x-vCard", send.getType());
        assertEquals(HtcSendContactActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        // The vCard intent's data is a contact URI that the provider can answer a DISPLAY_NAME
        // query for.
        Cursor c = mApp.getContentResolver().query(send.getData(), new String[] { Contacts.DISPLAY_NAME }, null, null, null);
        c.moveToFirst();
        assertEquals("Carol Chen", c.getString(0));
        c.close();
    }

    @Test
    public void contextMenuDeleteRemovesTheContactOnlyWhenConfirmed() throws Exception {
        BrowseContactsAllActivity activity = start();
        // Row 2 is Alice, and item 2 opens the delete confirmation. The negative button must leave
        // her in place.
        shadowOf(contextMenu(activity, 2)).clickOnItem(2);
        pressLatestDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, contactsNamed("Alice Archer"));

        shadowOf(contextMenu(activity, 2)).clickOnItem(2);
        pressLatestDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, contactsNamed("Alice Archer"));
        assertEquals(1, contactsNamed("Bob Brown"));
    }

    @Test
    public void deleteSeveralDeletesWhatThePickerReturns() throws Exception {
        BrowseContactsAllActivity activity = start();
        // Menu.FIRST + 3 is "delete several", which starts the picker for a result.
        activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 3));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ContactListPicker.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("DELETE_CONTACT", false));

        // The picker cancelled: nothing goes.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(1, contactsNamed("Alice Archer"));

        // The ids are narrowed to int because the result carries an Integer list.
        // SELECT_CONTACT_IS_SIM holds one flag per id, false for phone contacts.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.add((int) contactIdNamed("Alice Archer"));
        ids.add((int) contactIdNamed("Carol Chen"));
        Intent picked = new Intent().putIntegerArrayListExtra("SELECTED_ID", ids)
                .putExtra("SELECT_CONTACT_IS_SIM", new boolean[] { false, false });
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        // The deletion finishes in the background, so the test waits for the last picked contact
        // to be gone.
        waitUntil("Carol deleted", () -> contactsNamed("Carol Chen") == 0);

        assertEquals(0, contactsNamed("Alice Archer"));
        assertEquals(0, contactsNamed("Carol Chen"));
        assertEquals(1, contactsNamed("Bob Brown"));
    }

    @Test
    public void displayOptionsPhonesOnlyLeavesTheContactsWithoutNumberOut() throws Exception {
        BrowseContactsAllActivity activity = start();
        // Dan is a local contact with no number, so the list grows to six rows.
        contact("Dan Day").inAccount(null, null).insert();
        waitForRowsShown(activity.getListView(), 6);

        // Menu.FIRST + 2 starts the display-options screen for a result.
        activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 2));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The list is paused as it would be behind the options screen.
        mController.pause();
        DisplayViewContactsOptionActivity options =
                Robolectric.buildActivity(DisplayViewContactsOptionActivity.class, request.intent).setup().get();
        ListView optionList = options.getListView();
        waitUntil("the options", () -> optionList.getAdapter() != null);
        // The first option is clicked and saved with button1 of ButtonLayout; the result must
        // carry DISPLAY_VIEW_OPTION_FLAG true.
        optionList.performItemClick(null, 0, 0);
        pressButton1(options, R.id.ButtonLayout);
        waitUntil("the options saved", options::isFinishing);
        assertTrue(shadowOf(options).getResultIntent().getBooleanExtra("DISPLAY_VIEW_OPTION_FLAG", false));

        // The list receives the options screen's own result code and intent.
        shadowOf(activity).receiveResult(request.intent, shadowOf(options).getResultCode(),
                shadowOf(options).getResultIntent());
        // After resuming, the list must drop back to five rows, without Dan.
        mController.resume();
        waitForRowsShown(activity.getListView(), 5);
        assertEquals(0, rowsNamed(activity, "Dan Day"));
    }

    /**
     * Only adapter items that are Cursors are counted, matched on their DISPLAY_NAME column; other
     * items are skipped.
     */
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
    public void importExportOffersTheSimAndTheSdCardAndExports() throws Exception {
        BrowseContactsAllActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 4));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            // The dialog's adapter items are string resource ids, which are turned into labels
            // here.
            labels.add(mApp.getString((Integer) dialog.getListView().getAdapter().getItem(i)));
        }
        assertEquals("[Import from SIM card, Import from SD card, Export to SD card]", labels.toString());

        // Item 2 is "Export to SD card".
        shadowOf(dialog).clickOnItem(2);

        assertEquals("com.android.htccontacts.ExportVCardActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A row click can start its screen only after further work, so the test waits until an intent
     * has been started.
     */
    private Intent clickRow(BrowseContactsAllActivity activity, int position) {
        ListView list = activity.getListView();
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        waitUntil("a screen started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void myContactCardRowEditsAnEmptyCardElseShowsIt() throws Exception {
        BrowseContactsAllActivity activity = start();
        // The last segment of the returned URI is the raw contact id of the my-contact card, which
        // holds no data yet.
        long raw = ContentUris.parseId(mApp.getContentResolver().insert(
                Uri.withAppendedPath(RawContacts.CONTENT_URI, "createMyContactIfNotExists"), new ContentValues()));
        long contact = contactIdOfRawContact(raw);

        // An empty card opens the editor for its contact.
        Intent edit = clickRow(activity, 1);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(contact, ContentUris.parseId(edit.getData()));

        // Once the card has a name, the same row opens the card view instead.
        insertData(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Me Myself");
        assertEquals(HtcViewMyContactCardActivity.class.getName(), clickRow(activity, 1).getComponent().getClassName());

        // The "Add contact" row takes the tap itself.
        activity.getListView().getChildAt(0).performClick();
        assertEquals(Intent.ACTION_INSERT, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void addContactAndCompanyDirectoryWithoutExchange() throws Exception {
        BrowseContactsAllActivity activity = start();
        // Menu.FIRST + 1 adds a contact in EditContactActivity. Menu.FIRST + 5 is the company
        // directory, which goes to EASClient here, since no Exchange account is set up.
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
        // A letter key pressed on the list starts a search and passes the key code along in a
        // bundle.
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
        insertIpDialPrefix("17951");
        // The system property turns on the IP dial item as a fifth menu entry. It is cleared in
        // finally so later tests run without it.
        System.setProperty("contacts.customization.ipdial", "true");
        try {
            BrowseContactsAllActivity activity = start();
            AlertDialog menu = contextMenu(activity, 3);
            assertEquals("[Call Mobile, Edit contact, Delete contact, Send contact as vCard, IP dial]",
                    dialogItems(menu).toString());

            shadowOf(menu).clickOnItem(4);

            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            // The prefix is put in front of the number exactly as it was stored, with its plus
            // sign and spaces left unchanged.
            assertEquals("17951+1 555 0102", dial.getData().getSchemeSpecificPart());
        } finally {
            System.clearProperty("contacts.customization.ipdial");
        }
    }
}
