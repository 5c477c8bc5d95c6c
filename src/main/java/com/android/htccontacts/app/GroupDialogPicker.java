/*
 * Lets the user pick contact groups from an alert dialog and returns the chosen group ids and
 * titles as the activity result. onCreate reads the caller's extras and fills the dialog
 * parameters, then posts a message to QueryHandler, which hands mBuildAllRunnable to the
 * background worker. That runnable queries all non-deleted groups into mGroupItems, works out
 * which ones start checked, and sends UI_DIALOG_SHOW to mUIHandler. mUIHandler builds and shows
 * the dialog and applies the checks. Pressing OK packs the checked rows into the result, while
 * cancel, back or any other dismissal returns RESULT_CANCELED. onPause and onResume hold back and
 * replay a pending show request, so the dialog is only built while the activity is resumed.
 */
package com.android.htccontacts.app;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.Groups;
import android.provider.HtcContactsContract;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.htccontacts.BackgroundWorkerHandler;
import com.android.htccontacts.R;
import com.htc.app.HtcAlertController;
import com.htc.app.HtcAlertController.AlertParams;
import com.htc.util.contacts.ContactsUtility;
import com.htc.widget.HtcAlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * One instance acts as the item-click, button, cancel and dismiss listener, so every way of
 * leaving the dialog ends up in one of its callbacks and finishes the activity.
 */
