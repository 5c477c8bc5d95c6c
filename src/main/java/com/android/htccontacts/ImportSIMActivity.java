/*
 * Imports contacts the user picks from the SIM phonebook, either into the contacts database under
 * the account named in the launch intent, or back onto the SIM when that account's type matches
 * the SIM type string. onCreate records the target account and launches a multi-pick screen;
 * onActivityResult hands the picked ids to handleImportContactList, which shows a cancellable
 * progress dialog and starts ImportSimContactsThread. The thread turns the picked ids into SIM
 * record numbers, walks every SIM phonebook row importing only the matching ones, sets an error or
 * success result and then finishes the activity, or waits for the search dialog to close first.
 * When TMOClient.isMyPhonebookEnabled() is true, a bound ISyncMLService is told to cancel its sync
 * when it connects, on resume and just before the import starts.
 */
package com.android.htccontacts;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.HtcUnionContact;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.android.htccontacts.app.BaseActivity;
import com.android.htccontacts.util.TMOClient;
import com.android.internal.telephony.IccContract;
import com.android.syncml.service.ISyncMLService;
import com.htc.app.HtcProgressDialog;
import com.htc.provider.ContactsContract.SIMContacts;
import com.htc.util.contacts.ImportUtils;

import java.util.ArrayList;

public class ImportSIMActivity extends BaseActivity {
    /**
     * run reads this projection by position: 0 name, 1 number, 3 record number, 4 second number
     * and 5 emails, so the column order matters.
     */
    private static final String[] COLUMN_NAMES = IccContract.IccPhonebook.COLUMN_NAMES;
    private static final String TAG = "ImportSIMActivity";

    /**
     * Request code that lets onActivityResult recognise the result of the multi-pick screen.
     */
    protected static final int REQUEST_IMPORT_CONTACTS_FROM_SIM = 0xf000;

    protected Account mAccount = null;
    private HtcProgressDialog mProgressDialog;
    /**
     * Contact ids picked by the user; set in handleImportContactList before the thread starts, and
     * read by the thread.
     */
    private ArrayList<Integer> mSelecteId = null;
    /**
     * SIM record numbers resolved from mSelecteId; whether a SIM row's record number is in this
     * list decides if that row is imported.
     */
    private ArrayList<Long> mSelecteRecordNumber = null;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onDestroy.
     */
    private ISyncMLService mService;
    private boolean mBound = false;

    /**
     * Cancels the sync as soon as the service connects, because the earlier cancel calls do
     * nothing while mService is still null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            mService = ISyncMLService.Stub.asInterface(service);

            myPhonebookCancelSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * Does nothing unless the feature check passes and the service is connected; a RemoteException
     * is swallowed, so the import goes ahead whether or not the cancel reached the service.
     */
    protected void myPhonebookCancelSync(){
        if(TMOClient.isMyPhonebookEnabled()){
            if(mService != null){
                try {
                    mService.cancelSync();
                } catch (RemoteException e) {
                }
            }
        }
    }

    protected void onDestroy(){
        super.onDestroy();
        // mBound stays true from a successful bind until the unbind, whether or not connected.
        if(mBound){
            unbindService(mConnection);
            mBound = false;
            mService = null;
        }
        cleanManagedDialog();
    }

