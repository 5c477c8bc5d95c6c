package com.android.htccontacts.group;

import static com.android.htccontacts.group.GroupTestData.insertContact;
import static com.android.htccontacts.group.GroupTestData.rows;
import static com.android.htccontacts.group.GroupTestData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.android.htccontacts.BrowseGroupsActivity;
import com.android.htccontacts.R;
import com.android.htccontacts.shadows.RealAsyncQueryHandler;
import com.android.htccontacts.widget.HtcButtonFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The group editor, opened as the Groups tab opens it, and what it saves. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandler.class)
public class GroupEditActivityTest {

    @Test
    public void newGroupWithTwoMembersIsListedWithItsCount() {
        long ann = insertContact("Ann", "0611");
        long bob = insertContact("Bob", "0622");
        insertContact("Cid", "0633");

        final GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class,
                new Intent(Intent.ACTION_INSERT)).setup().get();
        ((EditText) edit.findViewById(com.htc.R.id.title_6_inputfield_1x1)).setText("Hikers");
        edit.getListView().performItemClick(null, 1, 0);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        Intent picked = new Intent().putIntegerArrayListExtra("SELECTED_ID",
                new ArrayList<Integer>(Arrays.asList((int) ann, (int) bob)));
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        ((HtcButtonFrameLayout) edit.findViewById(R.id.ButtonLayout)).getButton1View().performClick();
        waitUntil("the editor to close", () -> edit.isFinishing());

        final BrowseGroupsActivity groups = Robolectric.buildActivity(BrowseGroupsActivity.class).setup().get();
        waitUntil("Hikers listed with 2 members", () -> rows(groups.getListView()).contains("Hikers (2)"));
    }

    @Test
    public void nameAlreadyTakenIsRefused() {
        long ann = insertContact("Ann", "0611");
        GroupTestData.insertGroup("Hikers", ann);
        final GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class,
                new Intent(Intent.ACTION_INSERT)).setup().get();
        ((EditText) edit.findViewById(com.htc.R.id.title_6_inputfield_1x1)).setText("Hikers");
        ((HtcButtonFrameLayout) edit.findViewById(R.id.ButtonLayout)).getButton1View().performClick();

        waitUntil("the refusal", () -> edit.getString(R.string.htc_save_group_existed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        assertEquals(Arrays.asList("Hikers"), GroupTestData.groupTitles());
    }

    @Test
    public void blankNameCannotBeSaved() {
        GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class,
                new Intent(Intent.ACTION_INSERT)).setup().get();
        EditText name = edit.findViewById(com.htc.R.id.title_6_inputfield_1x1);
        Button save = (Button) ((HtcButtonFrameLayout) edit.findViewById(R.id.ButtonLayout)).getButton1View();
        name.setText("Hikers");
        assertTrue(save.isEnabled());
        name.setText("   ");
        assertFalse(save.isEnabled());
    }
}
