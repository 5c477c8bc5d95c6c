/*
 * Shows the phone's contact groups as a list with each group's member count and an indicator
 * badge, and opens, adds, edits and deletes groups. onResume calls startQuery, which loads the
 * group names asynchronously through QueryHandler. onQueryComplete rebuilds mTitleCacheList, hands
 * the cursor to GroupListItemAdapter and, on the first load, schedules member-count queries on a
 * background HandlerThread (QueryCountHandler). Each count result is written into mMemberCountMap
 * on the UI thread, and mGroupListHandler then refreshes one row or the whole list. Indicator
 * processing is paused while the list scrolls or reloads, and restarted through delayed
 * START_INDICATOR_MSG messages and idle handlers.
 */
package com.android.htccontacts;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;
import android.provider.HtcContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.group.GroupDetailTabActivity;
import com.android.htccontacts.group.GroupEditActivity;
import com.android.htccontacts.group.GroupRemoveActivity;
import com.android.htccontacts.indicator.GroupIndicatorRequest;
import com.android.htccontacts.indicator.IndicatorProcessor;
import com.android.htccontacts.indicator.IndicatorRequest;
import com.android.htccontacts.indicator.IndicatorResult;
import com.android.htccontacts.indicator.IndicatorResultListener;
import com.android.htccontacts.indicator.IndicatorStackProcessor;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.widget.TabObserver;
import com.htc.provider.ContactsContract;
import com.htc.util.contacts.ContactsUtility;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.InsertNewListAdapter;
import com.htc.widget.InsertNewListAdapterInterface;
import com.htc.widget.Title1;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * The activity is the list screen and also a tab observer; when hosted in ContactsTabActivity it
 * pauses indicator work when the group tab is pressed or reselected.
 */
public class BrowseGroupsActivity extends BaseListActivity implements TabObserver {



	/**
	 * This flag is static and not final; it gates the verbose logging in the activity and in its
	 * static nested handlers.
	 */
	private static boolean PERFORCE_TUNNING_DEBUG = true;

	private static final String TAG = "BrowseGroupsActivity";

	/**
	 * These are AsyncQueryHandler tokens; TOKEN_QUERY_ALL_COUNTS, TOKEN_QUERY_ITEM_COUNT and
	 * INIT_IDLE_CALLBACK also serve as message codes on QueryCountHandler, and
	 * FORCE_UPDATE_INDICATOR as a code on mGroupListHandler.
	 */
	private static final int QUERY_TOKEN = 1000;
	private static final int DELETE_TOKEN = 1001;
	private static final int QUERY_NAME_TOKEN = 1002;
	protected static final int TOKEN_QUERY_ALL_COUNTS = 1003;
	protected static final int TOKEN_QUERY_ITEM_COUNT = 1004;
	protected static final int TOKEN_QUERY_ALL_ITEM_COUNTS = 1005;
	protected static final int INIT_IDLE_CALLBACK = 1007;
	protected static final int FORCE_UPDATE_INDICATOR = 1008;
	/**
	 * This caps the paused-request queue in QueryCountHandler at 6 entries. It is also the number
	 * of bindView calls that may pass before a group not yet counted triggers an on-demand count
	 * query: itemCount 1 to 6 schedule nothing, 7 and later do.
	 */
	private static final int FIRST_ITEM_UPDATE_NUMBER = 6;

	protected static final int DIALOG_PROGRESS = 10;

	/**
	 * Only add, delete and sync are put into the options menu; MENU_HOME and MENU_OPEN_GROUP are
	 * handled in onOptionsItemSelected as well.
	 */
	private static final int MENU_HOME = Menu.FIRST;
	private static final int MENU_ADD_GROUP = Menu.FIRST + 1;
	private static final int MENU_DELETE_GROUP = Menu.FIRST + 2; 
	private static final int MENU_OPEN_GROUP = Menu.FIRST + 3;
	private static final int MENU_SYNC_GROUP = Menu.FIRST + 4;

	/**
	 * These share values with the options menu ids, but they are only read in
	 * onContextItemSelected, so the two sets never meet.
	 */
	private static final int CONTEXT_MENU_EDIT_GROUP = Menu.FIRST;
	private static final int CONTEXT_MENU_DELETE_GROUP = Menu.FIRST + 1;
	private static final int CONTEXT_MENU_SEND_GROUP_MSG = Menu.FIRST + 2;
	private static final int CONTEXT_MENU_SEND_GROUP_MAIL = Menu.FIRST + 3;

	/**
	 * True means the list must be queried again at the next onResume. onContentChanged sets it,
	 * and query completion clears it.
	 */
	public boolean mIsDirty = true;

	private QueryHandler mQueryHandler;
	/**
	 * Used here only to close cursors through closeCursor, in onDestroy and when a query result is
	 * discarded.
	 */
	private BackgroundWorkerHandler mWorkerHandler;

	protected GroupListItemAdapter mCursorAdapter;
	/**
	 * This is the cursor last delivered by the name query. The adapter, onPrepareOptionsMenu and
	 * onDestroy all read it.
	 */
	private Cursor mCursor;

	/**
	 * It wraps mCursorAdapter with an extra "add group" row at list position 0, so group rows sit
	 * one position later than their adapter index.
	 */
	protected InsertNewListAdapter mInsertListAdapter; 
	private HandlerThread mQueryCountThread;
	/**
	 * The thread and handler are recreated on each onResume and torn down on each onPause while
	 * mIsImmediatelyCloseQueryCountThread is true.
	 */
	private QueryCountHandler mQueryCountHandler;

	/**
	 * This is created only when isIndicatorEnabled() returns true, so every indicator call checks
	 * it for null first.
	 */
	private IndicatorProcessor mIndicator;

	private final boolean IsIndicatorObtainCount=false;

	protected static final int START_INDICATOR_MSG = 2000;
	protected static final int RE_START_QUERY_MSG = 2010;
	protected static final int START_INDICATOR_MSG_WHEN_UI_IDLE = 2020;
	protected static final int UPDATE_LIST_MSG = 2030;
	protected static final int UPDATE_LIST_ITEM_MSG = 2040;
	/**
	 * This Handler is bound to the thread that creates the activity. GroupListItemCache posts
	 * indicator results through it so that views are touched only on that thread.
	 */
	private Handler mHandler = new Handler();	 

	/**
	 * The adapter binds one group per row: its photo, its title with member count, and its
	 * indicator badge. As the list's scroll listener it also pauses indicator and count work while
	 * the list moves and resumes it when scrolling stops.
	 */
	protected class GroupListItemAdapter extends ResourceCursorAdapter implements InsertNewListAdapterInterface, HtcAbsListView.OnScrollListener {
		private LayoutInflater mInflater;
		/**
		 * These column indexes are resolved once, from the cursor given to the constructor.
		 * changeCursor does not refresh them, so later cursors must keep the same column layout.
		 */
		int mGroupNameIdx;
		int mGroupIDIdx;
		int mPhotoIndex;

		int mGroupMemberCountIdx;

		/**
		 * When false, bindView queues no indicator requests; pauseIndicator and scrolling set it
		 * to false, and startIndicator sets it back to true.
		 */
		protected boolean mDoAddIndicatorRequest = true;
		/**
		 * This holds the last known badge count for each group title. bindView shows it at once,
		 * before a fresh indicator result arrives.
		 */
		protected HashMap<String, Integer> mIndicatorMap = new HashMap<String, Integer>();
		public GroupListItemAdapter(Context context, int layout,
				Cursor c) {
			super(context, layout, c);
			mInflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// With a null cursor every index keeps its default of 0.
			if(c != null){

				try{
					// If _id or title is missing, the exception is logged and the indexes not yet
					// assigned stay at 0.
					mGroupIDIdx = c.getColumnIndexOrThrow("_id");
					mGroupNameIdx = c.getColumnIndexOrThrow("title");
					// summ_count and photo are optional: getColumnIndex yields -1 when absent,
					// which bindView checks for both.
					mGroupMemberCountIdx = c.getColumnIndex("summ_count");
					mPhotoIndex = c.getColumnIndex("photo");
				}catch(IllegalArgumentException e){
					Log.e(TAG,"openGroup - Database column not found: " + e.toString(),e);
				}

			}	
		}
		public void putIndicatorMap(String title, Integer counts){
			mIndicatorMap.put(title, counts);
		}
		/**
		 * These are scratch buffers used to read the names of neighbouring rows when deciding the
		 * round corners.
		 */
		private CharArrayBuffer mCharBuffer1 = new CharArrayBuffer(20);
		private CharArrayBuffer mCharBuffer2 = new CharArrayBuffer(20);



		/**
		 * Returns true for a null cursor, the first row, or a one-row cursor. Otherwise it steps
		 * back one row and returns false whenever a previous row exists. Either way it moves the
		 * cursor back to its starting row, because bindView reads the same cursor again in
		 * shouldDrawBottomRound. Example: with 3 rows at position 1, moveToPrevious succeeds, so
		 * the result is false.
		 */
		private boolean shouldDrawTopRound(Cursor c){

			boolean result = false;

			if(c == null){
				result = true;	// first round
			}else{
				int np = c.getPosition();
				if(np <= 0 ){
					result = true; 	// first round
				}else if(c.getCount() == 1){
					result = true;
				}else {
					c.copyStringToBuffer(mGroupNameIdx,mCharBuffer1);	// cache the group name

					if(c.moveToPrevious()){
						c.copyStringToBuffer(mGroupNameIdx,mCharBuffer2);			// get the group name of the previous index

						result = false;			// head of last group and tail of this group should be divided

						c.moveToNext();			// recovery current position

					}else{				// move to the first index
						c.moveToNext();			// recovery current position
						result = true;	// first round
					}
				}
			}

			return result;
		}

