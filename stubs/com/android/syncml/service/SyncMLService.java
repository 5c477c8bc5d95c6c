// Stand-in for the SyncML program's service (bound with action
// com.android.syncml.service.ISyncMLService). The server is not rebuilt: the syncs are the
// platform's syncs of the MyPhonebook account's contacts, and the sync log is the SyncML
// program's provider (content://syncml/synclog).
package com.android.syncml.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;

public class SyncMLService extends Service {
    public static final String ACCOUNT_TYPE = "com.htc.android.myphonebook";
    private static final Uri SYNC_LOG_URI = Uri.parse("content://syncml/synclog");
    /** Status of a sync log entry that succeeded. */
    private static final int STATUS_SUCCEED = 1;

    private Account[] accounts() {
        return AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
    }

    private final ISyncMLService.Stub mBinder = new ISyncMLService.Stub() {
        public void cancelSync() {
            for (Account account : accounts()) {
                ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);
            }
        }

        public boolean isIdle() {
            for (Account account : accounts()) {
                if (ContentResolver.isSyncActive(account, ContactsContract.AUTHORITY)) {
                    return false;
                }
            }
            return true;
        }

        public boolean isSyncedWithTheServer() {
            Cursor c = getContentResolver().query(SYNC_LOG_URI, new String[] { "_id" }, "Status=?",
                    new String[] { String.valueOf(STATUS_SUCCEED) }, null);
            if (c == null) {
                return false;
            }
            try {
                return c.getCount() > 0;
            } finally {
                c.close();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
