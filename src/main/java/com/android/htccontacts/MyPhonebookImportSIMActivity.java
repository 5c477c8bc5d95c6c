package com.android.htccontacts;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.util.Log;

import com.android.htccontacts.model.Sources;
import com.android.syncml.service.ISyncMLService;
import com.htc.app.HtcProgressDialog;
import com.htc.widget.HtcAlertDialog;

import java.util.List;

/**
 * After a SIM change, asks the user whether to delete existing MyPhonebook contacts
 * and whether to import SIM contacts into the MyPhonebook account.
 */
public class MyPhonebookImportSIMActivity extends ImportSIMActivity {

    private static final String TAG = "MyPhonebookImportSIMActivity";
    /**
     * Set by checkMyPhonebookContacts and kept open after that. The delete thread walks it, the
     * progress bar takes its maximum from its count, and onDestroy closes it unless the delete
     * thread has started, in which case that thread closes it when done.
     */
    private Cursor mMyPhonebookCursor;
    private HtcProgressDialog mProgressDialog;
    private ISyncMLService mService;
    private boolean mServiceBound;
    private boolean mFirstSyncCheckPending;
    private boolean mDeleteThreadStarted;
    
    /** Messages for our handler */
    static final int MSG_CHECK_SIM_CHANGED = 1;
    /**
     * These steps run in order through mHandler: SIM check, sync check, MyPhonebook contacts
     * check, delete prompt, delete done, SIM contacts check, then import prompt. Each step posts
     * the next one instead of calling it directly.
     */
    static final int MSG_CHECK_FIRST_SYNC = 2;
    static final int MSG_CHECK_MYPHONEBOOK_CONTACTS = 3;
    static final int MSG_DELETE_MYPHONEBOOK_CONTACTS = 4;
    static final int MSG_DELETE_MYPHONEBOOK_CONTACTS_DONE = 5;
    static final int MSG_CHECK_SIM_CONTACTS = 6;
    static final int MSG_IMPORT_MYPHONEBOOK_CONTACTS = 7;
    
    // Used to listen to connection established event of the SyncML process
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected, ComponentName: " + name.getClassName());
            // Binding is asynchronous, so checkFirstSync can run before this assignment. In that
            // case it waits for the service, and the check runs once it is connected.
            mService = ISyncMLService.Stub.asInterface(service);
            if (mFirstSyncCheckPending) {
                mFirstSyncCheckPending = false;
                mHandler.sendEmptyMessage(MSG_CHECK_FIRST_SYNC);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            mService = null;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy...");

        // mServiceBound is set when bindService succeeds in onCreate.
        if (mServiceBound) {
            unbindService(mConnection);
            Log.d(TAG, "unbindService...");
        }
        
        if(!mDeleteThreadStarted && mMyPhonebookCursor != null && !mMyPhonebookCursor.isClosed()) {
            mMyPhonebookCursor.close();
            mMyPhonebookCursor = null;
        }

        // This runs on every destroy, whatever the outcome, even when the SIM was unchanged or the
        // user declined. The import flow therefore runs at most once per saved preferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putBoolean("MyPhonebookImportProcessDone", true);
        spEditor.commit();
    }

    @Override
    public void onCreate(Bundle icicle) {        
        // The flag is read before super.onCreate so the finish decision does not depend on the
        // parent's setup.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isImportProcessDone = sp.getBoolean("MyPhonebookImportProcessDone", false);

        // icicle is null on a fresh launch. A bundle is created so the skip flag below can still
        // reach the parent.
        if (icicle == null) {
            icicle = new Bundle();
        }

        //always skip the launch picker activity
        icicle.putBoolean("skipLaunchPicker", true);
        super.onCreate(icicle);

        if (isImportProcessDone) {
            Log.d(TAG, "MyPhonebook import process is done before, do nothing...");
            finish();
        } else {
            //establish the service connection to get the syncml service state
            boolean result = bindService(new Intent(ISyncMLService.class.getName()),
                                         mConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "Bind ISyncMLService result: " + result);
            mServiceBound = result;
    
            // Set the ImportSIMActivity's field mAccount to the MyPhonebook account
            mAccount = getMyPhonebookAccount();
    
            //Start import process
            mHandler.sendEmptyMessage(MSG_CHECK_SIM_CHANGED);
        }
    }

    /**
     * Handler to process msg
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int msgType = msg.what;

            switch (msgType) {
                case MSG_CHECK_SIM_CHANGED:
                    checkSIMChanged();
                    break;
                case MSG_CHECK_FIRST_SYNC:
                    checkFirstSync();
                    break;
                case MSG_CHECK_MYPHONEBOOK_CONTACTS:
                    checkMyPhonebookContacts();
                    break;
                case MSG_DELETE_MYPHONEBOOK_CONTACTS:
                    showDeleteContactsDialog();
                    break;
                case MSG_DELETE_MYPHONEBOOK_CONTACTS_DONE:
                    showDeleteFinishDialog();
                    break;
                case MSG_CHECK_SIM_CONTACTS:
                    checkSIMContacts();
                    break;
                case MSG_IMPORT_MYPHONEBOOK_CONTACTS:
                    showImportSIMContactsDialog();
                default:
            }
        }
    };

    /**
     * Check if SIM card has been switched.
     * If SIM has been switched, then check first sync to decide what to do,
     * otherwise, do nothing.
     */
    private void checkSIMChanged() {
        boolean isSIMChanged = SystemProperties.getBoolean("gsm.sim.change", false);

        if (isSIMChanged) {
            Log.d(TAG, "SIM is changed, check first sync...");
            mHandler.sendEmptyMessage(MSG_CHECK_FIRST_SYNC);
        } else {
            Log.d(TAG, "SIM is not changed, do nothing...");
            finish();
        }
    }

