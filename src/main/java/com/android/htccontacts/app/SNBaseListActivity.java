/*
 * Shows a list screen built from social-network sections and tracks whether an account of either
 * of two social-network types is syncing. onCreate builds a SimpleIndexableListAdapter wrapped in
 * an IndexListAdapter. Subclasses then add sections through addListAdapter, which wraps each
 * section adapter first in a RosieSNBaseListAdapter and then in a
 * RosieLinearExpandableListAdapter. onResume reloads the logged-in accounts and registers a sync
 * status observer, which onPause removes. Observer and account-update callbacks both run
 * checkSyncStatus, which posts start or end messages to mHandler; mHandler then calls the
 * onSNSyncStart and onSNSyncEnd hooks. onDestroy closes and drops all adapters.
 */
package com.android.htccontacts.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncInfo;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.model.Sources;
import com.android.htccontacts.widget.ISNBaseListAdapter;
import com.android.htccontacts.widget.IndexListAdapter;
import com.android.htccontacts.widget.LinearExpandableListAdapter;
import com.android.htccontacts.widget.RosieLinearExpandableListAdapter;
import com.android.htccontacts.widget.RosieSNBaseListAdapter;
import com.android.htccontacts.widget.SNBaseListAdapter;
import com.android.htccontacts.widget.SimpleIndexableListAdapter;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class SNBaseListActivity extends BaseListActivity implements OnAccountsUpdateListener {
	
	/**
	 * Section adapter base that keeps a row cap, mMaxShowingEntries (5 by default), and supplies a
	 * "see more" hint row whose click lifts the cap. The click hooks and onLinkFriendEntryClick do
	 * nothing by default, and getSearchName returns an empty list.
	 */
	public abstract class SNAdapter extends BaseAdapter implements ISNBaseListAdapter {

		protected Context mContext;	
		protected int mMaxShowingEntries = 5;
		
		public SNAdapter(Context context){
			super();
			mContext = context;
		}
		
		public abstract int getCount();
		public abstract View getEmptyView(View convertView, ViewGroup parent);
		public abstract View getLoginView(View convertView, ViewGroup parent);
		public abstract View getView(int position, View convertView, ViewGroup parent);
		public abstract boolean isLinked();
		public abstract boolean isClientLogin();
		public abstract void	launchLinkFriend(); 
		
		public void setMaxShowingEntries(int entries) {
			mMaxShowingEntries = entries;
		}
		
		public int getMaxShowingEntries() {
			return mMaxShowingEntries;
		}
		
		public boolean isHintViewAvailable() {
			return true;
		}
		
		/**
		 * Reuses convertView when one is given; otherwise it inflates the "more" row and tags it
		 * with the string HintView. The text is set on every call, reused views included, and
		 * takes its drawable state from the parent row so it follows the row's pressed look.
		 */
		public View getHintView(View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.htc_sn_list_item_more, parent, false);
		    	convertView.setTag(new String("HintView"));
			}
			TextView text = (TextView) convertView.findViewById(R.id.Name);
			if (text != null) {
				text.setText(R.string.htc_SNSeeMoreUpdate);
				text.setDuplicateParentStateEnabled(true);
			}
			return convertView;
		}
		
		public void onHintViewClick(View v) {
			// A cap of Integer.MAX_VALUE can never be reached by a count, so after one hint click
			// every entry can show.
			mMaxShowingEntries = Integer.MAX_VALUE;
		}	
		
		public void onLoginViewClick(View v) {
			
		}
		
		public void onEmptyViewClick(View v) {
			
		}
		
		/**
		 * A new list is returned on each call, so a caller may fill it without affecting other
		 * callers.
		 */
		public List<String> getSearchName(){
			return new ArrayList<String>();
		}
		
		public void onLinkFriendEntryClick(HashMap <String, String> entry) {
			
		}
	}
	
	private static final String TAG = "People.SNBaseListActivity";
	
	/**
	 * Holds one entry per addListAdapter(ISNBaseListAdapter, ...) call, so updateMatchFriendList
	 * and removeAllAdapters can reach each wrapped section; mListGrowAdapter holds the matching
	 * outer wrapper at the same index.
	 */
	protected ArrayList <SNBaseListAdapter> mListSNBaseAdapter = new ArrayList <SNBaseListAdapter>();
	protected ArrayList <LinearExpandableListAdapter> mListGrowAdapter = new ArrayList <LinearExpandableListAdapter>();
	protected IndexListAdapter mIndexApdater;
	protected SimpleIndexableListAdapter mListAdapter;
	protected HtcListView mListView;
	protected LayoutInflater mInflater;
	protected HtcAlertDialog mConfirmDialog;
	/**
	 * Created once in onCreate and registered again on every onResume; it refers to the activity
	 * only through a weak reference.
	 */
	private 	   SyncStatusObserver mSyncStatusObserver;
	
	abstract public void setContentView();
	
	/**
	 * The weak reference means the observer alone does not keep the activity reachable; a callback
	 * that arrives after the activity is collected or finishing is ignored.
	 */
	private static class ContactSyncStatusObserver implements SyncStatusObserver {
		WeakReference<SNBaseListActivity> activityRef;
		
		public ContactSyncStatusObserver(SNBaseListActivity activity){
			activityRef = new WeakReference<SNBaseListActivity>(activity);
		}
		
		/**
		 * checkSyncStatus only posts messages, so the onSNSync hooks run on mHandler's thread,
		 * whatever thread delivers this callback.
		 */
		public void onStatusChanged(int which) {
			final SNBaseListActivity activity = activityRef.get();
			if(activity != null && !activity.isFinishing()){
				activity.checkSyncStatus();
			}
		}
	}
	
	private ArrayList<Account> mLoginAccount = new ArrayList<Account>();
	private Account mFacebookAccount = null;
	private Account mFlickrAccount   = null;
	
	private final static int MSG_SYNC_START = 1000;
	private final static int MSG_SYNC_END   = 1001;
	private final static int MSG_SYNC_CHECK = 1002;
	/**
	 * Token returned by addStatusChangeListener; onPause passes it back to unregister the
	 * observer.
	 */
	private Object mSyncHandler = null;
	/**
	 * Turns posted sync messages into calls to the overridable hooks, on the thread that created
	 * the activity.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case MSG_SYNC_START:
					onSNSyncStart();
					break;
				case MSG_SYNC_END:
					onSNSyncEnd();
					break;
				default:break;
			}
		}
	};
	
	private boolean isFacebookSyncing = false;
	private boolean isFlickrSyncing   = false;
	protected void onSNSyncStart(){}
	protected void onSNSyncEnd(){}

	private void checkSyncStatus(){
		Log.d(TAG, "checkSyncStatus");
		// getCurrentSync returns one SyncInfo, or null when no sync runs, and the null case posts
		// an end message. Example: while the facebook account syncs, its flag becomes true, the
		// flickr flag becomes false if that account exists, and MSG_SYNC_START is posted.
		SyncInfo syncValue = ContentResolver.getCurrentSync();
		if(syncValue == null){
			mHandler.sendEmptyMessage(MSG_SYNC_END);
		}else{
			// A null account leaves its flag untouched; onResume clears both the accounts and the
			// flags.
			if(mFacebookAccount != null){
				if(syncValue.account.equals(mFacebookAccount)){
					isFacebookSyncing = true;
					Log.d(TAG, "Facebook sync is active!");
				}else{
					isFacebookSyncing = false;
				}
			}
			if(mFlickrAccount != null){
				if(syncValue.account.equals(mFlickrAccount)){
					isFlickrSyncing = true;
					Log.d(TAG, "Flickr sync is active!");
				}else{
					isFlickrSyncing = false;
				}
			}
			// A message is posted on every check, even when nothing changed, so the hooks can be
			// called several times in a row with the same state.
			if(isFacebookSyncing || isFlickrSyncing){
				mHandler.sendEmptyMessage(MSG_SYNC_START);
			}else{
				mHandler.sendEmptyMessage(MSG_SYNC_END);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		// Accounts are reloaded on each resume, so isLogin and checkSyncStatus see accounts added
		// or removed while paused. If several accounts share a type, the last one in the list is
		// kept.
		mLoginAccount = Sources.getInstance(this).getAccounts(false);
		mFacebookAccount = null;
		mFlickrAccount   = null;		
		isFacebookSyncing = false;
		isFlickrSyncing   = false;
		for(Account account: mLoginAccount){
			if("com.htc.socialnetwork.facebook".equals(account.type)){
				mFacebookAccount = account;
			}else if("com.htc.socialnetwork.flickr".equals(account.type)){
				mFlickrAccount = account;
			}
		}
		// A mask of Integer.MAX_VALUE has every bit set, so the observer hears about every kind of
		// sync status change.
		mSyncHandler = ContentResolver.addStatusChangeListener(Integer.MAX_VALUE, mSyncStatusObserver);
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters only when onResume has registered and stored a token.
        if(mSyncHandler != null){
        	ContentResolver.removeStatusChangeListener(mSyncHandler);
        }
    }

	/**
	 * Maps the short names facebook and flickr to account types and reports whether a matching
	 * account was loaded at the last onResume. A null, empty or other name returns false, and so
	 * does any name before the first onResume, because mLoginAccount starts empty.
	 */
	public boolean isLogin(String type) {
		if (TextUtils.isEmpty(type))
			return false;
		
		String account_type = null;
		if ("facebook".equals(type))
			account_type = "com.htc.socialnetwork.facebook";
		else if ("flickr".equals(type))
			account_type = "com.htc.socialnetwork.flickr";

		if (!TextUtils.isEmpty(account_type)) {
			for (Account account : mLoginAccount) {
				if (account_type.equals(account.type)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds the two-level wrapper chain for one section and adds the outer wrapper under
	 * labelRes. Call only after onCreate has created mListAdapter and before removeAllAdapters
	 * sets the lists to null.
	 */
	public void addListAdapter(ISNBaseListAdapter adapter, int labelRes, String serviceType, String separaterType){
		SNBaseListAdapter baseAdapter = new RosieSNBaseListAdapter(mAppContext, adapter, serviceType, separaterType);
		mListSNBaseAdapter.add(baseAdapter);
		LinearExpandableListAdapter growAdapter = new RosieLinearExpandableListAdapter(baseAdapter, separaterType);
		mListGrowAdapter.add(growAdapter);
		mListAdapter.add(growAdapter, labelRes);
	}
	
	/**
	 * Plain adapters go straight into the indexable adapter without wrappers, so
	 * updateMatchFriendList and the close loops in removeAllAdapters never touch them.
	 */
	public void addListAdapter(BaseAdapter adapter, int labelRes){
		mListAdapter.add(adapter, labelRes);
	}
	public void addListHeaderView(SimpleIndexableListAdapter.HeaderView headerView){
		mListAdapter.addListHeaderView(headerView);
	}
	
	public void setListHeaderVisibility(int headerViewIndex, boolean isVisibility){
		// Any exception from the indexable adapter, including one from a null mListAdapter, is
		// logged and swallowed.
		try{
			mListAdapter.setListHeaderVisibility(headerViewIndex, isVisibility);
		}catch(Exception e) {
			Log.w(TAG,"setListHeaderVisibility catch null pointer exception", e);
		}
	}

	public void setIndexStatus(int position, int stringID) {
		if(this.mListAdapter != null) {
			this.mListAdapter.setStatus(position, stringID);
		}
	}
	public ISNBaseListAdapter removeListAdapter(int position){
		throw new UnsupportedOperationException("removing a single adapter is not yet supported");
	}
	
	/**
	 * Closes all inner section wrappers, then all outer ones, then clears the index and indexable
	 * adapters. It sets each field to null, so a second call does nothing. onDestroy calls it.
	 */
	public void removeAllAdapters(){
		if(mListSNBaseAdapter != null){
			for(int i=0; i<mListSNBaseAdapter.size();i++){
				SNBaseListAdapter adp = mListSNBaseAdapter.get(i);
				if(adp!=null) adp.close();
			}
			mListSNBaseAdapter = null;
		}
		if(mListGrowAdapter != null){
			for(int i=0; i<mListGrowAdapter.size();i++){
				LinearExpandableListAdapter adp = mListGrowAdapter.get(i);
				if(adp!=null) adp.close();
			}
			mListGrowAdapter = null;
		}	
		if(mIndexApdater != null) {
			mIndexApdater.clear();
			mIndexApdater = null;
		}		

		if(mListAdapter != null){
			mListAdapter.clear();
			mListAdapter = null;
		}

	}
	
	public int getListAdapterLabelRes(int position){
		return mListAdapter.getLabelRes(position);
	}
	
	// Match Friend Services
	public void updateMatchFriendList(){
		// Asks each wrapped section to rerun its friend matching; call only between onCreate and
		// removeAllAdapters, while mListSNBaseAdapter is not null.
		for(SNBaseListAdapter adp: mListSNBaseAdapter){
			adp.searchMatchFriend();
		}
	}
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // The subclass layout is set before getListView and getLayoutInflater are called.
        setContentView();
        mListView = getListView();           
        mInflater = getLayoutInflater();
        mListAdapter = new SimpleIndexableListAdapter(mAppContext);
        mIndexApdater = new IndexListAdapter(mAppContext, mListAdapter);
        // The inherited mAdapter receives the index adapter, which wraps mListAdapter.
        mAdapter = mIndexApdater;
		final AccountManager accountManager = AccountManager.get(this);
		// With true, AccountManager also delivers the current accounts right away, so
		// checkSyncStatus runs once now and again on each account change.
		accountManager.addOnAccountsUpdatedListener(this, null, true);
		// The observer is registered later, in onResume.
		mSyncStatusObserver = new ContactSyncStatusObserver(this);
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		removeAllAdapters();
		final AccountManager accountManager = AccountManager.get(this);
		accountManager.removeOnAccountsUpdatedListener(this);
	}
	/**
	 * The passed array is not used; checkSyncStatus compares against the accounts cached at the
	 * last onResume.
	 */
	public void onAccountsUpdated(Account[] accounts) {
		checkSyncStatus();
	}
	
	protected void doSetupConnection() {
		Intent intent = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
		startActivity(intent);
	}
	
	/**
	 * Requests a sync for every account of the two social-network types, for all authorities
	 * because the authority is null. SYNC_EXTRAS_MANUAL marks each request as started by the user,
	 * so it runs even when automatic sync is off.
	 */
	protected void doUpdate() {			
		final ArrayList<Account> RequireSnAccount = Sources.getInstance(
				this).getAccounts(false);
		final Bundle extra = new Bundle();
		extra.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		for (Account account : RequireSnAccount) {
			if ("com.htc.socialnetwork.facebook".equals(account.type)
					|| "com.htc.socialnetwork.flickr".equals(account.type)) {
				ContentResolver.requestSync(account, null, extra);
				Log.i(TAG, "Schedule sync for '" + account.name + "' (Type: "
						+ account.type + ")");
			}
		}
	}
	
	/**
	 * Carries the confirm dialog's service type to onConfirmedUnlinkClick, which subclasses
	 * override; it ignores which button was pressed.
	 */
	protected class OnRemoveLinkClickListener implements DialogInterface.OnClickListener {
        public String mServiceType;
        
        public OnRemoveLinkClickListener(String serviceType){
        	super();
        	mServiceType = serviceType;
        }
        
        public void onClick(DialogInterface dialog, int which) {
        	onConfirmedUnlinkClick(mServiceType);
        }
    }	
	/**
	 * The yes button calls onConfirmedUnlinkClick(serviceType), and no only closes the dialog.
	 * Each call builds a new dialog and replaces mConfirmDialog.
	 */
	protected void confirmDelete(int titleRes, int subTitleRes, String serviceType){
		mConfirmDialog = new HtcAlertDialog.Builder(this)
		.setTitle(titleRes)
		.setMessage(subTitleRes)
		.setPositiveButton(R.string.yesButton, new OnRemoveLinkClickListener(serviceType))
		.setNegativeButton(R.string.noButton, null)
		.create();
		mConfirmDialog.show();	
	}
	protected void onConfirmedUnlinkClick(String serviceType){}
	
}
