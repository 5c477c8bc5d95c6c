/*
 * Creates a new contact group or edits an existing one: its name, its photo and its member list.
 * onCreate reads the intent, builds the views and starts an asynchronous query for the stored
 * group photo. Each onResume rebuilds the member list through QueryHandler, and the cursor is
 * shown by MemberListItemAdapter inside an InsertNewListAdapter that adds an add-member row.
 * Pending edits live in three id sets (current members, ids to add, ids to remove); the picker
 * result and each row's remove button move ids between them and requery. Save starts a
 * SavingThread that inserts, updates or changes the favorites group, then posts to mUIHandler to
 * drop the progress dialog and finish.
 */
package com.android.htccontacts.group;

import android.accounts.Account;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.HtcContactsContract;
import android.provider.HtcUnionContact;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.htccontacts.BackgroundWorkerHandler;
import com.android.htccontacts.R;
import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.model.Sources;
import com.android.htccontacts.util.Constants;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.PhotoUtils;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.android.htccontacts.widget.PhotoPeopleCursorAdapter;
import com.android.htccontacts.widget.SimpleHtcListItemSeparable;
import com.htc.provider.ContactsContract;
import com.htc.util.contacts.ContactsUtility;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.InsertNewListAdapter;
import com.htc.widget.InsertNewListAdapterInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * mList, mAppContext and manageDialog are inherited from BaseListActivity; the list view, the
 * application context and dialog management used throughout come from there.
 */
public class GroupEditActivity extends BaseListActivity {

    private static final String TAG = "HtcGroupEditActivity";
    private static final boolean DEBUG = true;

    /**
     * EVENT_SAVE_GROUP is handled by GroupWorkerHandler on the query worker thread.
     * DISMISS_PROGRESS is handled by QueryHandler on its own looper. QUERY_ENTITY (0x1003) is
     * accepted and ignored by QueryHandler.handleMessage.
     */
    private static final int EVENT_SAVE_GROUP = 0x1001;
    private static final int DISMISS_PROGRESS = 0x1002;
    private static final int QUERY_ENTITY = EVENT_SAVE_GROUP + 2;

    private static final int MENU_ADD_MEMBER = Menu.FIRST;

    /**
     * Tokens passed to mQueryHandler so onQueryComplete can tell the results apart, and so
     * cancelOperation can drop a pending request of one kind.
     */
    protected static final int QUERY_TOKEN_LIST_BY_PERSON_ID = 0;
    protected static final int QUERY_TOKEN_LIST_BY_GROUP_NAME = 1;
    protected static final int INSERT_TOKEN_LIST_BY_PERSON_ID = 2;
    protected static final int DELETE_TOKEN_LIST_BY_PERSON_ID = 3;
    protected static final int TOKEN_QUERY_PHOTO = 5;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, and only acts
     * when the result is RESULT_OK.
     */
    protected static final int RESULT_MEMBER_PICKED = 3024;
    protected static final int RESULT_PHOTO_PICKED = 3025;
    protected static final int RESULT_TAKE_PICTURE_PICKED = 3026;

