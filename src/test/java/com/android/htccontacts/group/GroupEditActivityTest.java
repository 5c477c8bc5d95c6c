/*
 * Tests the group editor when it is opened with an insert or an edit intent, and checks what its
 * save leaves in the provider and on the groups list. Members and photos come back through
 * activity results. The test takes the request the editor started and answers it itself with a
 * hand-built intent. Save is the first button in ButtonLayout and completes asynchronously, so
 * each test waits for the editor to finish, or for a toast, before it reads anything.
 */
package com.android.htccontacts.group;

import static com.android.htccontacts.ProviderTestData.contact;
import static com.android.htccontacts.ProviderTestData.groupTitles;
import static com.android.htccontacts.ProviderTestData.insertGroup;
import static com.android.htccontacts.ProviderTestData.resolver;
import static com.android.htccontacts.ScreenSteps.button1;
import static com.android.htccontacts.ScreenSteps.pickDialogItem;
import static com.android.htccontacts.ScreenSteps.pressButton1;
import static com.android.htccontacts.ScreenSteps.rows;
import static com.android.htccontacts.ScreenSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Groups;
import android.widget.Button;
import android.widget.EditText;

import com.android.htccontacts.BrowseGroupsActivity;
import com.android.htccontacts.R;
import com.android.htccontacts.shadows.RealAsyncQueryHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The group editor, opened as the Groups tab opens it, and what it saves. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandler.class)
public class GroupEditActivityTest {

    @Test
    public void newGroupWithTwoMembersIsListedWithItsCount() {
        long ann = contact("Ann").primaryPhone("0611", Phone.TYPE_MOBILE).insert();
        long bob = contact("Bob").primaryPhone("0622", Phone.TYPE_MOBILE).insert();
        // Cid is never picked, so a count of 2 shows that only the returned ids became members.
        contact("Cid").primaryPhone("0633", Phone.TYPE_MOBILE).insert();

        final GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class,
                new Intent(Intent.ACTION_INSERT)).setup().get();
        ((EditText) edit.findViewById(com.htc.R.id.title_6_inputfield_1x1)).setText("Hikers");
        // Tapping position 1 of the editor's list must start an activity for a result; the next
        // line takes that request, and without it pick would be null.
        edit.getListView().performItemClick(null, 1, 0);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // The reply carries only SELECTED_ID as an Integer list, the same extra the group picker
        // returns, so the long ids are narrowed to int.
        Intent picked = new Intent().putIntegerArrayListExtra("SELECTED_ID",
                new ArrayList<Integer>(Arrays.asList((int) ann, (int) bob)));
        // Delivers the reply against the intent that was actually started, so the editor sees its
        // own request come back.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        pressButton1(edit, R.id.ButtonLayout);
        // Reading the groups screen before the editor finishes could miss the asynchronous write.
        waitUntil("the editor to close", () -> edit.isFinishing());

        final BrowseGroupsActivity groups = Robolectric.buildActivity(BrowseGroupsActivity.class).setup().get();
        // Each row reads as the title followed by the member count in parentheses: Ann and Bob
        // give "Hikers (2)".
        waitUntil("Hikers listed with 2 members", () -> rows(groups.getListView()).contains("Hikers (2)"));
    }

    @Test
    public void renamingAndPickingAPhotoInOneSaveKeepsThePhoto() {
        long ann = contact("Ann").primaryPhone("0611", Phone.TYPE_MOBILE).insert();
        long hikers = insertGroup("Hikers", ann);
        // An edit intent names the existing group by id and by its current title.
        final GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class, new Intent(Intent.ACTION_EDIT)
                .putExtra(GroupEditActivity.EXTRA_GROUP_ID, hikers).putExtra(GroupEditActivity.EXTRA_GROUP_NAME, "Hikers"))
                .setup().get();
        ((EditText) edit.findViewById(com.htc.R.id.title_6_inputfield_1x1)).setText("Walkers");
        // The title bar button opens a dialog of photo sources; choosing the pics_videos entry
        // starts an activity for a result.
        edit.findViewById(com.htc.R.id.title_6_btn_1x1).performClick();
        pickDialogItem((AlertDialog) ShadowDialog.getLatestDialog(), edit.getString(R.string.pics_videos));
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
        pressButton1(edit, R.id.ButtonLayout);
        waitUntil("the editor to close", () -> edit.isFinishing());

        // The row is found only under the new title, so a stored blob proves that both the rename
        // and the photo were saved in the same pass.
        Cursor c = resolver().query(Groups.CONTENT_URI, new String[] { "photo" }, Groups.TITLE + "=?",
                new String[] { "Walkers" }, null);
        assertTrue("Walkers stored", c.moveToFirst());
        byte[] photo = c.getBlob(0);
        c.close();
        assertTrue("the picked photo stored for Walkers", photo != null && photo.length > 0);
    }

    @Test
    public void nameAlreadyTakenOrReservedIsRefused() {
        long ann = contact("Ann").primaryPhone("0611", Phone.TYPE_MOBILE).insert();
        insertGroup("Hikers", ann);
        // "Hikers" exists already, while "VIP" was never inserted, yet both must be refused with
        // the same htc_save_group_existed toast.
        for (String name : new String[] { "Hikers", "VIP" }) {
            // Reset so the toast read below comes from this pass and not from the previous name.
            ShadowToast.reset();
            final GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class,
                    new Intent(Intent.ACTION_INSERT)).setup().get();
            ((EditText) edit.findViewById(com.htc.R.id.title_6_inputfield_1x1)).setText(name);
            pressButton1(edit, R.id.ButtonLayout);

            waitUntil("the refusal of " + name,
                    () -> edit.getString(R.string.htc_save_group_existed).equals(ShadowToast.getTextOfLatestToast()));
            // A refused save leaves the editor open and writes nothing, so Hikers stays the only
            // group.
            assertFalse(edit.isFinishing());
            assertEquals(Arrays.asList("Hikers"), groupTitles());
        }
    }

    @Test
    public void blankNameCannotBeSaved() {
        GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class,
                new Intent(Intent.ACTION_INSERT)).setup().get();
        EditText name = edit.findViewById(com.htc.R.id.title_6_inputfield_1x1);
        // The first button of ButtonLayout is save; its enabled state follows the typed name.
        Button save = (Button) button1(edit, R.id.ButtonLayout);
        name.setText("Hikers");
        assertTrue(save.isEnabled());
        // A name made only of spaces counts as blank: "Hikers" enables save and "   " disables it.
        name.setText("   ");
        assertFalse(save.isEnabled());
    }
}
