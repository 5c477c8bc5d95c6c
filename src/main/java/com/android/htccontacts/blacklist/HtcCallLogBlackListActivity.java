/*
 * Shows blocked-call history by reusing BrowseCallHistoryActivity with the blocked-call-log URI
 * and its own title, and adds one menu option that deletes entries. That option starts
 * HtcDeleteBlockCallActivity for a result. The returned "SELECTED_ID" list is deleted row by row
 * from the call log on a background thread while a progress dialog counts up. Each resume marks
 * the base class as the block-call view and runs the keyguard check shared with
 * HtcBlackListActivity.
 */
package com.android.htccontacts.blacklist;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.HtcContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.htccontacts.BrowseCallHistoryActivity;
import com.htc.R;
import com.htc.widget.Title1;

import java.util.ArrayList;

public class HtcCallLogBlackListActivity extends BrowseCallHistoryActivity implements View.OnCreateContextMenuListener {
    private static final String TAG = "HtcCallLogBlackListActivity";
    private static final boolean DEBUG = true;

    private static final int MENU_ITEM_DELETE = Menu.FIRST;
        
    /**
     * Request code that lets onActivityResult recognise the reply from the deletion screen.
     */
    private static final int REMOVE_BLOCK_CALL = 2;
    private ProgressDialog mProgressDialog;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Title1 title = (Title1)findViewById(R.id.title_1);
        if(title != null){
            title.setTitle1(com.android.htccontacts.R.string.htc_block_call_history_label);
        }
    }

    @Override
    protected Uri getQueryUri() {
        // Overrides the base class's query source so the inherited list shows blocked calls.
        return android.provider.HtcContactsContract.BALCKLIST.BLOCK_CALL_LOG_CONTENT_URI;
        
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ITEM_DELETE, 0,com.android.htccontacts.R.string.htc_menu_delete_block_calls).
            setIcon(com.android.htccontacts.R.drawable.icon_menu_clear_log);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) { 
        // Item 0 is the single item added in onCreateOptionsMenu. It is hidden when the inherited
        // adapter is null or empty, so there is nothing to delete.
        MenuItem deletOption = menu.getItem(0);
        if (mAdapter != null && mAdapter.getCount() > 0) {
            deletOption.setVisible(true);
        } else {
            deletOption.setVisible(false);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE:
                deleteBlockCalls();
                break;
            default:
                // Any other menu id is passed to the base class, and its result is returned.
                retval = super.onOptionsItemSelected(item);
                break;
        } // switch

        return retval;
    }
    
    
    private void deleteBlockCalls() {
        Intent deleteIntent = new Intent(mAppContext,HtcDeleteBlockCallActivity.class);
        deleteIntent.setAction("com.android.contacts.action.DELETE_BLOCK_CALL");
        startActivityForResult(deleteIntent, REMOVE_BLOCK_CALL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored; on RESULT_OK the data intent must
        // be non-null, since getExtras is called on it.
        if (resultCode == RESULT_OK && requestCode == REMOVE_BLOCK_CALL) {     
            Log.d(TAG, "--------AT REMOVE_BLOCK_CALL");
            Bundle extras = data.getExtras();
            if(extras != null){
                final ArrayList<Integer> selectedId = extras.getIntegerArrayList("SELECTED_ID");
                // A missing list counts as zero, so no dialog is shown and nothing is deleted.
                final int size = (selectedId == null) ? 0 : selectedId.size();
                if(DEBUG){Log.d(TAG, "Delete contacts number: " + size);}
                if (size > 0) {
                    mProgressDialog = new ProgressDialog(this);
                    mProgressDialog.setTitle(com.android.htccontacts.R.string.htc_deleting_contacts_title);
                    mProgressDialog.setMessage(getString(com.android.htccontacts.R.string.htc_deleting_contacts_message));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setProgress(0);
                    // The maximum equals the id count, so the bar fills exactly at the end of the
                    // loop; for 3 ids, three increments of 1 reach 3/3.
                    mProgressDialog.setMax(size);
                    mProgressDialog.show();
                    // The deletions run on their own thread so the content-resolver calls stay off
                    // the UI thread; selectedId and size are final so the anonymous thread can
                    // capture them.
                    Thread deleteThread = new Thread() {
                        public void run() {
                            for (int i=0; i<size; i++) {
                                // One resolver delete per selected id, followed by one progress
                                // step.
                                doDeleteCallLog(selectedId.get(i), true);
                                mProgressDialog.incrementProgressBy(1);
                            }
                            mProgressDialog.dismiss();
                        }
                    };
                    deleteThread.start();
                }
            }
        }        
    }
    
    private void doDeleteCallLog(final int id, boolean isBlockCall) {
            // Appends the id to the system call-log URI, e.g. id 42 gives
            // CallLog.Calls.CONTENT_URI followed by "/42". The row is removed from the call log
            // itself, not through the blocked-call URI used for the list query.
            Uri deleteUri = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
            int count = getContentResolver().delete(deleteUri, null, null);
            if (count > 0) {
	    }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the inherited history view as the block-call variant after the base resume has
        // run.
        super.isFromBlockCallView(true);
        // Runs on every resume, so coming back to this tab while the keyguard is locked brings up
        // the password screen.
        HtcBlackListActivity.checkNeedProtection(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