    /**
     * Projection for both member-list queries. onQueryComplete resolves "_id" and "display_name"
     * by name, and the adapter looks up "ext_account_Type" by name, so their indexes do not depend
     * on this order.
     */
    protected static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
            "_id",                // 0
            "display_name",       // 1
            "starred",            // 2
            "photo_id",           // 3
            "has_phone_number",   // 4
            "lookup",             // 5
            "ext_account_Type"    // 6
    };

    public static final String EXTRA_GROUP_ID = "GROUP_ID";
    public static final String EXTRA_GROUP_NAME = "GROUP_NAME";
    private GroupEntity mGroupEntity;
    protected QueryHandler mQueryHandler;
    /**
     * Each row view made by the adapter registers its holder here, so that onDestroy can detach
     * images and recycle any bitmaps held by the rows.
     */
    private GroupMemberItemCachePool mPool = new GroupMemberItemCachePool();
    protected LayoutInflater mInflater;
    protected ContentResolver mResolver;
    /**
     * Ids of contacts already in the stored group, filled from the by-name query. doRemoveListItem
     * moves an id from here to mToBeRemovedId, and a fresh pick moves it back.
     */
    protected HashSet<Integer> mGroupMemberId;
    /**
     * Ids picked in this session that are not yet stored members; they are written on save.
     */
    protected HashSet<Integer> mToBeAddedId;
    /**
     * Stored members the user removed in this session; they are written on save.
     */
    protected HashSet<Integer> mToBeRemovedId;
    protected String mAction;
    protected HtcListView mListView;
    /**
     * Taken from EXTRA_GROUP_ID, 0 when the extra is absent; insertTobeAdded writes it as the
     * membership's group row id.
     */
    protected Long mGroupId;
    protected String mGroupName;
    protected Cursor mCursor;
    protected MemberListItemAdapter mCursorAdapter;
    protected InsertNewListAdapter mInsertListAdapter;
    protected Bitmap mPhoto;
    protected Button mSaveButton;
    protected Button mCancelButton;
    protected ImageButton mEditPhotoButton;
    protected EditText mGroupNameEdit;
    /**
     * Re-entry guard for the worker-thread save in GroupWorkerHandler. It is separate from
     * mIsSaving, which guards the Save button.
     */
    private volatile boolean isSaving = false;
    public TextWatcher mInputTextWatcher;

    protected int mPersonIdIdx;
    protected int mPersonNameIdx;
    protected int mPhotoIdx;
    private BackgroundWorkerHandler mWorkerHandler;
    static final int MSG_SHOW_TOAST = 0x1000;
    static final int MSG_FINISH_SELF = 0x1001;
    /**
     * Set when the user picks, shoots or removes a photo. It decides whether doUpdate passes
     * mPhoto to GroupEntity.updateGroup and whether doUpdateFavorite writes the photo column.
     */
    protected boolean mHasPhotoChanged;
    private boolean mIsPhotoChange = false;
    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity.
     * SavingThread posts here to show the name-taken toast or to finish, and both paths dismiss
     * the progress dialog first.
     */
    Handler mUIHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_SHOW_TOAST){
                Toast.makeText(GroupEditActivity.this.mAppContext, R.string.htc_save_group_existed, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }else if(msg.what == MSG_FINISH_SELF){
                dismissProgressDialog();
                finish();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Non-null only while a save is in progress. showProgressDialog creates it once, and
     * dismissProgressDialog dismisses it and clears it.
     */
    private ProgressDialog mSaveProgressDialog;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.htc_group_edit_activity);
        mList.setTopBorderHeight(0);
        // Must run before the views are filled in, because it sets mAction, mGroupId and
        // mGroupName, which the lines below use.
        resolveIntent();

        findViews();
        setListeners();

        mResolver = getContentResolver();
        // Created before startQueryGroupPhoto and onResume's startQueryList, which both post
        // through it.
        mQueryHandler = new QueryHandler(this);
        mInflater = LayoutInflater.from(mAppContext);

        // The separator is added as a non-selectable header, so list position 0 is this header.
        // onListItemClick relies on that when it treats position 1 as the add-member row.
        View separaterView = mInflater.inflate(com.htc.R.layout.htc_list_item_separator, mList, false);
        separaterView.setTag(new SimpleHtcListItemSeparable("separater", false));
        separaterView.setBackgroundResource(com.htc.R.drawable.section_divider_top);
        ((TextView)separaterView.findViewById(com.htc.R.id.txt_1x1)).setText(R.string.GroupMembersLabel);
        mList.addHeaderView(separaterView, null, false);
        mGroupMemberId = new HashSet<Integer>();
        mToBeAddedId = new HashSet<Integer>();
        mToBeRemovedId = new HashSet<Integer>();

        mGroupNameEdit.requestFocus();
        // Replaces the input type set in findViews, adding sentence capitalization and the filter
        // variation.
        mGroupNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Save starts disabled and is turned on only through adjustButtonEnabled. The setText at
        // 176 runs before the watcher is attached, so it does not trigger it.
        mSaveButton.setEnabled(false);
        mSaveButton.setFocusable(false);
        mGroupNameEdit.setText(mGroupName);
        mGroupNameEdit.setSelection(mGroupNameEdit.length());
        // The name as it was on entry. doUpdate compares the edited title with it to decide
        // whether this is a rename and whether a duplicate check is needed.
        mOriginalName = mGroupName;
        isHTCSystem = isHTCSystemGroup();
        // Skipped inside when the name is empty, which is the case for a new group.
        startQueryGroupPhoto();

        mInputTextWatcher = new EditTextWatcher(this);
        if (mGroupNameEdit != null) {
            // Once the watcher is attached, the setText calls below fire afterTextChanged. When
            // editing a group with a non-blank name, Save is therefore enabled straight away.
            mGroupNameEdit.addTextChangedListener(mInputTextWatcher);

            // A system group shows its localized display name and the field is locked. doUpdate
            // then saves under mOriginalName instead of the displayed text.
            if(isHTCSystem){
                String display = ContactsUtility.getDisplayGroupName(mAppContext, mGroupName);
                mGroupNameEdit.setText(display);
                mGroupNameEdit.clearFocus();
                mGroupNameEdit.setEnabled(false);
                mGroupNameEdit.setFocusable(false);
                mGroupNameEdit.setFocusableInTouchMode(false);
            }else{
                mGroupNameEdit.setText(mGroupName);
                mGroupNameEdit.setSelection(mGroupNameEdit.length());
            }
        }

        // A touch on the list takes focus from the name field. Returning false leaves the touch to
        // the list's normal handling.
        mList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mList != null) {
                    mList.requestFocus();
                }
                return false;
            }
        });
        // Used by onQueryComplete to close cursors that arrive after the activity is gone or
        // finishing.
        mWorkerHandler = new BackgroundWorkerHandler(getContentResolver());
    }

	private String mOriginalName;
    private boolean isHTCSystem;
    private boolean isHTCSystemGroup(){
        return ContactsContract.Groups.isDefaultGroupName(mGroupName);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The sets are stored as Serializable HashSets and restored by onRestoreInstanceState. The
        // system-group flag is stored under the key "isFavorite".
        if (mGroupMemberId != null)
            outState.putSerializable("mGroupMemberId", mGroupMemberId);
        if (mToBeAddedId != null)
            outState.putSerializable("mToBeAddedId", mToBeAddedId);
        if (mToBeRemovedId != null)
            outState.putSerializable("mToBeRemovedId", mToBeRemovedId);
        outState.putSerializable("isFavorite", isHTCSystem);
        if (mGroupNameEdit != null) {
            Editable ed = mGroupNameEdit.getText();
            String title = "";
            if (ed != null) {
                title = ed.toString();
            }
            outState.putString("title", title);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // Runs after onCreate and before onResume, so the restored sets replace the empty ones
        // from onCreate and drive the next startQueryList.
        mGroupMemberId = (HashSet<Integer>) inState.getSerializable("mGroupMemberId");
        mToBeAddedId = (HashSet<Integer>) inState.getSerializable("mToBeAddedId");
        mToBeRemovedId =  (HashSet<Integer>) inState.getSerializable("mToBeRemovedId");
        isHTCSystem = (Boolean)inState.getSerializable("isFavorite");
        // The title is not restored for a system group, because its locked field already shows the
        // display name that onCreate set.
        if(!isHTCSystem){
            String value = inState.getString("title");
            if (value != null) {
                mGroupNameEdit.setText(value);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requeries on every resume. onActivityResult runs before onResume, so members just picked
        // appear without any extra call.
        startQueryList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Drops the progress dialog when the activity leaves the screen, so it is not left
        // attached to a stopped activity.
        dismissProgressDialog();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mCursor is the cursor the adapter currently shows; it is closed here once the activity
        // is gone.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
            mCursor = null;
        }
        if (mPhoto != null) {
            if (!mPhoto.isRecycled()) {
                mPhoto.recycle();
            }
        }
        // Clears the row images and recycles the per-row bitmaps collected in mPool.
        mPool.clearItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ADD_MEMBER, 0, R.string.htc_MenuAddMember).setIcon(com.htc.R.drawable.icon_menu_add);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {

        case MENU_ADD_MEMBER:
            doAddMember();
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    protected void findViews() {
        mListView = getListView();

        mEditPhotoButton = (ImageButton) findViewById(com.htc.R.id.title_6_btn_1x1);
        // The add-photo icon is shown until startQueryGroupPhoto or a photo pick replaces it.
        mPhoto = null;
        if (mPhoto != null) {
            mEditPhotoButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            mEditPhotoButton.setImageResource(com.htc.R.drawable.edit_icon_addphoto);
            mEditPhotoButton.setScaleType(ImageView.ScaleType.CENTER);
        }
        mHasPhotoChanged = false;

        mGroupNameEdit = (EditText) findViewById(com.htc.R.id.title_6_inputfield_1x1);
        mGroupNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout) findViewById(R.id.ButtonLayout);
        // Button 1 of the shared button bar is Save and button 2 is Cancel; Save starts disabled,
        // as it does in onCreate.
        mSaveButton = (Button) buttonLayout.getButton1View();
        mSaveButton.setTextColor(getResources().getColorStateList(R.color.common_panel_navbar_button_text));
        mSaveButton.setEnabled(false);
        mSaveButton.setFocusable(false);
        mCancelButton = (Button) buttonLayout.getButton2View();
        mGroupNameEdit.setFocusableInTouchMode(true);
        mGroupNameEdit.setFocusable(true);
        mGroupNameEdit.requestFocus();
    }

    protected void resolveIntent() {
        Intent intent = getIntent();
        mAction = intent.getAction();

        // Only insert and edit are handled. For any other action the activity finishes, but
        // onCreate still goes on with the remaining setup.
        if (!mAction.equals(Intent.ACTION_INSERT) && !mAction.equals(Intent.ACTION_EDIT)) {
            Log.e(TAG, "resolveIntent - unsupported action!");
            finish();
        }else{
            // mGroupId defaults to 0 when the extra is missing. mGroupName is null when no name
            // extra is given, as with a new group.
            mGroupId = intent.getLongExtra(EXTRA_GROUP_ID, 0L);
            mGroupName = intent.getStringExtra(EXTRA_GROUP_NAME);
        }
    }

    protected void setListeners() {
        mEditPhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doPickPhoto();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    			// mIsSaving stops a second SavingThread from starting while one is running. The
    			// failure paths reset it; on success the activity finishes with the flag still
    			// set, so repeated taps do nothing.
    			if(!mIsSaving){
    				showProgressDialog();
    				mIsSaving = true;
    				new SavingThread().start();
    			}
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }

    protected void startQueryGroupPhoto(){
    	if(DEBUG) Log.v(TAG, "startQueryGroupPhoto");
    	// A new group has no name yet, so there is no stored photo to look up.
    	if(!TextUtils.isEmpty(mGroupName)){
	    	// Cancels any pending photo query, so that only the latest result reaches
	    	// onQueryComplete.
	    	mQueryHandler.cancelOperation(TOKEN_QUERY_PHOTO);
	    	Uri groupUri = Uri.withAppendedPath(android.provider.ContactsContract.AUTHORITY_URI, "groups_raw");
	    	String where = ContactsUtils.getEqualWhereString("title", mGroupName);
	    	// Asks the raw groups table for the photo column of rows whose title equals the
	    	// current name. onQueryComplete decodes column 0 of the first row.
	    	mQueryHandler.startQuery(TOKEN_QUERY_PHOTO, null, groupUri, new String[]{"photo"}, where, null, null);
    	}
    }

    protected void startQueryList() {

        // Builds the WHERE clause from the union of current members and pending additions. With
        // members {5} and additions {9} it becomes "_id   IN (5 , 9)", in HashSet iteration order.
        // With both empty it becomes " 0 ", which matches no rows.
        StringBuilder idList = new StringBuilder();//query idlist
        HashSet<Integer> selectedMap = new HashSet<Integer>();
        selectedMap.addAll(mGroupMemberId);
        selectedMap.addAll(mToBeAddedId);
        int counts = 0;
        ArrayList<Integer> selectedIdList = new ArrayList<Integer>();
        selectedIdList.addAll(selectedMap);
        idList = idList.append("(");
        if (selectedIdList.size() > 0) {
            int size = selectedIdList.size();
            for (int i = 0; i < size; i++) {
                int id = selectedIdList.get(i);
                idList = idList.append(id);
                if(i != size-1){
                    idList = idList.append(" , ");
                }
                counts++;
            }
        }

        idList = idList.append(")");
        // counts equals the number of ids appended, so zero means the parentheses enclose nothing
        // and the clause is replaced by " 0 ".
        if (counts == 0) {
            int size = idList.length();
            idList.delete(0, size);
            idList.append(" 0 ");
        } else {
            idList.insert(0, "_id"+"   IN ");
        }
        Log.d(TAG, "----------idList:"+idList.toString());

        // Both list tokens are cancelled, so a slower earlier query cannot replace the newer
        // result.
        mQueryHandler.cancelOperation(QUERY_TOKEN_LIST_BY_PERSON_ID);
        mQueryHandler.cancelOperation(QUERY_TOKEN_LIST_BY_GROUP_NAME);
        final String sortOrder = "display_name" + " ASC";
        // The id branch is used as soon as any set is non-empty. If every member was removed,
        // mToBeRemovedId keeps this branch chosen, and the " 0 " clause shows an empty list
        // instead of reloading the stored members.
        if (mGroupMemberId.size() > 0 || mToBeAddedId.size() > 0 || mToBeRemovedId.size() > 0) {
            Log.i(TAG, "startQueryList - query by people id " + idList.toString());
            String where = idList.toString();
            mQueryHandler.startQuery(QUERY_TOKEN_LIST_BY_PERSON_ID, null, HtcContactsContract.Contacts.SIMPLE_CONTENT_URI, CONTACTS_SUMMARY_PROJECTION, where, null, sortOrder);
        } else {
            Log.i(TAG, "startQueryList - query by group name ");
           // Used when all three sets are empty, for example on the first resume of an edit. Its
           // result also fills mGroupMemberId, so later resumes take the id branch.
           Uri uri = HtcContactsContract.Contacts.GRUOP_FAVORITE_URI;
           Uri contactQueryUri = Uri.withAppendedPath(uri, mGroupName);
           Log.d(TAG, "----------EDIT queryUri: "+contactQueryUri);
           mQueryHandler.startQuery(QUERY_TOKEN_LIST_BY_GROUP_NAME, null, contactQueryUri, CONTACTS_SUMMARY_PROJECTION, null,  null, sortOrder);
        }
    }

    private void adjustButtonEnabled(){
        boolean adjust = saveButtonCheck();
        // The button is only touched when its state actually changes, and focusability follows
        // enabled state.
        if(mSaveButton.isEnabled()!=adjust){
            mSaveButton.setEnabled(adjust);
            mSaveButton.setFocusable(adjust);
        }
    }

    private boolean saveButtonCheck(){
        Editable ed = mGroupNameEdit.getText();
        // A blank name such as "   " trims to length 0 and disables Save.
        if(TextUtils.isEmpty(ed) || (ed.toString().trim().length() == 0)){
        	return false;
        }

        boolean valid = true;
        // When inserting, a name recognized as a system group cannot be saved. When editing, any
        // non-blank name enables Save; name rules are checked later by checkGroupName.
        if(mAction.equals(Intent.ACTION_INSERT)){
            valid = !isHTCSystem;
        }
        return valid;
    }

    /**
     * Thrown by doUpdate when the name is rejected. SavingThread and mUpdateRunnable catch it and
     * only log it.
     */
    protected class DataInvalidException extends Exception {
        private static final long serialVersionUID = 1L;
        DataInvalidException(String message) {
            super(message);
        }
    }
    /**
     * Set by the Save click and reset by the failure paths in doInsert, doInsertRunnable, doUpdate
     * and SavingThread.
     */
    private boolean mIsSaving = false;

    /**
     * These wrap the save paths as Runnables; mUpdateRunnable logs a rejected name instead of
     * letting the exception escape.
     */
    private final Runnable mDoInsertRunnable = new Runnable() {
        public void run() {
            doInsertRunnable();
        }
    };

    private final Runnable mUpdateFavoritesRunnable = new Runnable() {
        public void run() {
            doUpdateFavorite();
        }
    };

    private final Runnable mUpdateRunnable = new Runnable() {
        public void run() {
            try {
                doUpdate();
            } catch (DataInvalidException e) {
                Log.i(TAG, "SaveButton.onClick - " + e.toString(), e);
            }
        }
    };

    /**
     * Runs on SavingThread. It returns false only when a non-deleted group already has this title.
     * It returns true when the save was done or already handled: an empty or rejected name posts
     * the toast and resets mIsSaving, and a full database finishes the activity.
     */
    protected boolean doInsert() throws DataInvalidException {
        String title = mGroupNameEdit.getText().toString();
        // mGroupName takes the typed title here, because doInsertRunnable saves under mGroupName.
        mGroupName = title;
        boolean isExist = false;
        boolean canNew = true;
        if (title != null && !title.equals("")) {
            // For example "Family" is refused by isConflictGroup, and "VIP" by either the
            // default-name check or isConflictGroup, before any database lookup.
            canNew = checkGroupName(title);
            if (!canNew) {
                mIsSaving = false;
                mUIHandler.sendEmptyMessage(MSG_SHOW_TOAST);
                return true;
            }
        }else {
        	mIsSaving = false;
        	return true;
        }
        ContentValues c = new ContentValues(2);
        c.put("title", title);
        c.put("should_sync", 1);
        try{
	        String[] SELECT_COLUMN = new String[]{
	                "title"
	            };
	        // Only non-deleted groups count. Typing "Team" when an undeleted "Team" exists returns
	        // false, and SavingThread then shows the name-taken toast.
	        String where = "deleted =  0    AND " + ContactsUtils.getEqualWhereString("title", title);
	        Cursor cursor = mResolver.query(android.provider.ContactsContract.Groups.CONTENT_URI, SELECT_COLUMN, where, null, null);
	        if (cursor != null) {
	            try {
	                if (cursor.moveToFirst()) {
	                    isExist = true;
	                }
	            }catch (IllegalArgumentException e) {
	                Log.e(TAG, "doInsert - Database column not found: " + e.toString(), e);
	            } finally {
	                if (cursor != null) {
	                    cursor.close();
	                }
	            }
	        }
	        if (isExist) {
	            return false;
	        }
        }catch(SQLiteFullException ex){
            finish();
        	return true;
        }
        // Runs the insert directly on the calling SavingThread.
        doInsertRunnable();
        return true;
    }

    /**
     * Saves the new group with the union of both id sets as members and mPhoto as its photo, which
     * may be null.
     */
    private void doInsertRunnable() {
        ArrayList<Long>  contactToAddedList = new ArrayList<Long>();
        for(Integer i : mGroupMemberId){
        	int id = i.intValue();
        	contactToAddedList.add(Long.valueOf(id));
        }
        for(Integer i : mToBeAddedId){
        	int id = i.intValue();
        	contactToAddedList.add(Long.valueOf(id));
        }

        try{
	        boolean inserted = GroupEntity.insertNewGroup(mAppContext, contactToAddedList, mGroupName, mPhoto);
	        // On success the title goes back to the caller and sync is triggered; finishing is
	        // posted 300 ms later through MSG_FINISH_SELF. On failure mIsSaving is reset so the
	        // user can tap Save again.
	        if(inserted){
		        Intent intent = new Intent();
		        intent.putExtra("title", mGroupName);
		        setResult(RESULT_OK, intent);
		        ContactsUtils.triggerExchangeSyc(mAppContext);
                mUIHandler.sendEmptyMessageDelayed(MSG_FINISH_SELF, 300);
	        }else{
	        	mIsSaving = false;
	        }
        }catch(SQLiteFullException ex){
        	finish();
        }
    }

    /**
     * Used for the favorites group. It stars every pending addition and unstars every pending
     * removal through the provider's favorite URI, instead of writing membership rows.
     */
    protected void doUpdateFavorite(){
    	Log.v(TAG, "doUpdateFavorite E");
    	ArrayList<Integer> addList = new ArrayList<Integer>();
    	for(Integer id : mToBeAddedId){
    		addList.add(id);
    	}
    	ArrayList<Integer> removeList = new ArrayList<Integer>();
    	for(Integer id : mToBeRemovedId){
    		removeList.add(id);
    	}
    	Log.v(TAG, "mToBeAddedId:  "+addList);
    	Log.v(TAG, "mToBeRemovedId:  "+removeList);

        // Make sure every Google account has a starred-in-Android group
        Sources sources = Sources.getInstance(mAppContext);
        final ArrayList<Account> result = sources.getAccounts(true);
        // Runs before the starred updates, so each account of type "com.google" has its starred
        // group when contacts are starred.
        for (Account acc : result) {
            String type = acc.type;
            if (type != null && type.equals("com.google")) {
                String name = acc.name;
                ContactsUtils.getOrCreateStarredInAndroidGroupIfNeed(getContentResolver(), name);
            }
        }

        Uri updateFavoriteUri = ContactsContract.Contacts.UPDATE_FAVORITE_URI;
        ContentResolver resolver = getContentResolver();
        // getInWhere yields "0" for an empty list, so the update then matches no rows.
        String selection = getInWhere("_id", addList);
        ContentValues values = new ContentValues(1);
        values.put("starred", 1);
        resolver.update(updateFavoriteUri, values, selection, null);

        values.clear();
        values.put("starred", 0);
        selection = getInWhere("_id", removeList);
        resolver.update(updateFavoriteUri, values, selection, null);
        values.clear();

        // The photo is written only when the user changed it during this edit.
        if(mHasPhotoChanged){
            updateFavoriteUri = ContactsContract.Groups.Favorite.UPDATE_FAVORITE_GROUP_PHOTO_URI;
            int size = 0;
            if(mPhoto != null && !mPhoto.isRecycled()){
                // The buffer capacity is four bytes per pixel, for example 96 × 96 × 4 = 36864. A
                // null or recycled photo leaves size at 0 and takes the branch that writes a null
                // photo, which clears the stored one.
                size = mPhoto.getWidth() * mPhoto.getHeight() * 4;
            }
            if(size > 0){
                ByteArrayOutputStream out = new ByteArrayOutputStream(size);
                mPhoto.compress(Bitmap.CompressFormat.JPEG, Constants.COMPESS_QUALITY, out);
                try {
                    out.flush();
                    final byte[] jpegData = out.toByteArray();
                    out.close();
                    if (jpegData != null) {
                        values.put("photo", out.toByteArray());
                    }
                } catch (IOException e) {
                }
                resolver.update(updateFavoriteUri, values, null, null);
            }else{
                updateFavoriteUri = ContactsContract.Groups.Favorite.UPDATE_FAVORITE_GROUP_PHOTO_URI;
                values.put("photo", (byte[])null);
                resolver.update(updateFavoriteUri, values, null, null);
            }
        }
        // broadcast
        ContactsUtils.broadcastFavoriteChangeIntent(mAppContext, "Favorite_8656150684447252476_6727701920173350445");
        mUIHandler.sendEmptyMessageDelayed(MSG_FINISH_SELF, 300);
    }

    /**
     * For ids [3, 7] it returns "_id    IN (3 ,7 ) ". A null or empty list returns "0", which
     * selects nothing.
     */
    private String getInWhere(String whereItem, ArrayList<Integer> ids) {
        if(ids == null || ids.size() == 0){
            return "0";
        }
        StringBuffer sb = new StringBuffer();
        int size = ids.size();
        for (int i = 0; i < size; i++) {
            int id = ids.get(i);
            sb.append(id);
            if (i < size-1) {
                sb.append(" ,");
            }
        }
        sb.insert(0, whereItem+"    IN (");
        sb.append(" ) ");
        return sb.toString();
    }

    @SuppressWarnings("unused")
    protected void doUpdate() throws DataInvalidException {
        // A system group keeps its original title, because its field shows a localized display
        // name that must not be saved as the title.
        String title = mOriginalName;
        if(!isHTCSystem){
        Editable ed = mGroupNameEdit.getText();

        if (ed != null) {
            title = ed.toString();
        } else{
            title = "";
        }
        }
        boolean isExist = false;
        boolean canNew = true;
        // An empty title resets mIsSaving and throws without a toast. A title rejected by
        // checkGroupName shows the toast first.
        if (title != null && !title.equals("")) {
            canNew = checkGroupName(title);
        }else {
        	mIsSaving = false;
        	throw new DataInvalidException("The group name is not available");
		}
        if (!canNew) {
        	mUIHandler.sendEmptyMessage(MSG_SHOW_TOAST);
        	mIsSaving = false;
            throw new DataInvalidException("The group name is not available");
        }
        // Normalized so the equals calls below do not meet null. An empty original name turns the
        // duplicate scan off.
        if(mOriginalName == null){
            mOriginalName = "";
        }
        String[] SELECT_COLUMN = new String[]{
                "title"
            };
        try{
	        String where = "deleted =  0  ";
	        Cursor cursor = mResolver.query(android.provider.ContactsContract.Groups.CONTENT_URI, SELECT_COLUMN, where, null, null);
	        if (cursor != null) {
	            try {
	                String oldTitle;
	                while (cursor.moveToNext()) {
	                    oldTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
	                    // A duplicate is only possible on a rename. Original "Team", new "Work"
	                    // and an existing "Work" gives isExist true, while saving "Team" unchanged
	                    // never conflicts with its own row.
	                    if(!TextUtils.isEmpty(mOriginalName) && !mOriginalName.equals(title) && title.equals(oldTitle)){
	                        isExist = true;
	                        break;
	                    }
	                }
	            }catch (IllegalArgumentException e) {
	                Log.e(TAG, "doInsert - Database column not found: " + e.toString(), e);
	            }finally {
	                if (cursor != null) {
	                    cursor.close();
	                }
	            }
	        }
	        if (isExist) {
	            mUIHandler.sendEmptyMessage(MSG_SHOW_TOAST);
	            mIsSaving = false;
	            throw new DataInvalidException("The group name is not available");
	        }
	        ArrayList<Long> addedList = new ArrayList<Long>();
	        ArrayList<Long> removedList = new ArrayList<Long>();
	        for(Integer i : mToBeAddedId){
	        	int id = i.intValue();
	        	addedList.add(Long.valueOf(id));
	        	Log.v(TAG, "dumping adding!  "+id);
	        }
	        for(Integer i : mToBeRemovedId){
	        	int id = i.intValue();
	        	removedList.add(Long.valueOf(id));
	        	Log.v(TAG, "dumping removing!  "+id);
	        }
	        // The photo overload is used only when the photo changed, so an untouched photo is not
	        // overwritten.
	        if (mHasPhotoChanged) {
	            GroupEntity.updateGroup(mAppContext, addedList, removedList,
	                    mOriginalName, title, mPhoto);
	        }else {
	            GroupEntity.updateGroup(mAppContext, addedList, removedList, mOriginalName, title);
	        }

	        // notify listeners of the group change
	        if(mOriginalName.equals(title)){
	            ContactsUtils.broadcastFavoriteChangeIntent(mAppContext, title);
	        }else{
	            ContactsUtils.broadcastFavoriteChangeIntent(mAppContext, title, mOriginalName);
	        }

	        ContactsUtils.triggerExchangeSyc(mAppContext);
	        Intent i = new Intent();
	        i.putExtra("title", title);
	        setResult(RESULT_OK, i);
	        finish();
	        // finish() closes the activity, and the delayed message then dismisses the progress
	        // dialog. On a full database only the delayed finish runs.
	        mUIHandler.sendEmptyMessageDelayed(MSG_FINISH_SELF, 300);
	    }catch(SQLiteFullException ex){
            mUIHandler.sendEmptyMessageDelayed(MSG_FINISH_SELF, 300);
        }
    }

    /**
     * Adds one group-membership data row per pending addition, under that raw contact's data
     * directory and pointing at mGroupId. Each insert is queued on the async handler; values is
     * reused, and each loop pass overwrites the same two keys.
     */
    private void insertTobeAdded() {
        Log.d(TAG, "----------------INSERT GROUP MEMBER");
        ContentValues values = new ContentValues();
        if (!mToBeAddedId.isEmpty()) {
            for (Integer rawContactId : mToBeAddedId) {
                Uri contactUri = ContentUris.withAppendedId(
                        android.provider.ContactsContract.RawContacts.CONTENT_URI, rawContactId);
                Uri updateUri = Uri.withAppendedPath(contactUri,
                        android.provider.ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
                values.put(android.provider.ContactsContract.Data.MIMETYPE,
                        android.provider.ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                values.put(android.provider.ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, mGroupId);
                mQueryHandler.startInsert(INSERT_TOKEN_LIST_BY_PERSON_ID, null,
                        updateUri, values);
            }
        }
    }

    /**
     * Queues one delete per pending removal against the group-member URI, using the id as its last
     * path segment.
     */
    private void deleteToBeRemoved() {
        Log.d(TAG, "----------------DELETE GROUP MEMBER");
        if (!mToBeRemovedId.isEmpty()) {
            for (Integer contactId : mToBeRemovedId) {
                Uri deleteUri = ContentUris.withAppendedId(
                        HtcContactsContract.Groups.MEMBER_CONTENT_URI, contactId);
                mQueryHandler.startDelete(DELETE_TOKEN_LIST_BY_PERSON_ID, null, deleteUri, null,
                        null);
            }
        }
    }

    private void updatePhoto(){

    }

    /**
     * Opens the candidate picker. Pending additions are passed as ids to exclude, and pending
     * removals as ids to include. The picked ids come back under RESULT_MEMBER_PICKED as
     * "SELECTED_ID".
     */
    protected void doAddMember() {
        Intent intent = new Intent("com.android.htccontacts.ACTION_GROUP_CANDIDATE");
        intent.putExtra("group_name", mGroupName == null ? "" : mGroupName);
        ArrayList<Integer> idExcList = new ArrayList<Integer>();
        ArrayList<Integer> idIncList = new ArrayList<Integer>();
        for (Integer id : mToBeAddedId) {
            idExcList.add(id);
        }
        intent.putIntegerArrayListExtra("EXCLUDE_ID", idExcList);
        for (Integer id : mToBeRemovedId) {
            idIncList.add(id);
        }
        intent.putIntegerArrayListExtra("INCLUDE_ID", idIncList);
        startActivityForResult(intent, RESULT_MEMBER_PICKED);
    }

    /**
     * Called by a row's remove button with that row's contact id. Removing stored member 5 queues
     * it for deletion; removing picked id 12 just drops it from mToBeAddedId, so nothing is
     * written for it.
     */
    protected void doRemoveListItem(int id) {
        if (mGroupMemberId.remove(id)) {
            mToBeRemovedId.add(id);
            startQueryList();
        }else if(mToBeAddedId.remove(id)){
            startQueryList();
        } else {
            Log.e(TAG, "doRemoveListItem - Oops removing of an item that's not in the list");
        }
        adjustButtonEnabled();
    }

    // photo operations
    protected void doPickPhoto() {
        // The remove option is offered only when a photo is set.
        ArrayList<String>  items = new ArrayList<String>();
        items.add(getResources().getString(R.string.pics_videos));
        items.add(getResources().getString(R.string.pick_photo_camera));

        if (mPhoto != null) {
            items.add(getResources().getString(R.string.remove_photo));
        }

        // Each option's dialog position is found by comparing texts. An option that is absent
        // keeps -1, which never equals a clicked position. Without a photo: album is 0, camera is
        // 1, remove is -1.
        int nAlbum = -1;
        int nCamera = -1;
        int nRemove = -1;

        String[] sarrItem = null;

        for (int i = 0; i < items.size(); i++) {
            String s = items.get(i);
            if ( s.equals(getResources().getString(R.string.pics_videos)) )
                nAlbum = i;
            else if ( s.equals(getResources().getString(R.string.pick_photo_camera)) )
                nCamera = i;
            else if ( s.equals(getResources().getString(R.string.remove_photo)) )
                nRemove = i;
        }

        final int PHOTO_ALBUM = nAlbum;
        final int PHOTO_CAMERA = nCamera;
        final int REMOVE_PHOTO = nRemove;

        HtcAlertDialog.Builder adbPhoto = new HtcAlertDialog.Builder(this);
        adbPhoto.setTitle(R.string.select_photo);
        sarrItem = new String[items.size()];
        items.toArray(sarrItem);

      DialogInterface.OnClickListener clPickPhoto = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              if ( PHOTO_ALBUM == which )
                  doPickPhotoAction();
              else if ( PHOTO_CAMERA == which )
                  doPickPhotoCamera();
              else if ( REMOVE_PHOTO == which )
                  doRemovePhotoAction();
          }
      };

      adbPhoto.setItems(sarrItem,clPickPhoto);

      Dialog d = adbPhoto.show();
      // Hands the dialog to BaseListActivity to manage.
      manageDialog(d);

    }

    private void doPickPhotoCamera() {
        Log.v(TAG, "doPickPhotoCamera");
        // The camera result is read in onActivityResult from the "jpeg_data" byte-array extra.
        Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCapture.putExtra("RequestedFrom", "contacts");
        startActivityForResult(intentCapture, RESULT_TAKE_PICTURE_PICKED);
    }

    private void doPickPhotoAction() {

        Log.v(TAG, "doPickPhotoAction");
        // Requests a square 96×96 crop, returned in the result's "data" extra. If no app can
        // handle it, an error dialog is shown instead.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 96);
        intent.putExtra("outputY", 96);

        try {
            intent.putExtra("return-data", true);
            startActivityForResult(intent, RESULT_PHOTO_PICKED);
        } catch (ActivityNotFoundException e) {
            HtcAlertDialog.Builder adbError = new HtcAlertDialog.Builder(this);
            adbError.setTitle(R.string.ErrorDialogTitle);
            adbError.setMessage(R.string.ErrorPhotoPickerNotFoundText);
            adbError.setPositiveButton(R.string.ErrorDialogOk, null);
            adbError.show();
        }
    }

    /**
     * Shows the add-photo icon again and marks the photo as changed. A later save then passes a
     * null photo, and doUpdateFavorite writes a null photo column.
     */
    public void doRemovePhotoAction() {
        mPhoto = null;
        mEditPhotoButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mEditPhotoButton.setImageResource(com.htc.R.drawable.edit_icon_addphoto);
        if(mPhoto != null){
            if(!mPhoto.isRecycled()){
                mPhoto.recycle();
            }
        }
        mPhoto = null;
        mHasPhotoChanged = true;
    }

    /**
     * This rejects empty names, names that are not graphic, and names that are only whitespace.
     * Outside a system group it also rejects default and reserved group names.
     */
    private boolean checkGroupName(String group_name) {
        boolean can = true;

        if (TextUtils.isEmpty(group_name) || !TextUtils.isGraphic(group_name) || group_name.trim().length() == 0) {
            can = false;
        }

        // System groups skip the reserved-name checks, because their own title is a default name
        // and would otherwise always be refused.
        if(can && !isHTCSystem){
            boolean isDefaultName = ContactsContract.Groups.isDefaultGroupName(group_name);
            if (isDefaultName) {
                can = false;
            } else if (this.isConflictGroup(group_name)) {
                can = false;
            }
        }
        return can;
    }

    private boolean checkNewGroupHasMember(){
    	return true;
    }

    /**
     * Returns true when the name matches one of five default titles or its localized display name,
     * or exactly matches a longer list of reserved titles. The comparisons are case-sensitive:
     * "Friends" is refused, "friends" passes.
     */
    private boolean isConflictGroup(String verifiedName) {
        String[] defaultGroupName = new String[] { "Favorite_8656150684447252476_6727701920173350445", "VIP",
                "System Group: Family", "System Group: Friends", "System Group: Coworkers" };

        String[] allRestrictedName = new String[] { "Favorite_8656150684447252476_6727701920173350445", "VIP",
                "System Group: Family", "System Group: Friends", "System Group: Coworkers", "Favorites", "VIP",
                "Family", "Friends", "Coworkers", "System Group: My Contacts", "Starred in Android" };

        for (String restrictedName : defaultGroupName) {
            if (restrictedName.equals(verifiedName)) {
                return true;
            }
            else {
                String displayGroupName = ContactsUtility.getDisplayGroupName(this.mAppContext, restrictedName);
                if (displayGroupName.equals(verifiedName)) {
                    return true;
                }
            }
        }

        for (String allRestrictedNamebuf : allRestrictedName) {
            if (allRestrictedNamebuf.equals(verifiedName)) {
                return true;
            }
        }

        return false;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case RESULT_MEMBER_PICKED: {
                // Each picked id that was queued for removal goes back to the members and leaves
                // no pending change. Any other id becomes a pending addition. For example, remove
                // 4 and then pick 4 again, and 4 is back in mGroupMemberId.
                ArrayList<Integer> result = data.getIntegerArrayListExtra("SELECTED_ID");
                if (result != null) {
                    Integer id;
                    for (int i = 0; i < result.size(); i++) {
                        id = result.get(i);
                        if (mToBeRemovedId.contains(id)) {
                            mToBeRemovedId.remove(id);
                            mGroupMemberId.add(id);
                        } else {
                            mToBeAddedId.add(id);
                        }
                    }
                    adjustButtonEnabled();
                }
                break;
            }
            case RESULT_PHOTO_PICKED:
                Bundle extras = data.getExtras();
                if (extras != null) {
                    Bitmap photo = extras.getParcelable("data");
                    if(photo != null && !photo.isRecycled()){
                        // The picked image is reduced to a center-cropped thumbnail, then the
                        // original bitmap is recycled and the thumbnail becomes mPhoto.
                        Bitmap cropBitmap = ContactsUtils.getCenterCropThumbnailBitmap(photo);
                        photo.recycle();
                        mEditPhotoButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        ContactsUtils.setApplyMaskBitmapToImageView(this.mAppContext, mEditPhotoButton, cropBitmap);
                        mPhoto = cropBitmap;
                        mHasPhotoChanged = true;
                    }
                }
                break;
            case RESULT_TAKE_PICTURE_PICKED:
                if (resultCode == RESULT_OK && data != null) {
                    // The camera JPEG is decoded to a 300×300 center-cropped bitmap, which
                    // replaces mPhoto and is shown masked.
                    Bitmap bitmap = HtcUnionContact.ContactUtils.getScaledCenterCropBitmap(data.getByteArrayExtra("jpeg_data"), 300, 300);
                    mPhoto = bitmap;
                    mHasPhotoChanged = true;
                    ContactsUtils.setApplyMaskBitmapToImageView(this.mAppContext, mEditPhotoButton, mPhoto);
                    mHasPhotoChanged = true;
                }
            break;

            default:
                break;
            }
        }
    }

    @Override
    public void onListItemClick(HtcListView l, View v, int position, long id) {
        // click add list item
        if (position == 1) {
            doAddMember();
        }
    }

    /**
     * The first result builds the adapter and wraps it so the add row appears. Later results swap
     * the cursor, and CursorAdapter.changeCursor closes the previous one.
     */
    protected void setAdapter() {
        if (mCursorAdapter == null) {
            mCursorAdapter = new MemberListItemAdapter(mAppContext, R.layout.htc_group_member_list_item, mCursor);
            mInsertListAdapter = new InsertNewListAdapter(mCursorAdapter, true);
            setListAdapter(mInsertListAdapter);
        } else {
            mCursorAdapter.changeCursor(mCursor);
        }
    }

    /**
     * One listener per row view. bindView resets mItemId on each bind, so a recycled row removes
     * the contact it now shows.
     */
    protected class OnRemoveClickListener implements android.view.View.OnClickListener {
        protected int mItemId;

        public OnRemoveClickListener() {

        }

        public void setItemId(int id) {
            mItemId = id;
        }

        public void onClick(View v) {
            doRemoveListItem(mItemId);
        }
    }

    protected final class MemberListItemAdapter extends PhotoPeopleCursorAdapter implements InsertNewListAdapterInterface {
        public MemberListItemAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c, false);
            initIdx(c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            // Every new row view gets a fresh holder, which the pool keeps until onDestroy.
            GroupMemberItemCache cache = mPool.getItemCache();
            cache.mPhotoView = (ImageView) view.findViewById(R.id.PersonPhoto);
            cache.mPersonNameView = (TextView) view.findViewById(R.id.PersonName);
            cache.mRemoveButtonView = (ImageView) view.findViewById(R.id.RemoveButton);
            cache.mClickListener = new OnRemoveClickListener();
            cache.mRemoveButtonView.setOnClickListener(cache.mClickListener);
            view.setTag(cache);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            GroupMemberItemCache cItem = (GroupMemberItemCache)view.getTag();

            String accountType = cursor.getString(mAccoutTypeIdx);
			// Photo load failures, out-of-memory included, are logged so that one bad photo does
			// not stop the list from binding.
			try{
            	 super.bindPhoto(mAppContext, cursor, cItem.mPhotoView, accountType);
				}catch(OutOfMemoryError e){
					Log.e(TAG, "loadContactPhoto: OutOfMemoryError", e);
				}catch(Exception e){
					Log.e(TAG, "loadContactPhoto: exception", e);
				}

            String personName = cursor.getString(mPersonNameIdx);
            if (personName != null) {
                cItem.mPersonNameView.setText(personName);
            } else {
                cItem.mPersonNameView.setText(R.string.people_unnamed);
            }
            // The remove button acts on the contact id of the row being bound.
            cItem.mClickListener.setItemId(cursor.getInt(mPersonIdIdx));
        }

        int mAccoutTypeIdx = -1;

        /**
         * getColumnIndex returns -1 for a column the cursor lacks; "ext_photo_url" is not in
         * CONTACTS_SUMMARY_PROJECTION. The indexes are recomputed on each cursor swap.
         */
        private void initIdx(Cursor cursor){
            if (cursor != null) {
                mIdxPhotoUrl = cursor.getColumnIndex("ext_photo_url");
                mIdxPhotoId = cursor.getColumnIndex("photo_id");
                mAccoutTypeIdx = cursor.getColumnIndex("ext_account_Type");
            }
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            initIdx(cursor);
        }

        /**
         * The add-member row is inflated once and then reused through convertView.
         */
        public View getInsertView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_add_new, parent, false);
                ((TextView)convertView.findViewById(com.htc.R.id.txt_1x1)).setText(R.string.htc_ListItemAddMember);
            }
            return convertView;
        }

        /**
         * Long clicks and touches on the add row are consumed; a plain click opens the picker.
         */
        public boolean onInsertViewLongClick(View v) {
            return true;
        }

        public boolean onInsertViewTouch(View v, MotionEvent mv) {
            return true;
        }

        public void onInsertViewClick(View v) {
            doAddMember();
        }
    }

    protected class QueryHandler extends AsyncQueryHandler {
        private GroupWorkerHandler mGroupWorkerHandler;

        /**
         * Held weakly so onQueryComplete can tell whether the activity is gone or finishing.
         */
        private final WeakReference<GroupEditActivity> mActivity;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            mActivity = new WeakReference<GroupEditActivity>((GroupEditActivity) context);
        }

        /**
         * Called from the worker thread; the message runs on the handler's own looper and
         * dismisses the dialog before finishing.
         */
        private void closeProgress() {
            sendEmptyMessage(DISMISS_PROGRESS);
        }

        /**
         * Queues the membership save on the worker thread after the given delay.
         */
        public void saveGroupMembers(long delayMillis) {
            mGroupWorkerHandler.sendEmptyMessageDelayed(EVENT_SAVE_GROUP, delayMillis);
        }

        @Override
        public void handleMessage(Message msg) {
        	// DISMISS_PROGRESS is handled here before super, because the AsyncQueryHandler base
        	// expects its own reply messages.
        	if(msg.what == DISMISS_PROGRESS){
	    		dismissProgressDialog();
	    		finish();
        	}else if(msg.what == QUERY_ENTITY){
            	// nothing to do
            }else{
                super.handleMessage(msg);
        	}
        }

        @Override
        protected Handler createHandler(Looper looper) {
            // AsyncQueryHandler builds its worker handler through this method. Keeping the
            // instance lets saveGroupMembers post EVENT_SAVE_GROUP to the worker thread.
            mGroupWorkerHandler = new GroupWorkerHandler(looper);
            return mGroupWorkerHandler;
        }

        class GroupWorkerHandler extends WorkerHandler {
            public GroupWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                ContentResolver resolver = GroupEditActivity.this.mResolver;
                if (resolver == null) {
                    return;
                }
                WorkerArgs args = (WorkerArgs) msg.obj;
                int token = msg.what;
                int event = msg.arg1;
                switch (token) {
                case EVENT_SAVE_GROUP:
                	// The guard skips a second save that arrives while one runs. closeProgress is
                	// still called, so the dialog closes and the activity finishes either way.
                	if(!isSaving){
                		isSaving = true;
	                    insertTobeAdded();
	                    deleteToBeRemoved();
	                    updatePhoto();
	                	isSaving = false;
                	}
                    closeProgress();
                    break;

                default:
                    // Any other token gets the base worker behaviour, which runs the queued
                    // queries, inserts and deletes.
                    super.handleMessage(msg);
                    break;
                }
            }

        }

        // for query
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            GroupEditActivity activity = mActivity.get();

            if (c != null) {
                // A result arriving after the activity is gone or finishing is only closed.
                if (activity == null || activity.isFinishing()) {
                    if (c != null) {
                        mWorkerHandler.closeCursor(c);
                    }
                }else if (token == TOKEN_QUERY_PHOTO){
                	// Only the first row's photo blob is used. An empty or null blob leaves the
                	// current photo in place, and the cursor is closed because only the bitmap is
                	// kept.
                	if(c.moveToFirst()){
                		byte[] data = c.getBlob(0);
                		Bitmap photo = null;
                		if(data != null && data.length > 0){
                		   photo = BitmapFactory.decodeByteArray(data, 0, data.length);
                		   ContactsUtils.setApplyMaskBitmapToImageView(GroupEditActivity.this.mAppContext, mEditPhotoButton, photo);

                    	   // The previous bitmap is recycled before it is replaced.
                    	   if(mPhoto!=null && !mPhoto.isRecycled()){
                    		   mPhoto.recycle();
                    	   }
                    	   mPhoto = photo;
                		   photo = null;
                		}
                	}
                	c.close();
                }else if (token == QUERY_TOKEN_LIST_BY_PERSON_ID) {
                    // The cursor is kept and handed to the adapter, which owns it from here on.
                    mCursor = c;
                    if (mCursor != null) {
                        try {
                            mPersonIdIdx = mCursor.getColumnIndexOrThrow("_id");
                            mPersonNameIdx = mCursor.getColumnIndexOrThrow("display_name");
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "MemberListItemAdapter - Database column not found: " + e.toString(), e);
                        }
                    }
                    setAdapter();
                } else if (token == QUERY_TOKEN_LIST_BY_GROUP_NAME) {
                	Log.v(TAG, "QUERY_TOKEN_LIST_BY_GROUP_NAME");
                    // no group name, show an empty list
                    if (TextUtils.isEmpty(mGroupName)) {
                        mCursor = null;
                    }else{
	                    mCursor = c;
	                    if (mCursor != null) {
	                        try {
	                            mPersonIdIdx = mCursor.getColumnIndexOrThrow("_id");
	                            mPersonNameIdx = mCursor.getColumnIndexOrThrow("display_name");
	                        } catch (IllegalArgumentException e) {
	                            Log.e(TAG, "MemberListItemAdapter - Database column not found: " + e.toString(), e);
	                        }
	                        // Rebuilds the stored member set from every row. The cursor is then
	                        // rewound for the adapter.
	                        mGroupMemberId.clear();
	                        // find contact id
	                        if (c.moveToFirst()) {
	                            do {
	                                mGroupMemberId.add(c.getInt(mPersonIdIdx));
	                            } while (c.moveToNext());
	                        }
	                        mCursor.moveToFirst();
	                    }
                    }
                    setAdapter();
                }
            }
        }

    }

	/**
	 * Holds the activity weakly. Every text change re-runs adjustButtonEnabled, so Save follows
	 * the name rules as the user types.
	 */
	public static class EditTextWatcher implements TextWatcher {
        WeakReference<GroupEditActivity> activityRef = null;

	    public EditTextWatcher(GroupEditActivity activity){
	        activityRef = new WeakReference<GroupEditActivity>(activity);
	    }

		public void afterTextChanged(Editable s) {
            GroupEditActivity activity = activityRef.get();
            if(activity==null)
                return;
            activity.adjustButtonEnabled();

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

    /**
     * Row view holder. mBitmap is set only by loadPeopleIconDrawable's cache path and is recycled
     * by clearItems.
     */
    protected static final class GroupMemberItemCache{
        public ImageView mPhotoView;
        public TextView mPersonNameView;
        public ImageView mRemoveButtonView;
        public OnRemoveClickListener mClickListener;
        public Bitmap mBitmap;
    }

    private static class GroupMemberItemCachePool {
        public ArrayList<GroupMemberItemCache> pool = new ArrayList<GroupMemberItemCache>();

        /**
         * Each call creates a new holder and keeps it, so the pool grows by one per row view
         * created until clearItems.
         */
        public GroupMemberItemCache getItemCache() {
            GroupMemberItemCache cache = new GroupMemberItemCache();
            pool.add(cache);
            return cache;
        }

        /**
         * Detaches each row image and recycles held bitmaps, then forgets all holders.
         */
        public void clearItems(){
            for(GroupMemberItemCache cache : pool){
                if(cache.mPhotoView != null){
                    cache.mPhotoView.setImageDrawable(null);
                }
                if(cache.mBitmap != null && !cache.mBitmap.isRecycled()){
                    cache.mBitmap.recycle();
                }
            }
            pool.clear();
        }
    }

    private void showProgressDialog()
    {
        if(null == mSaveProgressDialog)
        {
            String displayStr = getString(R.string.msg_progress_dialog_msg);
            // Indeterminate and not cancelable, so the user cannot dismiss it while a save runs.
            mSaveProgressDialog = ProgressDialog.show(this, null, displayStr, true, false);
        }
    }

    private void dismissProgressDialog()
    {
        if(null != mSaveProgressDialog)
        {
            mSaveProgressDialog.dismiss();
            mSaveProgressDialog = null;
        }
    }

    private void loadPeopleIconDrawable(long id, ImageView iconView, String url, GroupMemberItemCache itemCache) {
        // When the cache path is used, the row's previous bitmap is recycled only after the new
        // image is set.
        Bitmap oldBitmap = itemCache.mBitmap;
        String photoUrl = null;
        // loading from the photo cache is switched off, the default avatar is always shown
        final boolean loadCachedPhoto = false;

        if(loadCachedPhoto){
            PhotoUtils.CacheResult cachedResult = mPhotoUtility.getContactPhoto(id, photoUrl);
            BitmapDrawable cachedDrawable = cachedResult.bitmapDrawable;
            if (cachedDrawable == null) {
                itemCache.mBitmap = null;
                iconView.setImageBitmap(itemCache.mBitmap);
            } else {
                iconView.setImageDrawable(cachedDrawable);
                // Only a bitmap not reported as cached is kept in itemCache.mBitmap, and that is
                // the one clearItems and later calls recycle.
                if(!cachedResult.isCached){
                    itemCache.mBitmap = cachedDrawable.getBitmap();
                }
            }
            if(oldBitmap != null && !oldBitmap.isRecycled()){
                oldBitmap.recycle();
            }
        }else{
            Drawable d = getResources().getDrawable(com.htc.R.drawable.common_icon_default_avatar);
            iconView.setImageDrawable(d);
        }
    }
    
    /**
     * Runs the save off the UI thread. Insert goes through doInsert. Edit of the fixed favorites
     * title goes through doUpdateFavorite, and any other edit goes through doUpdate. A
     * DataInvalidException is only logged, because doUpdate has already reset mIsSaving and posted
     * the toast where one applies.
     */
    class SavingThread extends Thread{
    	public void run(){
	        if(mAction.equals(Intent.ACTION_INSERT)){
	            try {
	                if(doInsert()){
	                	dismissProgressDialog();
	               } else{
	                	// doInsert returned false because the title is already taken, so the toast
	                	// is shown and Save is allowed again.
	                	dismissProgressDialog();
	                	mUIHandler.sendEmptyMessage(MSG_SHOW_TOAST);
	                	mIsSaving = false;
	               }
	            } catch (DataInvalidException e) {
	                Log.i(TAG, "SaveButton.onClick - " + e.toString(), e);
	            }
	        }else if(mAction.equals(Intent.ACTION_EDIT)){
	            try {
	            	if(mOriginalName!=null && mOriginalName.equals("Favorite_8656150684447252476_6727701920173350445")){
	            		doUpdateFavorite();
	            	}else{
	            		doUpdate();
	            	}
	            } catch (DataInvalidException e) {
	                Log.i(TAG, "SaveButton.onClick - " + e.toString(), e);
	            }
	        }
    	}
    }
}
