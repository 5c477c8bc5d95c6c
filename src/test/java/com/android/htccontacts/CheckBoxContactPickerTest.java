/*
 * Creates three contacts and a group holding two of them, then opens CheckBoxContactPicker for
 * that group. It checks that only the members are listed, by name. It then checks that saving
 * after one row is checked finishes with RESULT_OK and that row's contact id.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ProviderTestData.contact;
import static com.android.htccontacts.ProviderTestData.insertGroup;
import static com.android.htccontacts.ScreenSteps.waitForRowCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Checking contacts of a group (CheckBoxContactPicker): the list it offers and the ids it returns. */
@RunWith(RobolectricTestRunner.class)
public class CheckBoxContactPickerTest {

    @Test
    public void thisGroupListsTheMembersAndReturnsTheCheckedOnes() {
        long alice = contact("Alice Archer").insert();
        contact("Bob Brown").insert();
        long carol = contact("Carol Chen").insert();
        // The members are passed Carol first, yet the list is expected in the order Alice, then
        // Carol.
        long group = insertGroup("Friends", carol, alice);
        Intent intent = new Intent(CheckBoxContactPicker.ACTION_THIS_GROUP)
                .putExtra(CheckBoxContactPicker.EXTRA_IN_GROUP_ID, group);
        CheckBoxContactPicker picker = Robolectric.buildActivity(CheckBoxContactPicker.class, intent).setup().get();
        ListView list = picker.getListView();
        waitForRowCount(list, 2);
        assertEquals("Alice Archer", name(list, 0));
        assertEquals("Carol Chen", name(list, 1));

        // A null view, position 1 and that row's adapter id check Carol's row only.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        picker.mSaveButton.performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(CheckBoxContactPicker.ACTION_THIS_GROUP, result.getAction());
        // Ids come back as an Integer list, so the long id is narrowed to int for the comparison.
        // Bob, who is outside the group, must not appear.
        assertEquals(Arrays.asList((int) carol),
                result.getIntegerArrayListExtra(CheckBoxContactPicker.EXTRA_OUT_SELECTED_ID));
    }

    /**
     * getColumnIndexOrThrow throws if the picker's cursor has no column called "name".
     */
    private static String name(ListView list, int position) {
        Cursor row = (Cursor) list.getAdapter().getItem(position);
        return row.getString(row.getColumnIndexOrThrow("name"));
    }
}
