/*
 * Shows a checkable list of contacts and returns the checked ones to the caller in the result
 * intent. The intent extras choose which provider URI and selection to query. onCreate wires up
 * the views and reads the intent, onResume starts an asynchronous query, QueryHandler records
 * column indexes and hands the cursor to ListItemAdapter, and the adapter binds each row's
 * checkbox from mCacheBooleanArray. That cache maps a contact key to its checked state and
 * outlives cursor changes from filtering or requery; SIM rows use the negated id as their key.
 * Save runs doOK, which turns the cache into the result extras, after a confirmation dialog when
 * delete mode is on.
 */
package com.android.htccontacts;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.PhotoUtils;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.SearchBoxView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Selection is kept by contact key rather than by list position. Whenever the adapter gets a new
 * cursor, the list view's checked positions are rebuilt from mCacheBooleanArray.
 */
public class CheckBoxContactPicker extends BaseListActivity {
    private static final String TAG = "CheckBoxContactPicker";

    public static final int SINGLE_SELECT = 2;
    public static final int MULTIPLE_SELECT = 1;
    
  //For MMS, E-mail
    static final int GENERAL=0x1000;
    /**
     * mRequestor takes these values from the "request" extra. They decide the query selection in
     * prepareQueryUri and make doClickOk only log instead of returning a result.
     */
    static final int MMS=0x3000;
    static final int EMAIL=0x2000;

    public static final int ALL_GROUP = 1000;
    public static final int NO_EXTRA_GROUP = 1001;

    /**
     * prepareQueryUri compares the incoming intent action against these strings; any other action
     * falls through to the requestor, SIM or non-members branches.
     */
    public static final String ACTION_THIS_GROUP = "ThisGroup";
    public static final String ACTION_EXCLUDE_GROUP = "Exclude";
    public static final String ACTION_THIS_FAVORITE = "ThisFavorite";

    /**
     * Result keys. With SIM contacts shown, SELECTED_ID and IS_SIM_CONTACT are parallel: index i
     * of the boolean array tells whether id i is a SIM record number or a person id.
     */
    public static final String EXTRA_OUT_SELECTED_ID = "SELECTED_ID";
    public static final String EXTRA_OUT_SELECTED_MMS_ADDRESS = "SELECTED_MMS_ADDRESS";
    public static final String EXTRA_OUT_SELECTED_EMAIL_ID = "SELECTED_EMAIL_ID";
    /**
     * Input keys read once in resolveIntent; missing extras fall back to the defaults given there.
     */
    public static final String EXTRA_IN_GROUP_ID = "GROUP_ID";
    public static final String EXTRA_IN_TITLE_TEXT = "TITLE_TEXT";
    public static final String EXTRA_IN_TITLE_RID = "TITLE_RID";
    public static final String EXTRA_IN_IS_REMOVE = "ACTION_TYPE";
    public static final String EXTRA_IN_DELETE = "DELETE";
    public static final String EXTRA_IN_DELETE_MSE = "DELETE_MSG";
    public static final String EXTRA_IN_EXCLUDE_ID = "EXCLUDE_ID";
    public static final String EXTRA_IN_INCLUDE_ID = "INCLUDE_ID";

    public static final String EXTRA_IN_SHOW_SIM_CONTACTS = "SHOW_SIM_CONTACTS";
	
    public static final String EXTRA_OUT_IS_SIM_CONTACT = "IS_SIM_CONTACT";
    public static final String EXTRA_CONTACT_TYPE = "CONTACT_TYPE";

    /**
     * Loaded lazily the first time bindView meets a row with an empty name, then reused for every
     * unnamed row.
     */
    protected String mUnNamed;
     
    //SearchBox
    protected SearchBoxView mSearchBox;
    protected EditText mFilterText;
    /**
     * Span objects are created once in initSpanColor and passed to
     * ContactsUtils.generateMarkedCharSequence for every highlighted row.
     */
    private BackgroundColorSpan BACKGROUND_SPAN;
    private int BACKGROUND_SPAN_COLOR = 0;
    private ForegroundColorSpan FOREGROUND_SPAN;
    private int FOREGROUND_SPAN_COLOR = 0;
    /**
     * Last text typed into the search box, set by FilterTextWatcher. bindView highlights matching
     * parts of names while it is non-empty.
     */
    private String mFilterString;
    //SearchBox
    
    protected Button mSaveButton;
    protected Button mCancelButton;
    protected Drawable mDefaultContactDrawable;
    protected Drawable mSimContactDrawable;
	
    /**
     * Stays -1 unless the SIM-and-contacts query has completed. Every key computation checks it is
     * >= 0 first, so plain contact cursors never get negated keys.
     */
    protected int mTypeIdx = -1;
	