    protected void onResume(){
        super.onResume();
        if(TMOClient.isMyPhonebookEnabled()){
            myPhonebookCancelSync();
        }
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        boolean config_changed = false;

        // A saved state with skipLaunchPicker set to true makes onCreate skip both the bind and
        // the picker launch; a missing key reads as false, which launches them.
        if (icicle != null) {
            config_changed = icicle.getBoolean("skipLaunchPicker");
        }

        if (!config_changed) {

            if(TMOClient.isMyPhonebookEnabled()){
                // Holds whether bindService succeeded, so onDestroy unbinds only a binding that
                // exists.
                mBound = bindService(new Intent(ISyncMLService.class.getName()),
                        mConnection,
                        Context.BIND_AUTO_CREATE);
            }

            Intent intent = getIntent();

            if (intent != null) {
                String account_name = intent.getStringExtra("account_name");
                String account_type = intent.getStringExtra("account_type");

                // mAccount is set only when both extras are non-empty. Otherwise it stays null,
                // and the import loop treats the target as not the SIM.
                if (!TextUtils.isEmpty(account_name) && !TextUtils.isEmpty(account_type)) {
                    mAccount = new Account(account_name, account_type);
                }
            }

            // let the user pick the contacts to import
            Intent intent2 = new Intent("com.android.htccontacts.ACTION_PICK_MULTIPLE");
            intent2.putExtra("filter_account_mode",1);
            intent2.setData(ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent2, REQUEST_IMPORT_CONTACTS_FROM_SIM);
        }

    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        switch(requestCode){
            case REQUEST_IMPORT_CONTACTS_FROM_SIM:{
                // Any result other than RESULT_OK, such as the user backing out, ends the
                // activity; RESULT_OK with a null intent does nothing and leaves the activity
                // open.
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        ArrayList<Integer> selectedContacts = intent.getIntegerArrayListExtra("SELECTED_ID");
                        handleImportContactList(selectedContacts);
                    }
                }else{
                    finish();
                }

                break;
            }

