/*
 * Each test seeds the call log through ProviderTestData, opens BrowseCallHistoryActivity through
 * its full setup, and drives it with ScreenSteps helpers: the options menu, the context menu of
 * row 0, and the list currently shown. Started intents are taken from the application's or the
 * activity's shadow; getNextStartedActivity removes each one it returns. The IP-dial tests
 * override the "ro.product.locale.region" system property to CN and reset it in finally, so later
 * tests do not run with that region.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ProviderTestData.count;
import static com.android.htccontacts.ProviderTestData.insertCall;
import static com.android.htccontacts.ProviderTestData.insertIpDialPrefix;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Intents.Insert;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

/** The Call History tab: its calls by type, calling back and deleting a call. */
@RunWith(RobolectricTestRunner.class)
public class BrowseCallHistoryActivityTest {

    private BrowseCallHistoryActivity open() {
        return Robolectric.buildActivity(BrowseCallHistoryActivity.class).setup().get();
    }

    /**
     * The number is read from line2 of the first laid-out row, so the list must already show at
     * least one row.
     */
    private String firstNumber(ListView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.line2)).getText().toString();
    }

    @Test
    public void listsTheCallsOfEachType() {
        // The three calls have different types (incoming, outgoing and missed), so each filter
        // below leaves exactly one row.
        insertCall("5550101", Calls.INCOMING_TYPE, 1000, 20, false);
        insertCall("5550102", Calls.OUTGOING_TYPE, 2000, 20, false);
        insertCall("5550103", Calls.MISSED_TYPE, 3000, 20, true);
        BrowseCallHistoryActivity a = open();
        // Before any view filter is chosen, all three calls are listed.
        assertEquals(3, ScreenSteps.shownList(a).getCount());
        // The numbers are indexed by the call type constants (incoming 1, outgoing 2, missed 3),
        // so index 0 is unused. The loop clicks dialog item `type`; for example, item 2 must leave
        // only the outgoing call 5550102.
        String[] numbers = { null, "5550101", "5550102", "5550103" };
        for (int type = 1; type <= 3; type++) {
            ScreenSteps.optionsMenu(a, R.string.menu_view);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(type);
            ListView list = ScreenSteps.shownList(a);
            assertEquals(1, list.getCount());
            assertEquals(numbers[type], firstNumber(list));
        }
    }

    @Test
    public void callingBackSendsTheCallIntent() {
        insertCall("5550101", Calls.INCOMING_TYPE, 1000, 20, false);
        BrowseCallHistoryActivity a = open();
        ListView list = ScreenSteps.shownList(a);
        // The click passes the row's view, position and id, as a tap on that row would.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL_PRIVILEGED, call.getAction());
        assertEquals("tel:5550101", call.getDataString());
    }

    @Test
    public void deletingACall() {
        insertCall("5550101", Calls.INCOMING_TYPE, 1000, 20, false);
        insertCall("5550102", Calls.OUTGOING_TYPE, 2000, 20, false);
        BrowseCallHistoryActivity a = open();
        // The deleted row 0 is 5550102, the call with the later time (2000 against 1000). The
        // assertions below rely on that order: only 5550101 is left.
        ScreenSteps.contextMenu(a, 0, R.string.htc_RecentCallPage_Delete);
        // A null selection counts every row in the call log.
        assertEquals(1, count(Calls.CONTENT_URI, null));
        assertEquals("5550101", firstNumber(ScreenSteps.shownList(a)));
    }

    @Test
    public void contextMenuItemsStartTheirIntentsFromTheScreen() {
        insertCall("5550101", Calls.INCOMING_TYPE, 1000, 20, false);
        BrowseCallHistoryActivity a = open();
        int[] labels = { R.string.htc_RecentCallPage_SendMsg, R.string.htc_RecentCallPage_EditB4Call, R.string.addContact_description };
        String[] actions = { Intent.ACTION_SENDTO, Intent.ACTION_DIAL, Intent.ACTION_INSERT_OR_EDIT };
        // The add-contact intent has no data; its number travels in the Insert.PHONE extra, which
        // is checked after the loop on the last intent started.
        String[] data = { "sms:5550101", "tel:5550101", null };
        Intent started = null;
        for (int i = 0; i < labels.length; i++) {
            ScreenSteps.contextMenu(a, 0, labels[i]);
            // Each iteration removes the intent it reads, so the next menu item's intent is the
            // next one returned.
            started = shadowOf(a).getNextStartedActivity();
            assertEquals(actions[i], started.getAction());
            assertEquals(data[i], started.getDataString());
        }
        assertEquals("5550101", started.getStringExtra(Insert.PHONE));
    }

    @Test
    public void ipDialWhereItsFlagIsOnDialsTheNumberWithThePrefixPicked() {
        // With two prefixes, the chooser's item 0 is 17951, and the dialled number is that prefix
        // followed directly by 5550101.
        for (String prefix : new String[] { "17951", "12593" }) {
            insertIpDialPrefix(prefix);
        }
        insertCall("5550101", Calls.INCOMING_TYPE, 1000, 20, false);
        // Setting the region to CN is what this test relies on to turn the IP dial item on.
        ShadowSystemProperties.override("ro.product.locale.region", "CN");
        try {
            BrowseCallHistoryActivity a = open();
            ScreenSteps.contextMenu(a, 0, R.string.htc_ip_dial);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);

            Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("179515550101", dial.getData().getSchemeSpecificPart());
        } finally {
            // The reset runs even when an assertion fails, so the CN region never carries over to
            // other tests.
            ShadowSystemProperties.reset();
        }
    }

    /**
     * A down event followed by an up event makes one complete key press.
     */
    private static void press(AlertDialog dialog, int keyCode) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void ipDialPickedWithTheTrackballInALongChooserDialsThePickedPrefix() {
        // Twelve prefixes, 17910 to 17921, are more than the chooser shows at once, so moving down
        // eventually scrolls it.
        for (int i = 10; i < 22; i++) {
            insertIpDialPrefix("179" + i);
        }
        insertCall("5550101", Calls.INCOMING_TYPE, 1000, 20, false);
        ShadowSystemProperties.override("ro.product.locale.region", "CN");
        try {
            ScreenSteps.contextMenu(open(), 0, R.string.htc_ip_dial);
            AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = chooser.getListView();
            // Moving down until the chooser scrolls lays out the row below the selected one.
            do {
                press(chooser, KeyEvent.KEYCODE_DPAD_DOWN);
            } while (list.getFirstVisiblePosition() == 0 && list.getSelectedItemPosition() < 11);
            // Position p holds prefix "179" + (10 + p). For example, position 7 is 17917.
            String picked = "179" + (10 + list.getSelectedItemPosition());
            press(chooser, KeyEvent.KEYCODE_DPAD_CENTER);

            Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(picked + "5550101", dial.getData().getSchemeSpecificPart());
        } finally {
            ShadowSystemProperties.reset();
        }
    }
}