    /**
     * Contact ids from the intent. prepareQueryUri writes them into the non_members URI as
     * parenthesised, comma-separated path segments.
     */
    protected ArrayList<Integer> mExcludeIdList;
    protected ArrayList<Integer> mIncludeIdList;
    protected HtcListView mListView;
    protected String mIntentAction;
    protected int mTitleRid;
    protected String mTitleText;
    protected ListItemAdapter mCursorAdapter;
    protected QueryHandler mQueryHandler;
	
	/**
	 * When set, Save opens a confirmation dialog whose message is the resource id in
	 * mbDeleteMSGID.
	 */
	private boolean mbDelete;
	private int mbDeleteMSGID;
    protected long mGroupId;
    protected boolean mIsRemove;
    /**
     * Column indexes filled in by QueryHandler.onQueryComplete. They mean nothing until the first
     * query returns. mPersonIdx and mRecordNumberIdx are set only for the SIM query.
     */
    protected int mIDIdx;
    protected int mNameIdx;
    protected int mPhotoPathIdx;
    protected int mRequestor = GENERAL; 
    protected int mPersonIdx;
    protected int mRecordNumberIdx;
    protected ContentResolver mResolver;
	protected boolean mbShowSimContacts;

    /**
     * startQuery cancels any pending operation with this token before starting a new one, so an
     * older result cannot overwrite a newer query.
     */
    protected static final int QUERY_TOKEN_LIST = 0;
    private static final int MENU_SELECT_ALL = Menu.FIRST;
    private static final int MENU_UN_SELECT_ALL = Menu.FIRST + 1;

    private final boolean DEBUG = true;
    /**
     * Set by the first press of the dialog's positive button, so further presses do not start a
     * second doOK thread.
     */
    private boolean isDoOK;
    /**
     * Filled in only by the requestor branch of prepareQueryUri; otherwise it stays null and the
     * query has no selection.
     */
    private String mRequestorSelection;
    /**
     * Maps a contact key to its checked state. Unchecking leaves a false entry rather than
     * removing it, so callers look at the values, not at the size.
     */
    private SparseBooleanArray mCacheBooleanArray = new SparseBooleanArray();
    private View mTitleLayout;

    /**
     * findViews must run before setListeners because the listeners attach to the buttons it finds.
     * No query starts here; onResume starts it once mQueryHandler exists.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.htc_group_contact_picker);

        findViews();
        setListeners();
        resolveIntent();

        mListView.setFastScrollEnabled(true);   
        // Multiple choice mode lets setItemChecked mark several rows at once for setSameValue and
        // updateCheckedItem.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        mResolver=getContentResolver();
        mQueryHandler = new QueryHandler(this);	
        mSimContactDrawable = getResources().getDrawable(com.htc.R.drawable.common_icon_default_sim);
        mDefaultContactDrawable = getResources().getDrawable(com.htc.R.drawable.common_icon_default_avatar);

        initTitleLayout();

        initSpanColor();
    }
    
    /**
     * With filter text already present, the filter is re-applied instead of running a full query,
     * so the list keeps showing the filtered rows.
     */
    public void onResume() {
        super.onResume();

        final Editable textStr = mFilterText.getText();
        if (TextUtils.isEmpty(textStr))
            startQuery();
        else
            mListView.setFilterText(textStr.toString());    //to retain the filter status
    }
    
    @Override
    protected void onPause() {
      super.onPause();

    }
    
