/*
 * Scans the receivers that resolve for ACTION_BOOT_COMPLETED to check that BootCompletedReceiver
 * is declared for it. It then sends the broadcast, idles the main looper so the receiver runs, and
 * checks that the "MyPhonebookImportProcessDone" preference, set to true beforehand, is still
 * true.
 */
package com.android.htccontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @Test
    public void bootLeavesTheImportFlagWhileMyPhonebookIsOff() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes the flag synchronously, so it is stored before the broadcast goes out.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("MyPhonebookImportProcessDone", true).commit();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        boolean registered = false;
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            // The |= keeps registered true once any resolved receiver matches the class name.
            registered |= BootCompletedReceiver.class.getName().equals(r.activityInfo.name);
        }
        assertTrue(registered);

        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();

        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("MyPhonebookImportProcessDone", false));
    }
}