		/**
		 * Returns true for a null cursor or when position is at least count minus one, that is,
		 * the last row. Example: count 3, position 2 gives true, and position 1 gives false after
		 * stepping forward and back. The cursor is always restored to its starting row.
		 */
		private boolean shouldDrawBottomRound(Cursor c){
			boolean result = false;

			if(c == null){
				result = true;	// last round
			}else{
				int np = c.getPosition();
				int nc = c.getCount();
				if(np >= nc-1 ){
					result = true; // last round
				}else if(nc == 1){
					result = false;	// not last round
				}else {
					c.copyStringToBuffer(mGroupNameIdx,mCharBuffer1);	// cache the group name
					if(c.moveToNext()){
						c.copyStringToBuffer(mGroupNameIdx,mCharBuffer2);			// get the group name of the next index
						result = false;			// tail of this group and head of next group should be divided
						c.moveToPrevious();			// recovery current position	
					}else{
						c.moveToPrevious();			// recovery current position
						result = true;	// last round
					}
				}
			}
			return  result;
		}

		/**
		 * A separator is drawn under every row that does not get a bottom round corner, which
		 * means every row except the last.
		 */
		public boolean showDrawableSeparatorDivider(int position) {
			return !shouldDrawBottomRound(position);
		}		

		/**
		 * CursorAdapter.getItem moves the adapter's cursor to the position and returns it, so the
		 * check looks at that row.
		 */
		public boolean shouldDrawBottomRound(int position) {
			return shouldDrawBottomRound((Cursor)getItem(position));
		}	

		public boolean shouldDrawTopRound(int position) {
			return shouldDrawTopRound((Cursor)getItem(position));
		}		

		/**
		 * This counts every bindView call over the adapter's life and is never reset. It feeds the
		 * FIRST_ITEM_UPDATE_NUMBER check.
		 */
		private int itemCount = 0;
		/**
		 * Stores the count and marks the title as counted. mValidCacheList is a list, so repeated
		 * calls for one title add duplicate entries.
		 */
		public void putMemberCountMap(String title , Integer counts){
			mMemberCountMap.put(title, counts);
			mValidCacheList.add(title);
		}
		/**
		 * Returns an empty string for a null or closed cursor, so callers never get null from that
		 * case.
		 */
		public String getGroupName(final Cursor cursor){
			String groupName;
			if (cursor != null && !cursor.isClosed()) {
				groupName= cursor.getString(mGroupNameIdx);
			} else {
				groupName = "";
			}
			return groupName;
		}
		/**
		 * The holder is stored as the view's tag so that bindView, the scroll listener and the
		 * context menu can reach the row's views. The title is forced to the height of a
		 * single-line list item and the second text line is hidden, so each row shows one line.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = super.newView(context, cursor, parent);
			GroupListItemCache cache = new GroupListItemCache(BrowseGroupsActivity.this);
			cache.mPhotoView = (ImageView) v.findViewById(com.htc.R.id.photo);
			cache.mGroupNameView = (TextView) v.findViewById(com.htc.R.id.txt_1x1);
			cache.indicatorView = (TextView) v.findViewById(com.htc.R.id.ball);
			v.setTag(cache);
			cache.mTopRound = v.findViewById(com.htc.R.id.htc_list_item_top_round);
			cache.mBottomRound = v.findViewById(com.htc.R.id.htc_list_item_bottom_round);

			View subTitleView = v.findViewById(com.htc.R.id.txt_2x1);

			if(null != cache.mGroupNameView)
			{
				ViewGroup.LayoutParams lps = cache.mGroupNameView.getLayoutParams();
				lps.height = (int) cache.mGroupNameView.getResources().getDimension(com.htc.R.dimen.htc_list_item_height);
			}
			if(null != subTitleView)
			{
				subTitleView.setVisibility(View.GONE);
			}

			return v;
		}
		public void setDoAddIndicatorRequest(boolean doUpdate){
			mDoAddIndicatorRequest = doUpdate;
		}
		/**
		 * Binding order matters. First the badge comes from mIndicatorMap, then an indicator
		 * request is queued, then the photo is decoded, then the member count is resolved from the
		 * cursor or the cache (scheduling a background query if needed), then the title is set,
		 * and finally the round corners are chosen.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			GroupListItemCache cache = (GroupListItemCache) view.getTag();
			itemCount++;
			long id = cursor.getLong(mGroupIDIdx);
			String groupName = cursor.getString(mGroupNameIdx);
			Integer indicatorCount = mIndicatorMap.get(groupName);
			// A missing entry counts as 0, which hides the badge.
			if(indicatorCount == null){
				cache.setIndicatorCount(0);
			}else{
				cache.setIndicatorCount(indicatorCount);
			}
			// Each holder keeps one request object: the first bind creates it from the pool, and
			// later binds re-point it at the new group with changePersonId before queuing it
			// again.
			if(mDoAddIndicatorRequest){
				cache.groupName = groupName;
				Bundle bundle = new Bundle();
				bundle.putString("groupName", groupName);
				if(cache.indicatorRequest == null){
					IndicatorRequest request = mGroupIndicatorRequestPool.obtainGroupIndicator(mAppContext,cache, bundle, groupName);
					cache.indicatorRequest = (GroupIndicatorRequest)request;
				}else{
					cache.indicatorRequest.changePersonId(bundle, groupName);
				}
				addIndicatorRequest(cache.indicatorRequest);
			}



			// Holders are reused across rows, so the bitmap decoded for the previous row is
			// recycled before this row's photo is decoded.
			if(cache.bitmap != null){
				cache.bitmap.recycle();
			}
			Bitmap photo = null;

			// Set the photo, if found
			if (mPhotoIndex >= 0) {
				byte[] photoData = cursor.getBlob(mPhotoIndex);
				if (photoData != null && photoData.length>0) {
					photo = BitmapFactory.decodeByteArray(photoData, 0,
							photoData.length);
				}
			}
			cache.bitmap = photo;
			if(cache.bitmap != null){
				cache.mPhotoView.setImageBitmap(cache.bitmap);
			}else{
				cache.mPhotoView.setImageDrawable(mDefaultPhotoDrawable);
			}


			// A value of -1 means the cursor has no summ_count column, so the count must come from
			// mMemberCountMap or from a background query.
			int memberCount = mGroupMemberCountIdx >= 0 ? cursor.getInt(mGroupMemberCountIdx) : -1;
			if(memberCount >= 0){
				putMemberCountMap(groupName, memberCount);
			}
			cache.groupName = groupName;
			// This runs only when the cursor had no count. For a title already counted, it uses
			// the cached value, or it queries again if the map has lost the entry. For a title not
			// yet counted, with nothing cached, it queries only after the first 6 binds and shows
			// no count. With a cached value, for example one restored from saved state, it queries
			// to refresh the value and shows the cached one meanwhile.
			if(memberCount < 0){

				if(mValidCacheList.contains(groupName)){
					if(! mMemberCountMap.containsKey(groupName)){
						mQueryCountHandler.updateItem(groupName, cache);
						memberCount = -1;
					}else{
						Integer integer = mMemberCountMap.get(groupName);
						memberCount = (integer!=null?integer:-1);
					}
				}else {
					if (!mMemberCountMap.containsKey(groupName)) {
						if(itemCount > FIRST_ITEM_UPDATE_NUMBER){
							mQueryCountHandler.updateItem(groupName, cache);
						}
						memberCount = -1;
					} else {
						Integer integer = mMemberCountMap.get(groupName);
						mQueryCountHandler.updateItem(groupName, cache);
						if(integer != null || integer > 0){
							memberCount = integer;
						}
					}
				}
			}

			// This cached count is the fallback for the title when the cursor and the branches
			// above left memberCount at -1.
			Integer memberCountInt = mMemberCountMap.get(groupName);
			if(PERFORCE_TUNNING_DEBUG){
				Log.v(TAG,"mMemberCountMap:  ("+groupName+", "+memberCountInt+")");
			}

			// The stored title is passed through ContactsUtility.getDisplayGroupName before it is
			// shown.
			groupName = ContactsUtility.getDisplayGroupName(mAppContext, groupName);

			StringBuffer sb = new StringBuffer();
			// An empty display name leaves the view's text unchanged.
			if (!TextUtils.isEmpty(groupName)) { 
				sb.append(groupName);

				int counts = memberCount;
				if(memberCount < 0){
					if(memberCountInt != null){
						counts = memberCountInt;
					}
				}

				// A count is shown in brackets after the name: 4 members gives "name (4)", while
				// -1 leaves the name alone.
				if (counts >= 0) {
					sb.append(' ').append('(').append(counts).append(')');
				}
				cache.mGroupNameView.setText(sb.toString());
			}
			// This can be -1 when the count is still unknown.
			cache.memberCount = memberCount;

			boolean drawTopRound = shouldDrawTopRound(cursor);
			cache.mTopRound.setVisibility(drawTopRound ? View.VISIBLE : View.GONE);

			boolean drawBottomRound = shouldDrawBottomRound(cursor);
			cache.mBottomRound.setVisibility(drawBottomRound? View.VISIBLE : View.GONE);
		}

		/**
		 * The add-new row is inflated once and its label set once; a recycled convertView is
		 * returned as it is.
		 */
		@Override
		public View getInsertView(View convertView, ViewGroup parent){

			if (null == convertView) {
				convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_add_new, parent,false);
				TextView tx = (TextView)convertView.findViewById(com.htc.R.id.txt_1x1);
				tx.setText(R.string.htc_ListItemAddGroup);
			}

