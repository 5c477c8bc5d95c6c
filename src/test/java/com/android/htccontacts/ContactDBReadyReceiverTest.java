/*
 * Sends the provider's CONTACT_DB_READY broadcast through the application and expects the receiver
 * to log exactly one line under its tag.
 */
package com.android.htccontacts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ContactDBReadyReceiverTest {

    @Test
    public void theProvidersDatabaseReadyBroadcastIsReceived() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.CONTACT_DB_READY"));
        // The broadcast is delivered on the main looper, which must be idled before the log is
        // read.
        ShadowLooper.idleMainLooper();

        assertEquals(1, ShadowLog.getLogsForTag("ContactDBReadyReceiver").size());
    }
}
