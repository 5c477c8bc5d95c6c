/*
 * Drops the cache held by SNUtils whenever this receiver gets a broadcast. Any exception from the
 * drop is logged and not rethrown, so it never escapes onReceive.
 */
package com.android.htccontacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.htccontacts.util.SNUtils;

public class ContactsProviderFotaReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getIntExtra("old_version", -1);
        intent.getIntExtra("version", -1);
        try {
            clearDirtyCache(context);
        } catch (Exception e) {
            // The log entry has an empty message and carries only the exception.
            Log.e("ContactsProviderFotaReciever", "", e);
        }
    }

    private void clearDirtyCache(Context context) {
        SNUtils.dropCache(context);
    }
}
