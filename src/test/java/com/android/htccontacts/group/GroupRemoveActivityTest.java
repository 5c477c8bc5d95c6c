package com.android.htccontacts.group;

import static com.android.htccontacts.group.GroupTestData.groupTitles;
import static com.android.htccontacts.group.GroupTestData.insertContact;
import static com.android.htccontacts.group.GroupTestData.insertGroup;
import static com.android.htccontacts.group.GroupTestData.rows;
import static com.android.htccontacts.group.GroupTestData.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.android.htccontacts.R;
import com.android.htccontacts.shadows.RealAsyncQueryHandler;
import com.android.htccontacts.widget.HtcButtonFrameLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Deleting several groups at once (the Groups tab's "Delete groups"). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandler.class)
public class GroupRemoveActivityTest {

    @Test
    public void checkedGroupsAreDeletedTheOthersStay() {
        long ann = insertContact("Ann", "0611");
        insertGroup("Chess", ann);
        insertGroup("Hikers", ann);
        insertGroup("Walkers");
        final GroupRemoveActivity remove = Robolectric.buildActivity(GroupRemoveActivity.class).setup().get();
        final ListView list = remove.getListView();
        waitUntil("the groups listed", () -> rows(list).equals(Arrays.asList("Chess (1)", "Hikers (1)", "Walkers (0)")));

        list.performItemClick(list.getChildAt(0), 0, 0);
        rows(list);
        list.performItemClick(list.getChildAt(2), 2, 0);
        rows(list);
        ((HtcButtonFrameLayout) remove.findViewById(R.id.ButtonLayout)).getButton1View().performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the screen to close", () -> remove.isFinishing());
        assertEquals(Arrays.asList("Hikers"), groupTitles());
    }
}
