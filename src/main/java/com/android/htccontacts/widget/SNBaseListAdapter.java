/*
 * Wraps an ISNBaseListAdapter and shows one of three row sets, chosen from its login and link
 * state: a single login row when the client is not logged in, match-friend suggestion rows plus a
 * closing link-other row when it is logged in but not linked, and otherwise the wrapped adapter's
 * rows, or one empty row when it has none. searchMatchFriend fills the suggestions by querying
 * users whose full name matches the wrapped adapter's name pattern and who are friends of the
 * active user, and it posts a refresh only when the result changes by _ID. Wrapped data changes
 * reach this adapter's observers through mObserver. View type ids for every row kind come lazily
 * from one shared counter. Clicks on the login and empty rows come back through onClick, which
 * tells them apart by identity, while suggestion and link-other rows carry their own listeners;
 * close releases everything and must be the last call.
 */
package com.android.htccontacts.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.htc.socialnetwork.User;
import com.htc.util.contacts.BuildUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 *  The concept of this class:
 *  1. Only handles 2 cases: adapter is/isn't attached to a valid client
 *  2. Wrapped adapter is required for providing the content
 */
public class SNBaseListAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, ILinearExpandableListAdapter,IWrapperAdapter {
    private static final boolean DEBUG = BuildUtils.isDebug();
    /**
     * Message code handled by mHandler to run notifyDataSetChanged on the handler's looper thread.
     */
    private static final int NOTIFY_CHANGE = 1;
    public static final String STATUS_NOT_LOGIN = "STATUS_NOT_LOGIN";
    public static final String STATUS_EMPTY = "STATUS_EMPTY";
    public static final String INTENT_RESULT_LINK_SN = "LINK_FRIEND";

    /**
     * One suggested friend: a map from the cursor's column names to the values read as strings,
     * and the click listener for its own row.
     */
    public class MatchFriendEntry extends HashMap<String, String> implements View.OnClickListener{

        public MatchFriendEntry() {
            super();
        }

        @Override
        public void onClick(View v) {
            // Hands this entry's column map to the wrapped adapter, so a row click identifies the
            // chosen friend.
            mAdapter.onLinkFriendEntryClick(this);
        }

        @Override
        public boolean equals(Object object) {
            // Equality depends only on the _ID column; an entry without an _ID is unequal to every
            // entry, itself included.
            boolean isEqual = false;

            if(object instanceof MatchFriendEntry){
                MatchFriendEntry another = (MatchFriendEntry)object;
                String thisID = this.get(android.provider.BaseColumns._ID);
                String anotherID = another.get(android.provider.BaseColumns._ID);
                if(thisID != null && anotherID != null){
                    isEqual = thisID.equals(anotherID);
                }
            }

            return isEqual;
        }
    }

    protected class LinkToOtherListener implements View.OnClickListener{
        public LinkToOtherListener() {
        }

        @Override
        public void onClick(View v) {
            // Click on the link-other row asks the wrapped adapter to start linking to another
            // friend.
            mAdapter.launchLinkFriend();
        }
    }

    /**
     * Maps the wrapped adapter's own view type numbers to ids from the shared counter, so they
     * cannot clash with the internal row types.
     */
    protected HashMap<Integer, Integer> mAdaptersViewTypeMap = new HashMap<Integer, Integer>();
    /**
     * Each internal row type stays -1 until getItemViewType first needs it.
     */
    protected int mLoginViewType = -1;
    protected int mEmptyViewType = -1;
    protected int mMatchFriendViewType = -1;
    protected int mLinkOtherViewType = -1;
    /**
     * Next view type id to hand out; it grows by one for each new wrapped or internal type.
     */
    protected int mInternalViewTypeCount = 0;