			return convertView;
		}

		public void onInsertViewClick(View view) {
			addGroup();
		}
		/**
		 * Long clicks and touches on the add-new row are consumed and do nothing.
		 */
		public boolean onInsertViewLongClick(View view) {
			return true;
		}
		public boolean onInsertViewTouch(View view, MotionEvent arg1) {
			return true;
		}
		/**
		 * CursorAdapter calls this when its cursor's content changes. In the foreground it
		 * schedules a debounced requery and clears the dirty flag. Otherwise the flag stays set,
		 * so the next onResume queries again.
		 */
		@Override
		protected void onContentChanged() {
			mIsDirty = true;
			Log.v(TAG, "onContentChanged");
			if(mIsForegroundActivity){
				if(mCursor != null && !mCursor.isClosed()){
					startQueryWithPreQueryDelayed();
					mIsDirty = false;
				}
			}
		}
		/**
		 * The handler is removed before it is added so it is never registered twice; it then runs
		 * once when this thread's queue next goes idle.
		 */
		public void updateIndicator(){
			Looper.myQueue().removeIdleHandler(mRestartIndicatorIdleHandler);
			Looper.myQueue().addIdleHandler(mRestartIndicatorIdleHandler);
		}
		public void removeCallback(){
			Looper.myQueue().removeIdleHandler(mRestartIndicatorIdleHandler);
		}
		/**
		 * Runs once (it returns false) when the UI thread is idle. It resumes paused count
		 * queries, schedules indicator processing after 1000 ms, and queues a fresh request for
		 * each visible row. Children are matched to positions as firstVisible plus child index.
		 * The add-new row's tag is not a GroupListItemCache, so that row is skipped.
		 */
		private MessageQueue.IdleHandler mRestartIndicatorIdleHandler = new MessageQueue.IdleHandler(){

			@Override
			public boolean queueIdle() {

				Log.i(TAG,"RestartIndicator triggered by IdleHandler");

				try {
					mQueryCountHandler.setEnableAndFlush();
					startIndicator();
					setDoAddIndicatorRequest(true);
					int firstV = mList.getFirstVisiblePosition();
					for (int i = 0; i < mList.getChildCount(); i++) {
						View next = mList.getChildAt(i);
						Object obj = mList.getItemAtPosition(firstV + i);
						Object tagObj = next.getTag();
						if (obj instanceof Cursor
								&& tagObj != null
								&& tagObj instanceof GroupListItemCache
								) {
							Cursor cursor = (Cursor)obj;
							GroupListItemCache gCache = (GroupListItemCache) tagObj;
							String groupName = getGroupName(cursor);
							gCache.groupName = groupName;
							Bundle bundle = new Bundle();
							bundle.putString("groupName",
									groupName);
							if (gCache.indicatorRequest == null) {
								GroupIndicatorRequest request = mGroupIndicatorRequestPool.obtainGroupIndicator(
										mAppContext, gCache, bundle,
										groupName);
								gCache.indicatorRequest = request;
							} else {
								gCache.indicatorRequest.changePersonId(bundle,
										groupName);
							}
							addIndicatorRequest(gCache.indicatorRequest);
						}
					}
				} catch (IndexOutOfBoundsException e) {
					Log.w(TAG,
							"Failed to start indicator requery, but it's ok since listview has became invalid.");
				}

				return false;
			}
		};

