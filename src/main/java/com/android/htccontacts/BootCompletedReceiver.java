/*
 * Clears the saved flag that marks the MyPhonebook import as finished, so the import can run again
 * after each boot. Nothing happens unless TMOClient reports MyPhonebook as enabled. When it is
 * enabled, every received intent is logged, but the flag is only reset for the boot-completed
 * action.
 */
package com.android.htccontacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.htccontacts.util.TMOClient;

/**
  * Resets the MyPhonebook import state after the device has booted.
  */
public class BootCompletedReceiver extends BroadcastReceiver {
    static final String TAG = "BootCompletedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TMOClient.isMyPhonebookEnabled()) {
            Log.d(TAG, "People, received intent: " + intent);

            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Log.d(TAG, "Receive ACTION_BOOT_COMPLETED, reset shared preferences for MyPhonebook import process");
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                final SharedPreferences.Editor spEditor = sp.edit();
                // Writing false keeps the key present with a value of false. apply() stores it
                // asynchronously, so onReceive does not wait for the disk write.
                spEditor.putBoolean("MyPhonebookImportProcessDone", false);
                spEditor.apply();
            }
        }
    }
}
