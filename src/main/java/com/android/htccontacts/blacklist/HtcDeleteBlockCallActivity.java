/*
 * Presents the blocked-call log as a multi-select list and hands the chosen row ids back to the
 * caller as an activity result. The base class supplies the list and query, and this class
 * supplies the blocked-call URI and the layout. It also shares its check state through
 * getCheckArray. Row clicks and the select-all menu items update mCacheBooleanArray, which is
 * keyed by row _ID, and each change refreshes the save button's count. Confirming the dialog
 * starts a thread that packs every checked id into a SELECTED_ID extra, sets RESULT_OK and
 * finishes. No row is deleted in this class.
 */
package com.android.htccontacts.blacklist;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.HtcContactsContract;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.htccontacts.BrowseCallHistoryActivity;
import com.android.htccontacts.R;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.Title1;

import java.util.ArrayList;

public class HtcDeleteBlockCallActivity extends BrowseCallHistoryActivity {
    protected static final int QUERY_TOKEN_LIST = 0;
    protected ContentResolver mResolver;

    protected Button mSaveButton;
    protected Button mCancelButton;
    protected TextView mTitleView;
    protected ArrayList<Integer> mIncludeIdList;
    protected ArrayList<Integer> mExcludeIdList;
    protected HtcListView mListView;

    // Tag for log
    private static final String TAG = "HtcDeleteBlacklistActivity";
    private final boolean DEBUG = true;
    private boolean isDoOK;
    private static final int MENU_SELECT_ALL = Menu.FIRST;
    private static final int MENU_UN_SELECT_ALL = Menu.FIRST + 1;

    public static final String ACTION_DELETE_BLOCK_CALL = "com.android.contacts.action.DELETE_BLOCK_CALL";
    protected String mIntentAction;
    /**
     * Check state keyed by row _ID, not list position; unchecking keeps the key with a false
     * value, so size() can exceed the checked count and readers must test each value.
     */
    private SparseBooleanArray mCacheBooleanArray = new SparseBooleanArray();
    /**
     * Label shown on the save button, followed by the checked count in parentheses.
     */
    private int mSaveButtonTextResId = R.string.menu_deleteContact;
    static final int ENTER_PASSWORD = 5;
    
    @Override
    public void onCreate(Bundle icicle) {
        // setListeners dereferences both buttons, so findViews must run before it; multiple-choice
        // mode makes the list keep the positional checks that onPrepareOptionsMenu counts.
        super.onCreate(icicle);
        Title1 title = (Title1)findViewById(com.htc.R.id.title_1);
        if(title!=null){
            title.setTitle1(R.string.htc_block_call_history_label);
        }
        findViews();
        setListeners();

        mListView.setFastScrollEnabled(true);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        // No context menu is offered on long press in this picker.
        unregisterForContextMenu(mListView);

    }

    protected void setupContentView() {
         setContentView(R.layout.common_base_picker);
     }

    
    /**
     * Supplies the block-call-log content URI for the list's data; the contract constant's
     * spelling is used as it stands.
     */
    protected Uri getQueryUri() {
        return HtcContactsContract.BALCKLIST.BLOCK_CALL_LOG_CONTENT_URI;
    }

