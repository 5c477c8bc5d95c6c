/*
 * A broadcast receiver that, while DEBUG is true, logs a verbose line when an intent arrives. It
 * reads nothing from the intent and does no other work.
 */
package com.android.htccontacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ContactDBReadyReceiver extends BroadcastReceiver {
    private static final String TAG = "ContactDBReadyReceiver";
    private static final boolean DEBUG = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DEBUG)
            Log.v( TAG, "People received Contact DB Ready Intent" );

        // TODO It seems no where handle the Intent yet.
    }

}