            default :{
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            }
        }
    }

    /**
     * The single thread object serves as both the negative-button listener and the cancel
     * listener, so either path sets its mCanceled flag. The bar's maximum is the number of picked
     * contacts, not the number of SIM rows: with 3 picked out of 200 rows, the maximum is 3.
     */
    private void handleImportContactList(final ArrayList<Integer> selectedContacts){
        myPhonebookCancelSync();

        mSelecteId = selectedContacts;
        ImportSimContactsThread importContactsThread = new ImportSimContactsThread();

        mProgressDialog = new HtcProgressDialog(this);
        mProgressDialog.setTitle(R.string.importSimEntry);
        mProgressDialog.setMessage(getString(R.string.importingSimContacts));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), importContactsThread);
        mProgressDialog.setOnCancelListener(importContactsThread);

        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(mSelecteId.size());
        // Lets the search key open search while the modal progress dialog is showing.
        mProgressDialog.setOnKeyListener(mSearchKeyListener);
        mProgressDialog.show();

        // mProgressDialog is assigned before start because run increments and dismisses it.
        importContactsThread.start();
    }

    /**
     * Runs the import off the UI thread and also handles the dialog's cancel events; mCanceled is
     * volatile because the dialog callbacks write it on the UI thread while the run loop reads it.
     */
    private class ImportSimContactsThread extends Thread implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
        /* package */ volatile boolean mCanceled = false;
        /**
         * Number of rows in the whole SIM phonebook cursor; the loop visits all of them and
         * filters by record number.
         */
        private int mTotalCount = 0;

        public ImportSimContactsThread() {
            super("ImportSimContactsThread");
        }

        /**
         * Overwrites the activity intent's data with the SIM phonebook URI and reads it back, so
         * the query always targets that URI whatever data the launch intent carried.
         */
        private Uri resolveIntent() {
            Intent intent = ImportSIMActivity.this.getIntent();
            Uri uri;

            intent.setData(IccContract.IccPhonebook.CONTENT_URI);
            uri = intent.getData();

            return uri;
        }

        /**
         * For each picked id, queries the source-id URI with the id appended and takes column 0 of
         * the first row as the record number. An id with no row or a null cursor adds nothing, so
         * this list can be shorter than mSelecteId.
         */
        private void convertIdToRecordNumber() {
            mSelecteRecordNumber = new ArrayList<Long>();
            for(int i = 0; i < mSelecteId.size(); i++) {
                Uri recordNumUri = ContentUris.withAppendedId(SIMContacts.CONTENT_URI_SOURCE_ID, mSelecteId.get(i).intValue());
                Cursor recordNumCursor = getContentResolver().query(recordNumUri, null, null, null, null);
                if(recordNumCursor != null) {
                    if(recordNumCursor.moveToFirst()) {
                        long record_number = recordNumCursor.getLong(0);
                        mSelecteRecordNumber.add(record_number);
                    }
                    recordNumCursor.close();
                }
            }
        }

        /**
         * Uses equals rather than ==, so boxed values match by value. The scan is linear, so each
         * SIM row costs one pass over the picked list.
         */
        private boolean isRecordNumberSelected(Long record_number) {
            boolean rtn = false;
            for(int i = 0; i < mSelecteRecordNumber.size(); i++) {
                if(record_number.equals(mSelecteRecordNumber.get(i))) {
                    rtn = true;
                    break;
                }
            }
            return rtn;
        }

        //ImportSimContactsThread
        public void run(){
            Log.d(TAG, "start import SIM contacts...");
            convertIdToRecordNumber();
            Log.d(TAG, "Query SIM contacts...");
            Uri resolvedIntentUri = resolveIntent();
            // A null cursor gives a count of 0, so the loop is skipped and the result reports no
            // error.
            final Cursor cursor = getContentResolver().query(resolvedIntentUri, COLUMN_NAMES, null, null, null);

            mTotalCount = (cursor != null) ? cursor.getCount() : 0;

            // Holds the last non-OK code from saveToSim; only SIM full or SIM error later mark the
            // result intent as an error.
            int last_result = SAVE_TO_SIM_RESULT_CODE_OK;

            if (cursor != null) cursor.moveToFirst();
            // mCanceled is checked before each row, so a cancel takes effect between rows and the
            // row already in progress still completes.
            for(int i = 0; !mCanceled && i < mTotalCount; i++){
                cursor.moveToPosition(i);
                long record_number = cursor.getLong(3);

                if (!isRecordNumberSelected(Long.valueOf(record_number))) {
                    Log.d(TAG, "RecordNumber: " + record_number + " is not selected");
                } else {
                    Log.d(TAG, "RecordNumber: " + record_number + " is selected, insert contact name: " + cursor.getString(cursor.getColumnIndex("name")));
                    // Writes to the SIM only when the account type equals this exact string; any
                    // other type, or a null account, sends the row to the contacts database
                    // through ImportUtils at cursor position i.
                    if (mAccount != null && "com.anddroid.contacts.sim".equals(mAccount.type)) {
                        String name = cursor.getString(0);
                        String number = cursor.getString(1);
                        String number1 = cursor.getString(4);
                        String emails = cursor.getString(5);

                        // No third number is read from the SIM row, so number2 is passed as null.
                        int result = saveToSim(number, number1, null, emails, name);
                        if(result != SAVE_TO_SIM_RESULT_CODE_OK){
                            last_result = result;
                            String error_msg = getSaveToSimResultString(result);
                            Log.d(TAG, error_msg);
                            // A full SIM or a SIM error ends the whole loop before the progress
                            // step; any other non-OK code is only logged and the loop moves on to
                            // the next row.
                            if(result == SAVE_TO_SIM_RESULT_CODE_SIM_FULL){
                                break;
                            }else if(result == SAVE_TO_SIM_RESULT_CODE_SIM_ERROR){
                                break;
                            }
                        }
                    } else {
                        ImportUtils.importSimIntoContactDb(cursor, getContentResolver(), mAccount, i, 1);
                    }

                    // Progress advances only for selected rows, so it tracks the maximum set from
                    // the picked count.
                    mProgressDialog.incrementProgressBy(1);
                }
            }

            if (cursor != null) cursor.close();

            // When the cancel button has already dismissed the dialog and finished the activity,
            // isFinishing is true and the second dismiss is skipped.
            if(!ImportSIMActivity.this.isFinishing()) {
                mProgressDialog.dismiss();
            } else {
                Log.d(TAG, "ImportSimContactsThread.run(), ImportSIMActivity is finished, do not call mProgressDialog.dismiss()");
            }

            Intent intent = new Intent();

            // Only the two fatal codes set error to true, together with a localized message for
            // the caller.
            if(last_result == SAVE_TO_SIM_RESULT_CODE_SIM_FULL || last_result == SAVE_TO_SIM_RESULT_CODE_SIM_ERROR){
                intent.putExtra("error", true);

                String error_msg = getSaveToSimResultString(last_result);
                intent.putExtra("error_msg", error_msg);
            } else {
                intent.putExtra("error", false);
            }
            // Called even after a cancel, so a canceled import also reports RESULT_OK with error
            // false.
            setResult(RESULT_OK, intent);
            Log.d(TAG, "end import all");

            /*
             * If the search dialog is visible, keep this activity alive
             * until the search dialog is dismissed.
             */
            SearchManager searchManager = isSearchDialogActived();
            // Finishing is deferred to SearchDialogDismissListener, which ends the activity once
            // the search UI closes.
            if(searchManager != null) {
                Log.d(TAG, "ImportSimContactsThread.run(), Search dialog is still activity, do not destroy ImportSimContactsActivity...");
                searchManager.setOnDismissListener(mSearchDialogDissmissListener);
            } else {
                ImportSIMActivity.this.finish();
            }
        }

        /**
         * A cancel of the dialog itself, such as the back key, only stops the loop; the thread
         * then sets the result and finishes the activity.
         */
        public void onCancel(DialogInterface dialog){
            mCanceled = true;
        }
        /**
         * Unlike onCancel, this finishes the activity at once without waiting for the thread,
         * which stops at its next row check.
         */
        public void onClick(DialogInterface dialog, int which) {
            if(which == DialogInterface.BUTTON_NEGATIVE) {
                //after user click cancel button, enddialog
                mCanceled = true;
                mProgressDialog.dismiss();
                ImportSIMActivity.this.finish();
            } else {
                Log.e(TAG, "Unknown button event has come: " + dialog.toString());
            }
        }
    };

    /**
     * Finishes the activity once search is dismissed, unless it is already finishing.
     */
    private class SearchDialogDismissListener implements SearchManager.OnDismissListener {
        @Override
        public void onDismiss() {
            if(!ImportSIMActivity.this.isFinishing()) {
                Log.d(TAG, "Search dialog is dismissed, destroy ImportSIMActivity...");
                ImportSIMActivity.this.finish();
            }
        }
    }

    /**
     * Returns the SearchManager only while its UI is visible; the two exceptions are logged and
     * treated as not visible, giving null.
     */
    private SearchManager isSearchDialogActived() {
        try {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            if(searchManager != null && searchManager.isVisible()) {
                return searchManager;
            }
        } catch(IllegalArgumentException iae) {
            Log.d(TAG, "IllegalArgumentException when calling isSearchDialogActived()", iae);
        } catch(IllegalStateException ise) {
            Log.d(TAG, "IllegalStateException when calling isSearchDialogActived()", ise);
        }
        return null;
    }

    /**
     * Consumes only KEYCODE_SEARCH, which opens search; every other key returns false so the
     * dialog handles it as usual.
     */
    private class SearchKeyListener implements DialogInterface.OnKeyListener {
        public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent keyEvent) {
            boolean rtn = false;

            // When search key is pressed...
            if(keyCode == KeyEvent.KEYCODE_SEARCH) {
                Log.d(TAG, "SearchKey is pressed...");
                startSearch(null, false, null, false);
                rtn = true;
            }
            return rtn;
        }
    }

    /**
     * Outcome codes from saveToSim; run treats SIM_FULL and SIM_ERROR as fatal and maps codes to
     * messages through getSaveToSimResultString.
     */
    private static final int SAVE_TO_SIM_RESULT_CODE_OK = 1;
    private static final int SAVE_TO_SIM_RESULT_CODE_EXISTED = 2;
    private static final int SAVE_TO_SIM_RESULT_CODE_SIM_FULL = 3;
    private static final int SAVE_TO_SIM_RESULT_CODE_SIM_ERROR = 4;

    /**
     * Strips spaces from the main number and uses it as the name when the name is null or empty,
     * so name "" with number "12 34" is stored as name "1234" and number "1234". The provider
     * reports failure through the returned URI: ADN_FULL_URI means the SIM is full, and ERROR_URI
     * triggers the one-argument fallback.
     */
    private int saveToSim(final String number, final String number1, final String number2, final String emails, final String name) {
        int result = SAVE_TO_SIM_RESULT_CODE_OK;
        String altNumber1 = number1;
        String altNumber2 = number2;

        String sim_name = name;
        String sim_number = number.replace(" ", "");
        if(sim_name == null || sim_name.equals("")) {
            sim_name = sim_number;
        }

        if(result == SAVE_TO_SIM_RESULT_CODE_OK) {
            ContentValues cv = new ContentValues();
            cv.put("name", sim_name);
            cv.put("number", sim_number);
            cv.put("number1", altNumber1);
            cv.put("number2", altNumber2);
            cv.put("emails", emails);
            Uri insert_result = getContentResolver().insert(IccContract.IccPhonebook.CONTENT_URI, cv);
            if(insert_result.equals(HtcUnionContact.SimContacts.ADN_FULL_URI)) {
                result = SAVE_TO_SIM_RESULT_CODE_SIM_FULL;
            } else if(insert_result.equals(HtcUnionContact.SimContacts.ERROR_URI)) {
                // retry with the number only
                result = saveToSim(sim_number);
            }
        }

        return result;
    }

    /**
     * Fallback insert that stores the number as both name and number, with the other fields empty.
     * An error this time returns SIM_ERROR instead of retrying again, which ends the import loop.
     */
    private int saveToSim(final String number) {
        int result = SAVE_TO_SIM_RESULT_CODE_OK;
        String sim_name = number;
        String sim_number = number;
        String altNumber1 = "";
        String altNumber2 = "";
        String emails = "";

        ContentValues cv = new ContentValues();
        cv.put("name", sim_name);
        cv.put("number", sim_number);
        cv.put("number1", altNumber1);
        cv.put("number2", altNumber2);
        cv.put("emails", emails);
        Uri insert_result = getContentResolver().insert(IccContract.IccPhonebook.CONTENT_URI, cv);
        if (insert_result.equals(HtcUnionContact.SimContacts.ADN_FULL_URI)) {
            result = SAVE_TO_SIM_RESULT_CODE_SIM_FULL;
        } else if (insert_result.equals(HtcUnionContact.SimContacts.ERROR_URI)) {
            result = SAVE_TO_SIM_RESULT_CODE_SIM_ERROR;
        }

        return result;
    }

    /**
     * Maps a result code to its localized message; OK or an unknown code returns null.
     */
    private String getSaveToSimResultString(int save_to_sim_result_code) {
        String error_msg = null;
        int msgId = -1;

        switch(save_to_sim_result_code) {
            case SAVE_TO_SIM_RESULT_CODE_EXISTED:
                msgId = R.string.htc_save_to_sim_number_existed;
                break;
            case SAVE_TO_SIM_RESULT_CODE_SIM_FULL:
                msgId = R.string.htc_save_to_sim_sim_full;
                break;
            case SAVE_TO_SIM_RESULT_CODE_SIM_ERROR:
                msgId = R.string.htc_save_to_sim_sim_error;
                break;
        }

        if(msgId != -1) {
            error_msg = getString(msgId);
        }
        return error_msg;
    }

    /**
     * Instance initializers run at construction, so both listeners exist before
     * handleImportContactList or run uses them.
     */
    private SearchDialogDismissListener mSearchDialogDissmissListener = new SearchDialogDismissListener();
    private SearchKeyListener mSearchKeyListener = new SearchKeyListener();
}
