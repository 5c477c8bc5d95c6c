/*
 * Robolectric tests of the Groups tab, which lists an Add group row and then each group as "title
 * (members)". setUp inserts Ann and Bob with primary mobile numbers, makes Hikers with both and
 * Chess with Ann, opens the tab, and waits until Hikers shows. Each test then works on the Hikers
 * row through contextMenu and checks both the list and the provider's titles from groupTitles.
 */
package com.android.htccontacts.group;

import static com.android.htccontacts.ProviderTestData.contact;
import static com.android.htccontacts.ProviderTestData.groupTitles;
import static com.android.htccontacts.ProviderTestData.insertGroup;
import static com.android.htccontacts.ScreenSteps.longPress;
import static com.android.htccontacts.ScreenSteps.pickDialogItem;
import static com.android.htccontacts.ScreenSteps.pressButton1;
import static com.android.htccontacts.ScreenSteps.pressLatestDialogButton;
import static com.android.htccontacts.ScreenSteps.rows;
import static com.android.htccontacts.ScreenSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;

import com.android.htccontacts.BrowseGroupsActivity;
import com.android.htccontacts.R;
import com.android.htccontacts.shadows.RealAsyncQueryHandler;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Groups tab: a group's context menu edits or deletes it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandler.class)
public class BrowseGroupsActivityTest {

    /**
     * The tab opened in setUp and used by every test and by contextMenu.
     */
    private BrowseGroupsActivity mGroups;

    @Before
    public void setUp() {
        long ann = contact("Ann").primaryPhone("0611", Phone.TYPE_MOBILE).insert();
        long bob = contact("Bob").primaryPhone("0622", Phone.TYPE_MOBILE).insert();
        insertGroup("Hikers", ann, bob);
        insertGroup("Chess", ann);
        mGroups = Robolectric.buildActivity(BrowseGroupsActivity.class).setup().get();
        // The rows fill later, so setUp polls before any test long-presses a row.
        waitUntil("Hikers listed", () -> rows(mGroups.getListView()).contains("Hikers (2)"));
    }

    @Test
    public void renamedGroupIsListedUnderItsNewName() {
        contextMenu("Hikers (2)", "Edit group");
        // Edit group starts the editor, and its intent builds the editor on the group it names.
        Intent edit = shadowOf(mGroups).getNextStartedActivity();
        final GroupEditActivity editor = Robolectric.buildActivity(GroupEditActivity.class, edit).setup().get();
        EditText name = editor.findViewById(com.htc.R.id.title_6_inputfield_1x1);
        // The editor's name field comes filled with the current title.
        assertEquals("Hikers", name.getText().toString());
        name.setText("Walkers");
        // Button 1 of the button bar saves, and the editor finishes once the change is written.
        pressButton1(editor, R.id.ButtonLayout);
        waitUntil("the editor to close", () -> editor.isFinishing());

        // The tab rereads the groups, and the member count stays 2 under the new title.
        waitUntil("Walkers listed", () -> rows(mGroups.getListView()).contains("Walkers (2)"));
        assertEquals(Arrays.asList("Chess", "Walkers"), groupTitles());
    }

    @Test
    public void deletedGroupLeavesTheList() {
        contextMenu("Hikers (2)", "Delete group");
        pressLatestDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The whole list must be exactly the Add group row and Chess.
        waitUntil("only Chess listed",
                () -> rows(mGroups.getListView()).equals(Arrays.asList("Add group", "Chess (1)")));
        assertEquals(Arrays.asList("Chess"), groupTitles());
    }

    /** Long-presses the row showing rowText and picks the item labelled itemText. */
    private void contextMenu(String rowText, String itemText) {
        ListView list = mGroups.getListView();
        // indexOf gives -1 when no row matches, so rowText must be listed. The long-press result
        // goes to pickDialogItem to choose itemText.
        pickDialogItem(longPress(mGroups, list, rows(list).indexOf(rowText)), itemText);
    }
}