		@Override
		public void onScroll(HtcAbsListView listview,
				int firstTimeVisibleItem, int visiableItemCount,
				int totalCount) {


		}
		@Override
		public void onScrollStateChanged(HtcAbsListView listView,
				int scrollStateInt) {

			// 0 means the list has stopped scrolling
			if(scrollStateInt != 0){
				// While the list moves, indicator processing stops, no new requests are queued,
				// and per-row count messages are dropped.
				pauseIndicator();
				setDoAddIndicatorRequest(false);
				mQueryCountHandler.setPause();
			}else{
				// When scrolling stops, work resumes in the same way as in
				// mRestartIndicatorIdleHandler, for the rows now visible.
				try {
					mQueryCountHandler.setEnableAndFlush();
					startIndicator();
					setDoAddIndicatorRequest(true);
					int firstV = mList.getFirstVisiblePosition();
					for (int i = 0; i < mList.getChildCount(); i++) {
						View next = mList.getChildAt(i);
						Object obj = mList.getItemAtPosition(firstV + i);
						Object tagObj = next.getTag();
						if (obj instanceof Cursor
								&& tagObj != null
								&& tagObj instanceof GroupListItemCache
								) {
							Cursor cursor = (Cursor)obj;
							GroupListItemCache gCache = (GroupListItemCache) tagObj;
							String groupName = getGroupName(cursor);
							gCache.groupName = groupName;
							Bundle bundle = new Bundle();
							bundle.putString("groupName",
									groupName);
							if (gCache.indicatorRequest == null) {
								GroupIndicatorRequest request = mGroupIndicatorRequestPool.obtainGroupIndicator(
										mAppContext, gCache, bundle,
										groupName);
								gCache.indicatorRequest = request;
							} else {
								gCache.indicatorRequest.changePersonId(bundle,
										groupName);
							}
							addIndicatorRequest(gCache.indicatorRequest);
						}
					}
				} catch (IndexOutOfBoundsException e) {
					Log.w(TAG,
							"Failed to start indicator requery, but it's ok since listview has became invalid.");
				}
			}
		}

	}



	/**
	 * Runs member-count queries on the background thread, outside the UI thread. While isBreak is
	 * set, requests are saved in mPauseCacheQuery, at most 6 with the oldest dropped, and are
	 * replayed when the handler is enabled again. The activity is held weakly, so a queued message
	 * cannot keep it alive.
	 */
	private static class QueryCountHandler extends Handler{
		WeakReference<BrowseGroupsActivity> mActRef;
		/**
		 * This holds names with a count message already queued by updateTheFirstItemOneByOne, so
		 * that updateItem does not queue them twice. Access is synchronized because the UI thread
		 * and the count thread both touch it.
		 */
		HashSet<String> longUpdatingItemSet = new HashSet<String>();	//query that cost long time

		public QueryCountHandler(Looper looper, BrowseGroupsActivity act) {
			super(looper);
			mActRef = new WeakReference<BrowseGroupsActivity>(act);
		}
		private MessageQueue.IdleHandler idleHandler;
		/**
		 * Looper.myQueue() is the queue of whichever thread calls this method.
		 */
		public void removeIdler(){
			if(idleHandler!=null){
				Looper.myQueue().removeIdleHandler(idleHandler);
			}
		}
		LinkedList<CountUpdateNotification> mPauseCacheQuery = new LinkedList<CountUpdateNotification>();
		/**
		 * Each saved request goes back through updateItem while isBreak is false, so it becomes a
		 * delayed message. The loop stops early if the handler is paused again, and the list is
		 * cleared either way.
		 */
		public void flushPauseCacheQuery(){
			if(!isBreak){
				for(CountUpdateNotification cache : mPauseCacheQuery){
					if(isBreak){
						break;
					}
					WeakReference<GroupListItemCache> ref = cache.itemRef;
					GroupListItemCache item = ref!=null?ref.get():null;
					updateItem(cache.name ,item);
				}
				mPauseCacheQuery.clear();
			}
		}
		/**
		 * This is called from bindView on the UI thread and from flushPauseCacheQuery. When
		 * paused, the request is saved; when the name is already queued, it is skipped; otherwise
		 * a count message is sent 100 ms later. Example: while paused with 6 saved requests, a 7th
		 * drops the oldest one first.
		 */
		public void updateItem(String name ,GroupListItemCache cache){
			if(PERFORCE_TUNNING_DEBUG){
				Log.v(TAG,"updateItem: " +name+"   pause? "+isBreak);
			}
			if(isBreak){

				CountUpdateNotification notication = new CountUpdateNotification(cache);
				notication.name = name;
				// itemRef is set here even for a null holder, so the result of a replayed request
				// always takes the UPDATE_LIST_ITEM_MSG path.
				notication.itemRef = new WeakReference<BrowseGroupsActivity.GroupListItemCache>(cache);

				if(mPauseCacheQuery.size()>=FIRST_ITEM_UPDATE_NUMBER){
					mPauseCacheQuery.removeFirst();
				}
				mPauseCacheQuery.addLast(notication);

			}else if(isInUpdateCountQueue(name)){
				
				if(PERFORCE_TUNNING_DEBUG){
					Log.v(TAG,"isInUpdateCountQueue: " );
				}
			}else{
				CountUpdateNotification notication = new CountUpdateNotification(cache);
				notication.name = name;
				Message m = obtainMessage(TOKEN_QUERY_ITEM_COUNT);
				m.obj = notication;
				sendMessageDelayed(m,100);
			}
		}
		/**
		 * Clears any pause and any pending count work, then queues one count message per name,
		 * spaced 50 ms apart: names A, B and C run at 0, 50 and 100 ms. These notices carry no
		 * holder, so each result refreshes the whole list. The method works on its own copy of the
		 * list.
		 */
		public void updateTheFirstItemOneByOne(ArrayList<String> updateList , int interval){
			isBreak = false;
			mPauseCacheQuery.clear();
			removeMessages(TOKEN_QUERY_ITEM_COUNT);
			removeMessages(TOKEN_QUERY_ALL_COUNTS);
			
			int time_delay = 0;
			ArrayList<String> list = new ArrayList<String>();
			list.addAll(updateList);
			for(String groupName : list){
				Message msg = obtainMessage(TOKEN_QUERY_ITEM_COUNT);
				CountUpdateNotification notfication = new CountUpdateNotification();
				notfication.name = groupName;
				msg.obj = notfication;
				synchronized (longUpdatingItemSet) {
					longUpdatingItemSet.add(groupName);
				}
				sendMessageDelayed(msg, time_delay);
				time_delay+=50;
			}
		}
		public boolean isInUpdateCountQueue(String name){
		
			synchronized (longUpdatingItemSet) {
				return longUpdatingItemSet.contains(name);
			}
		}
		/**
		 * Every message is ignored once the activity is gone or finishing.
		 */
		@Override
		public void handleMessage(Message msg) {
			if(PERFORCE_TUNNING_DEBUG) Log.v(TAG,"QueryCountHandler handleMessage:   " + msg.what);
			BrowseGroupsActivity act = mActRef.get();
			if(act == null || act.isFinishing()){
				return;
			}
			switch (msg.what) {
			// Counts each name still present in mTitleCacheList and stops at the first name after
			// a pause. It then asks the UI thread for one full list refresh.
			case TOKEN_QUERY_ALL_COUNTS:
			{	
				if(PERFORCE_TUNNING_DEBUG) Log.v(TAG,"Go TOKEN_QUERY_ALL_COUNTS");
				ArrayList<String> list = (ArrayList<String>)msg.obj;
				int result = -1;
				for(String groupName :  list){
					if(isBreak){
						break;
					}
					if (act.mTitleCacheList.contains(groupName)) {
						result = act.fillupCountHashMap(groupName);
						synchronized (longUpdatingItemSet) {
							longUpdatingItemSet.remove(groupName);
						}
						if(PERFORCE_TUNNING_DEBUG) Log.v(TAG,"handleMessage:  (TOKEN_QUERY_ALL_COUNTS) result:  "+result);
					}
				}
				act.mGroupListHandler.sendEmptyMessage(UPDATE_LIST_MSG);
			}
			break;
			// The count query is blocking. fillupCountHashMap posts the cache write to
			// mGroupListHandler before this message is sent, so the UI thread stores the count
			// before it updates the row (or, for a notice with no holder, refreshes the list).
			case TOKEN_QUERY_ITEM_COUNT:
			{
				CountUpdateNotification notice =(CountUpdateNotification) msg.obj;
				int result = act.fillupCountHashMap(notice.name);
				synchronized (longUpdatingItemSet) {
					longUpdatingItemSet.remove(notice.name);
				}

				if(PERFORCE_TUNNING_DEBUG) Log.v(TAG,"handleMessage:  (TOKEN_QUERY_ITEM_COUNT) result:  "+notice.name+"  :  " +result);

				if(notice.itemRef!= null){
					Message fMsg = act.mGroupListHandler.obtainMessage(UPDATE_LIST_ITEM_MSG,notice);
					fMsg.sendToTarget();
				}else{
					Message fMsg = act.mGroupListHandler.obtainMessage(UPDATE_LIST_MSG);
					fMsg.sendToTarget();
				}

			}
			break;
			// This runs on the count thread, so Looper.myQueue() is that thread's queue.
			// StartIndicatorIdleHandler stays installed and fires each time the count thread runs
			// out of work, once per handler instance.
			case INIT_IDLE_CALLBACK:{

				if(!isSetIdleHandler){
					isSetIdleHandler = true;
					if(idleHandler != null){
						Looper.myQueue().removeIdleHandler(idleHandler);
					}
					idleHandler = new StartIndicatorIdleHandler(act);
					Looper.myQueue().addIdleHandler(idleHandler);
				}
			}
			break;
			default:
				break;
			}
		}

		boolean isAllUpdating;
		/**
		 * This is the pause flag. setPause and setEnableAndFlush change it under the handler's
		 * lock, and both threads read it.
		 */
		boolean isBreak;
		/**
		 * Only the first call after enabling has an effect: pending per-row count messages are
		 * removed and the saved requests are discarded.
		 */
		public synchronized void setPause(){
			if(PERFORCE_TUNNING_DEBUG) Log.v(TAG,"setEnableAndFlush  isBreak? " + isBreak);
			if(!isBreak){
				isBreak= true;
				removeMessages(TOKEN_QUERY_ITEM_COUNT);
				mPauseCacheQuery.clear();
			}
		}
		/**
		 * Unlike setEnableAndFlush, this leaves the saved requests in place.
		 */
		public void setEnable(){

			isBreak= false;
		}
		/**
		 * This replays the saved requests only when the handler was actually paused.
		 */
		public synchronized void setEnableAndFlush() {

			if(PERFORCE_TUNNING_DEBUG) Log.v(TAG,"setEnableAndFlush  isBreak? " + isBreak);
			if(isBreak){
				isBreak= false;
				flushPauseCacheQuery();
			}
		}
		boolean isSetIdleHandler;
	}
	/**
	 * This is registered on the UI queue each time START_INDICATOR_MSG_WHEN_UI_IDLE arrives, after
	 * first being removed, so at most one copy is pending.
	 */
	MessageQueue.IdleHandler mForceUpdateIdleHandler;

	/**
	 * Once the UI thread is idle, this schedules indicator processing and a FORCE_UPDATE_INDICATOR
	 * message, both after 200 ms; that message makes the adapter queue requests for the visible
	 * rows. It returns false, so it runs once per registration.
	 */
	private static class ForceUpdateIndicatorIdleHandler implements MessageQueue.IdleHandler{

		WeakReference<BrowseGroupsActivity> activityRef;

		public ForceUpdateIndicatorIdleHandler(BrowseGroupsActivity activity){
			activityRef = new WeakReference<BrowseGroupsActivity>(activity);
		}
		@Override
		public boolean queueIdle() {
			BrowseGroupsActivity activity = activityRef.get();
			if(activity!=null &&!activity.isFinishing()){
				if(PERFORCE_TUNNING_DEBUG){
					Log.v(TAG,"UI  IDLE!  begin to start indicator");
				}
				activity.startIndicator(200);
				activity.mGroupListHandler.sendEmptyMessageDelayed(activity.FORCE_UPDATE_INDICATOR, 200);
			}
			return false;
		}

	}
	/**
	 * Installed on the count thread's queue. Each time that thread goes idle it asks the UI thread
	 * to register mForceUpdateIdleHandler, so indicators restart after each burst of count
	 * queries. It returns true and stays installed, and checks only that the activity reference is
	 * still set.
	 */
	private static class StartIndicatorIdleHandler implements MessageQueue.IdleHandler{
		WeakReference<BrowseGroupsActivity> activityRef;
		public StartIndicatorIdleHandler(BrowseGroupsActivity activity){
			activityRef = new WeakReference<BrowseGroupsActivity>(activity);
		}

		@Override
		public boolean queueIdle() {
			BrowseGroupsActivity activity = activityRef.get();
			if(activity !=null){
				if(PERFORCE_TUNNING_DEBUG){
					Log.v(TAG,"Query Count Thread  IDLE!  begin to start indicator");
				}
				activity.mGroupListHandler.sendEmptyMessage(activity.START_INDICATOR_MSG_WHEN_UI_IDLE);
			}

			return true;
		}

	}
	/**
	 * The field is static, so the handler for one instance replaces the previous one, which is
	 * first removed from the UI queue.
	 */
	static FirstQueryAllIdleHandler mFirstQueryIdler ;
	/**
	 * Runs once when the UI thread is idle after the first name query. It pauses indicators and
	 * schedules counts for the titles bindView has already recorded in mValidCacheList. If there
	 * are none, only the first title is counted: with titles A, B and C and nothing counted, only
	 * A is queued.
	 */
	private static class FirstQueryAllIdleHandler implements MessageQueue.IdleHandler{

		WeakReference<BrowseGroupsActivity> activityRef;
		public FirstQueryAllIdleHandler(BrowseGroupsActivity activity){
			activityRef = new WeakReference<BrowseGroupsActivity>(activity);
		}
		@Override
		public boolean queueIdle() {

			BrowseGroupsActivity activity = activityRef.get();
			if(activity!=null && !activity.isFinishing()){
				activity.pauseIndicator();
				ArrayList<String> commonTitleList = new ArrayList<String>();
				commonTitleList.addAll(activity.mValidCacheList);
				if(commonTitleList.size() == 0){
					if(activity.mTitleCacheList.size() > 0){
						commonTitleList.add(activity.mTitleCacheList.get(0));
					}
				}
				activity.mQueryCountHandler.updateTheFirstItemOneByOne(commonTitleList, FIRST_ITEM_UPDATE_NUMBER);
			}
			return false;
		}

	}
	/**
	 * The row holder also listens for indicator results for its row. groupName always names the
	 * group the row currently shows, so results that arrive after the row has been reused for
	 * another group are dropped.
	 */
	protected static final class GroupListItemCache implements IndicatorResultListener{

		public GroupListItemCache(BrowseGroupsActivity act){
			activityRef = new WeakReference<BrowseGroupsActivity>(act);
		}
		WeakReference<BrowseGroupsActivity> activityRef;
		public ImageView mPhotoView;
		public TextView mGroupNameView;
		public TextView indicatorView;
		public Bitmap bitmap;
		public GroupIndicatorRequest indicatorRequest;
		public View	mTopRound;
		public View mBottomRound;

		public int memberCount;
		public String groupName;

		/**
		 * Applies an indicator result on the UI thread, only if the holder and activity still
		 * exist and the row still shows the result's group. The total is also stored in the
		 * adapter's map, so a later bind shows it at once. setIndicatorCount rewrites the text, so
		 * a total of 150 ends up as "99+".
		 */
		private static final class GroupIndicatorUpdateRunner implements Runnable{
			private IndicatorResult result;
			private WeakReference<GroupListItemCache> cacheRef;
			private WeakReference<BrowseGroupsActivity> activityRef;
			public GroupIndicatorUpdateRunner(
					WeakReference<BrowseGroupsActivity> activityRef,
					WeakReference<GroupListItemCache> cacheWeak,
					IndicatorResult result
			){
				this.cacheRef = cacheWeak;
				this.activityRef = activityRef;
				this.result = result;
			}
			@Override
			public void run() {
				GroupListItemCache cache = cacheRef.get();
				BrowseGroupsActivity activity = activityRef.get();
				if(cache!=null && activity!=null && !activity.isFinishing()){

					Bundle b = result.getBundle();
					if(b !=null){
						String groupName = b.getString("groupName");
						if(!TextUtils.isEmpty(groupName) && groupName.equals(cache.groupName)){
							int total = result.getTotalCount();
							Log.i(TAG,"("+groupName+" - "+total+") "+result.toString());
							cache.indicatorView.setText(""+total);
							cache.setIndicatorCount(total);
							activity.mCursorAdapter.putIndicatorMap(groupName, total);
						}
					}


				}
			}
		}
		/**
		 * The result goes to the UI thread through mHandler, wrapped in weak references, so a
		 * queued runnable keeps neither the holder nor the activity alive.
		 */
		@Override
		public void onIndicatorResult(IndicatorResult result) {

			BrowseGroupsActivity activity = activityRef.get();
			if(activity != null){
				Runnable run = new GroupIndicatorUpdateRunner(activityRef, new WeakReference<GroupListItemCache>(this), result);
				activity.mHandler.post(run);
			}

		}
		public void setIndicatorViewVisiblity(int visbility){

			indicatorView.setVisibility(visbility);
		}
		/**
		 * A count of 0 or less hides the badge, 1 to 99 are shown as they are, and anything above
		 * 99 shows "99+"; for example, 100 gives "99+".
		 */
		public void setIndicatorCount(int count){
			if(count > 0){
				if(count > 99){

					indicatorView.setText("99+");
					indicatorView.setVisibility(View.VISIBLE);
				}else{

					indicatorView.setText(""+count);
					indicatorView.setVisibility(View.VISIBLE);
				}
			}else{
				indicatorView.setVisibility(View.GONE);
			}
		}
		/**
		 * Rebuilds the title from mMemberCountMap for a targeted row update; when no count is
		 * cached, only the display name is shown.
		 */
		public void updateTitleByCache(){

			BrowseGroupsActivity activity = activityRef.get();
			if(activity != null){
				if(PERFORCE_TUNNING_DEBUG) Log.v(TAG,"updateTitleByCache");
				Integer member = activity.mMemberCountMap.get(groupName);
				int counts = (member!=null?member:-1);
				StringBuffer sb = new StringBuffer();
				String name = ContactsUtility.getDisplayGroupName(activity.mAppContext,groupName);
				sb.append(name);
				if(counts >=0){
					sb.append(" ").append("(").append(counts).append(")");
				}
				mGroupNameView.setText(sb.toString());
			}
		}

		@Override
		public void onPublishResult(IndicatorResult result) {
			Integer integer = (Integer)result.getPublishResult("MEMBER_COUNT");
			int memberCount = integer;
			BrowseGroupsActivity activity = activityRef.get();
		}

	}

	public BrowseGroupsActivity() {
		super();
	}
	/**
	 * DIALOG_PROGRESS is an indeterminate progress dialog that cannot be cancelled; any other id
	 * goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
		case DIALOG_PROGRESS: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			d = dialog;
			break;
		}
		default: {
			d = super.onCreateDialog(id);
			break;
		}
		}
		return d;
	}
	/**
	 * This dialog is dismissed and cleared in onPause, in onStop and when any query completes.
	 */
	private ProgressDialog mLoadingProgressDialog;

	protected Drawable mDefaultPhotoDrawable;
	/**
	 * Creates the handlers, the indicator processor and the count map. The count thread is started
	 * here only when mIsImmediatelyCloseQueryCountThread is false; with its default of true,
	 * onResume starts it instead.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.common_browse_list);


		 Title1 mTittle1 = (Title1) findViewById(com.htc.R.id.title_1);
		if (mTittle1!= null)
			mTittle1.setTitle1(R.string.browse_title_groups);

		mDefaultPhotoDrawable = getResources().getDrawable(com.htc.R.drawable.common_icon_default_group);

		mQueryHandler = new QueryHandler(this);
		mWorkerHandler = new BackgroundWorkerHandler(getContentResolver());
		if(isIndicatorEnabled()){
			mIndicator = new IndicatorStackProcessor();
		}

		registerForContextMenu(getListView());
		// The map must exist before onRestoreInstanceState, which runs after onCreate, fills it.
		mMemberCountMap = new HashMap<String, Integer>();

		if (!mIsImmediatelyCloseQueryCountThread) {

				mQueryCountThread = new HandlerThread("QueryGroupCountThread",
						Process.THREAD_PRIORITY_BACKGROUND);
				mQueryCountThread.start();
				Looper looper = mQueryCountThread.getLooper();
				mQueryCountHandler = new QueryCountHandler(looper, this);
				mQueryCountHandler.sendEmptyMessage(INIT_IDLE_CALLBACK);

		}
			mForceUpdateIdleHandler = new ForceUpdateIndicatorIdleHandler(this);
	}

	/**
	 * When the list is dirty, it reloads everything. Otherwise it only restarts indicator
	 * processing after 200 ms and forces the visible rows to queue requests again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getParent() instanceof ContactsTabActivity) {
			((ContactsTabActivity) getParent()).registerTabObserver(this);
		}

		Log.d(TAG,"onResume");
		if (mIsImmediatelyCloseQueryCountThread) {
			setupQueryCountThread();
		}

		if (mIsDirty) {
			startQuery(true);
		} else {
			startIndicator(200);
			mGroupListHandler.sendEmptyMessageDelayed(FORCE_UPDATE_INDICATOR,
					200);

		}


	}

	/**
	 * Stopping the count thread here drops all of its pending count messages; onResume creates a
	 * new thread.
	 */
	@Override
	public void onPause() {

		super.onPause();

		if(mIsImmediatelyCloseQueryCountThread){
			releaseQueryCountThread();
		}
		pauseIndicator();
		if (mLoadingProgressDialog != null
				&& mLoadingProgressDialog.isShowing()) {
			mLoadingProgressDialog.dismiss();
			mLoadingProgressDialog = null;
		}
	}
	/**
	 * Saving the counts lets a recreated activity show them before new count queries finish.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("countmap", mMemberCountMap);
	}
	/**
	 * Only String keys with Integer values are copied into the map. mValidCacheList is not
	 * updated, so bindView treats these titles as not yet counted: it shows the cached value and
	 * queries again to refresh it.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		Serializable serializable = savedInstanceState.getSerializable("countmap");
		if(serializable instanceof HashMap<?,?>){
			HashMap<?,?> map = (HashMap<?,?>)serializable;

			Set<?> set = map.keySet();
			Iterator<?> iter = set.iterator();
			while(iter.hasNext()){
				Object key =  iter.next();
				Object value =  map.get(key);

				if(value instanceof Integer 
						&& key instanceof String
						&& value != null && key != null){
					mMemberCountMap.put((String)key, (Integer)value);
				}
			}
		}

	}

	/**
	 * This returns true here. Every indicator path checks it together with mIndicator.
	 */
	protected boolean isIndicatorEnabled() {
		return true;
	}

	/**
	 * Cancels a pending start, pauses the processor, drops its queued requests and stops the
	 * adapter from adding new ones. It synchronizes on the activity together with startIndicator.
	 */
	protected synchronized void pauseIndicator(){
		if (mIndicator != null && isIndicatorEnabled()) {
			if (PERFORCE_TUNNING_DEBUG) {
			Log.v(TAG, "pauseIndicator");
			}
			if (mGroupListHandler.hasMessages(START_INDICATOR_MSG)) {
				mGroupListHandler.removeMessages(START_INDICATOR_MSG);
			}
			mIndicator.pauseProcess();
			mIndicator.clearQueue();
			if (mCursorAdapter != null) {
				mCursorAdapter.setDoAddIndicatorRequest(false);	
			}
		}
	}
	/**
	 * The start message is posted even when there is no processor; its handler checks for null.
	 * Adapter requests are enabled at once, so rows bound during the delay queue requests before
	 * processing resumes.
	 */
	protected synchronized void startIndicator(long delay) {
		if (PERFORCE_TUNNING_DEBUG) {
			Log.v(TAG, "startIndicator");
		}
		mGroupListHandler.sendEmptyMessageDelayed(START_INDICATOR_MSG, delay);
		if (mIndicator != null && isIndicatorEnabled()) {
			if (mCursorAdapter != null) {
				mCursorAdapter.setDoAddIndicatorRequest(true);	
			}
		}
	}

	/**
	 * The default delay is 1000 ms.
	 */
	protected void startIndicator(){
		startIndicator(1000);
	}
	protected void addIndicatorRequest(IndicatorRequest request){
		if (mIndicator != null && isIndicatorEnabled()) {
			mIndicator.addRequest(request);
		}
	}
	@Override
	public void onTabControlPressed(int tabIndex, String tagId) {
		if (tagId.equals(ContactsTabActivity.TAB_TAG_GROUP)) {
			pauseIndicator();
		}
	}

	@Override
	public void onTabControlReleased(int tabIndex, String tagId) {
	}

	/**
	 * Switching from the group tab to itself counts as a reselect, which pauses indicator work.
	 */
	@Override
	public void onTabSwitched(int oldIndex, int newIndex, String oldTagId,
			String newTagId) {
		if (oldIndex == newIndex) {
			if (newTagId.equals(ContactsTabActivity.TAB_TAG_GROUP)) {

				pauseIndicator();
			}
		}
	}

	/**
	 * No menu is offered while the list is dirty or while a reload or delete is in flight. List
	 * position 0 is the add-new row, so a press at position 3 is adapter row 2. A throwaway view
	 * is built for that row to read its title for the header. Delete is offered only for a group
	 * that is not a default group and has an empty or missing system_id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (mIsDirty || mIsDuringUpdateGroupNameList) {
			return;
		}
		Log.d(TAG,"onCreateContextMenu");
		HtcAdapterView.AdapterContextMenuInfo info = null;
		try {
			info = (HtcAdapterView.AdapterContextMenuInfo)menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG,"onCreateContextMenu ClassCastException " + e.toString() , e);
			return;
		}
		int nLongPressed = ((HtcAdapterView.AdapterContextMenuInfo)menuInfo).position;
		if (nLongPressed >0) {

			View view=mCursorAdapter.getView(nLongPressed-1, null, null);
			Object obj = view.getTag();
			if (obj != null && obj instanceof GroupListItemCache) {

				GroupListItemCache cache = (GroupListItemCache)obj;
				menu.setHeaderTitle(cache.mGroupNameView.getText());
				menu.add(Menu.NONE, CONTEXT_MENU_EDIT_GROUP, 0, R.string.GroupMenuEditGroup);

				// A holder with no name is treated as a system group, so delete is not offered for
				// it.
				boolean systemGroup = cache.groupName == null?true:(ContactsContract.Groups.isDefaultGroupName(cache.groupName)?true:false);

				int pos = info.position-1;
				Cursor cursor = (Cursor)mCursorAdapter.getItem(pos);
				int systemIdIdx = cursor.getColumnIndex("system_id");
				String systemId = null;
				if(systemIdIdx >= 0){

					systemId = cursor.getString(systemIdIdx);
				}

				if(systemGroup == false && TextUtils.isEmpty(systemId)){

					menu.add(Menu.NONE, CONTEXT_MENU_DELETE_GROUP, 0, R.string.GroupMenuDeleteGroup);
				}
			}
		}
	}

	/**
	 * The cursor row is looked up through the list adapter, minus the list's header views. The
	 * method returns false in every case.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Cursor cursor;

		HtcAdapterView.AdapterContextMenuInfo menuInfo;
		try {
			menuInfo = (HtcAdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfoIn", e);
			return false;
		}

		final int position = menuInfo.position;
		if (position < 0) {
			return false;
		}

		cursor = (Cursor)getListAdapter().getItem(position - getListView().getHeaderViewsCount());

		int columnIndex = cursor.getColumnIndex("title");
		final String name = cursor.getString(columnIndex);

		switch (item.getItemId()) {
		case CONTEXT_MENU_EDIT_GROUP:{
			doEditGroup(cursor);
			break;
		}
		case CONTEXT_MENU_DELETE_GROUP:{
			deleteGroup(cursor);
			break;
		}
		}

		return false;
	}



	/**
	 * Visibility of these items is decided in onPrepareOptionsMenu each time the menu opens.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem mi;
		mi = menu.add(Menu.NONE, MENU_ADD_GROUP, 0, R.string.addNewGroup).setIcon(com.htc.R.drawable.icon_menu_add);
		mi = menu.add(Menu.NONE, MENU_DELETE_GROUP, 0, R.string.deleteGroup).setIcon(com.htc.R.drawable.icon_menu_delete);
		mi = menu.add(Menu.NONE, MENU_SYNC_GROUP, 0, R.string.syncGroupPreference).setIcon(com.htc.R.drawable.icon_menu_sync);

		return true;
	}

	/**
	 * cleanManagedDialog comes from the base class; deleteGroup registers its dialog there through
	 * manageDialog.
	 */
	@Override
	protected void onStop() {

		super.onStop();
		if(mLoadingProgressDialog != null){

			if(mLoadingProgressDialog.isShowing()){

				mLoadingProgressDialog.dismiss();
			}

			mLoadingProgressDialog = null;
		}

		cleanManagedDialog();

	}
	private GroupIndicatorRequestPool mGroupIndicatorRequestPool = new GroupIndicatorRequestPool();

	/**
	 * obtainGroupIndicator always builds a new request; the list only keeps track of every request
	 * created so that clean() can close them all in onDestroy.
	 */
	protected static class GroupIndicatorRequestPool{
		ArrayList<GroupIndicatorRequest> pool = new ArrayList<GroupIndicatorRequest>();

		public GroupIndicatorRequestPool(){
		}

		public GroupIndicatorRequest obtainGroupIndicator(Context context,IndicatorResultListener listener,Bundle bundle,String id){
			GroupIndicatorRequest request = new GroupIndicatorRequest(context, listener, bundle, id);
			pool.add(request);
			return request;
		}
		public void clean(){
			int size = pool.size();
			for(int i=0;i<size;i++){
				GroupIndicatorRequest request = pool.get(i);
				if(request !=null){
					request.close();
				}
			}
			pool.clear();
		}
	}

	/**
	 * Teardown order: idle callbacks and count messages are removed and the thread is stopped,
	 * then queued UI messages are removed, then the cursor is closed on the worker, then the
	 * indicator processor is destroyed and every pooled request is closed.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		if (mCursorAdapter != null) {
			mCursorAdapter.removeCallback();
		}
		if (mQueryCountThread != null) {
			mQueryCountHandler.removeIdler();
			mQueryCountHandler.removeMessages(TOKEN_QUERY_ALL_COUNTS);
			mQueryCountHandler.removeMessages(TOKEN_QUERY_ITEM_COUNT);
			mQueryCountHandler.removeMessages(INIT_IDLE_CALLBACK);
			// Passing null removes every callback and message, which includes the specific
			// removals just above.
			mQueryCountHandler.removeCallbacksAndMessages(null);
			mQueryCountThread.quit();
			mQueryCountThread = null;
		}
		if(mQueryHandler != null){

			mQueryHandler.removeMessages(TOKEN_QUERY_ALL_ITEM_COUNTS);
		}

		if (mGroupListHandler != null) {
			mGroupListHandler.removeMessages(START_INDICATOR_MSG);
			mGroupListHandler.removeMessages(RE_START_QUERY_MSG);
			mGroupListHandler.removeMessages(START_INDICATOR_MSG_WHEN_UI_IDLE);
			mGroupListHandler.removeMessages(UPDATE_LIST_MSG);
			mGroupListHandler.removeMessages(UPDATE_LIST_ITEM_MSG);
			mGroupListHandler.removeCallbacksAndMessages(null);
		}
		unregisterForContextMenu(getListView());
		if (mCursor != null && mCursor.isClosed() == false) {
			mWorkerHandler.closeCursor(mCursor);
			mCursor = null;
		}
		if (mIndicator != null) {
			pauseIndicator();
			mIndicator.destroyProcess();
		}
		if(mGroupIndicatorRequestPool != null){
			mGroupIndicatorRequestPool.clean();
		}

	}

	/**
	 * Delete is shown only when the last query returned at least one group; sync is always hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item;

		item = menu.findItem(MENU_DELETE_GROUP);
		if(mCursor == null || mCursor.getCount() <= 0){

			item.setVisible(false);
		} else{

			Log.i(TAG, "group cursor count: " + mCursor.getCount());
			item.setVisible(true);
		}

		item = menu.findItem(MENU_SYNC_GROUP);
		item.setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_HOME:{
			// Go to Home
			Intent intent = new Intent();
			intent.setClassName("com.android.htccontacts","com.android.htccontacts.HtcContactGlanceActivity");
			startActivity(intent);
			return true;
		}
		case MENU_ADD_GROUP:{
			addGroup();
			return true;
		}
		case MENU_DELETE_GROUP:{
			removeGroup();
			return true;
		}
		// This uses the list's current selection, as set by keyboard or trackball navigation.
		case MENU_OPEN_GROUP:{
			int pos = getSelectedItemPosition();
			Cursor c = (Cursor)getListView().getItemAtPosition(pos);

			if(c!=null) {
				openGroup(c);
			}
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The method does nothing if a thread already exists. A new handler starts with no pause and
	 * no idle handler, so INIT_IDLE_CALLBACK installs a fresh one.
	 */
	private void setupQueryCountThread() {
		if (mQueryCountThread == null) {
			mQueryCountThread = new HandlerThread("QueryGroupCountThread",
					Process.THREAD_PRIORITY_BACKGROUND);
			mQueryCountThread.start();
			Looper looper = mQueryCountThread.getLooper();
			mQueryCountHandler = new QueryCountHandler(looper, this);
			mQueryCountHandler.sendEmptyMessage(INIT_IDLE_CALLBACK);
		}
	}

	/**
	 * Pending and saved count requests are lost along with the handler.
	 */
	private void releaseQueryCountThread() {
		if (mQueryCountThread != null) {
			mQueryCountHandler.removeIdler();
			mQueryCountHandler.removeCallbacksAndMessages(null);
			mQueryCountThread.quit();
			mQueryCountThread = null;
		}
	}

	/**
	 * This debounces reloads: a burst of content changes within 500 ms leads to a single requery.
	 */
	protected void startQueryWithPreQueryDelayed() {
		mGroupListHandler.removeMessages(RE_START_QUERY_MSG);
		mGroupListHandler.sendEmptyMessageDelayed(RE_START_QUERY_MSG, 500);
	}

	/**
	 * True from the start of a name query or delete until the name query completes; while it is
	 * true, onCreateContextMenu offers no menu.
	 */
	private boolean mIsDuringUpdateGroupNameList = false;
	private long beginTime = 0;

	/**
	 * Cancels pending queries and pauses indicators, then loads the non-deleted groups sorted by
	 * title with localized collation. The preQuery argument is not read.
	 */
	protected void startQuery(boolean preQuery) {

		mQueryHandler.cancelOperation(QUERY_TOKEN);
		mQueryHandler.cancelOperation(QUERY_NAME_TOKEN);

		String where = GROUP_VISIBLE_CLAUSE;

		Uri uri = HtcContactsContract.Groups.CONTENT_NAME_LIST_URI;

		pauseIndicator();
		mQueryHandler.startQuery(QUERY_NAME_TOKEN, null,
				uri,
				null,
				where,
				null,
				"title COLLATE LOCALIZED ASC");
		mIsDuringUpdateGroupNameList = true;
		beginTime = System.currentTimeMillis();
	}
	/**
	 * All titles from the latest name query, in cursor order.
	 */
	protected ArrayList<String> mTitleCacheList = new ArrayList<String>();
	/**
	 * Titles whose counts have been stored; a title can appear more than once.
	 */
	protected ArrayList<String> mValidCacheList = new ArrayList<String>();

	/**
	 * Carries a group name and, when a row asked for the count, a weak reference to that row's
	 * holder.
	 */
	public static class CountUpdateNotification{
		public CountUpdateNotification(){
		};
		public CountUpdateNotification(GroupListItemCache item){
			if(item!=null)
				itemRef = new WeakReference<BrowseGroupsActivity.GroupListItemCache>(item);
		}
		public String name;
		public WeakReference<GroupListItemCache> itemRef;
	}
	/**
	 * The constructor requires a BrowseGroupsActivity, because it casts the context to that class.
	 * Its callbacks run on the thread that created it.
	 */
	protected static class QueryHandler extends AsyncQueryHandler{

		protected final WeakReference<BrowseGroupsActivity> mActivity;
		public QueryHandler(Context context) {
			super(context.getContentResolver());
			mActivity = new WeakReference<BrowseGroupsActivity>(
					(BrowseGroupsActivity)context);
		}
		/**
		 * TOKEN_QUERY_ALL_ITEM_COUNTS is handled here, on this handler's thread, by counting every
		 * title synchronously, refreshing the list, restarting indicators after 1000 ms and
		 * clearing the dirty flag.
		 */
		@Override
		public void handleMessage(Message msg) {

			BrowseGroupsActivity act = mActivity.get();
			if(act == null || act.isFinishing()){
				return;
			}

			if(msg.what == TOKEN_QUERY_ALL_ITEM_COUNTS){

				act.fillupCountHashMap();
				Message fMsg = act.mGroupListHandler.obtainMessage(UPDATE_LIST_MSG);
				fMsg.sendToTarget();
				act.startIndicator(1000);
				act.mIsDirty = false;
			}else{

				super.handleMessage(msg);
			}

		}
		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			BrowseGroupsActivity act = mActivity.get();
			if(act == null || act.isFinishing()){
				return;
			}
			act.mGroupListHandler.sendEmptyMessage(RE_START_QUERY_MSG);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

			BrowseGroupsActivity act = mActivity.get();
			if(PERFORCE_TUNNING_DEBUG) Log.v(TAG,"onQueryComplete:  " + token);
			if(act == null || act.isFinishing() || cursor==null){

				if(act == null){
					// The activity is gone; only the result cursor needs releasing
					if(cursor != null){
						cursor.close();
					}
					return;
				}
				// While the activity is alive, the discarded cursor is closed through the worker
				// handler.
				if(cursor!=null){
					act.mWorkerHandler.closeCursor(cursor);
				}
				if(QUERY_TOKEN == token){
					act.mIsDirty = false;
				}
				if(act.mLoadingProgressDialog != null && act.mLoadingProgressDialog.isShowing()){
					act.mLoadingProgressDialog.dismiss();
					act.mLoadingProgressDialog = null;
				}

				return;
			}

			if(token == QUERY_NAME_TOKEN){

				act.mValidCacheList.clear();

				act.fillupCountHashMap(cursor);
				act.mIsDirty = false;
				act.mIsDuringUpdateGroupNameList = false;
			}

			// Inside setAdapter, changeCursor closes the adapter's previous cursor.
			act.mCursor = cursor;
			act.setAdapter();
			if(token == QUERY_NAME_TOKEN){


				// This pause comes after the rebind, so requests queued while rows were being
				// rebound are dropped.
				act.pauseIndicator();
				act.mIsDirty = false;

				if (act.isFirstQueryAll) {
					if(mFirstQueryIdler != null){

						Looper.myQueue().removeIdleHandler(mFirstQueryIdler);
					}
					mFirstQueryIdler = new FirstQueryAllIdleHandler(act);
					Looper.myQueue().addIdleHandler(mFirstQueryIdler);
					act.isFirstQueryAll = false;
				}
			}
			if(QUERY_TOKEN == token){

				act.mIsDirty = false;
			}

			// Dismiss the progress dialog, if it is showing
			if(act.mLoadingProgressDialog != null && act.mLoadingProgressDialog.isShowing()){
				act.mLoadingProgressDialog.dismiss();
				act.mLoadingProgressDialog = null;
			}
		}
	}

	private boolean isFirstQueryAll = true;
	/**
	 * The first call builds the adapter chain and registers the scroll listener; later calls only
	 * swap the cursor. A closed or null cursor is ignored. The title and its shadow text are reset
	 * each time.
	 */
	protected void setAdapter() {
		if(mCursor == null || mCursor.isClosed()){
			return;
		}
		if (mCursorAdapter == null) {
			mCursorAdapter = new GroupListItemAdapter(mAppContext,com.htc.R.layout.htc_list_item_image_ball_2text_2stamp_flatten,mCursor);
			mInsertListAdapter = new InsertNewListAdapter(mCursorAdapter,true);
			setListAdapter(mInsertListAdapter);	
			this.getListView().setOnScrollListener(mCursorAdapter);
		} else {
			mCursorAdapter.changeCursor(mCursor);
		}
		Title1 mTittle1 = (Title1) findViewById(com.htc.R.id.title_1);
		if (mTittle1!= null) {
			String title = getString(R.string.browse_title_groups);
			TextView mTextView;
			mTextView = (TextView)findViewById(com.htc.R.id.title_1_txt_1x1);
			mTextView.setText(title);
			mTextView = (TextView)findViewById(com.htc.R.id.title_1_txt_1x1_shadow);
			mTextView.setText(title);
		}
	}

	/**
	 * Position 0 always starts a new group, in addition to whatever the cursor and view checks
	 * above did.
	 */
	@Override
	public void onListItemClick(HtcListView l, View v, int position, long id) {

		Object obj = getListView().getItemAtPosition(position);
		if(obj != null && obj instanceof Cursor){
			openGroup((Cursor)obj);
		}

		if(obj != null && obj instanceof View){

			View view = (View)obj;
			if(view.isClickable()){
				view.performClick();
			}
		}
		if (position == 0) {
			addGroup();
		}
	}

	protected void addGroup() {
		Intent addGroupIntent = new Intent(mAppContext, GroupEditActivity.class);
		addGroupIntent.setAction(Intent.ACTION_INSERT);
		startActivity(addGroupIntent);
	}

	protected void removeGroup() {
		Intent removeGroupIntent = new Intent(mAppContext, GroupRemoveActivity.class);
		startActivity(removeGroupIntent);
	}

	/**
	 * A missing summ_count column is passed on as -1.
	 */
	protected void openGroup(Cursor cursor) {
		try{
			long groupId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			String  groupName= cursor.getString(cursor.getColumnIndexOrThrow("title"));
			int countIdx = cursor.getColumnIndex("summ_count");
			int count = countIdx >= 0 ? cursor.getInt(countIdx) : -1;

			Intent intent = new Intent().setClassName(mAppContext , GroupDetailTabActivity.class.getName());
			intent.putExtra("GROUP_ID", groupId);
			intent.putExtra("GROUP_NAME", groupName);
			intent.putExtra("summ_count",count);
			startActivity(intent);
		}catch(IllegalArgumentException e){
			Log.e(TAG,"openGroup - Database column not found: " + e.toString(),e);
		}
	}

	/**
	 * After confirmation, rows are deleted by title equality, so every group row with that title
	 * is removed. The flag set here blocks the context menu until the requery that
	 * onDeleteComplete starts has finished.
	 */
	protected void deleteGroup(final Cursor cursor) {

		Dialog d = new HtcAlertDialog.Builder(this)
		.setTitle(R.string.GroupRemoveDialogTitle)
		.setMessage(R.string.GroupRemoveDialogText)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(R.string.GroupRemoveDialogOkLabel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try{
					String groupName = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					String where = ContactsUtils.getEqualWhereString("title", groupName);
					mIsDuringUpdateGroupNameList = true;
					mQueryHandler.startDelete(DELETE_TOKEN, null, android.provider.ContactsContract.Groups.CONTENT_URI, where, null);

					ContactsUtils.broadcastFavoriteChangeIntent(mAppContext, "", groupName);
				}catch(IllegalArgumentException e){
					Log.e(TAG,"openGroup - Database column not found: " + e.toString(),e);
				}

			}
		})
		.setNegativeButton(R.string.GroupRemoveDialogCancelLabel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.show();
		manageDialog(d);

	}

	protected void doEditGroup(Cursor cursor) {

		long groupId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		String groupName = cursor.getString(cursor.getColumnIndexOrThrow("title"));

		Intent intent = new Intent().setClassName(mAppContext ,GroupEditActivity.class.getName());
		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra("GROUP_ID", groupId);
		intent.putExtra("GROUP_NAME", groupName);

		startActivity(intent);
	}

	/**
	 * Runs a blocking query on the count thread and returns the count, or -1 for a name that is
	 * empty, has no printable character, or gives no row. The name is added as a URI path segment,
	 * with appendPath encoding it.
	 */
	private int fillupCountHashMap(String groupName){
		int result = -1;
		if(TextUtils.isEmpty(groupName) || !TextUtils.isGraphic(groupName)){
			return result;
		}
		Uri resultUri = android.provider.ContactsContract.AUTHORITY_URI;
		Uri.Builder builder =  Uri.withAppendedPath(resultUri, "groups_name_count").buildUpon();
		builder.appendPath(groupName);
		Uri newUri = builder.build();
		ContentResolver resolver = getContentResolver();
		String[] projection = {"summ_count"};
		Cursor c = resolver.query(newUri, projection, null, null, null);

		if(c != null){
			if(c.moveToFirst()){
				final int count = c.getInt(0);
				final String name = groupName;
				result = count;
				// The cache is only changed on the UI thread, ahead of the update message sent after this returns.
				mGroupListHandler.post(new Runnable() {
					public void run() {
						mMemberCountMap.put(name, count);
						mValidCacheList.add(name);
					}
				});
			}
			c.close();
		}
		return result;
	}
	/**
	 * Counts every cached title with one blocking query each and writes mMemberCountMap directly;
	 * its shown caller is QueryHandler on the UI thread.
	 */
	private void fillupCountHashMap(){
		Uri resultUri = android.provider.ContactsContract.AUTHORITY_URI;
		Uri queryUri =  Uri.withAppendedPath(resultUri, "groups_name_count");
		ContentResolver resolver = getContentResolver();
		String[] projection = {"summ_count"};

		if(PERFORCE_TUNNING_DEBUG) Log.v(TAG,"fillupCountHashMap E : ");

		long startTime = System.currentTimeMillis();
		for(String groupName : mTitleCacheList){
			if(TextUtils.isEmpty(groupName) || !TextUtils.isGraphic(groupName)){
				continue;
			}
			Uri.Builder builder = queryUri.buildUpon();
			builder.appendPath(groupName);
			Uri newUri = builder.build();

			Cursor c = resolver.query(newUri, projection, null, null, null);
			if(c != null){
				if(c.moveToFirst()){
					int count = c.getInt(0);
					mMemberCountMap.put(groupName, count);
					mValidCacheList.add(groupName);
				}
				c.close();
			}
		}
		long endTime = System.currentTimeMillis();
		if(PERFORCE_TUNNING_DEBUG) Log.v(TAG,"fillupCountHashMap X : timer:  "+(endTime - startTime));
	}
	/**
	 * Rebuilds mTitleCacheList from the name cursor, then rewinds the cursor to before the first
	 * row so the adapter starts reading from the beginning.
	 */
	private void fillupCountHashMap(Cursor titleCursor){

		int titleIdx = titleCursor.getColumnIndex("title");
		int countIdx = titleCursor.getColumnIndex("summ_count");
		mTitleCacheList.clear();
		mValidCacheList.clear();
		if(titleCursor.moveToFirst()){
			do{
				String title = titleCursor.getString(titleIdx);
				int counts = -1; 
				if(countIdx < 0){
				}else{
					counts =titleCursor.getInt(countIdx); 
				}
				mTitleCacheList.add(title);
			}while(titleCursor.moveToNext());
		}
		titleCursor.moveToPosition(-1);
	}
	/**
	 * Maps group title to member count. In every shown path it is written on the UI thread.
	 */
	protected HashMap<String, Integer> mMemberCountMap;

	/**
	 * True makes the count thread live only between onResume and onPause.
	 */
	boolean mIsImmediatelyCloseQueryCountThread = true;

	private String GROUP_VISIBLE_CLAUSE = "(  deleted= 0  )";

	/**
	 * Messages that arrive after the activity starts finishing are ignored.
	 */
	protected Handler mGroupListHandler = new Handler() {  
		public void handleMessage(Message msg) {  
			if(!isFinishing()){
				if(PERFORCE_TUNNING_DEBUG) Log.v(TAG," UIhandler:  handleMessage: "+msg.what);
				switch (msg.what) {  
				case RE_START_QUERY_MSG:  
					// Duplicates queued behind this message are removed, so one requery covers
					// them. In the background the dirty flag is cleared instead, so the next
					// onResume does not reload.
					mGroupListHandler.removeMessages(RE_START_QUERY_MSG);
					if(!isFinishing() && mIsForegroundActivity){

						startQuery(true);
					}else{
						if (!mIsForegroundActivity) {
							mIsDirty=false;
						}
					}

					break;  
				case START_INDICATOR_MSG_WHEN_UI_IDLE:
					Looper.myQueue().removeIdleHandler(mForceUpdateIdleHandler);
					Looper.myQueue().addIdleHandler(mForceUpdateIdleHandler);
					break;
				// notifyDataSetChanged rebinds the visible rows, which picks up counts newly
				// written to mMemberCountMap.
				case UPDATE_LIST_MSG:
				{
					if(PERFORCE_TUNNING_DEBUG){
						Log.v(TAG,"UPDATE_LIST_MSG");
					}
					if(mCursorAdapter!=null){
						mCursorAdapter.notifyDataSetChanged();
					}
				}
				break;
				case UPDATE_LIST_ITEM_MSG:{
					CountUpdateNotification notication = (CountUpdateNotification)msg.obj;
					if(notication.itemRef == null){
						if(mCursorAdapter!=null){
							mCursorAdapter.notifyDataSetChanged();
						}
						return;
					}
					GroupListItemCache item = notication.itemRef.get();

					// A holder that is gone, or now shows another group, is left alone.
					if(item== null || item.groupName == null || !item.groupName.equals(notication.name)){

					}else{

						item.updateTitleByCache();
					}
				}
				break;
				case FORCE_UPDATE_INDICATOR:
				{
					if(mCursorAdapter!=null){
						mCursorAdapter.updateIndicator();
					}
				}
				break;
				// Processing starts only when a processor exists; the pending requests were queued
				// by bindView or by the adapter's restart paths.
				case START_INDICATOR_MSG:

					if (mIndicator != null && isIndicatorEnabled()) {
						mIndicator.startProcess();
					}
					break;  
				}
			}
		}  
	};  

}
