package com.android.htccontacts.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.htccontacts.BrowseGroupsActivity;
import com.android.htccontacts.R;
import com.android.htccontacts.shadows.RealAsyncQueryHandler;
import com.android.htccontacts.widget.HtcButtonFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Groups tab: a group's context menu edits or deletes it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandler.class)
public class BrowseGroupsActivityTest {

    private BrowseGroupsActivity mGroups;

    @Before
    public void setUp() {
        long ann = GroupTestData.insertContact("Ann", "0611");
        long bob = GroupTestData.insertContact("Bob", "0622");
        GroupTestData.insertGroup("Hikers", ann, bob);
        GroupTestData.insertGroup("Chess", ann);
        mGroups = Robolectric.buildActivity(BrowseGroupsActivity.class).setup().get();
        GroupTestData.waitUntil("Hikers listed", () -> GroupTestData.rows(mGroups.getListView()).contains("Hikers (2)"));
    }

    @Test
    public void renamedGroupIsListedUnderItsNewName() {
        contextMenu("Hikers (2)", "Edit group");
        Intent edit = shadowOf(mGroups).getNextStartedActivity();
        final GroupEditActivity editor = Robolectric.buildActivity(GroupEditActivity.class, edit).setup().get();
        EditText name = editor.findViewById(com.htc.R.id.title_6_inputfield_1x1);
        assertEquals("Hikers", name.getText().toString());
        name.setText("Walkers");
        ((HtcButtonFrameLayout) editor.findViewById(R.id.ButtonLayout)).getButton1View().performClick();
        GroupTestData.waitUntil("the editor to close", () -> editor.isFinishing());

        GroupTestData.waitUntil("Walkers listed", () -> GroupTestData.rows(mGroups.getListView()).contains("Walkers (2)"));
        assertEquals(Arrays.asList("Chess", "Walkers"), GroupTestData.groupTitles());
    }

    @Test
    public void deletedGroupLeavesTheList() {
        contextMenu("Hikers (2)", "Delete group");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        GroupTestData.waitUntil("only Chess listed",
                () -> GroupTestData.rows(mGroups.getListView()).equals(Arrays.asList("Add group", "Chess (1)")));
        assertEquals(Arrays.asList("Chess"), GroupTestData.groupTitles());
    }

    /** Long-presses the row showing rowText and picks the item labelled itemText. */
    private void contextMenu(String rowText, String itemText) {
        ListView list = mGroups.getListView();
        List<String> rows = GroupTestData.rows(list);
        mGroups.openContextMenu(list.getChildAt(rows.indexOf(rowText)));
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = shadowItems(menu);
        shadowOf(menu).clickOnItem(items.indexOf(itemText));
        ShadowLooper.idleMainLooper();
    }

    private static List<String> shadowItems(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }
}
