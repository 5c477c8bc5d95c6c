/*
 * Activity that lets the user tick contacts to add to a block list, or tick existing block-list
 * rows to remove, and returns the chosen ids in the result intent. checkMode reads the launching
 * intent to pick a mode; prepareQueryUri maps that mode to a content URI, and startQuery runs it
 * through QueryHandler, which hands the cursor to the adapter. Clicks and select-all record
 * checked state by row id in two SparseBooleanArrays, one for "block_number" rows in delete mode
 * and one for everything else, and bindView redraws checkboxes from them. doOK turns those maps
 * into result extras; in delete mode it runs only after a confirmation dialog, on a worker thread.
 */
package com.android.htccontacts.blacklist;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.HtcContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;

import com.android.htccontacts.ContactListPicker;
import com.android.htccontacts.app.ContactsListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.R;
import com.htc.provider.ContactsContract;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.SearchBoxView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HtcGroupBlackListPicker extends ContactListPicker {

	private static final String TAG = "HtcGroupBlackListPicker";
	protected static final boolean DEBUG = true;
	public static final String EXTRA_OUT_SELECTED_ID = "SELECTED_ID";
	public static final String EXTRA_BLOCK_SELECTED_ID = "SELECTED_BLOCKED_ID";
	public static final String ACTION_DELETE_BLACKLIST = "com.android.contacts.action.DELETE_BLACKLIST";
    public static final String ACTION_PICK_BLACKLIST = "com.android.contacts.action.PICK_BLACKLIST_CANDIDATE";
	/**
	 * Mode values are only compared for equality with mMode; a mode other than these two makes
	 * prepareQueryUri return null so no list query is started.
	 */
	protected static final int MODE_DELETE_BLACKLIST = -1990197173;
	protected static final int MODE_PICK_BLACKLIST = -1992294324;
	public static final String EXTRA_DELETE_CONTACT = "DELETE_CONTACT";
	protected static final int QUERY_TOKEN_LIST = 0;
	/**
	 * Set on the first confirmation so the worker thread running doOK starts at most once; it is
	 * never cleared, so later taps on the positive button do nothing.
	 */
	private boolean isDoOK;
	/**
	 * Last search text, read by bindName to highlight matches in displayed names.
	 */
	private String mFilterString;
	protected String mIntentAction;
    /**
     * Checked state of non-"block_number" rows keyed by row _id, not list position, so it survives
     * re-queries and filtering; unticked rows stay in the map with false.
     */
    private SparseBooleanArray mCacheBooleanArray = new SparseBooleanArray();
    /**
     * Per-id flag, written together with mCacheBooleanArray, telling whether the row's account
     * type equals the SIM account string.
     */
    private SparseBooleanArray mIsSimMap = new SparseBooleanArray();
    /**
     * True only after checkMode selects delete mode; it decides whether "block_number" rows use
     * their own map and whether OK asks for confirmation first.
     */
    private boolean isPickBlockNumberForDelete = false;
    // Checked state of "block_number" entries, kept apart from contacts in delete mode
    private SparseBooleanArray mCacheBooleanArrayForblock = new SparseBooleanArray();
    private int mDeletionBoxResId = com.htc.R.drawable.common_delete;
    
    protected QueryHandler mQueryHandler;
    protected ContentResolver mResolver;

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        mResolver = getContentResolver();
        // The handler keeps only a weak reference to this activity, so a pending query does not
        // keep a destroyed activity alive.
        mQueryHandler = new QueryHandler(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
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

    @Override
    protected void setAllItemChecked(boolean check) {
        final ContactsListActivity.ContactsItemListAdapter adapter = mAdapter;
        if (adapter != null) {
            Cursor c = adapter.getCursor();
            if (c != null) {
                int position = c.getPosition();
                int count = c.getCount();
                int idx = adapter.getAccountTypeIndex();
                for (int ii = 0; ii < count; ++ii) {
                    mList.setItemChecked(ii, check);
                    if (c.moveToPosition(ii)) {
                        int id= c.getInt(c.getColumnIndex("_id"));
                        String accountType = c.getString(c.getColumnIndex("ext_account_Type"));
                        if (isPickBlockNumberForDelete && accountType != null && accountType.equals("block_number")) {
                            mCacheBooleanArrayForblock.put(id, check);
                        } else {
                            mCacheBooleanArray.put(id, check);
                            String saccountType = c.getString(idx);
                            boolean sim = "com.anddroid.contacts.sim".equals(saccountType);
                            mIsSimMap.put(id, sim);
                        }
                        
                    }
                }
                // Restores the cursor position the adapter was at, since the loop moved it to the
                // last row.
                c.moveToPosition(position);
                // Forces a rebind so bindView re-reads checkbox state from the maps.
                mList.invalidateViews();
            }
        }
    }

    @Override
    protected void handleSearchBox() {
        int resId = com.android.htccontacts.R.string.ContactsPickerTitle;
        if (mMode == MODE_DELETE_BLACKLIST) {
            resId = com.android.htccontacts.R.string.htc_select_contact_to_delete;
        } else if (mMode == MODE_PICK_BLACKLIST) {
            resId = com.android.htccontacts.R.string.menu_searchContact;
        }
        SearchBoxView searchbox = (SearchBoxView) this.findViewById(R.id.title_15_searchboxview_1x1);
        if (searchbox != null) {
            EditText editText = searchbox.getTextField();
            if (editText != null) {
                String text = getString(resId);
                editText.setHint(text);
            }
        }
    }
    
    @Override
    protected int countCheckedItem() {
        int counts = 0;
        SparseBooleanArray items = mCacheBooleanArray;
        int size = items.size();
        for (int idx = 0; idx < size; ++idx) {
            if (items.valueAt(idx)) {
                counts++;
            }
        }
        items = mCacheBooleanArrayForblock;
        size = items.size();
        for (int i = 0; i < size; i++) {
            if (items.valueAt(i)) {
                counts++;
            }
        }
        return counts;
    }

    @Override
    protected void handleButtonFrameView() {
        HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout) findViewById(com.android.htccontacts.R.id.ButtonLayout);
        if (buttonLayout != null) {
            mSaveButton = (Button) buttonLayout.getButton1View();
            View btnCancel = buttonLayout.getButton2View();
            buttonLayout.setVisibility(View.VISIBLE);
            if (mSaveButton != null) {
                // A failure to load the text colour is only logged; the button is still wired up.
                try {
                    mSaveButton.setTextColor(getResources().getColorStateList(
                            com.android.htccontacts.R.color.common_panel_navbar_button_text));
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                mSaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            doClickOk();
                    }
                });
                // In delete mode the save button's label becomes the delete-contact string.
                if (mIsDeleteContacts) {
                	mSaveButtonTextResId = com.android.htccontacts.R.string.menu_deleteContact;
                	mSaveButton.setText(mSaveButtonTextResId);
                }
                updateSaveButtonState();
            }

            if (btnCancel != null) {
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						doClickCancel();
                    }
                });
                
            }
        }
    }
    
    /**
     * Does nothing while no list adapter is set. In delete mode the result is built only after
     * confirmation; in pick mode it is built and the activity finishes at once.
     */
    protected void doClickOk() {
    	if (getListAdapter() != null) {
    		if (isPickBlockNumberForDelete) {
    			confirmDelete();
    		} else {
    			doOK();
    			finish();
    		}
    		
    	}
    }
    
    /**
     * Shows a yes/no dialog; only the positive button builds the result and finishes.
     */
    private void confirmDelete() {
    	HtcAlertDialog.Builder b = new HtcAlertDialog.Builder(this);
        b.setIcon(android.R.drawable.ic_dialog_alert);
        b.setTitle(com.android.htccontacts.R.string.htc_title_black_list);
        b.setMessage(com.android.htccontacts.R.string.htc_blacklist_delete_msg);

        b.setPositiveButton(com.android.htccontacts.R.string.yesButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface v, int arg1) {
                if (!isDoOK) {
                	isDoOK = true;
                	// doOK and finish run off the UI thread once the user confirms.
                	Thread mDoOKThread = new Thread() {
                     	@Override
                        public void run() {
                     		doOK();
                     		finish();
                        }
                    };
                	mDoOKThread.start();
                }
                
            }
        });

        // Declining or cancelling just dismisses the dialog, leaving the ticked rows unchanged.
        b.setNegativeButton(com.android.htccontacts.R.string.noButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface v, int arg1) {
            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        b.create().show();
    }
    
    /**
     * Builds the result intent. Ids come out in SparseBooleanArray key order, which is ascending,
     * so ticking ids 12 then 3 yields [3, 12]. With no adapter cursor no result is set here.
     */
    private void doOK() {
    	ArrayList<Integer> idList = new ArrayList<Integer>();
        Cursor cursor = null;
        if (mAdapter != null) {
            cursor = mAdapter.getCursor();
        }
        boolean[] sims = null;
        SparseBooleanArray checkArray = mCacheBooleanArray;
        if (checkArray != null) {
            int arraySize = checkArray.size();
            // One slot per map entry, checked or not; the flag for the n-th checked id goes into
            // slot n and slots past the checked count stay false.
            sims = new boolean[arraySize];
            for (int i = 0; i < arraySize; i++) {
                if (checkArray.valueAt(i)) {
                    int id = checkArray.keyAt(i);
                    idList.add(id);
                    if (sims != null) {
                        int currentIdx = idList.size() - 1;
                        sims[currentIdx] = mIsSimMap.valueAt(i);
                    }
                }
            }
        }
        if (cursor != null) {
            Intent intent = new Intent();
            intent.putIntegerArrayListExtra(EXTRA_OUT_SELECTED_ID, idList);
            ArrayList<Uri> uriList = generateContactLookupUriList(cursor, idList);
            intent.putParcelableArrayListExtra("SELECTED_CONTACT_LOOKUP_URI", uriList);
            if (sims != null) {
                intent.putExtra("SELECT_CONTACT_IS_SIM", sims);
            }
            ArrayList<Integer> blockIdList = new ArrayList<Integer>();
            int arrayblockSize = mCacheBooleanArrayForblock.size();
            // Block-number ids are only sent in delete mode and only when that map has entries;
            // otherwise the extra is absent.
            if (isPickBlockNumberForDelete && arrayblockSize > 0) {
                for (int k = 0; k < arrayblockSize; k++) {
                    if (mCacheBooleanArrayForblock.valueAt(k)) {
                        blockIdList.add(mCacheBooleanArrayForblock.keyAt(k));
                    }
                }
                intent.putIntegerArrayListExtra(EXTRA_BLOCK_SELECTED_ID, blockIdList);
            }

            // Echoes the launching action so the caller can tell which mode produced the result.
            intent.setAction(mIntentAction);
            setResult(RESULT_OK, intent);
        }
    }
    
    protected void doClickCancel() {
        finish();
    }

    @Override
    protected boolean checkMode() {
        boolean ret = false;
        Intent intent = getIntent();
        mIntentAction = intent.getAction();
        mIsDeleteContacts = intent.getBooleanExtra(EXTRA_DELETE_CONTACT, false);
        if (mIntentAction.equals(ACTION_DELETE_BLACKLIST)
                && mIsDeleteContacts) {
            mMode = MODE_DELETE_BLACKLIST;
            isPickBlockNumberForDelete = true;
        } else if (mIntentAction.equals(ACTION_PICK_BLACKLIST)) {
            mMode = MODE_PICK_BLACKLIST;
            isPickBlockNumberForDelete = false;
            // Limits the selection to contacts with a phone number (see getContactSelection).
            mDisplayOnlyPhones = true;
        }
        // A mode value with bit 0x200000 set also turns on mIsDeleteContacts, which changes the
        // save label and checkbox drawable.
        if ((mMode & 0x200000) > 0) {
            mIsDeleteContacts = true;
        }
        return ret;
    }

    @Override
    protected void startQuery() {
    	// Cancels any list query not yet started so an earlier request cannot replace the newer
    	// result.
    	mQueryHandler.cancelOperation(QUERY_TOKEN_LIST);
    	Uri queryUri = prepareQueryUri();
    	String selection = getContactSelection();
    	if (queryUri != null) {
            if (DEBUG) {
                Log.v(TAG, "queryUri: " + queryUri.toString());
            }
    		mQueryHandler.startQuery(QUERY_TOKEN_LIST, null, queryUri, null,
    				selection, null, null);
    	}
    }

    @Override
    protected Cursor doFilter(String filter) {
        Cursor cursor;
        if (isFinishing()) {
            cursor = null;
        } else {
            mList.clearChoices();
            Uri queryUri;
            String filterWhere;
            if (TextUtils.isEmpty(filter)) {
                filterWhere = null;
            } else {
                filterWhere = ContactsUtils.getFilterWhereStirng(
                		"display_name", filter);
            }
            String contactSelection = getContactSelection();
            // Combines the name filter with the base selection into one WHERE clause.
            contactSelection = getFilterAndCommonWhere(filterWhere, contactSelection);
            queryUri = prepareQueryUri();
            cursor = mResolver.query(queryUri, null, contactSelection, null, null);
        }
        return cursor;
    }
    
    @Override
    protected String getContactSelection() {
        String result = ContactsContract.Contacts.EXCLUDE_MY_CONTACT_CARD;
        if (mDisplayOnlyPhones) {
            if (result == null) {
                result = "has_phone_number=1";
            } else {
                result += " AND has_phone_number=1";
            }
        }
        return result;
    }
    
    private Uri prepareQueryUri() {
        Uri queryUri = null;
        if (mMode == MODE_DELETE_BLACKLIST) {
            queryUri = HtcContactsContract.BALCKLIST.BLACKLIST_CONTENT_URI;
        } else if (mMode == MODE_PICK_BLACKLIST) {
            queryUri = HtcContactsContract.BALCKLIST.BLACKLIST_CANDIDATE_CONTENT_URI;
        }
        return queryUri;
    }

    /**
     * Stores the text before calling setFilterText, so the rows bound for the new filter highlight
     * the current string.
     */
    public class FilterTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            HtcListView list = getListView();
            mFilterString = s.toString();
            list.setFilterText(mFilterString);
        }

        @Override
        public void beforeTextChanged(CharSequence buffer, int start, int olen, int nlen) {
        }

        @Override
        public void onTextChanged(CharSequence buffer, int start, int olen, int nlen) {
        }
    }

    @Override
    protected ContactsListActivity.ContactsItemListAdapter obtainAdapter(Cursor c) {
        return new ContactsItemPickerAdapter(this,
                R.layout.htc_list_item_image_ball_2text_2stamp_checkbox_flatten, c);
    }

    @Override
    protected TextWatcher obtainTextWatcher() {
        return new FilterTextWatcher();
    }

    @Override
    public void onListItemClick(final HtcListView l, final View v, final int position,
            final long id) {
        final int _id = (int) id;
        final CursorAdapter cursorAdapter = (CursorAdapter) getListAdapter();
        Cursor c = cursorAdapter.getCursor();
        if (null != c) {
            if (c.moveToPosition(position)) {
            	String accountType = c.getString(mAdapter.getAccountTypeIndex());
				if (isPickBlockNumberForDelete && accountType != null
						&& accountType.equals("block_number")) {
					boolean isSel = mCacheBooleanArrayForblock
							.get(_id);
					mCacheBooleanArrayForblock.put(_id, !isSel);
				} else {
					boolean isSelected = mCacheBooleanArray.get(_id);
					mCacheBooleanArray.put(_id, !isSelected);
					boolean sim = "com.anddroid.contacts.sim".equals(accountType);
					mIsSimMap.put(_id, sim);
				}
            }
            updateSaveButtonState();
        }
    }

    protected class ContactsItemPickerAdapter extends ContactsListActivity.ContactsItemListAdapter {

        public ContactsItemPickerAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            final CheckBox cb = (CheckBox) view.findViewById(R.id.chk_1x1);
            if (mIsDeleteContacts && mIsDeleteContacts) {
                cb.setButtonDrawable(mDeletionBoxResId);
            }
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            final CheckBox cb = (CheckBox) view.findViewById(R.id.chk_1x1);
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            if (null != cb) {
                cb.setVisibility(View.VISIBLE);
				int aidx = getAccountTypeIndex();
				String accountType = cursor.getString(aidx);
				if (isPickBlockNumberForDelete && accountType != null
						&& accountType.equals("block_number")) {
					boolean isSelected = mCacheBooleanArrayForblock.get(id);
					cb.setChecked(isSelected);
				} else {
					boolean isSelected = mCacheBooleanArray.get(id);
					cb.setChecked(isSelected);
				}

            }
        }

        @Override
        protected void bindSource(View view, Context context, Cursor cursor,
                final ContactsListActivity.ContactListItemCache cache,
                String accountType) {
            super.bindSource(view, context, cursor, cache, accountType);
        }

        @Override
        protected void bindPhoto(final View view, final Context context, Cursor cursor,
                final ContactsListActivity.ContactListItemCache cache, final String accountType) {
            super.bindPhoto(view, context, cursor, cache, accountType);
        }
        
        @Override
        protected void updateIndex(Cursor cursor) {
            if (cursor != null) {
                super.updateIndex(cursor);
            }
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            Log.d(TAG,"-----runQueryOnBackgroundThread");
            return super.runQueryOnBackgroundThread(constraint);
        }

        @Override
        protected void bindName(final View view, Context context, Cursor cursor,
                final ContactsListActivity.ContactListItemCache cache, final String accountType) {
            if (mIdxDisplayName >= 0) {
                cursor.copyStringToBuffer(mIdxDisplayName, cache.primaryBuffer);
                final int size = cache.primaryBuffer.sizeCopied;
                if (0 != size) {
                    if (!TextUtils.isEmpty(mFilterString)) {
                        final String nameStr = new String(cache.primaryBuffer.data, 0, size);
                        CharSequence tmp = ContactsUtils.generateMarkedCharSequence(nameStr,
                                mFilterString, BACKGROUND_SPAN, FOREGROUND_SPAN);
                        if (null == tmp) {
                            tmp = nameStr;
                        }
                        cache.primaryTextView.setText(tmp);
                    } else {
                        cache.primaryTextView.setText(cache.primaryBuffer.data, 0, size);
                    }
                } else {
                    cache.primaryTextView.setText(com.android.htccontacts.R.string.people_unnamed);
                }
            }
        }
    }

    /**
     * Delivers asynchronous list queries back to the picker if it is still alive.
     */
    protected static class QueryHandler extends AsyncQueryHandler {

        private final WeakReference<HtcGroupBlackListPicker> mActivity;

        public QueryHandler(final HtcGroupBlackListPicker activity) {
            super(activity.getContentResolver());
            mActivity = new WeakReference<HtcGroupBlackListPicker>(activity);
        }

        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
            final HtcGroupBlackListPicker activity = mActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.mIsDirty = false;
                time = System.currentTimeMillis() - time;
                Log.d(TAG, "QUERY TIME: " + time + " for token: " + token);
                switch (token) {
                    case QUERY_TOKEN_LIST:
                        // The cursor is handed over even when null, but the finish callback runs
                        // only for a real cursor.
                        activity.setContactsItemListAdapterCursor(cursor);
                        if (cursor != null) { 
                            Log.d(TAG, "--------onQueryComplete: " + cursor.getCount());
                            activity.onQueryAndAdapterFinish();
                        }
                        break;
                    default:
                        super.onQueryComplete(token, cookie, cursor);
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static long time = 0;
}
