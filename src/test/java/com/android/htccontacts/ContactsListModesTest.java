/*
 * Starts ContactsListActivity the way another app would, through intents matched against its
 * manifest filters and aliases. It seeds sample contacts with AppStart, clicks rows, and checks
 * the result intent or the started activity for each mode. start makes the intent explicit and
 * asserts that resolution lands on ContactsListActivity. loaded waits for a given row count, and
 * click fires an item click with the adapter's id. Covered are the modern and legacy pick types,
 * the dial shortcut, search, the phones filter, insert-or-edit, and a join with no aggregate.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ProviderTestData.contact;
import static com.android.htccontacts.ProviderTestData.contactIdNamed;
import static com.android.htccontacts.ScreenSteps.waitForRowCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.widget.ListView;

import com.android.htccontacts.app.ContactsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list modes of ContactsListActivity, started through the manifest's filters: what the caller gets back. */
@RunWith(RobolectricTestRunner.class)
public class ContactsListModesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** ContactsListActivity started with the intent, which one of its manifest filters (or aliases) takes. */
    private ContactsListActivity start(Intent intent) {
        // An intent that already names a component, such as an alias, is left as it is.
        if (intent.getComponent() == null) {
            // Only a match whose own name is ContactsListActivity is taken, so alias matches are
            // passed over here. If several match, the last one wins; if none does, the component
            // stays null.
            for (ResolveInfo info : mApp.getPackageManager().queryIntentActivities(intent, 0)) {
                if (info.activityInfo.name.equals(ContactsListActivity.class.getName())) {
                    intent.setComponent(info.activityInfo.getComponentName());
                }
            }
        }
        // For an alias, resolution reports the alias's name and puts the real class in
        // targetActivity. The check therefore uses targetActivity when it is set and the name
        // otherwise.
        assertEquals(ContactsListActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity != null
                        ? mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity
                        : mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(ContactsListActivity.class, intent).setup().get();
    }

    private static ListView loaded(ContactsListActivity activity, int rows) {
        ListView list = activity.getListView();
        waitForRowCount(list, rows);
        return list;
    }

    private static void click(ListView list, int position) {
        // The row view is passed as null, and the adapter's item id is what the activity receives.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    @Test
    public void pickContactReturnsTheContactsUri() throws Exception {
        AppStart.insertContacts(mApp, AppStart.CONTACTS);
        ContactsListActivity picker = start(new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/contact"));
        ListView list = loaded(picker, 3);

        // With the seeded contacts, position 1 is expected to be Bob Brown.
        click(list, 1);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri picked = shadowOf(picker).getResultIntent().getData();
        assertEquals(contactIdNamed("Bob Brown"), ContentUris.parseId(picked));
    }

    @Test
    public void pickPhoneReturnsThePhonesDataUri() throws Exception {
        AppStart.insertContacts(mApp, AppStart.CONTACTS);
        ContactsListActivity picker = start(new Intent(Intent.ACTION_PICK).setType(Phone.CONTENT_TYPE));
        ListView list = loaded(picker, 3);

        click(list, 2);

        Uri picked = shadowOf(picker).getResultIntent().getData();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The returned data URI is queried back for its number, so the check is on the row it
        // points at, not on the URI's shape.
        assertEquals("+1 555 0103", string(picked, Phone.NUMBER));
    }

    @Test
    public void pickPersonReturnsThePersonsUri() throws Exception {
        AppStart.insertContacts(mApp, AppStart.CONTACTS);
        ContactsListActivity picker = start(new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/person"));
        ListView list = loaded(picker, 3);

        click(list, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The legacy person type returns a People URI built from the same contact id.
        assertEquals(ContentUris.withAppendedId(android.provider.Contacts.People.CONTENT_URI, contactIdNamed("Bob Brown")),
                shadowOf(picker).getResultIntent().getData());
    }

    @Test
    public void pickOldPhoneAndPostalTypesReturnTheChosenRowsOldUri() throws Exception {
        AppStart.insertContacts(mApp, AppStart.CONTACTS);
        ContactsListActivity phones = start(new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/phone"));
        click(loaded(phones, 3), 2);
        assertEquals(Activity.RESULT_OK, shadowOf(phones).getResultCode());
        Uri phone = shadowOf(phones).getResultIntent().getData();
        assertTrue(phone.toString().startsWith(android.provider.Contacts.Phones.CONTENT_URI + "/"));
        assertEquals("+1 555 0103", string(phone, android.provider.Contacts.Phones.NUMBER));

        // The postal address and the email go on Bob's first raw contact. The postal list is
        // awaited at one row while the email is in place, and that row's data id is expected back
        // under the legacy ContactMethods URI.
        long bob = ProviderTestData.rawContactIds(contactIdNamed("Bob Brown")).get(0);
        long address = ProviderTestData.insertData(bob, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, "1 Main St");
        ProviderTestData.insertData(bob, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "bob@example.com");
        ContactsListActivity postals = start(new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/postal-address"));
        click(loaded(postals, 1), 0);
        assertEquals(ContentUris.withAppendedId(android.provider.Contacts.ContactMethods.CONTENT_URI, address),
                shadowOf(postals).getResultIntent().getData());
    }

    @Test
    public void dialShortcutReturnsACallToThePickedNumber() throws Exception {
        AppStart.insertContacts(mApp, AppStart.CONTACTS);
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setComponent(new ComponentName(mApp.getPackageName(), "alias.DialShortcut"));
        ContactsListActivity picker = start(create);
        ListView list = loaded(picker, 3);

        click(list, 0);

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Alice Archer", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent call = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Uri.encode escapes the plus sign and the spaces, so the expected tel: URI holds the
        // whole number encoded.
        assertEquals("tel:" + Uri.encode("+1 555 0101"), call.getData().toString());
    }

    @Test
    public void searchEntryOpensTheSearchWhichListsTheMatches() throws Exception {
        AppStart.insertContacts(mApp, AppStart.CONTACTS);
        Activity entry = Robolectric.buildActivity(ContactSearchEntryActivity.class).setup().get();
        // The entry activity finishes at once after starting an ACTION_SEARCH intent, which is
        // then handed to start with the query added.
        assertTrue(entry.isFinishing());
        Intent search = shadowOf(entry).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());

        // The query "bro" is expected to match only Bob Brown.
        ListView list = loaded(start(search.putExtra(SearchManager.QUERY, "bro")), 1);

        android.database.Cursor row = (android.database.Cursor) list.getAdapter().getItem(0);
        assertEquals("Bob Brown", row.getString(row.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
    }

    @Test
    public void contactsWithPhonesLeavesTheOthersOut() throws Exception {
        AppStart.insertContacts(mApp, AppStart.CONTACTS);
        // Dan has no phone and no account. The all-contacts list counts him, giving four rows, and
        // the with-phones list leaves him out, giving three.
        contact("Dan Day").inAccount(null, null).insert();

        loaded(start(new Intent("com.android.contacts.action.LIST_ALL_CONTACTS")), 4);
        loaded(start(new Intent("com.android.contacts.action.LIST_CONTACTS_WITH_PHONES")), 3);
    }

    @Test
    public void insertOrEditForwardsToTheEditorOfTheNewOrPickedContact() throws Exception {
        AppStart.insertContacts(mApp, AppStart.CONTACTS);
        Intent insertOrEdit = new Intent(Intent.ACTION_INSERT_OR_EDIT)
                .setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE).putExtra("phone", "+1 555 0199");
        ContactsListActivity picker = start(insertOrEdit);
        // With the same seeded contacts there are four rows. Clicking row 0 starts an insert, and
        // Bob sits at position 2.
        ListView list = loaded(picker, 4);

        click(list, 0);
        Intent insert = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The caller's phone extra is carried into the insert intent.
        assertEquals("+1 555 0199", insert.getStringExtra("phone"));

        click(list, 2);
        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(contactIdNamed("Bob Brown"), ContentUris.parseId(edit.getData()));
        // FORWARD_RESULT lets the editor's result go to the original caller instead of this list.
        assertTrue((edit.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
    }

    @Test
    public void joinWithoutTheAggregateIsCancelled() {
        Intent join = new Intent(ContactsListActivity.JOIN_AGGREGATE);
        join.setComponent(mApp.getPackageManager().resolveActivity(join, 0).activityInfo.getComponentName());
        // Only create() runs: the activity is expected to finish inside onCreate with
        // RESULT_CANCELED when the join intent carries no aggregate.
        ContactsListActivity picker = Robolectric.buildActivity(ContactsListActivity.class, join).create().get();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    /**
     * Reads one column of the first row at the URI, which is expected to have a row. The cursor is
     * closed in finally either way.
     */
    private String string(Uri uri, String column) {
        android.database.Cursor c = mApp.getContentResolver().query(uri, new String[] { column }, null, null, null);
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }
}