public class GroupDialogPicker extends BaseActivity implements AdapterView.OnItemClickListener,
        DialogInterface.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private static final String TAG = "GroupDialogPicker";
    public final static String EXTRA_OUT_SELECTED_TITLE = "SELECTED_TITLE";
    /**
     * These values are passed straight to ListView.setChoiceMode, so they must keep matching the
     * platform's single (1) and multiple (2) choice-mode constants.
     */
    public final static int CHOICE_MODE_MULTIPLE = 2;
    public final static int CHOICE_MODE_SINGLE = 1;
    protected int mSelectMode;
    protected ArrayList<Integer> mExcludeIdList;
    /**
     * The input and output extras share the key "SELECTED_ID", so a caller reads its picks back
     * under the same name it used to send them in.
     */
    public final static String EXTRA_IN_SELECTED_ID = "SELECTED_ID";
    public final static String EXTRA_OUT_SELECTED_ID = "SELECTED_ID";
    public final static String EXTRA_IN_SELECTION_MODE = "SELECT_MODE";
    public final static String EXTRA_IN_EXCLUDE_ID = "EXCLUDE_ID";
    public final static String EXTRA_IN_SELECTED_APPEND_TITLE = "SELECTED_APPEND_TITLE";
    public final static String EXTRA_IS_FAVORITE = "IS_FAVORITE";
    public final static String EXTRA_PERSON_ACCOUNT_NAME = "PERSON_ACCOUNT_NAME";
    public final static String EXTRA_PERSON_ACCOUNT_TYPE = "PERSON_ACCOUNT_TYPE";
    protected ArrayList<String> mAppendedGroupTitle;
    protected ArrayList<Integer> mSelectedIdList;
    protected ListView mListView;
    protected ContentResolver mResolver;
    protected Cursor mCursor;
    protected ListAdapter mAdapter;
    protected QueryHandler mQueryHandler;
    protected String mIntentAction;
    protected static final int QUERY_TOKEN_LIST = 1;
    protected int mTitleTextResId;
    protected int mButtonOkLabelResId;
    protected int mButtonCancelLabelResId;
    protected static final int COLUMN_INDEX_ID = 0;
    protected static final int COLUMN_INDEX_NAME = 1;
    protected static final int COLUMN_INDEX_SHOULD_SYNC = 2;
    protected static final int COLUMN_INDEX_SYSTEM_ID = 3;
    protected HtcAlertDialog mHtcDialog;
    protected HtcAlertController.AlertParams mHtcAlertParams;
    protected List<GroupItem> mGroupItems;
    protected static final String[] GROUP_PROJECTION = new String[] {
            Groups._ID, Groups.TITLE
    };
    public static final String EXTRA_IN_TITLE_TEXT_RES = "TITLE_TEXT_RES";
    public static final String EXTRA_IN_BUTTON_OK_LABEL_RES = "BUTTON_OK_LABEL_RES";
    public static final String EXTRA_IN_TITLE_ICON_RES = "TITLE_ICON_RES";
    public static final String EXTRA_IN_BUTTON_CANCEL_LABEL_RES = "BUTTON_CANCEL_LABEL_RES";
    protected String mAccountType;
    private boolean mIsFavorite = false;
    private String mPersonAccountName;
    private String mPersonAccountType;
    /**
     * Stays -1 unless the preselected-id query finds the caller's Google "My Contacts" system
     * group. A positive value makes onClick add this id to every OK result.
     */
    private long mMyContactGroupRawId = -1;
    private BackgroundWorkerHandler mWorkerHandler;
    /**
     * Message codes for the two handlers: QueryHandler acts on QUERY_ALL_ITEM and mUIHandler on
     * UI_DIALOG_SHOW.
     */
    private static final int QUERY_ALL_ITEM = 0xf001;
    private static final int UI_DIALOG_SHOW = 0xf002;
    /**
     * Set by onPause when a show request was still queued, so that onResume can send it again.
     */
    private boolean mShowPending = false;
    /**
     * Runs on the main thread and receives UI_DIALOG_SHOW once mBuildAllRunnable has filled
     * mGroupItems and mHtcAlertParams in the background.
     */
    Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == UI_DIALOG_SHOW) {
                // If the activity is not in the foreground, it finishes instead of showing a
                // dialog.
                if (mIsForegroundActivity) {
                    HtcAlertDialog.Builder categoryDialogBuilder = generateDialog(mHtcAlertParams);
                    mHtcDialog = categoryDialogBuilder.create();
                    mHtcDialog.show();
                    // The dismiss listener is attached only after show(), and the ListView and
                    // adapter are taken from the dialog that was just created.
                    mHtcDialog.setOnDismissListener(GroupDialogPicker.this);
                    mListView = mHtcDialog.getListView();
                    mListView.setChoiceMode(mSelectMode);
                    mListView.setOnItemClickListener(GroupDialogPicker.this);
                    mAdapter = mListView.getAdapter();
                    // Checks must be applied after the adapter exists; generateDialog itself
                    // passes no initial checked state.
                    adjustChecks();
                } else {
                    finish();
                }

            } else {
                super.handleMessage(msg);
            }
        }
    };

    @Override
    public boolean onSearchRequested() {
        super.onSearchRequested();
        // Dismissing fires onDismiss, which finishes the picker with RESULT_CANCELED unless it is
        // already finishing.
        if (mHtcDialog != null && mHtcDialog.isShowing()) {
            mHtcDialog.dismiss();
            mHtcDialog = null;
        }
        return true;
    }

    /**
     * Any dialog still showing is dismissed first. Item labels are built from mGroupItems in list
     * order, so dialog row i is mGroupItems.get(i); onClick and adjustChecks both rely on this.
     * Title, icon, buttons and cancel listener come from the AlertParams filled in onCreate.
     */
    private HtcAlertDialog.Builder generateDialog(AlertParams p) {
        if (mHtcDialog != null && mHtcDialog.isShowing()) {
            mHtcDialog.dismiss();
            mHtcDialog = null;
        }
        HtcAlertDialog.Builder builder;
        DialogInterface.OnMultiChoiceClickListener onMultiChoiceallBack = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            }
        };
        int item_count = mGroupItems.size();
        CharSequence items[] = new CharSequence[item_count];
        boolean[] checkedItems = new boolean[item_count];
        int i = 0;
        // ContactsUtility.getDisplayGroupName maps the stored title to the label shown to the
        // user, while mGroupItems keeps the raw name used in the result.
        for (GroupItem graItem : mGroupItems) {
            String groupName = ContactsUtility.getDisplayGroupName(this, graItem.groupName);
            items[i] = groupName;
            checkedItems[i] = graItem.isChecked;
            i++;
        }
        builder = new HtcAlertDialog.Builder(this);
        builder.setTitle(p.mTitle).setIcon(p.mIcon)
                .setPositiveButton(p.mPositiveButtonText, p.mPositiveButtonListener)
                .setNegativeButton(p.mNegativeButtonText, p.mNegativeButtonListener)
                .setOnCancelListener(p.mOnCancelListener)
                .setMultiChoiceItems(items, null, onMultiChoiceallBack);
        return builder;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (mListView != null) {
            mListView.isItemChecked(pos);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A finishing activity has already set its result, so a late button callback is ignored.
        if (isFinishing())
            return;
        // Negative and neutral cancel. Every other button, including positive, falls through to
        // the default branch and reports the checked rows.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                // With no adapter the dialog was never set up, so it finishes without setting a
                // result. With no list view it returns and leaves the activity open.
                if (mAdapter == null) {
                    finish();
                    break;
                } else if (mListView == null) {
                    return;
                }
                // The array is keyed by row position and can hold false entries for rows that were
                // checked and then unchecked. For {0:true, 2:false, 4:true} only items 0 and 4 are
                // returned.
                SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
                int checkedItemsCount = checkedItemPositions.size();
                ArrayList<Integer> selectedList = new ArrayList<Integer>();
                for (int i = 0; i < checkedItemsCount; i++) {
                    // This loop and the next one walk the same entries in the same order, so index
                    // k of the id list matches index k of the title list.
                    if (checkedItemPositions.valueAt(i) == true) {
                        int key = checkedItemPositions.keyAt(i);
                        GroupItem item = mGroupItems.get(key);
                        selectedList.add(item.groupId);
                    }
                }
                ArrayList<String> groupTitle = new ArrayList<String>();
                for (int i = 0; i < checkedItemsCount; i++) {
                    if (checkedItemPositions.valueAt(i) == true) {
                        int key = checkedItemPositions.keyAt(i);
                        GroupItem item = mGroupItems.get(key);
                        groupTitle.add(item.groupName);
                    }
                }
                // The caller's Google "My Contacts" group found in buildAllItems is always added
                // to the result, even though it was never shown as a row.
                if (mMyContactGroupRawId > 0) {
                    selectedList.add((int) mMyContactGroupRawId);
                    groupTitle.add("System Group: My Contacts");
                }
                Intent it = new Intent();
                it.putIntegerArrayListExtra(EXTRA_OUT_SELECTED_ID, selectedList);
                it.putStringArrayListExtra(EXTRA_OUT_SELECTED_TITLE, groupTitle);
                it.setAction(mIntentAction);
                setResult(RESULT_OK, it);
                finish();
                break;
        }
    }

    /**
     * Reads the caller's extras. Selection mode defaults to multiple, and title and button labels
     * fall back to the app's default resources. List extras stay null when absent, and later code
     * checks for that.
     */
    protected void resolveIntent() {
        Intent intent = getIntent();
        mIntentAction = intent.getAction();
        mSelectMode = intent.getIntExtra(EXTRA_IN_SELECTION_MODE, CHOICE_MODE_MULTIPLE);
        mExcludeIdList = intent.getIntegerArrayListExtra(EXTRA_IN_EXCLUDE_ID);
        mSelectedIdList = intent.getIntegerArrayListExtra(EXTRA_IN_SELECTED_ID);
        mTitleTextResId = intent.getIntExtra(EXTRA_IN_TITLE_TEXT_RES,
                R.string.DialogGroupPickerDefaultTitle);
        mButtonOkLabelResId = intent.getIntExtra(EXTRA_IN_BUTTON_OK_LABEL_RES, R.string.okButtonText);
        mButtonCancelLabelResId = intent.getIntExtra(EXTRA_IN_BUTTON_CANCEL_LABEL_RES,
                R.string.cancelButtonText);
        mAppendedGroupTitle = intent.getStringArrayListExtra(EXTRA_IN_SELECTED_APPEND_TITLE);
        mAccountType = intent.getStringExtra(Groups.ACCOUNT_TYPE);
        mIsFavorite = intent.getBooleanExtra(EXTRA_IS_FAVORITE, false);
        mPersonAccountName = intent.getStringExtra(EXTRA_PERSON_ACCOUNT_NAME);
        mPersonAccountType = intent.getStringExtra(EXTRA_PERSON_ACCOUNT_TYPE);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The window has no title and a transparent background, so only the alert dialog is
        // visible.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(colorDrawable);
        resolveIntent();
        mResolver = getContentResolver();
        mQueryHandler = new QueryHandler(this);
        // The dialog parameters are filled here on the main thread; buildAllItems later adds
        // mItems from the background.
        mHtcAlertParams = new AlertParams(this);
        AlertParams p = mHtcAlertParams;
        p.mIsMultiChoice = true;
        p.mTitle = getText(mTitleTextResId);
        p.mPositiveButtonText = getText(mButtonOkLabelResId);
        p.mPositiveButtonListener = this;
        p.mNegativeButtonText = getText(mButtonCancelLabelResId);
        p.mNegativeButtonListener = this;
        mWorkerHandler = new BackgroundWorkerHandler(getContentResolver());
        // Starts the load. The message goes through QueryHandler, which only schedules the
        // background build while the activity is not finishing.
        mQueryHandler.sendEmptyMessage(QUERY_ALL_ITEM);
    }

    protected void setupAlert() {

    }

    /**
     * The activity is held through a WeakReference, and the message is dropped when that reference
     * is cleared or the activity is finishing.
     */
    protected class QueryHandler extends AsyncQueryHandler {
        private final WeakReference<GroupDialogPicker> activityRef;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            activityRef = new WeakReference<GroupDialogPicker>((GroupDialogPicker) context);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupDialogPicker activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (msg.what == QUERY_ALL_ITEM) {
                    // The group queries in buildAllItems run on the background worker rather than
                    // on this handler's thread.
                    mWorkerHandler.postInBackground(mBuildAllRunnable);
                } else {
                    super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Shows each GroupItem through its toString (the group name) in the platform's checked-row
     * layout, themed light through a ContextThemeWrapper.
     */
    protected class GroupsAdapter extends ArrayAdapter<GroupItem> {
        public GroupsAdapter(List<GroupItem> itemArray) {
            super(new ContextThemeWrapper(GroupDialogPicker.this, android.R.style.Theme_Light),
                    android.R.layout.simple_list_item_checked, android.R.id.text1, itemArray);
        }

        @Override
        public GroupItem getItem(int pos) {
            return super.getItem(pos);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            return super.getView(pos, convertView, parent);
        }
    }

    /**
     * One group row. isChecked holds the initial check state, and sortOrder is taken from the
     * preselected-group query or left at 0.
     */
    protected class GroupItem {
        public String groupName;

        public int groupId;

        public String groupSystemId;

        public int groupShouldSync;
        
        public int sortOrder;

        public boolean isChecked;

        /**
         * ArrayAdapter uses toString for the row text, so the raw group name is shown here.
         */
        public String toString() {
            return groupName;
        }
    }

    /**
     * Runs on the background worker. It rebuilds mGroupItems from every non-deleted group and
     * fills p.mItems with display names. It then marks rows checked when their title belongs to a
     * preselected id, appears in mAppendedGroupTitle, or when the row id is -1 and -1 was
     * preselected.
     */
    protected void buildAllItems(AlertParams p) {
        Cursor cursor = mResolver.query(HtcContactsContract.Groups.CONTENT_NAME_SUMMARY_URI,
                GROUP_PROJECTION, " ( " + Groups.DELETED + "  =  0  ) ", null, null);
        if (cursor != null) {
            try {
                // An empty result calls finish, but the method carries on and leaves mGroupItems
                // empty.
                if (cursor.getCount() == 0) {
                    finish();
                }
                if (mGroupItems == null) {
                    mGroupItems = new ArrayList<GroupItem>();
                } else {
                    mGroupItems.clear();
                }
                int id_col = cursor.getColumnIndex(Groups._ID);
                int title_col = cursor.getColumnIndex(Groups.TITLE);
                while (cursor.moveToNext()) {
                    GroupItem item = new GroupItem();
                    item.groupId = cursor.getInt(id_col);
                    item.groupName = cursor.getString(title_col);
                    // A null title is stored as the literal text "null", so later name matching
                    // and display never see null.
                    if (item.groupName == null) {
                        item.groupName = "null";
                    }
                    mGroupItems.add(item);
                }
            } finally {
                cursor.close();
            }
        }
        
        Comparator<GroupItem> c = new Comparator<GroupItem>() {
            public int compare(GroupItem object1, GroupItem object2) {
                int val;
                if (object1.sortOrder > object2.sortOrder) {
                    val = -1;
                } else {
                    String val1 = object1.groupName;
                    if (val1 == null)
                        val1 = "";
                    String val2 = object2.groupName;
                    if (val2 == null)
                        val2 = "";
                    val1 = val1.toLowerCase();
                    val2 = val2.toLowerCase();
                    val = val1.compareToIgnoreCase(val2);
                }
                return val;
            }
        };
        
        cursor = null;
        // Builds an id filter from the preselected ids. For [3, 7] the buffer goes "3,7," then
        // "3,7" then "_id IN ( 3,7)", and the selection becomes "deleted = 0   AND _id IN ( 3,7)".
        if (mSelectedIdList != null && mSelectedIdList.size() > 0) {
            StringBuffer sbuf = new StringBuffer();
            for (int selectedId : mSelectedIdList) {
                sbuf.append(selectedId);
                sbuf.append(",");
            }
            int len = sbuf.length();
            if (len >= 1) {
                sbuf.deleteCharAt(len - 1);
            }
            if (sbuf.length() > 0) {
                sbuf.insert(0, "_id IN ( ");
                sbuf.append(")");
            }
            String selectionBuf = null;
            if (sbuf.length() > 0) {
                selectionBuf = sbuf.toString();
            }
            String qu = "deleted = 0 ";
            if (selectionBuf != null) {
                qu += "  AND " + selectionBuf;
            }
            String sortOrder1 = null;
            Uri qUri = Uri.parse("content://com.android.contacts/groups_raw");
            String[] tCupboard = new String[] {
                    Groups._ID, Groups.TITLE, "sortorder", Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE,
                    Groups.SYSTEM_ID
            };
            // The selection embeds Integer values only, so the text holds nothing but digits,
            // commas and the fixed SQL words. Columns are read back by position 0 to 5 in the
            // order of tCupboard.
            cursor = mResolver.query(qUri, tCupboard, qu, null, sortOrder1);
        }       
        
        // Preselected groups are remembered by title, not id. Every listed group with the same
        // title, such as a same-named group in another account, therefore starts checked.
        HashSet<String> selectedGroupTitles = new HashSet<String>();
        HashMap<String, Integer> sortMap = new HashMap<String, Integer>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long gid = cursor.getLong(0);
                    String title = cursor.getString(1);
                    String accountName = cursor.getString(3);
                    String accountType = cursor.getString(4);
                    String systemId = cursor.getString(5);
                    if (title != null && accountName != null && accountType != null) {
                        // The match requires the title "System Group: My Contacts", system id
                        // "Contacts", account type "com.google" for both row and person, and equal
                        // account names.
                        if ((title.equals("System Group: My Contacts")) && (mPersonAccountType != null)
                                && (mPersonAccountName != null) && (mPersonAccountType.equals("com.google"))
                                && (mPersonAccountName.equals(accountName)) && (accountType.equals("com.google"))
                                && (systemId != null) && (systemId.equals("Contacts"))) {
                            mMyContactGroupRawId = gid;
                        }
                    }
                    // If two preselected rows share a title, the later row's sort order replaces
                    // the earlier one in sortMap.
                    int order = cursor.getInt(2);
                    selectedGroupTitles.add(title);
                    sortMap.put(title, order);
                }
            } finally {
                cursor.close();
            }
        }
        
        int item_count = mGroupItems.size();
        p.mItems = new CharSequence[item_count];
        for (int i = 0; i < item_count; i++) {
            String groupName = mGroupItems.get(i).groupName;
            p.mItems[i] = ContactsUtility.getDisplayGroupName(this, groupName);
        }

        // The conditions are combined with OR. Each one can only set isChecked to true, so a flag
        // left over from an earlier build is never cleared.
        for (GroupItem gitem : mGroupItems) {
            Integer v = sortMap.get(gitem.groupName);
            gitem.sortOrder = (v != null) ? v : 0;
            if (selectedGroupTitles.contains(gitem.groupName)) {
                gitem.isChecked = true;
            }
            if (mAppendedGroupTitle != null && mAppendedGroupTitle.contains(gitem.groupName)) {
                gitem.isChecked = true;
            }
            if ((gitem.groupId == -1)
                    && ((mSelectedIdList != null) && (mSelectedIdList.contains(-1)))) {
                gitem.isChecked = true;
            }
        }
    }

    /**
     * Does the heavy build off the main thread and then asks mUIHandler to show the dialog.
     * UI_DIALOG_SHOW is only sent after mGroupItems is complete.
     */
    private final Runnable mBuildAllRunnable = new Runnable() {
        public void run() {
            buildAllItems(mHtcAlertParams);
            mUIHandler.sendEmptyMessage(UI_DIALOG_SHOW);
        }
    };

    /**
     * Applies the isChecked flags to the list. Row i is mapped to mGroupItems.get(i), which holds
     * because generateDialog built the rows from mGroupItems in the same order.
     */
    private void adjustChecks() {
        if (mListView != null && mGroupItems != null && mAdapter != null) {
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                GroupItem item = mGroupItems.get(i);
                if (item.isChecked) {
                    mListView.setItemChecked(i, true);
                }
            }
        }
    }

    /**
     * Back or an outside touch cancels the dialog and returns RESULT_CANCELED, unless a button has
     * already finished the activity.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (isFinishing())
            return;
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Holds back a pending show request so a dialog is not built while paused; onResume
        // sends it again.
        if (mUIHandler.hasMessages(UI_DIALOG_SHOW)) {
            mShowPending = true;
            mUIHandler.removeMessages(UI_DIALOG_SHOW);
        }
    }

    /**
     * Replays the show request that onPause removed, so the dialog is built now that the activity
     * is in front again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mShowPending) {
            mShowPending = false;
            mUIHandler.sendEmptyMessage(UI_DIALOG_SHOW);
        }
    }

    /**
     * Dismisses a dialog that is still showing, so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHtcDialog != null && mHtcDialog.isShowing()) {
            mHtcDialog.dismiss();
            mHtcDialog = null;
        }
    }

    /**
     * Any dismissal not already caused by a finishing path, such as the one in onSearchRequested,
     * ends the picker with RESULT_CANCELED. After OK, isFinishing is already true here, so the
     * RESULT_OK result is kept.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (isFinishing()) {
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
