package com.android.htccontacts;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.htccontacts.app.SNBaseListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.SNUtils;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.android.htccontacts.widget.LoadMyContactNamePhotoTask;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.widget.HtcListView;

import java.lang.ref.WeakReference;

public class MyNotificationActivity extends SNBaseListActivity {
	private NotificationAdapter mMyUpdateAdapter;
	private QueryHandler mQueryHandler;
	private Cursor mMyUpdateCursor;
	private int mIdxType;
	private int mIdxCount;
	
	private static final int TOKEN_MY_UPDATE_QUERY = 1000;

	@Override
    public void setContentView() 
	{
        setContentView(R.layout.htc_my_notification_activity);
    }
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	((TextView)findViewById(R.id.emptyText)).setText(R.string.htc_SNEmptyMyNotification);
    	
		HtcButtonFrameLayout hbfl = (HtcButtonFrameLayout)this.findViewById(R.id.ButtonLayout);
		if(hbfl != null){
			hbfl.getButton1View().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
		
		mQueryHandler = new QueryHandler(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		((TextView)findViewById(com.htc.R.id.title5_text2x1)).setText(R.string.htc_MyFacebookNotification);
		((TextView)findViewById(com.htc.R.id.title5_text2x2)).setVisibility(View.GONE);
		
		// A query is started only while a facebook account is logged in. Otherwise the adapter
		// keeps whatever cursor it already has.
		if(isLogin("facebook")){
			startQuery();
		}
		updateMyContactNamePhoto();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
    	// The cursor is closed only if it is still open, so a cursor already closed elsewhere is
    	// not closed twice.
    	if(mMyUpdateCursor != null && !mMyUpdateCursor.isClosed())
		{
    		mMyUpdateCursor.close();
    		mMyUpdateCursor=null;
		}
    	
    	mQueryHandler.cancelOperation(TOKEN_MY_UPDATE_QUERY);
    	mQueryHandler = null;
	}
	
	@Override
	public void onListItemClick(HtcListView l, View v, int position, long id) {
		
		Object st = mMyUpdateAdapter.getItem(position);
		
		if(st instanceof Cursor){
			Cursor c = (Cursor)st;
			String type = c.getString(mIdxType);
			
			// These type strings must match the literals produced by the query. A row with any
			// other type is ignored on click.
			if(type.equals("wall")){
				SNUtils.OpenBrowser2FacebookMyWallUpdate(mAppContext);
			}else if(type.equals("messages")){
				SNUtils.OpenBrowser2FacebookMyMessages(mAppContext);
			}else if(type.equals("pokes")){
				SNUtils.OpenBrowser2FacebookMyUnreadPoke(mAppContext);
			}else if(type.equals("friend_invites")){
				SNUtils.OpenBrowser2FacebookMyFriendInvite(mAppContext);
			}else if(type.equals("group_invites")){
				SNUtils.OpenBrowser2FacebookMyGroupInvite(mAppContext);
			}else if(type.equals("new_friend")){
				SNUtils.OpenBrowser2FacebookMyNewFriend(mAppContext);
			}else if(type.equals("event_invites")){
				SNUtils.OpenBrowser2FacebookMyEventInvite(mAppContext);
			}
		}
	}
	
	private void startQuery() {
		// onResume runs on every return to the screen, so any query still pending is cancelled
		// first. Only the newest result then reaches setAdapter.
		mQueryHandler.cancelOperation(TOKEN_MY_UPDATE_QUERY);

		StringBuilder _builder = new StringBuilder();
		_builder.append("SELECT * FROM ( ");
		// Rows in msg_update keep their own _id, and the last check time is renamed to "time" so
		// all three branches sort on one column.
		_builder.append("\tSELECT msg_update._id AS _id, type, uid, count, msg_update.last_check_time AS time "); 
		_builder.append("FROM msg_update, user, service "); 
		_builder.append("WHERE uid=user._id AND user.active_account='Y' AND user.sid=service._id AND (type='"); 
		_builder.append("wall");
		_builder.append("' OR type='");
		_builder.append("messages");
		_builder.append("' OR type='");
		_builder.append("pokes");
		_builder.append("' OR type='");
		_builder.append("event_invites");
		_builder.append("') ");
		_builder.append("\tUNION ALL ");
		// The aggregate branches always produce exactly one row, even when nothing matches, with
		// count 0. The outer "count>0" filter drops those rows. The fixed _id values 100 and 102
		// give each aggregate row a stable id for the adapter.
		_builder.append("\tSELECT 100 AS _id, 'friend_invites' AS type, uid, count(uid) AS count, request_time AS time ");
		_builder.append("FROM friend_invite, user, service "); 
		// Invite status is matched in both cases, 'w' and 'W'. Only the invite branches are
		// limited to service_name 'facebook'.
		_builder.append("WHERE uid=user._id AND user.active_account='Y' AND user.sid=service._id AND service.service_name='facebook' AND (friend_invite.status='w' OR friend_invite.status='W') ");
		_builder.append("\tUNION ALL ");
		_builder.append("\tSELECT 102 AS _id, 'group_invites' AS type, uid, count(uid) AS count, request_time AS time ");
		_builder.append("FROM group_invite, user, service "); 
		_builder.append("WHERE uid=user._id AND user.active_account='Y' AND user.sid=service._id AND service.service_name='facebook' AND (group_invite.status='w' OR group_invite.status='W') ");
		_builder.append(") ");
		_builder.append("WHERE count>0 ");
		_builder.append("ORDER BY time DESC ");
		
		String sql =_builder.toString();
		// The whole SQL statement travels as one path segment of the raw-query URI. appendPath
		// encodes it, so spaces and quotes survive. Projection, selection and sort order stay null
		// because the SQL already carries them.
		Uri resultUri = SocialNetworkDataHelper.RAW_QUERY_CONTENT_URI.buildUpon().appendPath(sql).build();
		mQueryHandler.startQuery(TOKEN_MY_UPDATE_QUERY, null, resultUri, null, null, null, null);
	}
	
	private void setAdapter(Cursor cursor){
		// The first result creates the adapter and attaches it to the list. Later results only
		// swap the cursor, which keeps the list and its scroll state.
		if(mMyUpdateAdapter == null){
			mMyUpdateAdapter = new NotificationAdapter(this, R.layout.htc_sn_my_notification, cursor);
			setListAdapter(mMyUpdateAdapter);
		}else{
			mMyUpdateAdapter.changeCursor(cursor);
		}
	}
	
    private void updateMyContactNamePhoto()
	{
		LoadMyContactNamePhotoTask loadMyPhotoTask = new LoadMyContactNamePhotoTask(MyNotificationActivity.this);
		long notifyToMyPhoto = -1;
		loadMyPhotoTask.execute(notifyToMyPhoto);
	}

    @Override
    public void setMyContactId(long lMyContactId){
    	// do nothing
    }
    
	@Override
	public void updateMyContactName(String sMyName){
		TextView txtName = (TextView)findViewById(com.htc.R.id.title_5_txt_1x1);
		
		// An empty or null name falls back to the generic "me" label.
		if(TextUtils.isEmpty(sMyName)){
			txtName.setText(R.string.SocialNetworkUpdateMeLabel);
		}else{
			txtName.setText(sMyName);
		}
		
	}// updateMyContactName
	
	@Override
	public void updateMyContactPhoto(Bitmap bmPhoto){
		
		ImageView imgView = (ImageView)findViewById(com.htc.R.id.title_5_img_1x1);
		
		// Without a photo, the default avatar is masked the same way as a real photo.
		if(bmPhoto != null){
			ContactsUtils.setApplyMaskBitmapToImageView(mAppContext, imgView, bmPhoto);
		}else{
			ContactsUtils.setApplyMaskBitmapToImageView(mAppContext, imgView, com.htc.R.drawable.common_icon_default_avatar);
		}
	}

	private static class NotificationCache {
        public ImageView photoView;
        public TextView primaryTextView;
    }
	
	private class NotificationAdapter extends ResourceCursorAdapter{
		
		public NotificationAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
				
			View v = super.newView(context, cursor, parent);
	        
	        // Child views are looked up once per inflated row and kept in the tag, so bindView can
	        // reuse them without calling findViewById again.
	        NotificationCache cache = new NotificationCache();
	        cache.photoView = (ImageView) v.findViewById(R.id.Photo);
	        cache.photoView.setScaleType(ImageView.ScaleType.CENTER);
	        cache.primaryTextView = (TextView) v.findViewById(R.id.Primary);
	        
	        v.setTag(cache);
	        
	        return v;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor c) {
			
			NotificationCache cache = (NotificationCache)view.getTag();
			
			String type = c.getString(mIdxType);
			int count = c.getInt(mIdxCount);
			
			// Each type selects its own icon and singular or plural label. Rows with count 0 never
			// arrive because of the query filter, so count 1 gets the singular label and 2 or more
			// get the plural. For example, count 3 shows "3 " followed by the plural string.
			if(type.equals("wall")){
				cache.photoView.setImageResource(com.htc.R.drawable.people_browse_facebook_indicator6_on);
				if(count>1){
					cache.primaryTextView.setText(count+" "+mContext.getString(R.string.htc_SNxxxUnreadWallUpdates));
				}else{
					cache.primaryTextView.setText(count+" "+mContext.getString(R.string.htc_SNxxxUnreadWallUpdate));
				}
			}else if(type.equals("messages")){
				cache.photoView.setImageResource(com.htc.R.drawable.people_browse_facebook_indicator1_on);
				if(count>1){
					cache.primaryTextView.setText(count+" "+mContext.getString(R.string.htc_SNxxxUnreadMessages));
				}else{
					cache.primaryTextView.setText(count+" "+mContext.getString(R.string.htc_SNxxxUnreadMessage));
				}
			}else if(type.equals("pokes")){
				cache.photoView.setImageResource(com.htc.R.drawable.people_browse_facebook_indicator2_on);
				if(count>1){
					cache.primaryTextView.setText(count+" "+mContext.getString(R.string.htc_SNxxxUnreadPokes));
				}else{
					cache.primaryTextView.setText(count+" "+mContext.getString(R.string.htc_SNxxxUnreadPoke));
				}
			}else if(type.equals("friend_invites")){
				cache.photoView.setImageResource(com.htc.R.drawable.people_browse_facebook_indicator3_on);
				if(count>1){
					cache.primaryTextView.setText(count+" "+mContext.getString(R.string.htc_SNxxxUnreadFriendInvites));
				}else{
					cache.primaryTextView.setText(count+" "+mContext.getString(R.string.htc_SNxxxUnreadFriendInvite));
				}
			}else if(type.equals("group_invites")){
				cache.photoView.setImageResource(com.htc.R.drawable.people_browse_facebook_indicator4_on);
				if(count>1){
					cache.primaryTextView.setText(count+" "+mContext.getString(R.string.htc_SNxxxUnreadGroupInvites));
				}else{
					cache.primaryTextView.setText(count+" "+mContext.getString(R.string.htc_SNxxxUnreadGroupInvite));
				}
			}else if(type.equals("new_friend")){
				cache.photoView.setImageResource(com.htc.R.drawable.people_browse_facebook_indicator3_off);
				if(count>1){
					cache.primaryTextView.setText(count+" "+mContext.getString(R.string.htc_SNxxxUnreadNewFriends));
				}else{
					cache.primaryTextView.setText(count+" "+mContext.getString(R.string.htc_SNxxxUnreadNewFriend));
				}
			}else if(type.equals("event_invites")){
				cache.photoView.setImageResource(com.htc.R.drawable.people_browse_facebook_indicator5_on);
				if(count>1){
					cache.primaryTextView.setText(count+" "+mContext.getString(R.string.htc_SNxxxUnreadEventInvites));
				}else{
					cache.primaryTextView.setText(count+" "+mContext.getString(R.string.htc_SNxxxUnreadEventInvite));
				}
			}
		}
	}
	
