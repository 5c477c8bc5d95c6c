/*
 * Drives the import of SIM phonebook records into the phone's own account. The path runs from the
 * People list's Import/Export menu, through the multiple-pick screen, to the background import,
 * and the test checks which numbers end up in the phone account. SIM records are written through
 * the icc phonebook provider and then looked up by number to get the contact ids a pick would
 * return. pickAndImport fakes that pick's result and waits for the screen to finish.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ProviderTestData.resolver;
import static com.android.htccontacts.ScreenSteps.optionsMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportSIMActivityTest {

    /**
     * The account type an imported row must carry for inPhone to find it.
     */
    private static final String PHONE = ProviderTestData.PHONE_ACCOUNT_TYPE;

    /** A record on the SIM; returns the id of the contact the phone shows for it. */
    private static int simRecord(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("number", number);
        // Inserting into the SIM provider makes the record show up as a contact, which the query
        // below relies on. The query takes the first Data row with that number, so each test's
        // records need distinct numbers.
        resolver().insert(Uri.parse("content://icc/phonebook"), v);
        Cursor c = resolver().query(Data.CONTENT_URI, new String[] {Data.CONTACT_ID},
                Phone.NUMBER + "=?", new String[] {number}, null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    /** All People's Menu > Import/Export > Import from SIM card (no other account), then the pick. */
    private static ImportSIMActivity pickAndImport(int resultCode, ArrayList<Integer> picked) throws Exception {
        BrowseContactsAllActivity people = Robolectric.buildActivity(BrowseContactsAllActivity.class).setup().get();
        optionsMenu(people, R.string.menu_import_export);
        AlertDialog offered = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is clicked next, so this pins that item as the SIM import entry.
        assertEquals(R.string.import_from_sim, offered.getListView().getAdapter().getItem(0));
        shadowOf(offered).clickOnItem(0);
        Intent intent = shadowOf(people).getNextStartedActivity();
        ImportSIMActivity activity = Robolectric.buildActivity(ImportSIMActivity.class, intent).setup().get();
        // The import screen starts the pick for a result as soon as it is set up. That request's
        // own intent is passed back so receiveResult matches it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.htccontacts.ACTION_PICK_MULTIPLE", pick.getAction());
        // The picked ids travel in the SELECTED_ID extra whatever the result code, so the cancel
        // test still sends a list.
        shadowOf(activity).receiveResult(pick, resultCode, new Intent().putIntegerArrayListExtra("SELECTED_ID", picked));
        // The import runs on its own thread, so the main looper is spun until the screen finishes,
        // for up to ten seconds.
        ScreenSteps.waitUntil("the import, on a thread of its own", activity::isFinishing);
        return activity;
    }

    /**
     * True when at least one data row with this number belongs to a raw contact of the phone
     * account type.
     */
    private static boolean inPhone(String number) {
        Cursor c = resolver().query(Data.CONTENT_URI, new String[] {Data._ID},
                Phone.NUMBER + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?", new String[] {number, PHONE}, null);
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    @Test
    public void theChosenSimContactsAreImportedIntoThePhonesAccount() throws Exception {
        int anna = simRecord("Anna", "5551234");
        simRecord("Bob", "5559876");
        ArrayList<Integer> picked = new ArrayList<Integer>();
        picked.add(anna);

        ImportSIMActivity activity = pickAndImport(Activity.RESULT_OK, picked);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The error extra defaults to true here, so this passes only if the screen put false
        // explicitly.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("error", true));
        assertTrue(inPhone("5551234"));
        // Bob was on the SIM but not picked, so he must not be copied.
        assertFalse(inPhone("5559876"));
    }

    @Test
    public void nothingImportedWhenThePickIsCancelled() throws Exception {
        ArrayList<Integer> picked = new ArrayList<Integer>();
        picked.add(simRecord("Anna", "5551234"));

        // Anna is picked, but the result is cancelled, so the screen must ignore the list.
        ImportSIMActivity activity = pickAndImport(Activity.RESULT_CANCELED, picked);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(inPhone("5551234"));
    }
}