    // activity life cycle
    @Override
    public void onResume() {
        super.onResume();

        super.isFromBlockCallDelete(true);
        HtcBlackListActivity.checkNeedProtection(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void findViews() {
        // When ButtonLayout is absent both buttons stay null; updateSaveButtonState tolerates that
        // but setListeners does not.
        mListView = getListView();

        HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout)findViewById(R.id.ButtonLayout);
        if (buttonLayout != null) {
            buttonLayout.setVisibility(View.VISIBLE);
            mSaveButton = (Button)buttonLayout.getButton1View();
            mCancelButton = (Button)buttonLayout.getButton2View();

            // At this point the cache is empty, so the button starts disabled with a count of 0.
            updateSaveButtonState();

            View searchBar = findViewById(com.htc.R.id.title_15);
            if (searchBar != null) {
                searchBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Enabled and focusable only when at least one id is checked; with three checked ids the text
     * becomes the label followed by " (3)".
     */
    private void updateSaveButtonState() {
        if (mSaveButton != null) {
            int counts = countCheckedItem();
            mSaveButton.setEnabled(counts > 0);
            mSaveButton.setFocusable(counts > 0);
            String text = getString(mSaveButtonTextResId);
            text += " (" + counts + ")";
            mSaveButton.setText(text);
        }
    }

    /**
     * Counts only true entries, because toggled-off ids remain in the array as false.
     */
    private int countCheckedItem() {
        int counts = 0;
        SparseBooleanArray items = mCacheBooleanArray;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (items.valueAt(i) == true) {
                counts++;
            }
        }
        return counts;
    }




    /** Called when the user first hits the MENU button. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SELECT_ALL, 0, R.string.select_all).setIcon(com.htc.R.drawable.icon_menu_select_all);
        menu.add(0, MENU_UN_SELECT_ALL, 0, R.string.un_select_all)
                .setIcon(com.htc.R.drawable.icon_menu_unselect_all);
        return true;
    }

    /** Called each time before the menu is shown. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Indexes 0 and 1 depend on the order the two items were added in onCreateOptionsMenu.
        MenuItem select = menu.getItem(0); // select all item
        MenuItem unselect = menu.getItem(1); // un select all item
        
        // Uses the list view's positional checks rather than the id cache; with 5 rows and 5
        // checked, select-all is disabled and unselect-all enabled, and with 0 checked the reverse
        // holds.
        int all = getCurrentCursorCount();
        int checked = getCurrentCursorCheckedNumber();
        
        if (all == checked) {
            select.setEnabled(false); // can't select any more
        } else {
            select.setEnabled(true); // can select any more
        }

        if (checked == 0) {
            unselect.setEnabled(false); // nothing to unselect
        } else {
            unselect.setEnabled(true); // still have checked ones
        }
        
        return true;
    }

    /** Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case MENU_SELECT_ALL:
            // setSameValue rewrites the cache, so the button label is refreshed after it.
            selectAll();
            updateSaveButtonState();
            handled = true;
            break;
        case MENU_UN_SELECT_ALL:
            unSelectAll();
            updateSaveButtonState();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * Returns 0 when there is no adapter or cursor, which with no checks disables both menu items.
     */
    private int getCurrentCursorCount() {
        int result = 0;
        android.widget.CursorAdapter adapter = (CursorAdapter)getListAdapter();
        if (adapter != null) {
            Cursor cursorCurrent = adapter.getCursor();
            if (cursorCurrent != null)
                result = cursorCurrent.getCount();
        }
        return result;
    }

    private int getCurrentCursorCheckedNumber() {
        int count = 0;
        // The positional array may hold false entries for unchecked rows, so only true values are
        // counted.
        SparseBooleanArray array = mListView.getCheckedItemPositions();
        int size = array.size();
        for (int i = 0; i < size; i++) {
            if (array.valueAt(i)) {
                count++;
            }
        }
        return count;
    }

    private void selectAll() {
        setSameValue(true);
    }

    private void unSelectAll() {
        setSameValue(false);
    }

    /**
     * Sets every row both in the list view, by position, and in the cache, by _ID, so the two
     * stores agree after select-all or unselect-all.
     */
    private void setSameValue(boolean bSelect) {
        if (getListAdapter() != null) {
            Cursor cursorCurrent = ((CursorAdapter)getListAdapter()).getCursor();
            if (cursorCurrent != null) {
                // The adapter's cursor is shared, so its position is saved here and restored after
                // the walk instead of being left on the last row.
                int nInitPosition = cursorCurrent.getPosition(); // get current position
                int nCount = cursorCurrent.getCount();
                for (int i = 0; i < nCount; i++) {
                    // update UI
                    mListView.setItemChecked(i, bSelect);
                    // update cache array
                    if (cursorCurrent.moveToPosition(i)) {
                        // Keyed by _ID to match the key onListItemClick builds from the click's id
                        // argument.
                        int nID = cursorCurrent.getInt(cursorCurrent.getColumnIndex(BaseColumns._ID));
                        mCacheBooleanArray.put(nID, bSelect);
                    }
                }
                cursorCurrent.moveToPosition(nInitPosition); // go back to initial position
                // Redraws visible rows so their check marks reflect the new state.
                mListView.invalidateViews();
            }
        }
    }

    // set listener
    /**
     * Sets up listeners for the save action and the cancel action.
     */
    protected void setListeners() {
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doClickOk();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doClickCancel();
                finish();
            }
        });
    }

    // when click ensure button
    protected void doClickOk() {
        if (getListAdapter() != null) {
            confirmDelete();
        }
    }

    private void confirmDelete() {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.htc_title_black_list);
        builder.setMessage(R.string.htc_blockcallhistory_delete_msg);
        builder.setPositiveButton(R.string.yesButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is never cleared, so at most one result thread starts per activity
                // instance even if the button fires again.
                if (!isDoOK) {
                    isDoOK = true;
                    Thread mDoOKThread = new Thread() {
                        @Override
                        public void run() {
                            // The result is set before finish so the caller receives it.
                            doOK();
                            finish();
                        }
                    };
                    mDoOKThread.start();
                }
                
            }

        });
        // Declining or cancelling the dialog leaves the selection untouched.
        builder.setNegativeButton(R.string.noButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.create().show();

    }

    
    /**
     * Collects every id whose value is true, in ascending key order; for example, a cache of
     * {7:false, 12:true, 30:true} yields [12, 30], and an empty cache yields an empty list.
     */
    private void doOK() {

        Intent intent = new Intent();
        ArrayList<Integer> idList = new ArrayList<Integer>();
        if (mCacheBooleanArray != null) {
            int size = mCacheBooleanArray.size();
            for (int i = 0; i < size; i++) {
                if (mCacheBooleanArray.valueAt(i)) {
                    idList.add(mCacheBooleanArray.keyAt(i));
                }
            }
        }
        intent.putIntegerArrayListExtra("SELECTED_ID", idList);

        // The result carries whatever action string mIntentAction holds.
        intent.setAction(mIntentAction);
        setResult(RESULT_OK, intent);

    }


    protected void doClickCancel() {
        finish();
    }

    @Override
    public void onListItemClick(HtcListView l, View v, int position, long id) {
        // The adapter's row id is narrowed to int to serve as the cache key; get() returns false
        // for an absent key, so the first click checks the row and the next one unchecks it.
        int _id = (int)id;
        boolean checked = mCacheBooleanArray.get(_id);
        mCacheBooleanArray.put(_id, !checked);

        updateSaveButtonState();
    }
    
    @Override
    protected SparseBooleanArray getCheckArray() {
        return mCacheBooleanArray;
    }
    
}
