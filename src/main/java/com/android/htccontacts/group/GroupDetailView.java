/*
 * Shows one contact group's header (title with member count, and photo) above a short list of
 * actions that text or email the whole group, with edit and delete in the options menu. An
 * AsyncQueryHandler runs three queries (summary, photo, members). They are restarted on resume
 * while the screen is dirty, and on any contacts change while the activity is in the foreground.
 * The member query fills mMemberIdList. The send actions read that list on a separate
 * HandlerThread to build a semicolon-joined address list and a list of members with no primary
 * address, then hand the result to the main thread. There it opens a hint screen, sends directly,
 * or shows a toast, and the hint screen's result resumes the send through the saved launch key.
 * The parent GroupDetailTabActivity holds a cached title, count and member list that this screen
 * reads and updates.
 */
package com.android.htccontacts.group;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.htccontacts.BackgroundWorkerHandler;
import com.android.htccontacts.R;
import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.htc.util.contacts.ContactsUtility;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GroupDetailView extends BaseListActivity
{
		// address lookups run on this background thread
		HandlerThread myQueryThread = new HandlerThread("myQueryThread");
		/**
		 * Created during construction on the main thread, so it posts to the main looper; the
		 * content observer is delivered through it and the lookup runnables hand their results
		 * back through it.
		 */
		Handler mHandler = new Handler();
		/**
		 * Shared token on the posts to mMyActionHandler, so a new tap can remove a still-pending
		 * lookup with removeCallbacksAndMessages before posting the next one.
		 */
		private Object mQueryToken = new Object();
    private final static String TAG = "HtcGroupDetailView";
    private static final boolean DEBUG = true;

    protected ContentResolver mResolver;
    protected ImageView mPhotoView;
    protected TextView mTitleView;
    protected TextView mTitleShadowView;
    protected TextView mCountView;
    protected TextView mCountShadowView;
    protected HtcListView mListView;
		/**
		 * Member ids that had no super-primary number or email in the latest lookup; rebuilt by
		 * each lookup, passed to the hint screen, and saved across recreation.
		 */
		private ArrayList<Integer> mNoAddressMemberIdList = new ArrayList<Integer>();
		/**
		 * Current member contact ids; replaced as a whole by the member query on the main thread
		 * and read by the lookups on the background thread, which is why the reference is
		 * volatile.
		 */
		private volatile ArrayList<Integer> mMemberIdList = new ArrayList<Integer>();
		/**
		 * Semicolon-joined numbers or emails from the last lookup, or null when none were found;
		 * read by sendMessage and sendMail.
		 */
		private String mAddressList;
		/**
		 * Which send waits on the hint screen, "message" or "mail"; set when the hint is launched,
		 * cleared by its result, and its presence decides whether instance state is saved.
		 */
		private String mLaunchKey;
		protected long mGroupId;
		protected String mGroupSyncId;
    /**
     * system_id column from the summary query; any non-null value hides the delete menu item.
     */
    private  String mGroupSystemId;
    /**
     * Last decoded group photo, kept so it can be recycled when a new one replaces it and in
     * onDestroy.
     */
    private Bitmap mGroupPhotoBitmap;

    protected String mGroupName;
    protected ArrayAdapter<GroupDetailActionItem> mAdapter;

    private BackgroundWorkerHandler mWorkerHandler;

    protected QueryHandler mQueryHandler;

    /**
     * Tokens passed to mQueryHandler; each selects a branch in onQueryComplete or
     * onDeleteComplete, and cancelOperation with one token drops only that pending request.
     */
    protected final static int QUERY_TOKEN = 0;
    protected final static int QUERY_GET_NOADDRESS_TOKEN = 1;
    protected final static int QUERY_TOKEN_MEMBER = 2;
    protected final static int DELETE_TOKEN = 3;
    protected final static int TOKEN_QUERY_PHOTO = 4;
    
		/**
		 * Request code for the hint screen that lists members without an address.
		 */
		private final int ACTIVITY_HINT_LAUNCH = 1;


    private final static int MENU_EDIT_GROUP = Menu.FIRST;
    private final static int MENU_DELETE_GROUP = Menu.FIRST + 1;

    protected final int REQUEST_EDIT_GROUP = 100;
        
    /**
     * Shown while groups are deleted and dismissed in onDeleteComplete.
     */
    ProgressDialog mRunningProgress;
    /**
     * Dialog id for the indeterminate, non-cancelable progress shown during address lookups.
     */
    private static final int DIALOG_PROGRESS = 1;
    
    ContentObserver mGroupContentObserver;
    /**
     * Watches the whole contacts authority; the weak reference keeps the registered observer from
     * holding a destroyed activity alive.
     */
    private static class GroupContentObserver extends ContentObserver {
	    	WeakReference<GroupDetailView> activityRef;
        public GroupContentObserver(GroupDetailView activity) {
            super(activity.mHandler);
            activityRef = new WeakReference<GroupDetailView>(activity);
        }
        
        /**
         * Always marks the data dirty so the next onResume reloads; the refresh runs right away
         * only while the activity is flagged as foreground.
         */
        public void onChange(boolean selfChange) {
            GroupDetailView activity = activityRef.get();
            if (activity != null) {
                // Whenever we get a change to the contacts or contact data, invalidate the
                // cached data at each level.
                if (DEBUG) Log.v(TAG, "GroupContentObserver onChange");
								activity.mIsDirty = true;
            }
        		if (activity != null && activity.mIsForegroundActivity) {
	        		// The parent's cached title, when non-empty, replaces mGroupName so the
	        		// restarted queries use the latest name.
	        		String title = activity.getParentCacheTitle();
	        		if (!TextUtils.isEmpty(title)) {
	        			activity.mGroupName = title;
	        		}
					// Pending results from before the change are cancelled before all three
					// queries restart.
					activity.mQueryHandler.cancelOperation(QUERY_TOKEN);
					activity.mQueryHandler.cancelOperation(QUERY_TOKEN_MEMBER);
					activity.mQueryHandler.cancelOperation(TOKEN_QUERY_PHOTO);
					activity.startQuery();
					activity.startQueryGroupPhoto();
					activity.startQueryMember();
        		}
        }
    }

		/**
		 * True until a member query completes; onResume reruns the queries only while it is set,
		 * and observer changes and a rename set it again.
		 */
		private boolean mIsDirty = true;
    @Override
    public void onCreate(Bundle icicle) {
        // Binds header views, reads the group id and name, builds the action rows, then creates
        // the query handler, the lookup thread and the observer; the thread must be started before
        // getLooper, which returns null for a thread that was never started.
        super.onCreate(icicle);
        setContentView(R.layout.htc_group_detail_list_activity);

        mListView = getListView();
        mPhotoView = (ImageView) findViewById(R.id.GroupPhoto);
        mTitleView = (TextView) findViewById(R.id.GroupTitle);
        mTitleShadowView = (TextView) findViewById(R.id.GroupTitleShadow);
        mCountView = (TextView) findViewById(R.id.GroupCount);
        // The count is shown inside the title text, so the separate count view stays hidden.
        if (mCountView != null) {
            mCountView.setVisibility(View.GONE);
        }
        mCountShadowView = (TextView) findViewById(R.id.GroupCountShadow);
        resolveIntent();
        mAdapter = new GroupDetailActionAdapter(mAppContext, R.layout.htc_group_detail_item);
        setupActionList();
        setListAdapter(mAdapter);

        mResolver = getContentResolver();
        mQueryHandler = new QueryHandler(this);

        // getLooper waits until the started thread has its looper ready, so mMyActionHandler runs
        // the address lookups off the main thread.
        myQueryThread.start();
        mMyActionHandler = new Handler(myQueryThread.getLooper());       
 
        mWorkerHandler = new BackgroundWorkerHandler(getContentResolver());
        mGroupContentObserver = new GroupContentObserver(this);
        // notifyForDescendants is true, so a change under any contacts URI triggers the observer.
        mResolver.registerContentObserver(ContactsContract.AUTHORITY_URI, true, mGroupContentObserver);
    }


    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
	super.onRestoreInstanceState(state);
	mLaunchKey = state.getString("launchkey");
	mAddressList = state.getString("addresslist");
	ArrayList<Integer> tempList = state.getIntegerArrayList("noaddressMemberlist");
	if(tempList != null && tempList.size() != 0 && mNoAddressMemberIdList != null)
	{
		mNoAddressMemberIdList.clear();
		mNoAddressMemberIdList.addAll(tempList);
	}
	tempList = state.getIntegerArrayList("memberIdList");
	if(tempList != null && tempList.size() != 0 && mMemberIdList != null)
	{
		mMemberIdList.clear();
		mMemberIdList.addAll(tempList);
	}
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
	super.onSaveInstanceState(outState);
	if(mLaunchKey != null)
	{
		outState.putString("launchkey",mLaunchKey); 	
		outState.putString("addresslist",mAddressList); 	
		outState.putIntegerArrayList("noaddressMemberlist", mNoAddressMemberIdList);
		outState.putIntegerArrayList("memberIdList", mMemberIdList);
	}
}
	
    /**
     * Set in onPause and read by the result runnables, which skip direct sends and toasts while
     * the screen is paused.
     */
    private volatile boolean bIsPause;
    @Override
    protected void onResume() {
        super.onResume();
        bIsPause = false;
		 if (DEBUG) Log.v(TAG, "onResume: " + mIsDirty);
		    if (mIsDirty) {
	        String title = getParentCacheTitle();
	        if (!TextUtils.isEmpty(title)) {
	        	mGroupName = title;
	        }
	        startQuery();
	        startQueryGroupPhoto();
	        startQueryMember();
        }
    }

    @Override
    protected void onPause() {
    	bIsPause = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(myQueryThread != null && myQueryThread.isAlive())
        {
		Looper looper = myQueryThread.getLooper();
		looper.quit();
        }

        if (mGroupPhotoBitmap != null && !mGroupPhotoBitmap.isRecycled()) {
            mGroupPhotoBitmap.recycle();
        }

        mResolver.unregisterContentObserver(mGroupContentObserver);
        mGroupContentObserver = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog dp = new ProgressDialog(this);
                dp.setIndeterminate (true);
                dp.setCancelable(false);
                dialog = dp;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

		/**
		 * Bound to myQueryThread's looper in onCreate.
		 */
		Handler mMyActionHandler;
    /**
     * Adds the message and email rows only when supported and records each row's position for
     * onListItemClick. Example: with both supported, message is position 0 and email 1; with only
     * email supported, email is position 0 and message stays -1, so no click matches it.
     */
    protected void setupActionList() {

    	int index =0;

        if (ContactsUtils.isSupportComposeMessage(mAppContext)) {
            mAdapter.add(new GroupDetailActionItem(com.htc.R.drawable.common_icon_action_sms,
	            R.string.GroupSendTextMsgLabel ));
            INDEX_ITEM_SEND_MESSAGE = index;
            index++;
        }
		 
        //Send email
        if (ContactsUtils.isSupportSendEmail(mAppContext)) {
            mAdapter.add(new GroupDetailActionItem(com.htc.R.drawable.common_icon_action_email,
                R.string.GroupSendMailLabel ));
            INDEX_ITEM_SEND_EMAIL = index;
            index++;
        }
        
    }

    /**
     * Row positions of the two actions, set by setupActionList and compared in onListItemClick.
     */
    private int INDEX_ITEM_SEND_MESSAGE = -1;
    private int INDEX_ITEM_SEND_EMAIL = 1;

    /**
     * A missing GROUP_ID gives 0 and a missing GROUP_NAME gives null; with a null name,
     * startQuery, startQueryGroupPhoto and startQueryMember all return without querying.
     */
    protected void resolveIntent() {
        Intent intent = getIntent();
        mGroupId = intent.getLongExtra("GROUP_ID", 0);
        mGroupName = intent.getStringExtra("GROUP_NAME");
            if (DEBUG) Log.v( TAG, "mGroupName: " + " " + mGroupName);
   }

    private String getParentCacheTitle() {
        // Casts the parent to GroupDetailTabActivity; any other parent makes this cast throw.
        GroupDetailTabActivity parent = (GroupDetailTabActivity) getParent();
        return parent.mGroupName;
    }

    /**
     * Loads the summary row (title, summ_count, system_id) by appending the group name to the
     * summary URI; the earlier request is cancelled first, and an empty name then returns without
     * a new query.
     */
    protected void startQuery() {
        mQueryHandler.cancelOperation(QUERY_TOKEN);

        final Uri uri = HtcContactsContract.Groups.CONTENT_NAME_SUMMARY_URI;
        if (TextUtils.isEmpty(mGroupName)) {
            return;
        }
        else {
            Uri theUri = uri.buildUpon().appendPath(mGroupName).build();
            mQueryHandler.startQuery(QUERY_TOKEN, null, theUri, null, null, null, null);
        }
    }

    /**
     * Queries the raw groups table for the photo column of groups whose title equals mGroupName;
     * onQueryComplete uses the first row only.
     */
    protected void startQueryGroupPhoto() {
            if (DEBUG) Log.v( TAG, "startQueryGroupPhoto" );
        if (TextUtils.isEmpty(mGroupName)) {
            return;
        }
        else {
       			mQueryHandler.cancelOperation(TOKEN_QUERY_PHOTO);
			    Uri mSourceUri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "groups_raw");
            	    String mSelectWhere = ContactsUtils.getEqualWhereString("title", mGroupName);
            	    mQueryHandler.startQuery(TOKEN_QUERY_PHOTO, null, mSourceUri, new String[] {
            		"photo"
            	}, mSelectWhere, null, null);
        }
    }

    /**
     * Queries the contacts of the named group through the group_with_favorite path. A null name
     * returns after cancelling, leaving mMemberIdList as it was; an empty name is not rejected
     * here, unlike the other two queries.
     */
    protected void startQueryMember() {
			mQueryHandler.cancelOperation(QUERY_TOKEN_MEMBER);
			Uri filtUri=  Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "group_with_favorite");
			if (mGroupName == null) {
				return;
			}
			Uri filterUri=  filtUri.buildUpon().appendPath(mGroupName).build();
	    	mQueryHandler.startQuery(QUERY_TOKEN_MEMBER, null, filterUri, null, null, null, null);
    }
    
    /**
     * A missing name counts as a system group, so delete stays hidden until a name is known.
     */
    private boolean isHTCSystemGroup() {
        return (mGroupName == null || com.htc.provider.ContactsContract.Groups.isDefaultGroupName(mGroupName));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add( Menu.NONE, MENU_EDIT_GROUP, 0, R.string.GroupMenuEditGroup)
                .setIcon(com.htc.R.drawable.icon_menu_edit);
        menu.add( Menu.NONE, MENU_DELETE_GROUP, 0, R.string.GroupMenuDeleteGroup)
        .setIcon(com.htc.R.drawable.icon_menu_delete);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem deleteMenuItem = menu.findItem(MENU_DELETE_GROUP);
        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(mGroupSystemId==null && !isHTCSystemGroup());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case MENU_EDIT_GROUP:
        	doOpenGroup( mGroupId, mGroupName);
               	handled = true;
                break;
  
        case MENU_DELETE_GROUP:
            doDeleteGroup(mGroupId, mGroupName);	
            handled = true;
            break;
                
            default:
               handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_EDIT_GROUP == requestCode && resultCode == RESULT_OK ) {
            if(data != null) {
                String name = data.getStringExtra("title");
                if (name != null && !name.equals(mGroupName)) {
					mIsDirty = true;             
                	Activity activity = getParent();
                	mGroupName = name;			//	Update this activity
                	if (activity instanceof GroupDetailTabActivity) {		// Update cache title 
										if (DEBUG) Log.v(TAG, "reset cache title: " + name);
                		 ((GroupDetailTabActivity) activity).mGroupName = name;
                	}
               }
            }
        }
          else if(requestCode == ACTIVITY_HINT_LAUNCH) 
          {

          	if(resultCode == Activity.RESULT_OK)
          	{
          		//it has entered send text or email message
          		if(mLaunchKey != null)
          		{
          			if(mLaunchKey.equals("message")) {
          					sendMessage();
          			}
          			else if(mLaunchKey.equals("mail")) {
          					sendMail();
          			}
          		}
          		mLaunchKey = null;
          	}
          	else {
          		mLaunchKey = null;
          	}
          }
    }
    
    /**
     * Opens the editor for this group; its result returns here, with the possibly new title in the
     * "title" extra.
     */
    protected void doOpenGroup(long groupId, String name) {
        	  Intent intent = new Intent().setClassName(mAppContext, GroupEditActivity.class.getName());
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("GROUP_ID", groupId);
            intent.putExtra("GROUP_NAME", name);
            startActivityForResult(intent, REQUEST_EDIT_GROUP);
    }

    /**
     * Opens the editor in insert mode with no group id.
     */
    protected void doOpenGroup() {
        	  Intent intent = new Intent().setClassName(mAppContext, GroupEditActivity.class.getName());
            intent.setAction(Intent.ACTION_INSERT);
            startActivityForResult(intent, REQUEST_EDIT_GROUP);
    }

    protected void doDeleteGroup(long groupId, String name) {
        // Deletion runs only after confirmation; cancel just closes the dialog.
        new HtcAlertDialog.Builder(this)
                .setTitle(R.string.GroupRemoveDialogTitle)
                .setMessage(R.string.GroupRemoveDialogText)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.GroupRemoveDialogOkLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
					// Deletes every group with this title. onDeleteComplete dismisses the progress
					// dialog and closes the screen with RESULT_OK.
					removeGroups(mGroupName);
                }})
                .setNegativeButton(R.string.GroupRemoveDialogCancelLabel, null)
                .show();
    }
    
      // removes every group with this group's name, including the groups of sync accounts
    private void removeThisGroup() {
    	
        // Each matching row with an account name is deleted through the standard groups URI, the
        // others through the provider's delete URI; ids of 0 or less are skipped.
        String[] mGroupProjection = new String[] {
    		ContactsContract.Groups._ID,
            ContactsContract.Groups.ACCOUNT_NAME, 
            ContactsContract.Groups.ACCOUNT_TYPE, 
            ContactsContract.Groups.TITLE, 
            ContactsContract.Groups.SHOULD_SYNC
    	};  
    	
        String SelectWhere = ContactsUtils.getEqualWhereString(ContactsContract.Groups.TITLE, mGroupName);
        Cursor mGroupCursor = getContentResolver().query(ContactsContract.Groups.CONTENT_URI, mGroupProjection, 
    		                SelectWhere, null,	null);
        if ((mGroupCursor != null) && mGroupCursor.moveToFirst()) {
	        do {
		        final long mThisID = mGroupCursor.getLong(0);
		        final String mThisAccountName = mGroupCursor.getString(1);
		        if (mThisID >0) {
		            boolean isSyncGroup = false;
					if (!TextUtils.isEmpty(mThisAccountName)) {
						isSyncGroup = true;
					}
					removeGroups(mThisID, isSyncGroup);
				}
	        } while (mGroupCursor.moveToNext());
        }
        if (mGroupCursor != null) {
            mGroupCursor.close();
        }
    }

    /**
     * Shows a non-cancelable progress dialog, deletes every row with this title in the background,
     * and broadcasts a favorites change with an empty first argument and the title.
     */
    protected void removeGroups(String title) {
        CharSequence message = getText(R.string.deleteGroup);
        mRunningProgress = ProgressDialog.show(this, null, message, true, false);
        String selectWhere = ContactsUtils.getEqualWhereString(ContactsContract.Groups.TITLE, title);
        mQueryHandler.startDelete(DELETE_TOKEN, null, ContactsContract.Groups.CONTENT_URI, selectWhere, null);
        ContactsUtils.broadcastFavoriteChangeIntent(mAppContext, "", title);
    }

    /**
     * Chooses the URI by whether the group belongs to an account; the delete runs synchronously on
     * the calling thread.
     */
    private void removeGroups(long id, boolean isSyncGroup) {
        Uri deleteUri;
        if (isSyncGroup) {
            deleteUri = Uri.withAppendedPath(ContactsContract.Groups.CONTENT_URI, Long.toString(id));
        } else {
            deleteUri = Uri.withAppendedPath(HtcContactsContract.Groups.DELETE_CONTENT_URI, Long.toString(id));
        }
        mResolver.delete(deleteUri, null, null);
    }

    
		/**
		 * Declared by the two address lookups and caught by the runnables that call them.
		 */
		protected class QueryException extends Exception {
			public QueryException(String msg) {
				super(msg);
			}
		}
    
    /**
     * Runs the summary, photo, member and delete requests against the resolver and delivers
     * results on the thread that created it, the main thread here; the weak reference keeps
     * pending queries from holding a finished activity.
     */
    protected static class QueryHandler extends AsyncQueryHandler {
        private final WeakReference<GroupDetailView> mActivity;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            mActivity = new WeakReference<GroupDetailView>((GroupDetailView) context);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            final GroupDetailView activity = mActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (DELETE_TOKEN == token){
			    		if (activity.mRunningProgress!=null && activity.mRunningProgress.isShowing())
    			    		activity.mRunningProgress.dismiss();    
			    	
				      activity.setResult(RESULT_OK);
				      activity.finish();
            }
            
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            final GroupDetailView activity = mActivity.get();

            if (activity == null || activity.isFinishing()) {
                if (c != null) {
                    if (activity != null) {
                        activity.mWorkerHandler.closeCursor(c);
                    } else {
                        c.close();
                    }
                }
                return;
            }

            if (token == TOKEN_QUERY_PHOTO) {
                if (c == null) {
                    return;
                }
                if (c.moveToFirst()) {
                                byte[] mGrpImage = c.getBlob( 0 );
                                Bitmap bitmap = null;
                                if (mGrpImage != null) {
                                            if( mGrpImage.length > 0 ) {
                                                bitmap = BitmapFactory.decodeByteArray(mGrpImage, 0, mGrpImage.length);
                                                ContactsUtils.setApplyMaskBitmapToImageView( activity.mAppContext, activity.mPhotoView, bitmap);
                                                // The previous bitmap is recycled only after the
                                                // view has been handed the new one.
                                                if (activity.mGroupPhotoBitmap != null && !activity.mGroupPhotoBitmap.isRecycled()) {
                                                            activity.mGroupPhotoBitmap.recycle();
                                                }
                                                activity.mGroupPhotoBitmap = bitmap;
                                            }
                                }
                }
                c.close();
            }
            else if (token == QUERY_TOKEN) {            
                if(c == null) {
                    return;
                }
			    			try 
    	    				{
								if ((c.moveToFirst())) {
								    // The title comes from mGroupName when set and from the row
								    // only otherwise, then is mapped to its display name. Example:
								    // a display name "Friends" with summ_count 5 gives "Friends
								    // (5)" in the title and its shadow, and the count views are
								    // blanked.
								    String szGroupTitle = activity.mGroupName;
								    if (TextUtils.isEmpty(szGroupTitle)) {
								    	szGroupTitle = c.getString(c.getColumnIndexOrThrow("title"));
								    }
								    int iGroupCount = c.getInt(c.getColumnIndexOrThrow("summ_count"));
								    
								    szGroupTitle = ContactsUtility.getDisplayGroupName(activity, szGroupTitle);
								    // Kept for onPrepareOptionsMenu, which hides delete when this
								    // is non-null.
								    activity.mGroupSystemId = c.getString(c.getColumnIndexOrThrow("system_id"));
								    String countStr = " (" + iGroupCount + ")";
						    		
						    		activity.mTitleView.setText(szGroupTitle + countStr);
						    		activity.mTitleShadowView.setText(szGroupTitle + countStr);
						    		activity.mCountView.setText( null );
						            activity.mCountShadowView.setText( null );
								    		
								    // this query reads no photo, so the default group icon is applied
								    boolean bHasPhoto = false;
								    Bitmap mGroupBitmap = null;
								    		if (bHasPhoto) {
								    			ContactsUtils.setApplyMaskBitmapToImageView( activity.mAppContext, activity.mPhotoView, mGroupBitmap);
								    			mGroupBitmap.recycle();
								    			bHasPhoto = false;
								    			mGroupBitmap = null;
								    		} else {
								    			ContactsUtils.setApplyMaskBitmapToImageView( activity.mAppContext, activity.mPhotoView, com.htc.R.drawable.common_icon_default_group );
								    		}
								   // Caches the photo state, name and count in the parent with a
								   // null member list; the member branch copies this cache back
								   // with the list added.
								   GroupDetailTabActivity parent = (GroupDetailTabActivity) activity.getParent();
								   parent.setCache( bHasPhoto, mGroupBitmap, activity.mGroupName, iGroupCount, null );
								}
							} finally 
							{
								// The cursor goes to the worker handler for closing even when
								// getColumnIndexOrThrow throws.
								activity.mWorkerHandler.closeCursor( c );
							}
            }
			else if ( token == QUERY_TOKEN_MEMBER) 
			{		    
				// Cleared for any member result, even a null cursor, so onResume does not rerun
				// the queries until the next change or rename.
				activity.mIsDirty = false;
				if( c != null) {
					try {
						// A fresh list is filled and then assigned in one step, so the lookup
						// thread sees either the old or the new list, never a partly filled one;
						// ids are narrowed from long to int and non-positive ones skipped.
						ArrayList<Integer> memberIdList = new ArrayList<Integer>();
						if (c.moveToFirst()) {
							do {
								int nID = (int) c.getLong(c.getColumnIndexOrThrow( "_id" ));
								if (nID > 0) {
									memberIdList.add(nID);
								}
							} while (c.moveToNext());
						}
						GroupDetailTabActivity parent = (GroupDetailTabActivity) activity.getParent();
						activity.mMemberIdList = memberIdList;
						GroupDetailTabActivity.GroupInfoCache cache = parent.getCache();
						// When nothing has been cached yet, the parent's cache is left untouched.
						if (cache != null) {
										parent.setCache( cache.hasPhoto, cache.bitmap, cache.title, cache.count, activity.mMemberIdList );
						}
					} finally {
						activity.mWorkerHandler.closeCursor( c );
					}
				}
			}
        }
    }
    
    /**
     * One action row: a string resource for the label and a drawable resource for the icon.
     */
    protected class GroupDetailActionItem {
        public int mIconRid;
        public int mLabelRid;
        public GroupDetailActionItem(int iconRid, int labelRid) {
            mIconRid = iconRid;
            mLabelRid = labelRid;
        }
    }

    /**
     * Inflates the row layout only when no recycled view is passed, then binds label and icon from
     * the item at that position.
     */
    public class GroupDetailActionAdapter extends ArrayAdapter<GroupDetailActionItem> {

        protected LayoutInflater mInflater;
        protected int mLayoutRes;
        
        public GroupDetailActionAdapter(Context context, int layoutRes) {
            super( context, layoutRes );
            mLayoutRes = layoutRes;
            
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public void bindView(View itemView, GroupDetailActionItem item ) {
            final TextView textView = (TextView) itemView.findViewById(R.id.Label);
            textView.setText(item.mLabelRid);
            final ImageView imageView = (ImageView) itemView.findViewById(R.id.Icon);
            imageView.setImageResource(item.mIconRid);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(mLayoutRes, parent, false);
            }
            
            bindView( convertView, getItem(position) );
            return convertView;
        }
    }
    
    @Override
	protected void onListItemClick(final HtcListView l, View v, int position, long id) {
	if( position == INDEX_ITEM_SEND_MESSAGE ){		
			mMyActionHandler.removeCallbacksAndMessages(mQueryToken);
			showDialog(DIALOG_PROGRESS);
			mMyActionHandler.postAtTime(mGetGroupPrimaryNumbersRunnable, mQueryToken, SystemClock.uptimeMillis());
    	} else if( position == INDEX_ITEM_SEND_EMAIL ){//Send email
			mMyActionHandler.removeCallbacksAndMessages(mQueryToken);
			showDialog(DIALOG_PROGRESS);
			mMyActionHandler.postAtTime(mGetGroupPrimaryMailRunnable, mQueryToken, SystemClock.uptimeMillis());
		}
	}
	
    
    
    /**
     * Runs on myQueryThread: builds the number list, dismisses the progress, then posts the
     * decision to the main thread, where activities and toasts are started.
     */
    Runnable mGetGroupPrimaryNumbersRunnable = new Runnable() {
    	public void run() {
    		try {
		    	mAddressList = getGroupPrimaryNumberList();
		    	if (DEBUG) Log.v(TAG, "mAddressList: " + mAddressList);
		    	dismissDialog(DIALOG_PROGRESS);
    			mHandler.post(mReActionSendGroupMessageRunnable);
    		} catch (QueryException e) {
    		}
    	}
    };
    
    /**
     * On the main thread: with numbers found but some members lacking one, shows the hint screen
     * and remembers "message" for onActivityResult; with numbers for everyone, sends at once; with
     * none, toasts. Direct sends and toasts are skipped while paused, the hint launch is not.
     */
    Runnable mReActionSendGroupMessageRunnable = new Runnable() {
    	public void run() {
	    	if (mAddressList != null && mAddressList.length() > 0) {
	    		if (mNoAddressMemberIdList.size() > 0) {
	    				mLaunchKey = "message";
	    				launchHintActivity(mLaunchKey, mNoAddressMemberIdList);
	    		} else if (!bIsPause) sendMessage();
	    	} else if (!bIsPause) Toast.makeText(GroupDetailView.this, R.string.cannotSendGroupTxtMsgs, Toast.LENGTH_SHORT).show();
    	}
    };    

	/**
	 * Largest count of contact ids in one IN clause; larger groups are split into several queries.
	 * Example: 1,700 members give batches of 800, 800 and 100.
	 */
	private final int MAX_DEPTH = 800;
    /**
     * Returns the members' super-primary phone numbers joined by ';', or null when there are no
     * members or no numbers, and leaves in mNoAddressMemberIdList the members that matched no row.
     * Example: members 7, 9 and 12, where only 7 and 12 have such a number, give two numbers
     * joined by ';' and leave [9].
     */
    private String getGroupPrimaryNumberList()  throws QueryException{ 
	    	mNoAddressMemberIdList.clear();
	    	StringBuilder builderId = new StringBuilder();       	
		String list = null;

		StringBuilder builderNumber = new StringBuilder();
		
    	if (mMemberIdList == null || mMemberIdList.size() == 0) {
            list = null;
	    } else {
	    		String item = null;
	    		// One read of the volatile field, so the loop works on a single list even if the
	    		// member query replaces it meanwhile.
	    		final ArrayList<Integer> memberIds = mMemberIdList;
	    		int nCount = memberIds.size();
	
	    		if (mMemberIdList != null && mMemberIdList.size() > 0) 
	    		{
		    			Integer objId;
		    			ArrayList<StringBuilder> builderList = new ArrayList<StringBuilder>();
	    				for (int k = 0; k < nCount; k++) {
	    					// A new batch starts at k = 0, 800, 1600 and so on; each batch
	    					// collects ids as "7,9,12," and every id starts out counted as having
	    					// no address.
	    					if (k % MAX_DEPTH == 0) {
	    						builderId = new StringBuilder();
	    						builderList.add(builderId);
	    					}
	    					objId = memberIds.get(k);
	    					if (objId != null) {
		    					item = objId.toString();
		    					builderId.append(item).append(',');
		    					mNoAddressMemberIdList.add(objId);
	    					}
						}
	    		
			    		Cursor cursor = null;
			    		for (StringBuilder l : builderList) {
			    			builderId = l;
			    			if (DEBUG) Log.d(TAG,"----------idList:" + builderId.toString());
							if (builderId.length() > 0) {
								// Drops the trailing comma and wraps the ids into a selection of
								// the form is_super_primary = 1 AND contact_id IN ( 7,9,12 ).
								builderId.deleteCharAt(builderId.length() - 1);
							}
				    		builderId.insert(0, "is_super_primary = 1 AND "+ " " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " " + " IN ( ");
				    		builderId.append(" )  ");    		
				    		try {
				    			// Synchronous query on the lookup thread; one cursor per batch,
				    			// closed in finally before the next batch.
				    			cursor = mResolver.query(CONTENT_PHONE_URI,
								    				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID },
								    				builderId.toString(), 
								    						  null, null);
				    			if (cursor != null) {
						    		if (cursor.moveToFirst()) {
						    			do {
						    			int id = cursor.getInt(1);
						    			item =  cursor.getString(0);
						    			builderNumber.append(item);
						    			builderNumber.append(';');
						    			Integer idItem = Integer.valueOf(id);
						    			// A member with a number leaves the address-less list; a
						    			// second row for the same contact finds it already gone
						    			// but still adds its number.
						    			if (mNoAddressMemberIdList.contains(idItem)) {
						    				mNoAddressMemberIdList.remove(mNoAddressMemberIdList.indexOf(idItem));
						    			}
						    			} while (cursor.moveToNext());
						    		}
				    			}
				    		} finally {
				    			if (cursor != null) 
				    				cursor.close();
				    		}
			    		}
	    		}
	    			    		
				if (builderNumber.length() == 0) {
					list = null;
				} else {
					// Removes the final separator, so "a;b;" becomes "a;b".
					if (builderNumber.charAt(builderNumber.length()-1) == ';') {
						builderNumber.deleteCharAt(builderNumber.length() - 1);   
					}
					if (DEBUG) Log.d(TAG,"----------mailList:" + builderNumber.toString());
					list = builderNumber.toString();
				}
	    	} 

	    return list;
	}
    
    /**
     * Email counterpart of the message result runnable: remembers "mail" for the hint screen,
     * sends mail, or toasts, under the same pause checks.
     */
    Runnable mReActionSendGroupMailRunnable = new Runnable() {
    	public void run() {
	    	if (mAddressList != null && mAddressList.length() > 0) {
	    		if (mNoAddressMemberIdList.size() > 0) {
	    				mLaunchKey = "mail";
	    				launchHintActivity(mLaunchKey, mNoAddressMemberIdList);
	    		} else if (!bIsPause) sendMail();
	    	} else if (!bIsPause) Toast.makeText(GroupDetailView.this, R.string.connotSendGroupEmails, Toast.LENGTH_SHORT).show();
    	}
    };       
    
    /**
     * Email counterpart of the number runnable, also run on myQueryThread.
     */
    Runnable mGetGroupPrimaryMailRunnable = new Runnable() {
    	public void run() {
	    		try {
		    	mAddressList = getGroupEmailList();
		    	if (DEBUG) Log.v(TAG, "mAddressList: " + mAddressList);
		    	dismissDialog(DIALOG_PROGRESS);
    			mHandler.post(mReActionSendGroupMailRunnable);
    		} catch (QueryException e) {
    		}
    	}
    };
    
    /**
     * Phone and email data URIs under the contacts authority; the lookups filter them by the
     * super-primary flag and contact id.
     */
    public static final Uri CONTENT_PHONE_URI = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "data/phones");
    public static final Uri CONTENT_EMAIL_URI = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "data/emails");
    /**
     * Same batching and address-less bookkeeping as getGroupPrimaryNumberList, but collects
     * super-primary email addresses from the DATA column.
     */
    private String getGroupEmailList() throws QueryException {
		String list = null;

    	mNoAddressMemberIdList.clear();
    	
    	StringBuilder builderId = new StringBuilder();    		

		StringBuilder builderEMail = new StringBuilder();
		
    	if (mMemberIdList == null || mMemberIdList.size() == 0) {
            list = null;
	    } else {
	    	String item = null;
	    		final ArrayList<Integer> memberIds = mMemberIdList;
	    		int nCount = memberIds.size();

	    		if (mMemberIdList != null && mMemberIdList.size() > 0) {
		    			Integer objId;
		    			ArrayList<StringBuilder> builderList = new ArrayList<StringBuilder>();
    					for (int k = 0; k < nCount; k++) {
    						if (k % MAX_DEPTH == 0) {
    							builderId = new StringBuilder();
    							builderList.add(builderId);
    						}
	    					objId = memberIds.get(k);
	    					if (objId != null) {
		    					item = objId.toString();
	    						builderId.append(item).append(',');
	    						mNoAddressMemberIdList.add(objId);
	    					}
						}

			    		Cursor cursor = null;
			    		for (StringBuilder l : builderList) {
			    			builderId = l;
			    			if (DEBUG) Log.d(TAG,"----------idList:" + builderId.toString());
							if (builderId.length() > 0) {
								builderId.deleteCharAt(builderId.length() - 1);
							}
				    		builderId.insert(0, "is_super_primary = 1 AND " + " " + ContactsContract.CommonDataKinds.Email.CONTACT_ID + " " + " IN ( ");
				    		builderId.append(" )  ");
				    		try {
				    			cursor = mResolver.query(CONTENT_EMAIL_URI, 
								    				new String[] { ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.CONTACT_ID },
								    				builderId.toString(),
								    		null, null);
				    			if (cursor != null) {
						    		if (cursor.moveToFirst()) {
						    			do {
						    			int id = cursor.getInt(1);
						    			item =  cursor.getString(0);
						    			builderEMail.append(item);
						    			builderEMail.append(';');					    		
						    			Integer idItem = Integer.valueOf(id);
						    			if (mNoAddressMemberIdList.contains(idItem)) {
						    				mNoAddressMemberIdList.remove(mNoAddressMemberIdList.indexOf(idItem));
						    			}
						    			} while (cursor.moveToNext());
						    		}
				    			}
				    		} finally {
				    			if (cursor != null)
				    				cursor.close();
				    		}
			    		}
	    		}
								
					if (builderEMail.length() == 0) {
						list = null;
					} else {
						if (builderEMail.charAt(builderEMail.length() - 1) == ';') {
							builderEMail.deleteCharAt(builderEMail.length() - 1);
						}
					if (DEBUG) Log.d(TAG,"----------mailList:" + builderEMail.toString());
						list = builderEMail.toString();
				    }
	    	} 

	    	return list;
	}
    

	/**
	 * Shows the hint screen with the address-less member ids; its result arrives in
	 * onActivityResult under ACTIVITY_HINT_LAUNCH.
	 */
	private void launchHintActivity(String launchKey, ArrayList<Integer> list)
	{
		Intent intent = new Intent();
		intent.setClass(mAppContext, SendGroupMessageHint.class);
		intent.putExtra("caller", launchKey);
		intent.putExtra("namelist", list);
		startActivityForResult(intent, ACTIVITY_HINT_LAUNCH);
	}
	/**
	 * Opens the messaging app's compose screen with every number in the "address" extra; an empty
	 * list toasts instead and a null list does nothing.
	 */
	private void sendMessage() {
		if (mAddressList != null) {
			final String number = mAddressList;
			if (number != null && !number.equals("")) {
				if (DEBUG)Log.i(TAG,"onListItemClick, sendGroupMsg - number list: "+ number);

				Intent intent = new Intent();
				intent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
				intent.putExtra("address", number);
				startActivity(intent);

			} else {
				if (DEBUG)Log.i(TAG,"onListItemClick, sendGroupMsg - empty number list");
				Toast.makeText(GroupDetailView.this, R.string.cannotSendGroupTxtMsgs, Toast.LENGTH_SHORT).show();
			}
		}
	}
		
	/**
	 * Opens a mail composer through ACTION_SENDTO with a mailto URI holding the semicolon-joined
	 * addresses, plus an empty extras bundle; a null list does nothing and an empty one toasts.
	 */
	private void sendMail() {
	    if (mAddressList != null) {
			final String emailAddress = mAddressList;
			if (emailAddress != null && !emailAddress.equals("")) {
				if (DEBUG)Log.i(TAG,"onListItemClick, sendGroupEmail - email list: "+ emailAddress);
	
				final Bundle extras = new Bundle();
	
				final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+ emailAddress)).putExtras(extras);
				startActivity(intent);
			} else {
				if (DEBUG)Log.i(TAG,"onListItemClick, sendGroupEmail - empty number list");
				Toast.makeText(GroupDetailView.this, R.string.connotSendGroupEmails, Toast.LENGTH_SHORT).show();
			}
	    }
	}
	
	

}