	private class QueryHandler extends AsyncQueryHandler {
        private final WeakReference<MyNotificationActivity> mActivity;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            // The context is cast to MyNotificationActivity, so this handler must be built with
            // that activity. The weak reference lets the activity be collected while a query is
            // still running.
            mActivity = new WeakReference<MyNotificationActivity>((MyNotificationActivity) context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final MyNotificationActivity activity = mActivity.get();

            // The cursor is closed here because no adapter will take it once the activity is gone
            // or finishing, or once it has been destroyed.
            if ((activity == null) || activity.isFinishing() || (activity.mQueryHandler == null)) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            switch (token) {
                case TOKEN_MY_UPDATE_QUERY:{
                	if(cursor != null){
                		// The latest cursor is kept so onDestroy can close it. Earlier cursors are
                		// released by changeCursor in setAdapter, which closes the cursor it
                		// replaces.
                		mMyUpdateCursor = cursor;
                		// Column indexes are looked up once per result and shared by bindView and
                		// onListItemClick. Both depend on the union keeping the "type" and "count"
                		// aliases.
                		mIdxType = cursor.getColumnIndexOrThrow("type");
                		mIdxCount = cursor.getColumnIndexOrThrow("count");
                		
                		setAdapter(cursor);
                	}
                }break;
            }
        }
   }

}
