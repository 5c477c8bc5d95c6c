/*
 * Inserts two missed calls, sends the notification-remove broadcast with notification id 6001, and
 * waits until no call-log row still has new = 1.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ProviderTestData.count;
import static com.android.htccontacts.ProviderTestData.insertCall;

import android.content.Intent;
import android.provider.CallLog.Calls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Removing the missed-call notification marks the missed calls seen. */
@RunWith(RobolectricTestRunner.class)
public class HtcContactBroadcastReceiverTest {

    @Test
    public void removingTheMissedCallNotificationClearsMissedCalls() {
        // The trailing true is what the later "new = 1" count looks for; without it the wait would
        // pass at once and check nothing.
        insertCall("5550101", Calls.MISSED_TYPE, 1000, 20, true);
        insertCall("5550102", Calls.MISSED_TYPE, 2000, 20, true);
        Intent removed = new Intent("android.intent.action.NOTIFICATION_REMOVE").putExtra("id", 6001);
        RuntimeEnvironment.getApplication().sendBroadcast(removed);
        // Polls rather than asserting once, because the update may finish after sendBroadcast
        // returns.
        ScreenSteps.waitUntil("missed calls seen", () -> count(Calls.CONTENT_URI, "new = 1") == 0);
    }
}
