/*
 * Seeds two blocked calls and one incoming call, opens the blacklist with a new password, and
 * moves to its second tab, which should list only the two blocked calls. The delete screen is
 * started from that tab's options menu. The test selects one row, confirms, and hands the delete
 * screen's result back to the tab by hand, then waits for the call log to lose exactly one row.
 */
package com.android.htccontacts.blacklist;

import static com.android.htccontacts.ProviderTestData.count;
import static com.android.htccontacts.ProviderTestData.insertCall;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.provider.CallLog.Calls;
import android.widget.ListView;

import com.android.htccontacts.R;
import com.android.htccontacts.ScreenSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The blacklist's second tab: the calls it blocked, and deleting some of them. */
@RunWith(RobolectricTestRunner.class)
public class HtcCallLogBlackListActivityTest {

    @Test
    public void deletingBlockedCalls() {
        insertCall("5550101", Calls.BLOCKED_TYPE, 1000, 20, false);
        // The id of the blocked call that must survive the delete.
        long kept = insertCall("5550102", Calls.BLOCKED_TYPE, 2000, 20, false);
        insertCall("5550103", Calls.INCOMING_TYPE, 3000, 20, false);
        HtcBlackListActivity host = BlacklistSteps.openBlacklist("2468");
        // Index 1 is the blacklist's second tab, the blocked calls.
        host.getTabHost().setCurrentTab(1);
        Activity blockedCalls = host.getLocalActivityManager().getCurrentActivity();
        // The incoming call is not listed, leaving the two blocked ones.
        assertEquals(2, ScreenSteps.shownList(blockedCalls).getCount());

        ScreenSteps.optionsMenu(blockedCalls, R.string.htc_menu_delete_block_calls);
        // The start request is recorded on the host activity, which also holds the request code
        // needed later.
        ShadowActivity.IntentForResult pick = shadowOf((Activity) host).getNextStartedActivityForResult();
        HtcDeleteBlockCallActivity delete = Robolectric.buildActivity(HtcDeleteBlockCallActivity.class, pick.intent).setup().get();
        ListView list = ScreenSteps.shownList(delete);
        assertEquals(2, list.getCount());
        // Position 1 must be the first inserted call, 5550101, since the final check expects the
        // other blocked call to remain.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ScreenSteps.pressButton1(delete, R.id.ButtonLayout);
        ScreenSteps.pressLatestDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Polls until the delete screen has set its result and is finishing.
        ScreenSteps.waitUntil("selection returned", delete::isFinishing);

        // The two activities were built separately, so the result is passed back by hand with the
        // host's recorded request code.
        ScreenSteps.deliverResult(host, blockedCalls, pick.requestCode, shadowOf(delete).getResultCode(),
                shadowOf(delete).getResultIntent());
        // Three calls minus the one deleted leaves 2.
        ScreenSteps.waitUntil("blocked call deleted", () -> count(Calls.CONTENT_URI, null) == 2);
        assertEquals(1, count(Calls.CONTENT_URI, "type = " + Calls.BLOCKED_TYPE + " AND _id = " + kept));
    }
}
