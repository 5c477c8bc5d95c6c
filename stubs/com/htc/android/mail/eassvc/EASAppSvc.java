// Stand-in for the mail program's Exchange service (bound with action
// com.htc.android.mail.eassvc.EASAppSvc; started with com.htc.android.eas.syncContacts). The
// Exchange server is not rebuilt: the company directory is the local store EASDirectory, and the
// account is the phone's account of type com.htc.android.mail.eas.
package com.htc.android.mail.eassvc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.htc.android.pim.eas.EASGalSearchResult;
import com.htc.android.pim.eas.EASLoginConfig;
import com.htc.android.pim.eas.IEASService;

public class EASAppSvc extends Service {
    public static final String ACCOUNT_TYPE = "com.htc.android.mail.eas";
    public static final String ACTION_SYNC_CONTACTS = "com.htc.android.eas.syncContacts";
    /** Exchange returns at most this many entries for one directory search. */
    private static final int SEARCH_RANGE = 100;
    /** Exchange's search and store status for success. */
    private static final int EAS_SUCCESS = 1;

    private EASDirectory mDirectory;

    private Account account() {
        Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    private final IEASService.Stub mBinder = new IEASService.Stub() {
        public int getPhoneStatus() {
            if (Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                return 1;
            }
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (tm != null && tm.isNetworkRoaming()) {
                return 2;
            }
            return 0;
        }

        public EASLoginConfig getLoginConfig() {
            Account account = account();
            if (account == null) {
                return null;
            }
            EASLoginConfig config = new EASLoginConfig();
            config.emailAddress = account.name;
            return config;
        }

        public EASGalSearchResult searchGAL(String key) {
            EASGalSearchResult result = new EASGalSearchResult();
            if (account() == null) {
                result.nStatus = EASGalSearchResult.STATUS_NO_ACCOUNT;
                return result;
            }
            if (TextUtils.isEmpty(key)) {
                result.nStatus = EASGalSearchResult.STATUS_OK;
                result.nSearchReturnCode = EAS_SUCCESS;
                result.nStoreReturnCode = EAS_SUCCESS;
                return result;
            }
            try {
                result.nTotal = mDirectory.count(key);
                result.elements = mDirectory.search(key, SEARCH_RANGE);
                result.nStatus = EASGalSearchResult.STATUS_OK;
                result.nSearchReturnCode = EAS_SUCCESS;
                result.nStoreReturnCode = EAS_SUCCESS;
            } catch (SQLException e) {
                result.nStatus = EASGalSearchResult.STATUS_SERVER_ERROR;
            }
            return result;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mDirectory = new EASDirectory(this);
    }

    @Override
    public void onDestroy() {
        mDirectory.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_SYNC_CONTACTS.equals(intent.getAction())) {
            Account account = account();
            if (account != null) {
                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
