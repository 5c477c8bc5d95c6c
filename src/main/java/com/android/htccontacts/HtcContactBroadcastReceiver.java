/*
 * Handles a notification-remove broadcast carrying notification id 6001. It marks new missed calls
 * in the call log as no longer new and asks the telecom service to cancel the missed calls
 * notification. The work runs on a separately started thread, so onReceive returns without waiting
 * for the provider update or the binder call.
 */
package com.android.htccontacts;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.CallLog;
import android.util.Log;

import com.android.internal.telecom.ITelecomService;

public class HtcContactBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id extra yields -1, which is ignored like every id other than 6001.
        int id = intent.getIntExtra("id", -1);
        // only react to the missed-call notification
        boolean isPhoneInited = id == 6001;
        if (!isPhoneInited) {
            return;
        }
        if (intent.getAction().equals("android.intent.action.NOTIFICATION_REMOVE")) {
            HtcCallHidtoryCleanerThread htcCallHidtoryCleanerThread = new HtcCallHidtoryCleanerThread(context.getContentResolver());
            htcCallHidtoryCleanerThread.start();
        }
    }

    class HtcCallHidtoryCleanerThread extends Thread {

        private ContentResolver mResolver;

        HtcCallHidtoryCleanerThread(ContentResolver resolver) {
            mResolver = resolver;
        }

        @Override
        public void run() {
            // The filter reads type=<MISSED_TYPE> AND new=1, so only missed calls still flagged
            // new are updated to new=0.
            StringBuilder where = new StringBuilder("type=");
            where.append(CallLog.Calls.MISSED_TYPE);
            where.append(" AND new=1");

            ContentValues values = new ContentValues(1);
            values.put(CallLog.Calls.NEW, "0");
            mResolver.update(CallLog.Calls.CONTENT_URI, values, where.toString(), null);
            mResolver = null;
            try {
                ITelecomService phone;
                phone = ITelecomService.Stub.asInterface(ServiceManager.getService(Context.TELECOM_SERVICE));
                // The cancel request names this package as the caller. A RemoteException is logged
                // and not rethrown.
                phone.cancelMissedCallsNotification("com.android.htccontacts");
            } catch (RemoteException e) {
                Log.e("HtcContactBroadcastReceiver",
                        "Failed to clear missed calls notification due to remote excetpion");
            }
        }
    }

}
