/*
 * Deletes two of three groups through the multi-delete screen and checks that only the unticked
 * one remains. The test waits for the rows to load, ticks positions 0 and 2, and presses the first
 * button. It then lets the main looper run, confirms the latest dialog, and waits for the screen
 * to finish before reading the titles.
 */
package com.android.htccontacts.group;

import static com.android.htccontacts.ProviderTestData.contact;
import static com.android.htccontacts.ProviderTestData.groupTitles;
import static com.android.htccontacts.ProviderTestData.insertGroup;
import static com.android.htccontacts.ScreenSteps.pressButton1;
import static com.android.htccontacts.ScreenSteps.pressLatestDialogButton;
import static com.android.htccontacts.ScreenSteps.rows;
import static com.android.htccontacts.ScreenSteps.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import com.android.htccontacts.R;
import com.android.htccontacts.shadows.RealAsyncQueryHandler;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Deleting several groups at once (the Groups tab's "Delete groups"). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandler.class)
public class GroupRemoveActivityTest {

    @Test
    public void checkedGroupsAreDeletedTheOthersStay() {
        long ann = contact("Ann").primaryPhone("0611", Phone.TYPE_MOBILE).insert();
        insertGroup("Chess", ann);
        insertGroup("Hikers", ann);
        insertGroup("Walkers");
        final GroupRemoveActivity remove = Robolectric.buildActivity(GroupRemoveActivity.class).setup().get();
        final ListView list = remove.getListView();
        // Rows show title and member count: Chess and Hikers hold Ann, Walkers holds no one.
        waitUntil("the groups listed", () -> rows(list).equals(Arrays.asList("Chess (1)", "Hikers (1)", "Walkers (0)")));

        // Each click passes the row's current child view; positions 0 and 2 are Chess and Walkers.
        list.performItemClick(list.getChildAt(0), 0, 0);
        rows(list);
        list.performItemClick(list.getChildAt(2), 2, 0);
        rows(list);
        pressButton1(remove, R.id.ButtonLayout);
        // Runs what is queued on the main looper before the latest dialog's positive button is
        // pressed.
        ShadowLooper.idleMainLooper();
        pressLatestDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitUntil("the screen to close", () -> remove.isFinishing());
        // Of the three groups only Hikers, the unticked one, is left.
        assertEquals(Arrays.asList("Hikers"), groupTitles());
    }
}
