/*
 * Seeds one Google contact and one contact in a SIM account type, opens ContactListPicker for
 * multiple picks, checks every row and saves. The result carries three parallel extras: ids, SIM
 * flags and lookup URIs. These must agree position by position.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ProviderTestData.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The list shown above the bar; the multi-pick result: the checked contacts, their lookup URIs and SIM flags in the same order. */
@RunWith(RobolectricTestRunner.class)
public class ContactListPickerTest {

    @Test
    public void saveReturnsTheCheckedContactsWithTheirSimFlags() throws Exception {
        long ann = contact("Ann").inAccount("Ann", "com.google").insert();
        // The SIM flag is expected to be true for this account type, spelled as it stands here,
        // and false for the Google one.
        long sim = contact("Sim").inAccount("Sim", "com.anddroid.contacts.sim").insert();
        Intent intent = new Intent("com.android.htccontacts.ACTION_PICK_MULTIPLE", Contacts.CONTENT_URI);
        intent.setClassName(RuntimeEnvironment.getApplication(), ContactListPicker.class.getName());
        ContactListPicker picker = Robolectric.buildActivity(ContactListPicker.class, intent).setup().get();
        ListView list = picker.getListView();
        ScreenSteps.waitUntil("both contacts listed", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        // Checks layout as well as data: the list must have been given some height on screen.
        assertTrue("the list has no height on screen", list.getHeight() > 0);
        // Each row is clicked once with its adapter id and no view, so every listed contact is
        // checked.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            list.performItemClick(null, position, list.getAdapter().getItemId(position));
        }

        picker.mSaveButton.performClick();

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<Integer> ids = result.getIntegerArrayListExtra("SELECTED_ID");
        boolean[] isSim = result.getBooleanArrayExtra("SELECT_CONTACT_IS_SIM");
        ArrayList<Uri> uris = result.getParcelableArrayListExtra("SELECTED_CONTACT_LOOKUP_URI");
        // The expected order, Ann then Sim, is the list order, and index 0 and 1 of the other two
        // extras must describe the same contacts.
        assertEquals(Arrays.asList((int) ann, (int) sim), ids);
        assertEquals(false, isSim[0]);
        assertEquals(true, isSim[1]);
        // parseId reads the last path segment of each lookup URI, which must equal the contact id.
        assertEquals(ann, ContentUris.parseId(uris.get(0)));
        assertEquals(sim, ContentUris.parseId(uris.get(1)));
    }
}