    /**
     * Check if the first sync is done.
     * If first sync is not done, then check MyPhonebook contacts to determine
     * what to do, otherwise, check SIM contacts to determine what to do.
     */
    private void checkFirstSync() {
        if (mServiceBound && mService == null) {
            mFirstSyncCheckPending = true;
            return;
        }
        // Stays false when the service is not bound or a remote call throws. The flow then goes to
        // the MyPhonebook contacts check.
        boolean isFirstSyncDoneOrSyncing = false;

        if (mService != null) {
            try {
                if (mService.isIdle()) {
                    Log.d(TAG, "Sync Service is not syncing");
                } else {
                    Log.d(TAG, "Sync Service is syncing");
                    isFirstSyncDoneOrSyncing = true;
                }

                // Either an active sync or a completed first sync is enough to skip the delete
                // prompt.
                if (mService.isSyncedWithTheServer()) {
                    Log.d(TAG, "First sync is done");
                    isFirstSyncDoneOrSyncing = true;
                } else {
                    Log.d(TAG, "First sync is not finished");
                }
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        if (isFirstSyncDoneOrSyncing) {
            Log.d(TAG, "First Sync is finished or Sync Service is syncing, check SIM contacts...");
            mHandler.sendEmptyMessage(MSG_CHECK_SIM_CONTACTS);
        } else {
            Log.d(TAG, "First Sync is not finished and Sync Service is not syncing, "
                            + "check MyPhonebook contacts...");
            mHandler.sendEmptyMessage(MSG_CHECK_MYPHONEBOOK_CONTACTS);
        }
    }

    /**
     * Check if MyPhonebook Contacts exist.
     * Send msg to ask user if he wants to delete all MyPhonebook contacts or not.
     * If no MyPhonebook contacts, then check SIM contacts.
     */
    private void checkMyPhonebookContacts() {
        Log.d(TAG, "checkMyPhonebookContacts...");

        Uri queryUri = HtcContactsContract.Contacts.SIMPLE_CONTENT_URI;
        final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
            "_id"
        };
        String selection = "ext_account_Type='com.htc.android.myphonebook'";
        mMyPhonebookCursor = getContentResolver()
                                 .query(queryUri, CONTACTS_SUMMARY_PROJECTION, selection, null,
                                           null);

        // With a null cursor no next message is posted, so the flow stops here.
        if (mMyPhonebookCursor != null) {
            int total = mMyPhonebookCursor.getCount();

            if (total > 0) {
                Log.d(TAG, "MyPhonebook contact is existed, ask user to delete them or not...");
                mHandler.sendEmptyMessage(MSG_DELETE_MYPHONEBOOK_CONTACTS);
            } else {
                Log.d(TAG, "MyPhone contact is not existed, check SIM contacts...");
                mHandler.sendEmptyMessage(MSG_CHECK_SIM_CONTACTS);
            }
        }
    }

    private void showDeleteContactsDialog() {
        HtcAlertDialog.Builder confirm = new HtcAlertDialog.Builder(this);
        confirm.setMessage(R.string.confirm_deleteMyPhonebookContacts);
        confirm.setTitle(R.string.title_deleteMyPhonebookContacts);
        confirm.setPositiveButton(R.string.yesButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "User confirm to delete all MyPhonebook contacts, deleting...");

                mProgressDialog = new HtcProgressDialog(MyPhonebookImportSIMActivity.this);
                mProgressDialog.setTitle(R.string.htc_deleting_contacts_title);
                mProgressDialog.setMessage(getString(R.string.htc_deleting_contacts_message));
                mProgressDialog.setProgressStyle(1); // horizontal bar
                mProgressDialog.setProgress(0);

                //calculate max contact counts
                mProgressDialog.setMax(mMyPhonebookCursor.getCount());
                mProgressDialog.show();

                DeleteMyPhonbookThread thread = new DeleteMyPhonbookThread();
                mDeleteThreadStarted = true;
                thread.start();
            }
        });
        confirm.setNegativeButton(R.string.noButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "User cancel the delete operation, check SIM contacts...");
                mHandler.sendEmptyMessage(MSG_CHECK_SIM_CONTACTS);
            }
        });
        confirm.show();
    }

    private void showDeleteFinishDialog() {
        HtcAlertDialog.Builder confirm = new HtcAlertDialog.Builder(this);
        confirm.setMessage(R.string.title_deleteMyPhonebookContactsDone);
        confirm.setPositiveButton(R.string.yesButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mHandler.sendEmptyMessage(MSG_CHECK_SIM_CONTACTS);
            }
        });
        // There is only one button, and it always leads on to the SIM contacts check.
        confirm.setNegativeButtonDisabled(true);
        confirm.show();
    }

    /**
     * Check if SIM Contacts exist.
     * Send msg to ask user if he wants to import SIM contacts or not.
     * If there are no SIM contacts or the MyPhonebook account does not exist,
     * then do not send the message, just finish.
     */
    private void checkSIMContacts() {
        Log.d(TAG, "checkSIMContacts...");

        Uri queryUri = HtcContactsContract.Contacts.SIMPLE_CONTENT_URI;
        String selection = "ext_account_Type='com.anddroid.contacts.sim'";

        // The count(*) projection returns a single row holding the number of SIM contacts in
        // column "total".
        Cursor c = getContentResolver()
                       .query(queryUri, new String[] { "count(*) as total" }, selection, null,
                                 null);

        // With a null or empty cursor nothing is posted and the activity stays open.
        if ((c != null) && c.moveToNext()) {
            int total = c.getInt(c.getColumnIndexOrThrow("total"));
            c.close();

            // Import needs both SIM rows and a MyPhonebook account. With a positive total, the
            // else branch below means the account is missing.
            if ((total > 0) && (mAccount != null)) {
                Log.d(TAG, "SIM contact is existed, ask user to imort them or not...");
                mHandler.sendEmptyMessage(MSG_IMPORT_MYPHONEBOOK_CONTACTS);
            } else {
                if (total <= 0) {
                    Log.d(TAG, "SIM contact is not existed, do nothing...");
                } else {
                    Log.d(TAG, "No MyPhonebook account exists, do nothing...");
                }

                finish();
            }
        }
    }

    private void showImportSIMContactsDialog() {
        HtcAlertDialog.Builder confirm = new HtcAlertDialog.Builder(this);
        confirm.setMessage(R.string.confirm_importSIMContacts);
        confirm.setTitle(R.string.title_importSIMContacts);
        confirm.setPositiveButton(R.string.yesButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "User confirm to import SIM contacts, "
                                + "start picker for user to pick SIM contacts...");
                startPickerToImportSIM();
            }
        });
        confirm.setNegativeButton(R.string.noButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "User cancel the import operation, do nothing...");
                finish();
            }
        });
        confirm.show();
    }

    /**
     * Start Picker to let user pick the desired contacts to be imported.
     */
    private void startPickerToImportSIM() {
        Intent intent = new Intent("com.android.htccontacts.ACTION_PICK_MULTIPLE");
        intent.putExtra("filter_account_mode", 1);
        intent.setData(ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 61440);
    }

    /**
     * get the MyPhonebook account from the account list provided by Sources class.
     *
     * @return MyPhonebook account, or null if none exists
     */
    private Account getMyPhonebookAccount() {
        // The first account with the MyPhonebook type wins. The method returns null when none is
        // listed.
        Account rtn = null;
        List<Account> accountList = Sources.getInstance(this).getAccounts(true);

        final int size = accountList.size();
        for (int i = 0; i < size; i++) {
            final Account acc = accountList.get(i);

            if ("com.htc.android.myphonebook".equals(acc.type)) {
                rtn = acc;
                break;
            }
        }
        return rtn;
    }

    private class DeleteMyPhonbookThread extends Thread {
        public DeleteMyPhonbookThread() {
            super("DeleteMyPhonbookThread");
        }

        @Override
        public void run() {
            Log.d(TAG, "start delete MyPhonebook contacts...");

            // With a null or empty cursor the loop and the dismiss are skipped, but the done
            // message below is still sent.
            if ((mMyPhonebookCursor != null) && (mMyPhonebookCursor.getCount() > 0)) {
                mMyPhonebookCursor.moveToFirst();
                long id;
                Uri uri = ContactsContract.Contacts.CONTENT_URI;

                do {
                    id = mMyPhonebookCursor.getLong(mMyPhonebookCursor.getColumnIndex("_id"));
                    // withAppendedId builds on uri. The base URI is restored after each delete, so
                    // ids never pile up. For example, ids 5 then 7 give .../contacts/5 and then
                    // .../contacts/7, not .../contacts/5/7.
                    uri = ContentUris.withAppendedId(uri, id);
                    getContentResolver().delete(uri, null, null);
                    uri = ContactsContract.Contacts.CONTENT_URI;
                    mProgressDialog.incrementProgressBy(1);
                } while (mMyPhonebookCursor.moveToNext());

                mProgressDialog.dismiss();
            }

            if (mMyPhonebookCursor != null) {
                mMyPhonebookCursor.close();
            }

            // Sent on every run, so the finish dialog shows even when nothing was deleted.
            mHandler.sendEmptyMessage(MSG_DELETE_MYPHONEBOOK_CONTACTS_DONE);
        }
    }

}