    protected ISNBaseListAdapter mAdapter;
    protected LayoutInflater mInflater;
    protected String mServiceType;
    private LinkToOtherListener mLinkToOtherListener;
    /**
     * Most recent views returned for the login and empty rows; onClick compares against them by
     * identity.
     */
    private View mLoginView;
    private View mEmptyView;
    private List<MatchFriendEntry> mMatchFriendList = new ArrayList<MatchFriendEntry>();
    /**
     * Relays the wrapped adapter's change and invalidation notices to this adapter's own
     * observers.
     */
    protected DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            SNBaseListAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            SNBaseListAdapter.this.notifyDataSetInvalidated();
        }
    };
    /**
     * A Handler built with no looper argument binds to the looper of the thread that creates the
     * adapter, so the change notice from searchMatchFriend runs there.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NOTIFY_CHANGE:
                    SNBaseListAdapter.this.notifyDataSetChanged();
                    break;
            }
        }
        
    };
    private Context mContext;
    
    public SNBaseListAdapter(Context context, ISNBaseListAdapter adapter, String serviceType) {
        super();

        mContext = context;
        mAdapter = adapter;
        // Registering here means wrapped changes are forwarded from construction on; close undoes
        // it.
        mAdapter.registerDataSetObserver(mObserver);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLinkToOtherListener = new LinkToOtherListener();
        mServiceType = serviceType;
    }

    public void close() {
        // After this every field used by the other methods is null, so no method may be called
        // afterwards.
        mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = null;
        mAdaptersViewTypeMap.clear();
        mAdaptersViewTypeMap = null;
        mLoginView = null;
        mEmptyView = null;
        mMatchFriendList.clear();
        mMatchFriendList = null;
        mInflater = null;
        mLinkToOtherListener = null;
    }
    
    public ISNBaseListAdapter getAdapter(){
        return mAdapter;
    }

    /** 
     * Look for the possible match friend.
     * A match friend belongs to the current active SN user and
     * has a full name matching the wrapped adapter's name pattern.
     */
    public void searchMatchFriend(){
        // Builds the replacement list first and swaps it in only if it differs, so observers are
        // not notified for an identical result.
        List<MatchFriendEntry> newFriendList = new ArrayList<MatchFriendEntry>();
        List<String> namePattern = mAdapter.getNamePattern();
        String namePatternQuery = "";
        
        for(String namePart : namePattern){
            // A '%' follows each part, so parts ["Ann", "Lee"] give "Ann%Lee%", which LIKE matches
            // to any full name that starts with Ann and later contains Lee.
            namePatternQuery += namePart + '%';
        }
        
        long activeUserRowId = mAdapter.getActiveUserRowId();
        if (DEBUG) Log.i("AutoMatch", "Looking for the name pattern (" + namePatternQuery + ") and friend of " + activeUserRowId);
        
        boolean isChanged = false;
        // With an empty pattern or no active user row id (0 or below) the query is skipped and the
        // new list stays empty, which clears any earlier suggestions.
        if((!TextUtils.isEmpty(namePatternQuery)) && activeUserRowId > 0){
            Cursor cursor = null;
            cursor = mContext.getContentResolver().query(User.CONTENT_URI, null, 
                        "full_name" + " LIKE ? AND " + 
                        "friend_of" + "=?", new String[]{namePatternQuery, "" + activeUserRowId}, null);
            
            if(cursor != null){
                MatchFriendEntry values;
                while(cursor.moveToNext()){
                    values = new MatchFriendEntry();
                    // Copies every column as a string keyed by its name, so getMatchFriendView can
                    // read full_name and equals can read _ID.
                    for(int colIdx = 0; colIdx < cursor.getColumnCount(); colIdx++){
                        values.put(cursor.getColumnName(colIdx), cursor.getString(colIdx));
                    }
                    
                    newFriendList.add(values);
                }
                
                cursor.close();
            }
        }
        
        isChanged = compareMatchFriendList(mMatchFriendList, newFriendList) != 0;
        if(isChanged){
            mMatchFriendList.clear();
            mMatchFriendList.addAll(newFriendList);

            // The refresh goes through mHandler rather than a direct call, so observers are
            // notified on the handler's thread.
            mHandler.sendEmptyMessage(NOTIFY_CHANGE);
        }
    }
    
    /**
     * Returns 0 when both lists have the same size and each pair matches by _ID, and 1 otherwise;
     * for example [_ID 3, _ID 5] against [_ID 3, _ID 7] returns 1 at index 1.
     */
    private int compareMatchFriendList(List<MatchFriendEntry> l1, List<MatchFriendEntry> l2){
        int retVal = 0;
        int length = l1.size();
        if (length == l2.size()) {
            for(int i = 0; i < length; i++){
                MatchFriendEntry v1 = l1.get(i);
                MatchFriendEntry v2 = l2.get(i);
                if(!v1.equals(v2)) {
                    retVal = 1;
                    break;
                }
            }
        } else {
            retVal = 1;
        }

        return retVal;
    }
    
    /*
     * IWrapperAdapter interface
     */
    @Override
    public int getWrappedAdapterCount() {
        int count = 0;

        // A nested wrapper answers for itself; otherwise the count follows the same three states
        // as getCount.
        if (mAdapter instanceof IWrapperAdapter) {
            count = ((IWrapperAdapter) mAdapter).getWrappedAdapterCount();
        } else {
            if (mAdapter.isClientLogin()) {
                if (mAdapter.isLinked()) {
                    // Unlike getCount this gives 0 rather than 1 when the linked adapter has no
                    // items, so the placeholder empty row is not counted.
                    count = mAdapter.getCount() > 0 ? mAdapter.getCount() : 0;
                } else {
                    count = mMatchFriendList.size() + 1;
                }
            } else {
                count = 1;
            }
        }

        return count;
    }

    
    /*
     * BaseAdapter implementations
     */
    @Override
    public int getCount() {
        // In every state the result is at least 1: one login row, the suggestions plus one
        // link-other row, or the wrapped rows with one empty row as the floor.
        int count = 0;

        if (mAdapter.isClientLogin()) {
            if (mAdapter.isLinked()) {
                count = mAdapter.getCount() > 0 ? mAdapter.getCount() : 1;
            } else {
                // The extra row is the link-other row at index mMatchFriendList.size().
                count = mMatchFriendList.size() + 1;
            }
        } else {
            count = 1;
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for the login, empty and link-other rows, and a MatchFriendEntry for a
        // suggestion row.
        Object retVal = null;
        if (mAdapter.isClientLogin()) {
            if (mAdapter.isLinked()) {
                if (mAdapter.getCount() > 0) {
                    retVal = mAdapter.getItem(position);
                }
            } else {
                if(position < mMatchFriendList.size() && position >= 0){
                    retVal = mMatchFriendList.get(position);
                }
            }
        }

        return retVal;
    }

    @Override
    public long getItemId(int position) {
        // Every row not supplied by the wrapped adapter reports id 0.
        long retVal = 0L;

        if (mAdapter.isClientLogin()
                && mAdapter.isLinked()
                && mAdapter.getCount() > 0) {
            retVal = mAdapter.getItemId(position);
        }

        return retVal;
    }

    /**
     * View type ids are handed out lazily, in first-seen order, from a single counter shared by
     * wrapped types and the login, empty, match-friend and link-other rows. Each id is assigned once and then
     * reused. For example, if the login row is asked for first it gets 0, and the first wrapped
     * type seen afterwards gets 1. The ids stay valid only while the total number handed out stays
     * below getViewTypeCount().
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;

        if (mAdapter.isClientLogin()) {
            if (mAdapter.isLinked()) {
                if (mAdapter.getCount() > 0) {
                    // Ask the wrapped adapter for its own type, then translate it through the map.
                    int orgViewType = mAdapter.getItemViewType(position);
                    if (mAdaptersViewTypeMap.containsKey(orgViewType)) {
                        viewType = mAdaptersViewTypeMap.get(orgViewType);
                    } else {
                        viewType = mInternalViewTypeCount;
                        mInternalViewTypeCount++;

                        mAdaptersViewTypeMap.put(orgViewType, viewType);
                    }
                } else {
                    // Assigned once, on the first time an empty row is typed.
                    if (mEmptyViewType < 0) {
                        mEmptyViewType = mInternalViewTypeCount++;
                    }
                    viewType = mEmptyViewType;
                }
            } else {
                // Suggestion rows fill indexes 0 to size-1; the only index left in getCount's
                // range is the link-other row.
                if(position < mMatchFriendList.size() && position >= 0){
                    if(mMatchFriendViewType < 0){
                        mMatchFriendViewType = mInternalViewTypeCount++;
                    }
                    viewType = mMatchFriendViewType;
                } else {
                    if (mLinkOtherViewType < 0) {
                        mLinkOtherViewType = mInternalViewTypeCount++;
                    }
                    viewType = mLinkOtherViewType;
                }
            }
        } else {
            if (mLoginViewType < 0) {
                mLoginViewType = mInternalViewTypeCount;
                mInternalViewTypeCount++;
            }
            viewType = mLoginViewType;
        }

        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        if (mAdapter.isClientLogin()) {
            if (mAdapter.isLinked()) {
                if (mAdapter.getCount() > 0) {
                    try {
                        // The wrapped adapter builds its own row; the IllegalStateException path
                        // below swaps in the empty view instead.
                        view = mAdapter.getView(position, convertView, parent);
                    } catch (IllegalStateException e) {
                        // fall back to the empty view when the wrapped adapter cannot build the row
                        view = mAdapter.getEmptyView(convertView, parent);
                        
                        // Drop this adapter as listener on the previous empty view before
                        // replacing it, so only the current one is recognised by onClick.
                        if(mEmptyView != null) mEmptyView.setOnClickListener(null);
                        mEmptyView = view;
                        // Removing the background before attaching the click listener keeps the
                        // placeholder row without the row background.
                        view.setBackgroundDrawable(null);
                        view.setOnClickListener(SNBaseListAdapter.this);
                    }
                } else {
                    view = mAdapter.getEmptyView(convertView, parent);
                    
                    if(mEmptyView != null) mEmptyView.setOnClickListener(null);
                    mEmptyView = view;
                    view.setBackgroundDrawable(null);
                    view.setOnClickListener(SNBaseListAdapter.this);
                }
            } else {
                if(position < mMatchFriendList.size() && position >= 0){
                    view = getMatchFriendView(position, convertView, parent);
                    // Each suggestion row's listener is its own entry, so a click passes that
                    // friend's columns to the wrapped adapter.
                    view.setOnClickListener(mMatchFriendList.get(position));
                } else {
                    view = getMatchOtherView(convertView, parent);
                }
            }
        } else {
            // The wrapped adapter supplies the login row; this adapter takes its clicks and routes
            // them through onClick.
            view = mAdapter.getLoginView(convertView, parent);
            
            if(mLoginView != null) mLoginView.setOnClickListener(null);
            mLoginView = view;
            view.setOnClickListener(SNBaseListAdapter.this);           
        }

        return view;
    }
    
    /**
     * Builds the link-other row, reusing convertView when given; the text and icon follow
     * mServiceType, "facebook" and "flickr" each get their own, and any other non-empty type
     * leaves them as inflated or recycled.
     */
    protected View getMatchOtherView(View convertView, ViewGroup parent){
        View view = null;
        
        if(convertView != null){
            view = convertView;
        } else {
            view = mInflater.inflate(R.layout.htc_sn_list_item_friend,
                    parent,
                    false);
        }

        ImageView photoImageView = (ImageView) view.findViewById(R.id.Photo);
        TextView nameTextView = (TextView)view.findViewById(R.id.Name);
        TextView descriptionTextView = (TextView)view.findViewById(R.id.Description);
        // When the layout lacks one of these views, the error is logged and the row is returned
        // unfilled, with no click listener set here.
        if(photoImageView == null || nameTextView == null || descriptionTextView == null){
            Log.e("HtcSNBaseAdapter", "Cannot assign value to a null view");
        } else {
            if(!TextUtils.isEmpty(mServiceType)){
                if(mServiceType.equals("facebook")){ 
                    nameTextView.setText(R.string.htc_SNLinkFacebookFriendPorifle);
                    descriptionTextView.setText(mContext.getString(R.string.htc_SNLinkSNFriendPorifleHint));
                    photoImageView.setImageResource(com.htc.R.drawable.common_icon_default_facebook);
                } else if(mServiceType.equals("flickr")){ 
                    nameTextView.setText(R.string.htc_SNLinkFlickrFriendPorifle); 
                    descriptionTextView.setText(mContext.getString(R.string.htc_SNLinkSNFriendPorifleHint));
                    photoImageView.setImageResource(com.htc.R.drawable.common_icon_default_flickr);
                }
            } else {
                nameTextView.setText("");
                descriptionTextView.setText("");
                photoImageView.setImageResource(com.htc.R.drawable.common_icon_default_avatar);
            }
            
            view.setOnClickListener(mLinkToOtherListener);
        }
        
        return view;
    }
    
    /**
     * Builds one suggestion row that reads full_name from the entry at position; getView attaches
     * the entry as its click listener.
     */
    protected View getMatchFriendView(int position, View convertView, ViewGroup parent){
        View view = null;
        
        if(convertView != null){
            view = convertView;
        } else {
            view = mInflater.inflate(R.layout.htc_sn_list_item_friend,
                    parent,
                    false);
            
            // The time field is hidden only when a row is freshly inflated; a recycled convertView
            // keeps its time view as it is.
            TextView timeTextView = (TextView)view.findViewById(R.id.Time);
            timeTextView.setVisibility(View.GONE);
        }

        ImageView photoImageView = (ImageView) view.findViewById(R.id.Photo);
        TextView nameTextView = (TextView)view.findViewById(R.id.Name);
        TextView descriptionTextView = (TextView)view.findViewById(R.id.Description);
        if(photoImageView == null || nameTextView == null || descriptionTextView == null){
            Log.e("HtcSNBaseAdapter", "Cannot assign value to a null view");
        } else {
            MatchFriendEntry friend = mMatchFriendList.get(position);
            if(!TextUtils.isEmpty(mServiceType)){
                if(mServiceType.equals("facebook")){ 
                    nameTextView.setText(R.string.htc_SNLinkFacebookFriendPorifle);
                    // The description is the suggested-friend text, a space, and the match's
                    // full_name.
                    descriptionTextView.setText(mContext.getString(R.string.htc_SNLinkFriendSuggested)
                            + " " + friend.get("full_name"));
                    photoImageView.setImageResource(com.htc.R.drawable.common_icon_default_facebook);
                } else if(mServiceType.equals("flickr")){ 
                    nameTextView.setText(R.string.htc_SNLinkFlickrFriendPorifle);
                    descriptionTextView.setText(mContext.getString(R.string.htc_SNLinkFriendSuggested)
                            + " " + friend.get("full_name"));
                    photoImageView.setImageResource(com.htc.R.drawable.common_icon_default_flickr);
                }
            } else {
                nameTextView.setText("");
                descriptionTextView.setText("");
                photoImageView.setImageResource(com.htc.R.drawable.common_icon_default_avatar);
            }
        }
        
        return view;
    }

    /**
     * Reserves the wrapped adapter's own types plus four internal ones. With a wrapped count of
     * 2, for example, ids 0 to 5 are allowed. That matches the most ids getItemViewType can hand
     * out, as long as the wrapped adapter reports no more distinct types than its count.
     */
    @Override
    public int getViewTypeCount() {
        // The wrapped adapter's types plus the four internal kinds.
        int retVal = mAdapter.getViewTypeCount();

        retVal += 2;// for: a. login view, and b. empty view

        retVal += 2;// for: match friend view and link other view

        return retVal;
    }

    @Override
    public boolean isEmpty() {
        // Always false, since getCount never falls below 1: a state row always stands in for an
        // empty list.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Login and suggestion states keep the default true, and the empty row alone is reported
        // as disabled.
        boolean retVal = true;
        if (mAdapter.isClientLogin()) {
            if (mAdapter.isLinked()) {
                if (mAdapter.getCount() > 0) {
                    retVal = mAdapter.areAllItemsEnabled();
                } else {
                    retVal = false;// empty view
                }
            }
        }

        return retVal;
    }
    
    @Override
    public boolean isEnabled(int position) {
        // A wrapped row defers to the wrapped adapter, the empty row is disabled, and all other
        // rows are enabled.
        boolean retVal = true;

        if (mAdapter.isClientLogin()) {
            if (mAdapter.isLinked()) {
                if (mAdapter.getCount() > 0) {
                    retVal = mAdapter.isEnabled(position);
                } else {
                    retVal = false;// empty view
                }
            }
        }

        return retVal;
    }
    
    /*
     * ILinearExpandableListAdapter interface
     */
    @Override
    public int getMaxShowingEntries() {
        // Toggle behaviour comes from the wrapped adapter unchanged.
        return mAdapter.getMaxShowingEntries();
    }

    @Override
    public boolean isToggleViewAvailable() {
        return mAdapter.isToggleViewAvailable();
    }

    @Override
    public View getToggleView(View convertView, ViewGroup parent) {
        return mAdapter.getToggleView(convertView, parent);
    }

    @Override
    public void onToggleViewClick(View v) {
        mAdapter.onToggleViewClick(v);
    }

    @Override
    public boolean onToggleViewLongClick(View v) {
        // Returning false leaves long presses and touches on the toggle view unconsumed.
        return false;
    }

    @Override
    public boolean onToggleViewTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Direct forwarders; unlike onClick they do not call notifyDataSetChanged.
     */
    public void onLoginViewClick(View v) {
        mAdapter.onLoginViewClick(v);
    }

    public void onEmptyViewClick(View v) {
        mAdapter.onEmptyViewClick(v);
    }
    
    /*
     * OnClickListener
     */
    @Override
    public void onClick(View v) {
        // The view is matched by identity against the last login and empty views built in getView.
        if (mLoginView == v) {
            mAdapter.onLoginViewClick(v);
        } else if (mEmptyView == v) {
            mAdapter.onEmptyViewClick(v);
        }
        // Runs after any click, so getCount and getView re-read the wrapped adapter's login and
        // link state.
        notifyDataSetChanged();
    }
    
    
    /*
     * OnLongClickListener
     */
    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves long presses unconsumed, so other handlers still receive them.
        return false;
    }


    
    /*
     * OnTouchListener
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch event unconsumed for the view's normal handling.
        return false;
    }
}
