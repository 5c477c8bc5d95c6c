/*
 * Checks that the group picker hands back exactly the groups ticked in its dialog. Three groups
 * are inserted through the test helpers, and the picker is started with a pick intent. The test
 * then waits until a dialog exists, reads the titles from its list, ticks two rows and presses the
 * positive button. The activity's result must carry the ticked groups' ids and titles, in list
 * order, under two extras and must keep the pick action.
 */
package com.android.htccontacts.group;

import static com.android.htccontacts.ProviderTestData.contact;
import static com.android.htccontacts.ProviderTestData.insertGroup;
import static com.android.htccontacts.ScreenSteps.pressDialogButton;
import static com.android.htccontacts.ScreenSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import com.android.htccontacts.app.GroupDialogPicker;
import com.android.htccontacts.shadows.RealAsyncQueryHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The group picker dialog gives back the groups checked in it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandler.class)
public class GroupDialogPickerTest {

    @Test
    public void okReturnsTheCheckedGroups() {
        long ann = contact("Ann").primaryPhone("0611", Phone.TYPE_MOBILE).insert();
        // Chess and Hikers each get Ann as a member; Walkers gets none, so the list mixes groups
        // with and without members.
        long chess = insertGroup("Chess", ann);
        insertGroup("Hikers", ann);
        long walkers = insertGroup("Walkers");

        GroupDialogPicker picker = Robolectric.buildActivity(GroupDialogPicker.class,
                new Intent(Intent.ACTION_PICK)).setup().get();
        // The dialog does not necessarily exist when setup returns, so the test polls for it
        // before casting.
        waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Each list item is the group title itself, in this order, so positions 0 and 2 below are
        // Chess and Walkers.
        assertEquals(Arrays.asList("Chess", "Hikers", "Walkers"),
                Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1), list.getItemAtPosition(2)));
        list.performItemClick(null, 0, 0);
        // Hikers stays unticked, so the result must leave it out even though it shares Ann with
        // Chess.
        list.performItemClick(null, 2, 2);
        pressDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The ids extra is an Integer list, so the long ids are narrowed to int to compare equal.
        assertEquals(new ArrayList<Integer>(Arrays.asList((int) chess, (int) walkers)),
                result.getIntegerArrayListExtra("SELECTED_ID"));
        assertEquals(Arrays.asList("Chess", "Walkers"), result.getStringArrayListExtra("SELECTED_TITLE"));
        assertEquals(Intent.ACTION_PICK, result.getAction());
    }
}