    /**
     * Recycles only the bitmaps that row caches own, then detaches the adapter before closing its
     * cursor, so the list cannot read a closed cursor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mListView != null){
            Object localObject=null;
            for(int i=0;i< mListView.getChildCount();i++){
                View view= mListView.getChildAt(i);
                localObject=view.getTag();
                if(localObject == null || !(localObject instanceof ListItemCache))
                    continue;
                ListItemCache listitemcache = (ListItemCache)localObject;
                if(listitemcache.bitmap != null){
                        listitemcache.bitmap.recycle();
                        listitemcache.bitmap = null;
                }
            }
        }

        this.getListView().setAdapter(null);

        if (mCursorAdapter != null) {
            Cursor cursor = mCursorAdapter.getCursor();
            if (cursor != null && ! cursor.isClosed())
                cursor.close();
        }
    }
    
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces the whole cache with the ids saved under "selecteditem", each marked checked. A
     * missing list leaves the cache empty.
     */
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        final ArrayList<Integer> selectItemList = state.getIntegerArrayList("selecteditem");
        mCacheBooleanArray.clear();
        if (selectItemList != null) {
            for (int personId : selectItemList) {
                mCacheBooleanArray.put(personId, true);
            }
        }

    }

    /**
     * Hiding the search box also hides the soft keyboard. Showing it moves focus to the text
     * field.
     */
    private void switchSearchLayoutVisibility() {
        int iVisibility = mSearchBox.getVisibility();
        if(iVisibility == View.VISIBLE){
            mInputManager.hideSoftInputFromWindow(mFilterText.getWindowToken(), 0);
            mSearchBox.setVisibility(View.GONE);
            
        }else {
            mSearchBox.setVisibility(View.VISIBLE);
            mFilterText.requestFocus();
        }            
    }
   
    private void initTitleLayout() {
        mTitleLayout = findViewById(com.htc.R.id.title_layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SELECT_ALL, 0, R.string.select_all).setIcon(com.htc.R.drawable.icon_menu_select_all);
        menu.add(0, MENU_UN_SELECT_ALL, 0, R.string.un_select_all).setIcon(com.htc.R.drawable.icon_menu_unselect_all);

        return true;
    }

    /**
     * Relies on the order set in onCreateOptionsMenu: item 0 is select-all and item 1 is
     * unselect-all. For example, with 10 rows all checked, select-all is disabled and unselect-all
     * is enabled.
     */
    @Override  
    public boolean onPrepareOptionsMenu(Menu menu) {            
        MenuItem selectAllMenuItem = menu.getItem(0);
        MenuItem unSelectAllMenuItem = menu.getItem(1);

        final int currentCursorCount = getCurrentCursorCount();
        final int currentCursorCheckedNumber = getCurrentCursorCheckedNumber();

        selectAllMenuItem.setEnabled(currentCursorCount != currentCursorCheckedNumber);
        unSelectAllMenuItem.setEnabled(currentCursorCheckedNumber != 0);
        
        return true;  
    }  

    /**
     * After select-all, Save is enabled outright. After unselect-all it is recomputed, because
     * keys of rows outside the current cursor, such as rows hidden by a filter, may still be
     * checked in the cache.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        boolean bRet = false;

        switch (menu.getItemId()) {
            case MENU_SELECT_ALL:
                selectAll();
                setButtonEnabled(mSaveButton, true);
                bRet = true;
                break;
            case MENU_UN_SELECT_ALL:
                unSelectAll();
                setButtonEnabled(mSaveButton, haveCheckedItem());
                bRet = true;
                break;
            default:
                bRet = super.onOptionsItemSelected(menu);
                break;
        }

        return bRet;
    }

    /**
     * Returns 0 when there is no adapter or no cursor yet.
     */
    private int getCurrentCursorCount() {
        int result = 0;
        if (mCursorAdapter != null) {
            final Cursor cursorCurrent = mCursorAdapter.getCursor();
            if (cursorCurrent != null) {
                result = cursorCurrent.getCount();
            }
        }
        return result;
    }

    /**
     * Counts list view positions, not cache entries. Only true values count, because the array can
     * hold false entries for unchecked positions.
     */
    private int getCurrentCursorCheckedNumber() {
        int result = 0;
        final SparseBooleanArray checkedSparseBooleanArray = mListView.getCheckedItemPositions();
        final int itemCount = checkedSparseBooleanArray.size();
        for (int i = 0; i < itemCount; ++i) {
            if (checkedSparseBooleanArray.valueAt(i)) {
                result++;
            }
        }
        return result;
    }

    private void selectAll() {
        setSameValue(true);
    }

    private void unSelectAll() {
        setSameValue(false);
    }

    /**
     * Updates both the list view position and the cache key for every row of the current cursor.
     * For example, a SIM row with id 7 is stored as key -7. The adapter shares this cursor, so its
     * position is restored afterwards, and invalidateViews rebinds the rows so the checkboxes show
     * the new cache values.
     */
    private void setSameValue(boolean bSelect) {
        if (mCursorAdapter != null) {
            final Cursor cursorCurrent = mCursorAdapter.getCursor();
            if (cursorCurrent != null) {
                //store the initial cursor position
                final int nInitPosition = cursorCurrent.getPosition();
                final int nCount = cursorCurrent.getCount();
                for (int i = 0; i < nCount; ++i) {

                    mListView.setItemChecked(i, bSelect);
                    if (cursorCurrent.moveToPosition(i)) {
                        int nID = cursorCurrent.getInt(cursorCurrent.getColumnIndex(Contacts.People._ID));

                        // type 20 marks a SIM contact, whose key is stored negated
                        if (mTypeIdx >= 0 && cursorCurrent.getInt(mTypeIdx) == 20) {
                            nID = -nID;
                        }
                        mCacheBooleanArray.put(nID, bSelect);
                    }
                }
                //set the cursor back to initial position
                cursorCurrent.moveToPosition(nInitPosition);
                mListView.invalidateViews();
            }
        }
    }

    /**
     * Touching the list takes focus from the search field, which triggers its focus listener to
     * hide the keyboard. Returning false lets the list still scroll and handle clicks.
     */
    protected void findViews(){

        mListView = this.getListView();

        mListView.setTextFilterEnabled(true);
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( (mFilterText != null) && mFilterText.isFocused()){
                    try{
                        mListView.requestFocus();
                    }catch (Exception e) {
                        //We don't want to crash when exception happen
                    }
                }
                //If return true,the following event can't handle
                return false;
            }
        });

        HtcButtonFrameLayout bl = (HtcButtonFrameLayout) findViewById(R.id.ButtonLayout);
        mSaveButton = (Button) bl.getButton1View();
        mSaveButton.setTextColor(getResources().getColorStateList(R.color.common_panel_navbar_button_text));
        // Save starts disabled and is enabled only once some item is checked.
        setButtonEnabled(mSaveButton, false);
        mCancelButton = (Button) bl.getButton2View();
    
        //Search Box init
        mSearchBox = (SearchBoxView)findViewById(com.htc.R.id.title_15_searchboxview_1x1);
        mFilterText = mSearchBox.getTextField();
        
        if(mFilterText != null){
            mFilterText.setHint(getString(R.string.menu_searchContact));
            mFilterText.setEllipsize(TextUtils.TruncateAt.END);
        }
        
        // The first child of the search box gets a transparent background. If it is not a
        // RelativeLayout, the cast fails and is logged instead of crashing.
        View view = mSearchBox.getChildAt(0);
        view.setBackgroundColor(0x00);
        try{
            RelativeLayout re = (RelativeLayout)view;
            re.setGravity(Gravity.TOP);
        } catch( Exception e ){
            Log.w(TAG, "htc common search box doesn't contain the RelativeLaytout");
        }
        

        mFilterText.setInputType(InputType.TYPE_CLASS_TEXT | 
                InputType.TYPE_TEXT_VARIATION_FILTER);
        if(mFilterText != null) {
            mFilterText.addTextChangedListener(new FilterTextWatcher());
            // Hides the soft keyboard whenever the search field loses focus.
            mFilterText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (! hasFocus) {
                        try {
                            mInputManager.hideSoftInputFromWindow(mFilterText.getWindowToken(), 0);
                        } 
                        catch (Exception e) {
                            //We don't want to crash when exception happen
                        }
                    }
                }
            });
        }
    }

    /**
     * Cancel never calls setResult, so the caller gets the default cancelled result.
     */
    protected void setListeners(){

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doClickOk();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doClickCancel();
                CheckBoxContactPicker.this.finish();
                return;
            }
        });
    }

    /**
     * Does nothing until an adapter exists. For EMAIL and MMS requestors it only logs, leaving the
     * activity open with no result set.
     */
    protected void doClickOk() {
        if (mCursorAdapter != null) {
            if (mRequestor == EMAIL) {
                Log.v(TAG, "doClickOK EMAIL <-- should not go to here !!!!!");
            } 
            else if (mRequestor == MMS) {
                Log.v(TAG, "doClickOK MMS <-- should not go to here !!!!!");
            }            
            else if (!mbDelete) {
                doOK();
                CheckBoxContactPicker.this.finish();
            } else {
                confirmDelete();
            }
        }
    }

    /**
     * The dialog title is mTitleRid and its message is mbDeleteMSGID. Only the positive button
     * continues, running doOK and finish on a new thread. Choosing No or cancelling leaves the
     * activity open with the selection intact.
     */
    private void confirmDelete() {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(mTitleRid);
        builder.setMessage(mbDeleteMSGID);
        builder.setPositiveButton(R.string.yesButton,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!isDoOK) {
                                    isDoOK = true;
                                    Thread mDoOKThread = new Thread() {

                                        @Override
                                        public void run() {
                                            doOK();
                                            CheckBoxContactPicker.this.finish();
                                        }                                        
                                    };
                                    mDoOKThread.start();
                                }
                            }
                        })
                .setNegativeButton(R.string.noButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // delete cancelled
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // delete cancelled
                    }
                });

        HtcAlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Without SIM contacts, the result is every key with a true value, in ascending key order as
     * SparseBooleanArray keeps them. With SIM contacts, the full list is queried again
     * synchronously and each row's key is checked against the cache. A checked row adds its person
     * column, or its record number for SIM rows, plus a matching flag. For example, with checked
     * keys {5, -3}, a row with id 5 and person 12 gives (12, false), and a SIM row with id 3 and
     * record 2 gives (2, true).
     */
    private void doOK() {
        Intent intent = new Intent();
        ArrayList<Integer> idList = new ArrayList<Integer>();
        boolean[] typeList = null;
        if (mCacheBooleanArray != null) {
            if (!mbShowSimContacts) {
                int size = mCacheBooleanArray.size();

                for (int i = 0; i < size; ++i) {
                    if (mCacheBooleanArray.valueAt(i)) {
                        idList.add(mCacheBooleanArray.keyAt(i));
                    }
                }
            } else {
                final Uri uriSimAndContacts = prepareQueryUri();
                // The column indexes saved from the adapter's query are reused on this new cursor,
                // so both queries must return the same column layout.
                final Cursor cursorSimAndContacts = mResolver.query(uriSimAndContacts, null, null, null, null);

                final int nCursorCount = cursorSimAndContacts.getCount();

                ArrayList<Boolean> typeArrList = new ArrayList<Boolean>();

                for (int i = 0; i < nCursorCount; ++i) {
                    boolean isSIMContact = false;
                    if (cursorSimAndContacts.moveToPosition(i)) {
                        int idKey = cursorSimAndContacts.getInt(cursorSimAndContacts
                                .getColumnIndex(Contacts.People._ID));
                        int type = 0;
                        int id = -1;
                        if (mTypeIdx >= 0) {
                            type = cursorSimAndContacts.getInt(mTypeIdx);
                            if (type == 20) {
                                idKey = -idKey;
                            }
                        }

                        if (mCacheBooleanArray.get(idKey)) {
                            if (type != 20) {
                                typeArrList.add(isSIMContact);
                                id = cursorSimAndContacts.getInt(mPersonIdx);
                            } else {
                                isSIMContact = true;
                                typeArrList.add(isSIMContact);
                                id = cursorSimAndContacts.getInt(mRecordNumberIdx);
                            }
                            idList.add(id);
                        }
                    }
                }

                if (cursorSimAndContacts != null) {
                    cursorSimAndContacts.close();
                }

                int nTypeArrListSize = typeArrList.size();
                // With nothing selected, typeList stays null and the IS_SIM_CONTACT extra carries
                // null.
                if (nTypeArrListSize > 0) {
                    typeList = new boolean[nTypeArrListSize];
                }
                for (int i = 0; i < nTypeArrListSize; ++i) {
                    typeList[i] = typeArrList.get(i);

                }
            }
        }
        intent.putIntegerArrayListExtra(EXTRA_OUT_SELECTED_ID, idList);
        if (mbShowSimContacts) {
            intent.putExtra(EXTRA_OUT_IS_SIM_CONTACT, typeList);
        }

        // The result echoes the incoming action, so the caller can tell which mode produced it.
        intent.setAction(mIntentAction);
        setResult(RESULT_OK, intent);
    }

    protected void doClickCancel(){
        finish();
    }

    /**
     * Defaults when extras are absent: group 0, title resource -1, remove mode and delete mode
     * off, SIM contacts hidden.
     */
    protected void resolveIntent() {
        Intent intent = getIntent();

        mGroupId = intent.getLongExtra(EXTRA_IN_GROUP_ID, 0);
        mIntentAction = intent.getAction();
        mTitleRid = intent.getIntExtra(EXTRA_IN_TITLE_RID, -1);
        mTitleText = intent.getStringExtra(EXTRA_IN_TITLE_TEXT);
        mIsRemove = intent.getBooleanExtra(EXTRA_IN_IS_REMOVE, false);
        mExcludeIdList = intent.getIntegerArrayListExtra(EXTRA_IN_EXCLUDE_ID);
        mIncludeIdList = intent.getIntegerArrayListExtra(EXTRA_IN_INCLUDE_ID);

        // Only "mms" and "email" change the requestor. Any other value, or none, leaves it
        // GENERAL.
        final String request = intent.getStringExtra("request");
        
        if (request != null) {
        	if (request.equals("mms"))
        		mRequestor=MMS;
        	else if (request.equals("email"))
        	    mRequestor = EMAIL;
        }

        mbDelete = intent.getBooleanExtra(EXTRA_IN_DELETE, false);
        if (mbDelete){
            mbDeleteMSGID = intent.getIntExtra(EXTRA_IN_DELETE_MSE, -1);
        }

        mbShowSimContacts = intent.getBooleanExtra(EXTRA_IN_SHOW_SIM_CONTACTS, false);
    }

    /**
     * For example, extragroup 1000 gives "( extra_group = 1000 )".
     */
    public String getExtraGroupFilterSelection(int extragroup) {
        String selection = String.format("( %s = %d )",
                                    "extra_group", extragroup);
        return selection;
    }

    String prepareQuerySelection(){
        return mRequestorSelection;
    }

    /**
     * The URI must be prepared before the selection, because prepareQueryUri is what fills in
     * mRequestorSelection. The cursor arrives later in QueryHandler.onQueryComplete.
     */
    protected void startQuery() {
        mQueryHandler.cancelOperation(QUERY_TOKEN_LIST);
        Uri uri = prepareQueryUri();
        String selection = prepareQuerySelection();
        
        Log.v("blah", "queryUri: " + uri.toString());

        mQueryHandler.startQuery(QUERY_TOKEN_LIST, null, uri, null, selection, null,
                                 null);
    }
    
    /**
     * Clears the list view's checked positions so they do not stick to rows that move under the
     * new filter; the check state itself survives in mCacheBooleanArray. Always returns null.
     */
    private Cursor doFilter(String filter){
        if( !isFinishing() ){
            mListView.clearChoices();

            //convert the filter string; the result is not used
            ContactsUtils.getFilterWhereStirng("name", filter);
        }
        return null;
    }

    /**
     * Branches are tried in order: group action, favorite action, a non-GENERAL requestor, SIM
     * contacts, then group non-members. In the last branch, group 4 with exclude list [1,2] and no
     * include list gives people/non_members/4/(1,2)/(). The trailing comma is removed before the
     * closing parenthesis.
     */
    private Uri prepareQueryUri() {
        Uri uri = null;

        if (mIntentAction.equals(ACTION_THIS_GROUP)) {
            uri = Uri.withAppendedPath(Uri.withAppendedPath(Contacts.People.CONTENT_URI, "members"), "" + mGroupId);
        } else if (mIntentAction.equals(ACTION_THIS_FAVORITE)) {
            uri = Uri.parse("content://contacts/contacts/favorite");
        }else if( mRequestor != GENERAL ){
            //Add filter for Email
            uri = Contacts.People.CONTENT_URI;
            
            final StringBuilder sb = new StringBuilder();
            // For EMAIL the selection requires a primary email. For MMS it becomes "<primary
            // email> is not NULL  OR <primary phone> is not NULL".
            if( mRequestor == EMAIL || mRequestor == MMS ){
                //select people which has email address
                sb.append( Contacts.People.PRIMARY_EMAIL_ID );
                sb.append( " is not NULL" );
            }

            if( mRequestor == MMS ){
                //select people which has either phone number or email address
                sb.append( "  OR " );
                sb.append( Contacts.People.PRIMARY_PHONE_ID );
                sb.append( " is not NULL" );
            }
            mRequestorSelection = sb.toString();
        }else if( mbShowSimContacts ){
            //we need to show sim contacts
            uri = Uri.parse("content://contacts/simAndContacts");
        } else {
            uri = Uri.withAppendedPath(Uri.withAppendedPath(Contacts.People.CONTENT_URI, "non_members"), "" + mGroupId);
            final StringBuilder excludeList = new StringBuilder();

            excludeList.append("(");
            if (mExcludeIdList != null) {
                if (mExcludeIdList.size() > 0) {
                    for (Integer i : mExcludeIdList) {
                        excludeList.append(i);
                        excludeList.append(',');
                    }
                }
                if (excludeList.charAt(excludeList.length() - 1) == ',') {
                    excludeList.deleteCharAt(excludeList.length() - 1);
                }
            }
            excludeList.append(")");

            Log.i(TAG, "startQuery - exclude list: " + excludeList);

            uri = Uri.withAppendedPath(uri, excludeList.toString());

            final StringBuilder includeList = new StringBuilder();
            includeList.append("(");
            if (mIncludeIdList != null) {
                if (mIncludeIdList.size() > 0) {
                    for (Integer i : mIncludeIdList) {
                        includeList.append(i);
                        includeList.append(',');
                    }
                }
                if (includeList.charAt(includeList.length() - 1) == ',') {
                    includeList.deleteCharAt(includeList.length() - 1);
                }
            }
            includeList.append(")");

            Log.i(TAG, "startQuery - includeList list: " + includeList);

            uri = Uri.withAppendedPath(uri, includeList.toString());
        }

        return uri;
    }

    /**
     * The first cursor creates the adapter. Later cursors go through changeCursor, which also
     * rebuilds the indexer and re-checks the rows.
     */
    protected void setAdapter(Cursor cursor) {
        if (mCursorAdapter == null) {
            mCursorAdapter = new ListItemAdapter(mAppContext, R.layout.htc_group_contact_picker_list_item, cursor);
            setListAdapter(mCursorAdapter);
        } else {
            mCursorAdapter.changeCursor(cursor);
        }
    }

    /**
     * id is the value from ListItemAdapter.getItemId, so it is the contact key, negated for SIM
     * rows. Missing keys read as false, so the first click checks the row.
     */
    public void onListItemClick(HtcListView l, View v, int position, long id) {
    	int _id = (int)id;
        boolean isChecked = mCacheBooleanArray.get(_id);
        mCacheBooleanArray.put(_id, !isChecked);
        setButtonEnabled(mSaveButton, haveCheckedItem());
    }

    /**
     * True as soon as any cache value is true, including rows the current cursor does not show.
     */
    private boolean haveCheckedItem() {
        boolean result = false;
        final SparseBooleanArray cacheBooleanArray = mCacheBooleanArray;
        final int itemCount = cacheBooleanArray.size();
        for (int i = 0; i < itemCount; ++i) {
            if (cacheBooleanArray.valueAt(i)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Focusability follows the enabled state, so a disabled button cannot take focus.
     */
    private void setButtonEnabled(Button button, boolean bEnabled) {
        button.setEnabled(bEnabled);
        button.setFocusable(bEnabled);
    }

    /**
     * Row holder stored as the view tag. bitmap is set only for photos not taken from the photo
     * cache, which makes it the row's own bitmap to recycle.
     */
    protected final static class ListItemCache {
        public CheckBox checkbox;
        public ImageView mPhotoView;
        public TextView mNameView;
        public Bitmap bitmap;
    }

    /**
     * A {@link ResourceCursorAdapter} which selects and binds to the specified resource.
     */
    protected class ListItemAdapter extends ResourceCursorAdapter implements SectionIndexer {

        protected AlphabetIndexer mIndexer;
        protected String mAlphabet;

        public ListItemAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);

            mAlphabet = context.getString(com.android.internal.R.string.fast_scroll_alphabet);

            if (c != null) {
                mIndexer = new AlphabetIndexer(c, mNameIdx, mAlphabet);
            }
            // Turns off automatic requery on content changes; the list is refreshed only through
            // startQuery.
            mAutoRequery = false;
        }

        /**
         * In remove mode, every row's checkbox is drawn with the delete icon instead of a tick.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = super.newView(context, cursor, parent);

            ListItemCache cache = new ListItemCache();
            cache.checkbox = (CheckBox) v.findViewById(R.id.selectedIcon);

            if (cache.checkbox != null) {
                if (mIsRemove) {
                    cache.checkbox.setButtonDrawable(com.htc.R.drawable.common_delete);
                }
            }

            cache.mPhotoView = (ImageView) v.findViewById(R.id.Photo);
            cache.mNameView = (TextView) v.findViewById(R.id.Name);

            v.setTag(cache);

            return v;
        }

        /**
         * The key is computed the same way as in getItemId, and the checkbox reads the cache
         * rather than the list view, so the check state follows the contact even after positions
         * shift.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ListItemCache cache = (ListItemCache) view.getTag();
            String name = cursor.getString(mNameIdx);
            int key = cursor.getInt(cursor.getColumnIndex(Contacts.People._ID));
            int type = 0;
            if (mTypeIdx >= 0) {
                type = cursor.getInt(mTypeIdx);
                if (type == 20) {
                    key = -key;
                }
            }
            boolean isChecked = mCacheBooleanArray.get(key);
            cache.checkbox.setChecked(isChecked);

            final String photoPath = cursor.getString(mPhotoPathIdx);
            updatePersonPhoto(cache, photoPath, key, type);

            if (TextUtils.isEmpty(name)) {
                if (mUnNamed == null) {
                    mUnNamed = getString(R.string.htc_people_unnamed);
                }
                name = mUnNamed;
                cache.mNameView.setText(name);
            } else {
                CharSequence markStr = name;
                if(!TextUtils.isEmpty(mFilterString)) {
                    markStr = ContactsUtils.generateMarkedCharSequence(name, mFilterString, BACKGROUND_SPAN, FOREGROUND_SPAN);
                }
                // Falls back to the plain name when marking returns an empty sequence.
                if (TextUtils.isEmpty(markStr))
                   markStr = name;
                cache.mNameView.setText(markStr);
            }
        }

        /**
         * super.changeCursor runs first so the indexer and the checked-row pass both see the new
         * cursor.
         */
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            updateIndexer(cursor);
            updateCheckedItem(cursor);
        }

        /**
         * Walks rows until moveToPosition fails past the end, and marks a position checked when
         * its key is true in the cache. It never unchecks positions; doFilter clears them
         * beforehand.
         */
        private void updateCheckedItem(Cursor cursor) {
            if (cursor != null) {
                final HtcListView listView = mListView;
                final SparseBooleanArray cacheBooleanArray = mCacheBooleanArray;

                final int idIdx = cursor.getColumnIndex(Contacts.People._ID);
                final int typeIdx = mTypeIdx;

                int key = 0;
                for (int i = 0; cursor.moveToPosition(i); ++i) {
                    key = cursor.getInt(idIdx);
                    if (typeIdx >= 0 && cursor.getInt(typeIdx) == 20) {
                        key = -key;
                    }

                    if (cacheBooleanArray.get(key)) {
                        listView.setItemChecked(cursor.getPosition(), true);
                    }
                }
            }
        }

        /**
         * Detaches the row's old bitmap first and recycles it only at the end, after the view has
         * a new drawable. The default contact or SIM drawable is set before the photo is loaded,
         * so a failed load, which is logged, leaves the default showing. Bitmaps from the photo
         * cache are not kept in the row, so they are never recycled here.
         */
        private void updatePersonPhoto(ListItemCache cache, final String photoPath, long key, int type) {
            final Bitmap bitmap = cache.bitmap;
            if ( bitmap != null) {
                cache.bitmap = null;
            }
            final ImageView photoView = cache.mPhotoView;
            if (TextUtils.isEmpty(photoPath)) {
                if (type != 20) {
                    mPhotoUtility.setPhotoDrawableByType(photoView,
                            0);
                } else {
                    mPhotoUtility.setPhotoDrawableByType(photoView,
                            1);
                }
            } else {
                mPhotoUtility.setPhotoDrawableByType(photoView, type != 20 ? 0 : 1);
                try {
                    PhotoUtils.CacheResult cacheResult =mPhotoUtility.getContactPhoto(key, photoPath);
                    final BitmapDrawable photo = cacheResult.bitmapDrawable;
                    if (photo != null) {
                        photoView.setImageDrawable(photo);
                        if(! cacheResult.isCached){
                            cache.bitmap = photo.getBitmap();
                        }
                    }
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "loadContactPhoto: OutOfMemoryError", e);
                } catch (Exception e) {
                    Log.e(TAG, "loadContactPhoto: exception", e);
                }
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }


        /**
         * Builds the indexer on the name column the first time; afterwards it only points the
         * existing indexer at the new cursor.
         */
        private void updateIndexer(Cursor cursor) {
            if (mIndexer == null) {
                mIndexer = new AlphabetIndexer(cursor, mNameIdx, mAlphabet);
            } else {
                mIndexer.setCursor(cursor);
            }
        }

        /**
         * Run the query on a helper thread.
         */
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            return doFilter(constraint.toString());
        }

        public Object [] getSections() {
            return mIndexer.getSections();
        }

        /**
         * Builds the indexer lazily if a fast-scroll request arrives before any cursor change.
         */
        public int getPositionForSection(int sectionIndex) {
            if (mIndexer == null) {
                Cursor cursor = getCursor();
                if (cursor == null) {
                    // no cursor, something bad happened... return 0 and hope
                    // for the best
                    return 0;
                }
                // make sure the index is set up properly
                mIndexer = new AlphabetIndexer(cursor, mNameIdx, mAlphabet);
            }
            return mIndexer.getPositionForSection(sectionIndex);
        }

        /**
         * Always reports section 0, whatever the position.
         */
        public int getSectionForPosition(int position) {
            return 0;
        }	

        /**
         * Returns the contact key as the item id. For example, a SIM row with id 3 gives -3.
         * Returns 0 when there is no cursor or the position is out of range.
         */
        public long getItemId(int position) {
            Cursor cursor = getCursor();
            if (cursor == null) {
                return 0;
            }
            if (cursor.moveToPosition(position)) {
                int key = cursor.getInt(cursor.getColumnIndex(Contacts.People._ID));

                if (mTypeIdx >= 0 && cursor.getInt(mTypeIdx) == 20) {
                    key = -key;
                }
                return key;
            } else {
                return 0;
            }
        }
    }

    /**
     * The query handler.
     */
    protected static class QueryHandler extends AsyncQueryHandler {
        /**
         * A weak reference, so a pending query does not keep a finished activity in memory.
         */
        private final WeakReference<CheckBoxContactPicker> mActivity;

        public QueryHandler(CheckBoxContactPicker activity) {
            super(activity.getContentResolver());
            mActivity = new WeakReference<CheckBoxContactPicker>(activity);
        }

        /**
         * Query complete handler.
         *
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final CheckBoxContactPicker activity = mActivity.get();
            if (activity != null && !activity.isFinishing()) {
                if (cursor != null) {
                    try {
                        activity.mIDIdx = cursor.getColumnIndexOrThrow(Contacts.People._ID);
                        activity.mNameIdx = cursor.getColumnIndexOrThrow(Contacts.People.NAME);
                        activity.mPhotoPathIdx = cursor.getColumnIndexOrThrow("photo");
                        if (activity.mbShowSimContacts) {
                            activity.mPersonIdx = cursor.getColumnIndexOrThrow("person");
                            activity.mRecordNumberIdx = cursor
                                    .getColumnIndexOrThrow("recordNumber");
                            activity.mTypeIdx = cursor.getColumnIndexOrThrow("type");
                        }
                        activity.setAdapter(cursor);
                    } catch (IllegalArgumentException ex) {
                        Log.e(TAG, "onQueryComplete - Database column not found: " + ex.toString(), ex);
                        cursor.close();
                    }
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Applies the search box text as the list filter.
     */
    public class FilterTextWatcher implements TextWatcher {
        /**
         * The filter string is stored before setFilterText, so rows rebound after filtering
         * highlight the new text.
         */
        public void afterTextChanged(Editable s) {
            mFilterString = s.toString();
            mListView.setFilterText(mFilterString);         

        }
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            // Do nothing. Required by the TextWatcher interface.
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing. Required by the TextWatcher interface.
        }        
    }    
    
    /**
     * Creates the highlight spans once from resources; the same two span instances are shared by
     * every row.
     */
    private void initSpanColor() {
        final Resources res = getResources();

        BACKGROUND_SPAN_COLOR = res.getColor(R.color.color_search_highlight_white);
        BACKGROUND_SPAN = new BackgroundColorSpan(BACKGROUND_SPAN_COLOR);

        FOREGROUND_SPAN_COLOR = res.getColor(R.color.color_search_highlight_text);
        FOREGROUND_SPAN = new ForegroundColorSpan(FOREGROUND_SPAN_COLOR);
    }
}
