/*
 * Shows a list screen with a header for the signed-in Facebook account's own pending items, a
 * section of upcoming contact events, and a section of social-network updates from friends linked
 * to contacts. onResume starts three asynchronous queries through QueryHandler. The update result
 * triggers chained display-name and photo-id lookups keyed by contact id, which fill two maps that
 * UpdateAdapter reads while binding rows. While mbDelayUpdateScreen is set, the list stays in its
 * loading state until both the update chain and the event query report done; restoreList then
 * shows everything at once.
 */
package com.android.htccontacts;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.htccontacts.app.ConfigUpdatesAndEventsActivity;
import com.android.htccontacts.app.SNBaseListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.PhotoUtils;
import com.android.htccontacts.util.SNUtils;
import com.android.htccontacts.widget.ISNBaseListAdapter;
import com.android.htccontacts.widget.LoadMyContactNamePhotoTask;
import com.android.htccontacts.widget.SimpleHtcListItemSeparable;
import com.android.htccontacts.widget.SimpleIndexableListAdapter;
import com.android.htccontacts.widget.TabObserver;
import com.htc.socialnetwork.Photo;
import com.htc.socialnetwork.PhotoCallback;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.util.contacts.ContactsUtility;
import com.htc.widget.HtcListView;
import com.htc.widget.Title1;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Registers as a tab observer of its parent in onCreate and unregisters in onDestroy, so the two
 * calls must stay paired; the tab callbacks at the end have empty bodies.
 */
public class BrowseUpdateAndEventActivity extends SNBaseListActivity
        implements TabObserver
{
    private static final String TAG = "BrowseUpdateAndEventActivity";

    /** Query tokens for QueryHandler */
    private static final int TOKEN_MY_UPDATE_QUERY = 2000;
    /**
     * Each token must differ from every other token, including the display-name and photo-id
     * tokens declared further down, because onQueryComplete dispatches on the token alone.
     */
    private static final int TOKEN_UPDATE_QUERY = 2001;
    private static final int TOKEN_EVENT_QUERY = 2002;

    private static final int REQUEST_AUTO_MATCH = 40000;

    /**
     * Counts the active account's pending items: one row per msg_update entry of type wall,
     * messages, pokes or event_invites, plus one row each, with fixed _id 100 and 102, counting
     * Facebook friend and group invitations whose status is 'w' or 'W'. Each of those two branches
     * is an aggregate without GROUP BY, so it yields one row even when nothing matches. The outer
     * WHERE count>0 drops such rows, and ORDER BY time DESC puts the newest row first, which
     * buildMyUpdateView relies on when it reads the first row's time.
     */
    public static final String MY_UPDATE_QUERY =
        "SELECT * FROM ("//main statement start
        + " \tSELECT msg_update._id AS _id, type, uid, count, msg_update.last_check_time AS time FROM msg_update, user, service WHERE uid=user._id AND user.active_account='Y' AND user.sid=service._id AND (type='wall' OR type='messages' OR type='pokes' OR type='event_invites')"
        + " \tUNION ALL"
        + " \tSELECT 100 AS _id, 'friend_invites' AS type, uid, count(uid) AS count, request_time AS time FROM friend_invite, user, service WHERE uid=user._id AND user.active_account='Y' AND user.sid=service._id AND service.service_name='facebook' AND (friend_invite.status='w' OR friend_invite.status='W')"
        + " \tUNION ALL"
        + " \tSELECT 102 AS _id, 'group_invites' AS type, uid, count(uid) AS count, request_time AS time FROM group_invite, user, service WHERE uid=user._id AND user.active_account='Y' AND user.sid=service._id AND service.service_name='facebook' AND (group_invite.status='w' OR group_invite.status='W') "
        + ") "//main statement end
        + "WHERE count>0 ORDER BY time DESC ";

    // Updates summed per contact, newest first
    private static final String UPDATE_QUERY_ECLAIR_CONTACT =
        "SELECT 0 AS _id, user_id, uid, SUM(update_num) AS update_num, type, extra, rowId, is_read, last_time, service_name, full_name, user_name, buddy_icon_url, contact_id FROM "
        + "( "

        + "SELECT 0 AS _id, user_id, uid, count(uid) AS update_num, type, extra, rowId, is_read, last_time, service_name, full_name, user_name, buddy_icon_url, contact_id FROM "
        + "\t( "

        + "\t\tSELECT user.user_id AS user_id, profile.uid AS uid, profile.type AS type, profile.extra AS extra, profile._id AS rowId, profile.is_read AS is_read, user.status_update_time AS last_time, service.service_name AS service_name, full_name, user_name, user.buddy_icon_url as buddy_icon_url, user.contact_id as contact_id "
        + "\t\tFROM "
        + "\t\t\t("
        + "\t\t\t\tSELECT * "
        + "\t\t\t\tFROM "
        + "\t\t\t\t\t("
        + "\t\t\t\t\t\tSELECT * "
        + "\t\t\t\t\t\tFROM "
        + "\t\t\t\t\t\t\t("
        + "\t\t\t\t\t\t\t\tSELECT _id, uid, type, extra, is_read, last_check_time "
        + "\t\t\t\t\t\t\t\tFROM profile_update "
        + "\t\t\t\t\t\t\t\tWHERE type='status' ORDER BY last_check_time ASC"
        + "\t\t\t\t\t\t\t) GROUP BY uid"
        + "\t\t\t\t\t) "
        + "\t\t\t) AS profile, user, service "
        + "\t\tWHERE user.contact_id IS NOT NULL AND user.contact_id > 0 AND profile.uid=user._id AND user.sid=service._id AND profile.extra IS NOT NULL AND profile.extra <> '' "
        + "   "
        + "UNION ALL "
        + "\tSELECT user.user_id AS user_id, profile.uid AS uid, profile.type AS type, profile.extra AS extra, profile._id AS rowId, profile.is_read AS is_read, profile.last_check_time AS last_time, service.service_name AS service_name, full_name, user_name, user.buddy_icon_url as buddy_icon_url, user.contact_id as contact_id "
        + "\tFROM "
        + "\t\t("
        + "\t\t\tSELECT _id, uid, type, extra, is_read, last_check_time "
        + "\t\t\tFROM profile_update "
        + "\t\t\tWHERE type='profile'"
        + "\t\t) AS profile, user, service "
        + "\tWHERE user.contact_id IS NOT NULL AND user.contact_id > 0 AND profile.uid=user._id AND user.sid=service._id "
        + "\tUNION ALL "
        + "\tSELECT user.user_id AS user_id, photo.uid AS uid, 'photo' AS type, photo.extra AS extra, photo.aid AS rowId, photo.is_read AS is_read, photo.last_update_time AS last_time, service.service_name AS service_name, full_name, user_name, user.buddy_icon_url as buddy_icon_url, user.contact_id as contact_id "
        + "\tFROM "
        + "\t\t("
        + "\t\t\tSELECT _id, uid, aid, COUNT(uid) AS extra, is_read, MAX(photo_update_time) AS last_update_time "
        + "\t\t\tFROM photo_update GROUP BY uid"
        + "\t\t) AS photo, user, service "
        + "\tWHERE user.contact_id IS NOT NULL AND user.contact_id > 0 AND photo.uid=user._id AND user.sid=service._id "
        + "\t) GROUP BY uid "

        + ") GROUP BY contact_id ORDER BY last_time DESC";

    // Updates counted per social network user
    private static final String UPDATE_QUERY_ECLAIR =
        "SELECT 0 AS _id, user_id, uid, count(uid) AS update_num, type, extra, rowId, is_read, last_time, service_name, full_name, user_name, buddy_icon_url, contact_id FROM "
        + "\t( "

        + "\t\tSELECT user.user_id AS user_id, profile.uid AS uid, profile.type AS type, profile.extra AS extra, profile._id AS rowId, profile.is_read AS is_read, user.status_update_time AS last_time, service.service_name AS service_name, full_name, user_name, user.buddy_icon_url as buddy_icon_url, user.contact_id as contact_id "
        + "\t\tFROM "
        + "\t\t\t("
        + "\t\t\t\tSELECT * "
        + "\t\t\t\tFROM "
        + "\t\t\t\t\t("
        + "\t\t\t\t\t\tSELECT * "
        + "\t\t\t\t\t\tFROM "
        + "\t\t\t\t\t\t\t("
        + "\t\t\t\t\t\t\t\tSELECT _id, uid, type, extra, is_read, last_check_time "
        + "\t\t\t\t\t\t\t\tFROM profile_update "
        + "\t\t\t\t\t\t\t\tWHERE type='status' ORDER BY last_check_time ASC"
        + "\t\t\t\t\t\t\t) GROUP BY uid"
        + "\t\t\t\t\t) "
        + "\t\t\t) AS profile, user, service "
        + "\t\tWHERE user.contact_id IS NOT NULL AND user.contact_id > 0 AND profile.uid=user._id AND user.sid=service._id AND profile.extra IS NOT NULL AND profile.extra <> '' "
        + "   "
        + "UNION ALL "
        + "\tSELECT user.user_id AS user_id, profile.uid AS uid, profile.type AS type, profile.extra AS extra, profile._id AS rowId, profile.is_read AS is_read, profile.last_check_time AS last_time, service.service_name AS service_name, full_name, user_name, user.buddy_icon_url as buddy_icon_url, user.contact_id as contact_id "
        + "\tFROM "
        + "\t\t("
        + "\t\t\tSELECT _id, uid, type, extra, is_read, last_check_time "
        + "\t\t\tFROM profile_update "
        + "\t\t\tWHERE type='profile'"
        + "\t\t) AS profile, user, service "
        + "\tWHERE user.contact_id IS NOT NULL AND user.contact_id > 0 AND profile.uid=user._id AND user.sid=service._id "
        + "\tUNION ALL "
        + "\tSELECT user.user_id AS user_id, photo.uid AS uid, 'photo' AS type, photo.extra AS extra, photo.aid AS rowId, photo.is_read AS is_read, photo.last_update_time AS last_time, service.service_name AS service_name, full_name, user_name, user.buddy_icon_url as buddy_icon_url, user.contact_id as contact_id "
        + "\tFROM "
        + "\t\t("
        + "\t\t\tSELECT _id, uid, aid, COUNT(uid) AS extra, is_read, MAX(photo_update_time) AS last_update_time "
        + "\t\t\tFROM photo_update GROUP BY uid"
        + "\t\t) AS photo, user, service "
        + "\tWHERE user.contact_id IS NOT NULL AND user.contact_id > 0 AND photo.uid=user._id AND user.sid=service._id "
        + "\t) GROUP BY uid ";

    /**
     * Projection used for searching update and event people's name and photo thumbnail
     */
    private static final String[] PEOPLE_NAME_PROJECTION = new String[]
    {
        "display_name",
    };

    private static final int[] SYNC_TYPE_FILTER = new int[]{
        65535,
        1,
    };

    /** Menu item ids */
    private static final int MENU_HOME = Menu.FIRST;
    private static final int MENU_CONNECT_SETUP = Menu.FIRST + 1;
    private static final int MENU_UPDATE_NOW = Menu.FIRST + 2;
    private static final int MENU_NOTIFICATION_CONFIG = Menu.FIRST + 3;

    /** Dialog ids */
    private static final int DIALOG_EVENT = 60000;
    private static final int DIALOG_NOTIFICATION = 60001;

    /**
     * Request code checked in onActivityResult; only together with RESULT_OK does it post the
     * updating status text.
     */
    private static final int INTENT_RESULT_LOGIN = 70000;

    /** Contact query handler */
    protected QueryHandler mQueryHandler;
    /**
     * Cursors that arrive after the activity no longer wants them are passed to this handler's
     * closeCursor instead of being kept.
     */
    private BackgroundWorkerHandler mWorkerHandler;

    /** Default contact photoId */
    protected Drawable mDefaultContactDrawable;

    /** LayoutInflater used for clone custom view */
    protected LayoutInflater mInflater;

    /** Whether the my-update header is shown */
    private boolean mIsMyContactShowing = false;

    /**
     * Maps contact id to display name from the display-name lookup. It is cleared and refilled on
     * each result, and UpdateAdapter checks it first when it picks a row's title.
     */
    private HashMap<Long, String> mMapId_DisplayName = new HashMap<Long, String>();
    /**
     * Maps contact id to photo id from the photo-id lookup; UpdateAdapter loads a thumbnail only
     * when the mapped id is above zero.
     */
    private HashMap<Long, Long> mMapId_PhotoId = new HashMap<Long, Long>();
    /**
     * Comma-separated contact ids of the latest update cursor, for example "12,40". The same list
     * serves as the IN list for both the display-name and the photo-id query, and it is empty when
     * the update cursor has no rows.
     */
    private String msIds ;

    // Column indexes of the update cursor
    protected int mUserIdIndex;
    /**
     * Column positions are read from each new update cursor in onQueryComplete before the adapter
     * receives it, because bindView and onListItemClick index the cursor with these fields
     * directly.
     */
    protected int mUidIndex;
    protected int mCountIndex;
    protected int mTypeIndex;
    protected int mExtraIndex;
    protected int mRowIdIndex;
    protected int mIsReadIndex;
    protected int mLastTimeIndex;
    protected int mServiceNameIndex;
    protected int mUserNameIndex;
    protected int mFullNameIndex;
    protected int mBuddyIconUrlIndex;
    protected int mContactIdIndex;

    /**
     * Event column positions, refreshed with each event cursor. mIdxEventType reads the data2
     * column, whose values 1, 2 and 3 select the birthday, anniversary and other-event labels in
     * both the adapter and the click handler.
     */
    protected int mIdxEventId;
    protected int mIdxEventContactId;
    protected int mIdxEventTime;
    protected int mIdxEventIsRead;
    protected int mIdxEventRawContactId;
    protected int mIdxEventType;
    protected int mIdxEventContactName;
    protected int mIdxEventContactPhoto;
    protected int mIdxEventContactLookup;
    protected int mIdxEventHasPhoneNumber;

    /**
     * In this message arg2 carries a string resource for the empty-list text; 0 selects the
     * default empty message.
     */
    private static final int UPDATE_STATUS_TEXT = 50005;

    protected static final String AUTO_MATCH_VIEW = "AUTO_MATCH_VIEW";
    protected static final String MY_UPDATE_VIEW = "MY_UPDATE_VIEW";
    /**
     * Ids given to the two header views that onCreate builds.
     */
    protected static final int ID_AUTO_MATCH_VIEW = -100;
    protected static final int ID_MY_UPDATE_VIEW = -101;
    private static final int MSG_ID_UPDATE_MY_CONTACT_VIEW = 50006;

    /**
     * Holds the last my-update cursor. onQueryComplete closes it right after building the header,
     * so onDestroy checks isClosed before closing it.
     */
    protected Cursor mMyUpdateCursor;

    /**
     * Every UpdateCache created by either adapter's newView is added here so onDestroy can reset
     * its images. The list grows with each inflated row view.
     */
    ArrayList<UpdateCache> mUpdateCacheItemList = new ArrayList<UpdateCache>();
    /**
     * onDestroy resets each non-null ImageView in this list to the default avatar.
     */
    ArrayList<ImageView> mEventImageList = new ArrayList<ImageView>();

    /**
     * Posts a redraw to mHandler instead of calling the adapter directly, so the work runs on the
     * handler's thread. While the screen is held back and the index adapter is not ready, the
     * request is dropped rather than queued.
     */
    public void redrawUpdate() {
        if (!mbDelayUpdateScreen || mIndexApdater.isReadyToUpdate())
            mHandler.sendEmptyMessage(REDRAW_UPDATE);
    }

    /**
     * Same gate as redrawUpdate, applied to the event section.
     */
    public void redrawEvent() {
        if (!mbDelayUpdateScreen || mIndexApdater.isReadyToUpdate())
            mHandler.sendEmptyMessage(REDRAW_EVENT);
    }

    /**
     * Same gate, but the message invalidates every visible row of the list view rather than
     * refreshing one adapter.
     */
    public void updateList() {
        if (!mbDelayUpdateScreen || mIndexApdater.isReadyToUpdate())
            mHandler.sendEmptyMessage(UPDATE_LIST);
    }

    //////////////////  FRIEND MATCH  ////////////////////////
    private class BestMatchFriendsUpdater implements Runnable
    {
        private int count;
        private Context context;
        public BestMatchFriendsUpdater(Context context,int count) {
            this.context = context;
            this.count = count;
        }

        public void run(){
        }
    }

    /**
     * Message codes for mHandler; they must stay distinct from UPDATE_STATUS_TEXT and
     * MSG_ID_UPDATE_MY_CONTACT_VIEW.
     */
    private static final int REDRAW_UPDATE = 50001;
    private static final int REDRAW_EVENT = 50002;
    private static final int UPDATE_LIST = 50003;

    /**
     * Created during field initialization, so messages are handled on the thread that constructed
     * the activity, and callers may post from elsewhere.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Once the activity is finishing, no view is touched. The only remaining work is to
            // pass a cursor carried by MSG_ID_UPDATE_MY_CONTACT_VIEW to the worker handler so it
            // is closed.
            if (!isFinishing()) {
                switch (msg.what) {
                case REDRAW_UPDATE:
                    if(mUpdateAdapter != null)
                        mUpdateAdapter.notifyDataSetChanged();
                    break;
                case REDRAW_EVENT:
                    if(mEventAdapter != null)
                        mEventAdapter.notifyDataSetChanged();
                    break;
                case UPDATE_LIST:
                    if(mListView != null){
                        mListView.invalidateViews();
                    }
                    break;
                case UPDATE_STATUS_TEXT: {
                        int type = msg.arg1;
                        int resId = msg.arg2;
                        TextView empty = (TextView) findViewById(R.id.emptyText);
                        // A resId of 0 restores the default empty text; any other value is shown
                        // as given, which is how onActivityResult shows the updating string.
                        if(resId == 0)
                            empty.setText(R.string.htc_SNEmptyUpdateEventMsg);
                        else
                            empty.setText(resId);
                        break;
                    }
                case MSG_ID_UPDATE_MY_CONTACT_VIEW:
                    Cursor cursor = (Cursor)msg.obj;
                    break;
                }
            } else {
                if(msg.what == MSG_ID_UPDATE_MY_CONTACT_VIEW) {
                    Cursor cursor = (Cursor)msg.obj;
                    if(cursor != null)
                        mWorkerHandler.closeCursor(cursor);
                }
            }

        }
    };
    //////////////END: FRIEND MATCH //////////////////////////

    protected class UpdateCache extends SimpleHtcListItemSeparable implements PhotoCallback {
        /**
         * Row views are looked up once in newView and reused by every later bindView of the same
         * row view.
         */
        TextView primaryView;
        TextView secondaryView;
        ImageView photoView;
        ImageView fIconView;
        TextView timeView;
        /**
         * Thumbnail shown in photoView. bindView recycles it before storing a newly loaded one, so
         * each cache owns its own bitmap.
         */
        Bitmap bitmap;
        /**
         * Numeric uid column of the row last bound to this cache.
         */
        long uid;

        public UpdateCache() {
            super("update");
        }


        @Override
        public void onDownloadFinished(Photo photo, String filePath, Bundle data) {
        }

        @Override
        public void onError(Exception e, Bundle data) {
          // Only logs the failure; the row keeps whatever image it already shows.
          Log.e(TAG, "Failed to download social network photo even after 3 times of retry\n" + e.toString());
        }
        /**
         * Resets both image views to the default avatar so they stop showing a loaded bitmap;
         * onDestroy calls this for each cache.
         */
        void clean(){
        	if(this.photoView!=null){
        		this.photoView.setImageResource(com.htc.R.drawable.common_icon_default_avatar);
        	}
        	if(this.fIconView!=null){
        		this.fIconView.setImageResource(com.htc.R.drawable.common_icon_default_avatar);
        	}

        	}
    }

    /**
     * Per-friend name and photo path. UpdateAdapter uses an entry's name as the row title when no
     * contact display name is known.
     */
    public static final class FriendData {
        public long mId;
        public String mName;
        public String mPhotoPath;
    }
    /**
     * Keyed by the user_id text of an update row. onDestroy clears it and sets it to null, so
     * binding after that point cannot use it.
     */
    protected HashMap<String, FriendData> mFriendMap = new HashMap<String, FriendData>();

    //Private entry of the event
    private long mEventClickContactId;
    /**
     * These fields carry the clicked event from onListItemClick to onPrepareDialog, because
     * showDialog takes only a dialog id.
     */
    private long mEventClickTime;
    private String mEventClickTitle;
    private String mEventClickDisplayName;
    private String mEventClickLookupKey;
    private boolean mEventClickHasPhoto;
    private boolean mEventClickHasNumber;

    /**
     * Cursor most recently delivered by the update query. It may also be the update adapter's
     * current cursor, which is why onQueryComplete closes it only when the adapter holds a
     * different one.
     */
    protected Cursor mUpdateCursor;
    protected Cursor mEventCursor;
    protected Cursor mFriendListCursor;

    /**
     * Both headers are built once in onCreate and start hidden.
     */
    protected SimpleIndexableListAdapter.HeaderView mAutoMatchView;
    protected SimpleIndexableListAdapter.HeaderView mMyUpdateView;
    protected EventAdapter mEventAdapter;
    protected UpdateAdapter mUpdateAdapter;

    /**
     * These four fields all start at -1.
     */
    protected int mIsFacebookSyncAllRunning = -1;
    protected int mIsFacebookSyncFriendList = -1;
    protected int mIsFlickrSyncAllRunning = -1;
    protected int mIsFlickrSyncFriendList = -1;

    /**
     * Set in onCreate so the list shows its loading state until both queries finish. Cleared in
     * onPause, so results after a later resume update the list at once.
     */
    private boolean mbDelayUpdateScreen;
    /**
     * Done flags for the held-back screen. The event flag is set when the event query returns, and
     * the update flag when the display-name lookup returns, or directly when there are no ids. The
     * list is released only when both are true.
     */
    private boolean mbEventQueryDone;
    private boolean mbUpdateQueryDone;

    // Whether the activity is currently active
    private boolean mIsActive = false;
    private boolean mHasPaused = false;
    /**
     * Hosting tab activity. onCreate registers this screen as its tab observer, and onDestroy
     * unregisters it before clearing the reference.
     */
    private ContactsTabActivity mParent;

    @Override
    public void setContentView() {
        setContentView(R.layout.common_browse_list);
    }

    /**
     * Requires a ContactsTabActivity parent, since the cast fails otherwise. Creates both query
     * handlers, both section adapters with no cursor, and the header views, then puts the list
     * into its loading state. No query starts here; onResume starts them.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mParent = (ContactsTabActivity)getParent();
        mParent.registerTabObserver(this);
        mIsActive = true;
        mList.setTopBorderHeight(0);
        // Setup the handler for contact query
        mQueryHandler = new QueryHandler(this);
        // The worker handler uses the same content resolver, and onQueryComplete passes it the
        // cursors that must be closed.
        mWorkerHandler = new BackgroundWorkerHandler(getContentResolver());

        Title1 tv = (Title1) findViewById(com.htc.R.id.title_1);
        if(tv != null)
            tv.setTitle1(R.string.BrowseUpdateAndEventTitle);
        mInflater = getLayoutInflater();

        // Setup empty text
        TextView emptyText = (TextView)findViewById(R.id.emptyText);
        emptyText.setText(R.string.htc_SNEmptyUpdateEventMsg);

        // Setup the list appearance

        mUpdateAdapter = new UpdateAdapter(mAppContext, R.layout.htc_sn_list_item_friend, null);
        mEventAdapter = new EventAdapter(mAppContext, R.layout.htc_sn_list_item_friend, null);
        // Events are added before updates, so the event section comes first. onSNSyncStart and
        // onSNSyncEnd address these sections by index.
        addListAdapter(mEventAdapter, R.string.SocialNetworkEventLabel, null, "event");
        addListAdapter(mUpdateAdapter, R.string.SocialNetworkUpdateLabel, null, "update");
        mDefaultContactDrawable =
            getResources().getDrawable(com.htc.R.drawable.common_icon_default_avatar);

        // The auto-match header gets a link-profiles title, a Facebook icon and a computing label,
        // with its second stamp hidden.
        if(mAutoMatchView == null)
        {
            mAutoMatchView = new SimpleIndexableListAdapter.HeaderView();
            mAutoMatchView.view = mInflater.inflate(com.htc.R.layout.htc_list_item_image_2text_2stamp_image, null, false);
            mAutoMatchView.view.setTag(new SimpleHtcListItemSeparable("auto_match"));
            if(mAutoMatchView.view != null){
                mAutoMatchView.id = ID_AUTO_MATCH_VIEW;
                mAutoMatchView.isEnabled   = true;
                mAutoMatchView.isShow      = false;
                mAutoMatchView.name        = AUTO_MATCH_VIEW;

                TextView matchText = (TextView) mAutoMatchView.view.findViewById(com.htc.R.id.txt_1x1);
                matchText.setText(R.string.htc_SNLinkProfiles);

                //set image resource
                ImageView imageView = (ImageView) mAutoMatchView.view.findViewById(com.htc.R.id.img_1x1);
                if (imageView != null) {
                    imageView.setImageResource(com.htc.R.drawable.common_icon_default_facebook);
                }

                matchText = (TextView) mAutoMatchView.view.findViewById(com.htc.R.id.txt_2x2);
                matchText.setVisibility(View.GONE);

                matchText = (TextView) mAutoMatchView.view.findViewById(com.htc.R.id.txt_2x1);
                matchText.setText(R.string.htc_SNComputingMatchedFriendsLabel);
            }
        }

        // The my-update header starts with the default avatar and hidden. buildMyUpdateView shows
        // it once the my-update query returns rows.
        if(mMyUpdateView == null)
        {
            mMyUpdateView = new SimpleIndexableListAdapter.HeaderView();
            mMyUpdateView.view = mInflater.inflate(R.layout.htc_sn_list_item_me, null, false);
            mMyUpdateView.view.setTag(new SimpleHtcListItemSeparable("my_update"));
            if(mMyUpdateView.view != null){
                ImageView imageView = (ImageView)mMyUpdateView.view.findViewById(com.htc.R.id.img_1x1);
                imageView.setImageResource(com.htc.R.drawable.common_icon_default_avatar);

                mMyUpdateView.id = ID_MY_UPDATE_VIEW;
                mMyUpdateView.isEnabled = true;
                mMyUpdateView.isShow = false;
                mMyUpdateView.name = MY_UPDATE_VIEW;
            addListHeaderView(mMyUpdateView);
            }
        }

        setListAdapter(mAdapter);

        mbDelayUpdateScreen = true;

        // Holds back drawing: the index adapter is marked not ready and both done flags start
        // false. setUpdateAdapter, setEventAdapter or the null-event branch then release the list
        // only after both results are in.
        if (mbDelayUpdateScreen) {
            setListLoading();
            mIndexApdater.setReadyToUpdate(false);
            mbEventQueryDone = false;
            mbUpdateQueryDone = false;
        }
        else {
            mbEventQueryDone = true;
            mbUpdateQueryDone = true;
        }
    }

    /**
     * Re-runs all three queries each time the screen returns, so data changed while it was paused
     * is picked up. Each start first cancels an outstanding query with the same token.
     */
    @Override
    public void onResume() {
    	Log.d(TAG, "onResume");
        super.onResume();
        mIsActive = true;

        startUpdateQuery();
        startEventQuery();
        startMyUpdateQuery();
        // Registered here and unregistered in onPause, so favorite-change broadcasts are handled
        // only while the screen is in the foreground.
        registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    /**
     * Clearing mIsActive makes onQueryComplete drop and close any results that arrive while the
     * screen is paused.
     */
    @Override
    public void onPause() {
    	super.onPause();
        unregisterReceiver(mBroadcastReceiver);

		mIsActive = false;
		mHasPaused = true;
        // If the screen is still held back, it is released now so it does not stay in the loading
        // state when resumed. From then on mbDelayUpdateScreen stays false and results redraw
        // immediately.
        if ( mbDelayUpdateScreen
            && (mIndexApdater != null)
            && !mIndexApdater.isReadyToUpdate()) {
			mIndexApdater.setReadyToUpdate(true);
			restoreList();
			Log.d(TAG, "onPause reset of mbDelayUpdateScreen");
		}
        mbDelayUpdateScreen = false;
    }
    @Override
    public void onPostResume() {
    	super.onPostResume();
    }
    /**
     * Closes the update cursor once the screen is hidden; onResume queries a new one.
     */
    @Override
    public void onStop() {
    	super.onStop();
        if(mUpdateCursor != null && !mUpdateCursor.isClosed())
        	mUpdateCursor.close();
        cleanManagedDialog();
    }
    /**
     * Calling changeCursor(null) on each adapter lets the adapter close the cursor it held. The
     * other cursors are closed only if still open, since onStop or onQueryComplete may already
     * have closed them. Afterwards every cached row image is reset to the default avatar so those
     * views drop their bitmaps.
     */
    @Override
    public void onDestroy() {
        // Switch the cursor to null & close the it.
        super.onDestroy();
        mUpdateAdapter.changeCursor(null);
        mEventAdapter.changeCursor(null);

        mParent.unregisterTabObserver(this);

        if(mMyUpdateCursor != null && !mMyUpdateCursor.isClosed())
            mMyUpdateCursor.close();
        if(mFriendListCursor != null && !mFriendListCursor.isClosed())
            mFriendListCursor.close();
        if(mUpdateCursor != null && !mUpdateCursor.isClosed())
        	mUpdateCursor.close();
        if(mEventCursor != null && !mEventCursor.isClosed())
        	mEventCursor.close();
        if (mFriendMap != null) {
        	mFriendMap.clear();
        	mFriendMap = null;
        }
        mQueryHandler = null;
        mUpdateAdapter =null;
        mDefaultContactDrawable =null;
        //free the cache
        for(int i=0;i<mUpdateCacheItemList.size();i++){
        	Log.e("HtcBrowseUpdateAdnEventActivty","mUpdateCacheItemList clean");
        	UpdateCache uc =mUpdateCacheItemList.get(i);
        	uc.clean();
        }
        for(int i=0;i<mEventImageList.size();i++){
        	ImageView iv =mEventImageList.get(i);
        	if(iv!=null){
        		iv.setImageResource(com.htc.R.drawable.common_icon_default_avatar);
        	}
        }
        mParent = null;
    }
    /**
     * Adds only the update-now and data-connection-settings items; onOptionsItemSelected handles
     * both.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_UPDATE_NOW, 0, R.string.MenuUpdateNow).setIcon(R.drawable.icon_menu_update);
        menu.add(Menu.NONE, MENU_CONNECT_SETUP, 0, R.string.MenuDataConnectionSettings)
          .setIcon(com.htc.R.drawable.icon_menu_settings);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(MENU_CONNECT_SETUP);
        item = menu.findItem(MENU_UPDATE_NOW);
        return true;
    }
    /**
     * Returns true for the three ids handled here and passes any other item to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent i = null;

        switch (item.getItemId()) {
            case MENU_HOME:
                i = new Intent();
                i.setClassName("com.android.htccontacts","com.android.htccontacts.HtcContactGlanceActivity");
                startActivity(i);
                handled = true;
                break;

            case MENU_CONNECT_SETUP:
                i = new Intent(mAppContext, ConfigUpdatesAndEventsActivity.class);
                startActivity(i);
                handled = true;
                break;

            case MENU_UPDATE_NOW:
                doUpdate();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Builds the event dialog once, using the title of the click that first opened it.
     * onPrepareDialog refreshes the dialog with the current click's fields before each showing.
     */
    @Override
    public Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        if (id == DIALOG_EVENT) {
            dialog = ContactsUtils.createEventActionDialog(this, mEventClickTitle);
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        if (id == DIALOG_EVENT && dialog != null) {
            ContactsUtils.prepareEventActionDialog(this, dialog, mEventClickContactId,
                    mEventClickLookupKey, mEventClickTime, mEventClickHasNumber, mEventClickHasPhoto,
                    true, mEventClickDisplayName, mEventClickTitle);
        }
    }


    //////////////  FRIEND MATCH  ////////////////////////
    private class PersonInfo {
        public long personId;
        public String personName;
        public String photoPath;
    }
    //////////////END: FRIEND MATCH //////////////////////////

    @Override
    public void onListItemClick(HtcListView l, View v, int position, long id)
    {
        // Header rows are recognized by equality with mMyUpdateView, and section rows by being a
        // Cursor positioned on the clicked row.
        Object item = mAdapter.getItem(position);

        if(mMyUpdateView.equals(item))
        {
            Log.i(TAG, "onListItemClick - Open my update profile!!");
            Intent intentMyUpdate = new Intent(this, MyNotificationActivity.class);
            startActivity(intentMyUpdate);
        }
        else {
            if (item instanceof Cursor) {
                Cursor cursor = (Cursor)item;
                boolean bEvent = false;
                // Update cursors have an extra column and event cursors do not, so a missing
                // column is how an event row is recognized.
                try {
                    cursor.getColumnIndexOrThrow("extra");
                } catch(IllegalArgumentException ex) {
                    bEvent = true;
                }
                if (!bEvent) {
                    String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                    int updatenum = cursor.getInt(cursor.getColumnIndexOrThrow("update_num"));
                    // Several updates or a status update open the contact's detail page
                    if (updatenum > 1 || (updatenum == 1 && "status".equals(type))) {
                        // Example: update_num 3 for a contact, or update_num 1 with type status,
                        // opens that contact's detail page on the updates-and-events tab.
                        long lContactId = cursor.getLong(mContactIdIndex);

                        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, lContactId);
                        Intent intent = new Intent();
                        intent.setClassName("com.android.htccontacts", ContactDetailTabActivity.class.getName());
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        intent.putExtra("DefaultTab", "PEOPLE_DETAIL_UPDATES_N_EVENTS");
                        startActivity(intent);
                    } else if ("profile".equals(type)) {
                        // Handle profile update case
                        String uid = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                        SNUtils.OpenBrowser2FacebookProfile(mAppContext, uid);
                    } else if ("photo".equals(type)) {
                        // Handle photo update case
                        String service = cursor.getString(cursor.getColumnIndexOrThrow("service_name"));
                        // A single photo update opens the online album of that user for the row's
                        // service.
                        String uid = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                        watchPhotoUpdate(service, uid);
                    }
                } else {
                    // Stores the clicked event so onPrepareDialog can fill the dialog. A photo id
                    // of 0 counts as no photo, and a has_phone_number of 0 counts as no number.
                    mEventClickContactId = cursor.getLong(mIdxEventContactId);
                    mEventClickLookupKey = cursor.getString(mIdxEventContactLookup);
                    mEventClickHasPhoto = (cursor.getLong(mIdxEventContactPhoto) != 0);
                    mEventClickHasNumber = (cursor.getInt(mIdxEventHasPhoneNumber) != 0);
                    mEventClickDisplayName = cursor.getString(mIdxEventContactName);
                    mEventClickTime = cursor.getLong(mIdxEventTime);
                    int type = cursor.getInt(mIdxEventType);

                    // Type values 1, 2 and 3 pick the title; any other value leaves the title from
                    // an earlier click.
                    if(type == 1)
                        mEventClickTitle = getString(R.string.birthday);
                    else if(type == 2)
                        mEventClickTitle = getString(R.string.anniversary);
                    else if(type == 3)
                        mEventClickTitle = getString(R.string.other_event);

                    // Show event action dialog
                    showDialog(DIALOG_EVENT);
                }
            }

            // A clickable row view also runs its own click handling.
            if (v.isClickable()) {
                v.performClick();
            }
        }
    }

    /**
     * Holds the activity through a weak reference, so an outstanding query does not keep a
     * destroyed activity reachable.
     */
    protected class QueryHandler extends AsyncQueryHandler {
        private final WeakReference<BrowseUpdateAndEventActivity> mActivity;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            mActivity = new WeakReference<BrowseUpdateAndEventActivity>(
                    (BrowseUpdateAndEventActivity)context);
        }
        /**
         * Results are dropped and their cursors closed when the screen is paused, the activity is
         * gone, or it is finishing. Otherwise the token picks the step. My-update builds the
         * header. Update starts the contact-name chain. Event sets the event adapter. Display-name
         * fills the name map, binds updates and starts the photo lookup. Photo-id fills the photo
         * map and redraws.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            BrowseUpdateAndEventActivity activity = mActivity.get();
            if(!mIsActive) {
                Log.w(TAG, "onQueryComplete is skipped because the activity is no longer active");
                if (cursor != null) mWorkerHandler.closeCursor(cursor);
            }
            else if (activity != null && !activity.isFinishing()) {
                if (token == TOKEN_MY_UPDATE_QUERY) {
                    if(cursor != null) {
                        mMyUpdateCursor = cursor;
                        buildMyUpdateView(mMyUpdateCursor, mMyUpdateView);
                        cursor.close();
                        }
                }
                else if(token == TOKEN_UPDATE_QUERY) {
                    Log.i(TAG, "Update query has return! cursor "
                    		+(cursor==null?"null":cursor.getCount()));
                    if (cursor != null) {

                        // When the update cursor is replaced, the previous one is closed only if
                        // the adapter is not using it, because changeCursor in setUpdateAdapter
                        // closes the adapter's old cursor itself.
                        if (mUpdateCursor != null && mUpdateCursor != mUpdateAdapter.getCursor()
                                && !mUpdateCursor.isClosed())
                            mUpdateCursor.close();
                        mUpdateCursor = cursor;
                        //Get the index of the cursor.
                        mUserIdIndex = cursor.getColumnIndexOrThrow("user_id");
                        mUidIndex = cursor.getColumnIndexOrThrow("uid");
                        mCountIndex = cursor.getColumnIndexOrThrow("update_num");
                        mTypeIndex = cursor.getColumnIndexOrThrow("type");
                        mExtraIndex = cursor.getColumnIndexOrThrow("extra");
                        mRowIdIndex = cursor.getColumnIndexOrThrow("rowId");
                        mIsReadIndex = cursor.getColumnIndexOrThrow("is_read");
                        mLastTimeIndex = cursor.getColumnIndexOrThrow("last_time");
                        mServiceNameIndex = cursor.getColumnIndexOrThrow("service_name");
                        mUserNameIndex = cursor.getColumnIndexOrThrow("user_name");
                        mFullNameIndex = cursor.getColumnIndexOrThrow("full_name");
                        mBuddyIconUrlIndex = cursor.getColumnIndexOrThrow("buddy_icon_url");
                        mContactIdIndex = cursor.getColumnIndexOrThrow("contact_id");


                        // Empty ids mean the cursor has no rows, so there is nothing to look up
                        // and the update section finishes right away. Otherwise binding waits for
                        // the display-name result.
                        msIds = prepareDisplayNameQueryId(cursor);
                        if(!TextUtils.isEmpty(msIds))
                            startDisplayNameQuery(msIds);
                        else {
                            mbUpdateQueryDone = true;
                            setUpdateAdapter(cursor);
                        }
                    }
                } else if (token == TOKEN_EVENT_QUERY) {
                    // The event side counts as done even for a null cursor. In that case the list
                    // is released here if the update side has already finished.
                    mbEventQueryDone = true;
                    if (cursor != null) {
                        Log.v(TAG, "event query has returned with " +
                    		cursor.getCount() + " results");
                        mEventCursor = cursor;
                        mIdxEventId = cursor.getColumnIndexOrThrow("_id");
                        mIdxEventTime = cursor.getColumnIndexOrThrow("time");
                        mIdxEventIsRead = cursor.getColumnIndexOrThrow("is_read");
                        mIdxEventRawContactId = cursor.getColumnIndexOrThrow("raw_contact_id");
                        mIdxEventType = cursor.getColumnIndexOrThrow("data2");
                        mIdxEventContactId = cursor.getColumnIndexOrThrow("contact_id");
                        mIdxEventContactName = cursor.getColumnIndexOrThrow("display_name");
                        mIdxEventContactPhoto = cursor.getColumnIndexOrThrow("photo_id");
                        mIdxEventContactLookup = cursor.getColumnIndexOrThrow("lookup");
                        mIdxEventHasPhoneNumber = cursor.getColumnIndexOrThrow("has_phone_number");
                        setEventAdapter(cursor);

                    } else if (mbDelayUpdateScreen && mbUpdateQueryDone) {
                        mIndexApdater.setReadyToUpdate(true);
                        restoreList();
                    }
                }
                else if(TOKEN_DISPLAY_NAME_QUERY == token){
                	// This token completes the update side for the held-back screen.
                	mbUpdateQueryDone = true;
                    mMapId_DisplayName.clear();
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            // Columns 0 and 1 follow DISPLAY_NAME_QUERY.COLUMNS: the contact _id,
                            // then display_name.
                            Long LContactId = cursor.getLong(0);
                            String sDisplayName = cursor.getString(1);

                            mMapId_DisplayName.put(LContactId, sDisplayName);
                            Log.d(TAG, "onQueryComplete TOKEN_DISPLAY_NAME_QUERY LContactId --> sDisplayName : "
                                    + LContactId + " --> " + sDisplayName);
                        }
                        cursor.close();
                    }
                    // Binds the update cursor kept from the earlier token, now that names are
                    // known. The photo lookup is chained after it, so rows first appear with
                    // default avatars and gain thumbnails when it returns.
                    setUpdateAdapter(mUpdateCursor);
                    if(!TextUtils.isEmpty(msIds))
                        startPhotoIdQuery(msIds);
                }
                else if(TOKEN_PHOTO_ID_QUERY == token){
                    mMapId_PhotoId.clear();
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            long lContactId = cursor.getLong(0);
                            // Column 1 is photo_id, following PHOTO_ID_QUERY.COLUMNS; bindView
                            // treats values of 0 or below as no photo.
                            Long lPhotoId = cursor.getLong(1);

                            mMapId_PhotoId.put(lContactId, lPhotoId);
                            Log.d(TAG, "onQueryComplete TOKEN_PHOTO_ID_QUERY lContactId --> lPhotoId : "
                                    + lContactId + " --> " + lPhotoId);
                        }
                        cursor.close();
                        // Rebinds the visible rows so they pick up the new photo ids.
                        mListView.invalidateViews();
                    }
                }
            }
            else {
                if(cursor != null)
                    mWorkerHandler.closeCursor(cursor);
            }
        }
    }

    private void watchPhotoUpdate(String service, String user_id) {
        Intent intent = SNUtils.getSocialNetworkOnlineAlbumIntent(service, user_id);
        startActivity(intent);
    }

    @SuppressWarnings("unused")
    private boolean watchUpdateAndEvent(String uid) {
        return false;
    }

    private void watchUpdateAndEvent(long raw_contact_id){
    }

    private void goFacebookProfile(){
    }

    private void startUpdateQuery() {
        // Cancels an outstanding update query so that only the newest request delivers a result.
        mQueryHandler.cancelOperation(TOKEN_UPDATE_QUERY);
        // UPDATE_QUERY_ECLAIR_CONTACT unions three kinds of rows for users linked to a contact
        // with contact_id above 0. Status rows have non-empty text, one per uid, timed by
        // user.status_update_time. Profile rows come next. Photo rows are one per uid, with extra
        // holding the photo count and the time set to the newest photo_update_time. The middle
        // level counts rows per uid into update_num; the outer level sums update_num per
        // contact_id and sorts newest first. Example: a user with status and photo (2) plus a
        // profile update (1) gives 3.
        Uri uri = SocialNetworkDataHelper.RAW_QUERY_CONTENT_URI.buildUpon()
        .appendPath(UPDATE_QUERY_ECLAIR_CONTACT)
        .build();
        mQueryHandler.startQuery(TOKEN_UPDATE_QUERY, null, uri, null, null, null, null);
    }

    /**
     * Loads event instances from now to the end of the day daysToDisplay days ahead, sorted by
     * ascending time and limited to rows with notify_location=1.
     */
    private void startEventQuery() {

        // Get the preference value
        long startTimeMillis = System.currentTimeMillis();
        // Read from system settings; 3 when the setting is absent.
        int daysToDisplay = android.provider.Settings.System.getInt(getContentResolver(), "show_events_within_days", 3);
        // The 1000L literal makes the product long, so larger day counts do not overflow int
        // arithmetic; 3 days adds 259200000 ms.
        long endTimeMillis = startTimeMillis + 1000L * 60 * 60 * 24 * daysToDisplay;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(endTimeMillis);
        // Extends the end to 23:59:59.999 of that day in the default time zone. Example: at 10:00
        // with 3 days, the range ends just before midnight of the third day ahead.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        endTimeMillis = cal.getTimeInMillis();

        mQueryHandler.cancelOperation(TOKEN_EVENT_QUERY);
        // Start and end are sent as the e_start and e_end query parameters, in milliseconds.
        Uri uri = HtcContactsContract.EventInstance.WITH_RANGE_CONTENT_URI.buildUpon()
            .appendQueryParameter("e_start", ""+startTimeMillis)
            .appendQueryParameter("e_end", ""+endTimeMillis)
            . build();
        mQueryHandler.startQuery(TOKEN_EVENT_QUERY, null, uri, null, "notify_location=1", null, "time asc");
    }

    /**
     * Without a Facebook login, header index 0 is hidden and nothing is queried. With one, the
     * my-update query runs and a task loads the account's name and photo for the header.
     */
    private void startMyUpdateQuery() {
        if(!isLogin("facebook")) {
            setListHeaderVisibility(0, false);
            mIsMyContactShowing = false;
        } else {
            mQueryHandler.cancelOperation(TOKEN_MY_UPDATE_QUERY);

            Uri uri = SocialNetworkDataHelper.RAW_QUERY_CONTENT_URI.buildUpon().appendPath(MY_UPDATE_QUERY).build();
            mQueryHandler.startQuery(TOKEN_MY_UPDATE_QUERY, null, uri, null, null, null, null);

            LoadMyContactNamePhotoTask task = new LoadMyContactNamePhotoTask(this);
            task.execute(-1L);
        }
    }

    /**
     * Filter for the favorite-change action string; the receiver reacts only to its photo-done
     * extras.
     */
    private IntentFilter mIntentFilter = new IntentFilter("anddroid.intent.action.FAVORITE_CHANGE");
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            favoriteChange(intent);
        }
    };

    /**
     * A Facebook photo-done extra reloads both events and updates; otherwise a Flickr photo-done
     * extra reloads updates only. A null intent, or one with neither extra, changes nothing.
     */
    private void favoriteChange(Intent intent) {
        String strKeyEvent = "facebook_update_photo_done";
        if(intent != null)
        {
            boolean bFacebookUpdatePhotoDone = intent.getBooleanExtra(strKeyEvent, false);

            strKeyEvent = "flickr_update_photo_done";
            boolean bFlickrUpdatePhotoDone = intent.getBooleanExtra(strKeyEvent, false);

            if(bFacebookUpdatePhotoDone)
            {
                Log.d(TAG, "favoriteChange bFacebookUpdatePhotoDone");
                startEventQuery();
                startUpdateQuery();
            }
            else if(bFlickrUpdatePhotoDone)
            {
                Log.d(TAG, "favoriteChange bFlickrUpdatePhotoDone");
                startUpdateQuery();
            }
        }
    }

    @Override
    public void setMyContactId(long lContactId) {}

    /**
     * An empty or null name keeps the header's current name.
     */
    @Override
    public void updateMyContactName(String name) {
        TextView nameView = (TextView)mMyUpdateView.view.findViewById(com.htc.R.id.txt_1x1);
        if(!TextUtils.isEmpty(name))
            nameView.setText(name);
    }

    /**
     * A null bitmap keeps the header's current photo.
     */
    @Override
    public void updateMyContactPhoto(Bitmap bitmap) {
        ImageView photoView = (ImageView)mMyUpdateView.view.findViewById(com.htc.R.id.img_1x1);
        if(bitmap != null) {
            photoView.setImageBitmap(bitmap);
        }
    }

    /**
     * Shows header index 0 only when the cursor has rows. All eight indicators are hidden first,
     * then one is shown per recognized row type, any surplus past five is trimmed, and the newest
     * row's time is written. Returns the same header it was given.
     */
    private SimpleIndexableListAdapter.HeaderView buildMyUpdateView(Cursor cursor,
            SimpleIndexableListAdapter.HeaderView headerView) {
        if(cursor == null) {
            setListHeaderVisibility(0, false);
            mIsMyContactShowing = false;
            }
        else {
            if(cursor.getCount() <= 0) {
                Log.i(TAG,"MyUpdate cursor is empty!");
                setListHeaderVisibility(0, false);
                mIsMyContactShowing = false;
            } else {
                View view = headerView.view;
                // mIsMyContactShowing also tells onSNSyncStart and onSNSyncEnd to shift the
                // section indexes by one.
                mIsMyContactShowing = true;

                //Set the ImageView's visibility first. it will be changed at there is some news.
                ImageView imgViewArray[] = new ImageView[8];
                imgViewArray[0] = (ImageView)view.findViewById(R.id.Indicator1);
                imgViewArray[1] = (ImageView)view.findViewById(R.id.Indicator2);
                imgViewArray[2] = (ImageView)view.findViewById(R.id.Indicator3);
                imgViewArray[3] = (ImageView)view.findViewById(R.id.Indicator4);
                imgViewArray[4] = (ImageView)view.findViewById(R.id.Indicator5);
                imgViewArray[5] = (ImageView)view.findViewById(R.id.Indicator6);
                imgViewArray[6] = (ImageView)view.findViewById(R.id.Indicator7);
                imgViewArray[7] = (ImageView)view.findViewById(R.id.Indicator8);

                for(int i = 0; i< imgViewArray.length; i++){
                    imgViewArray[i].setVisibility(View.GONE);
                }

                //Get the type and MAX time.
                int i = 0;
                int indexType = cursor.getColumnIndexOrThrow("type");
                int indexTime = cursor.getColumnIndexOrThrow("time");

                // i counts recognized rows, not distinct indicators: two rows of the same type
                // raise i by two but show one indicator.
                if(cursor.moveToFirst())
                {
                    do{
                        String type = cursor.getString(indexType);
                        if(type.equals("messages")){
                            imgViewArray[0].setVisibility(View.VISIBLE);
                            i++;
                        } else if(type.equals("friend_invites")){
                            imgViewArray[1].setVisibility(View.VISIBLE);
                            i++;
                        } else if (type.equals("event_invites")) {
                            imgViewArray[2].setVisibility(View.VISIBLE);
                            i++;
                        } else if(type.equals("group_invites")){
                            imgViewArray[3].setVisibility(View.VISIBLE);
                            i++;
                        } else if(type.equals("new_friend")){
                            imgViewArray[4].setVisibility(View.VISIBLE);
                            i++;
                        } else if(type.equals("wall")){
                            imgViewArray[5].setVisibility(View.VISIBLE);
                            i++;
                        } else if(type.equals("shares")){
                            imgViewArray[6].setVisibility(View.VISIBLE);
                            i++;
                        } else if(type.equals("pokes")){
                            imgViewArray[7].setVisibility(View.VISIBLE);
                            i++;
                        }
                    }while(cursor.moveToNext());
                }

                //Update the visibility information.
                int j = imgViewArray.length-1;
                // Trims from the last indicator backward. Each pass lowers i by one, and by one
                // more when it hides a visible indicator. Example: i = 8 with all eight visible
                // hides indexes 7 and 6, ending at i = 4 with six indicators shown.
                while(i > 5) {
                    if(imgViewArray[j].getVisibility() == View.VISIBLE) {
                        imgViewArray[j].setVisibility(View.GONE);
                        i--;
                    }
                    j--;
                    i--;
                }

                //show the MAX time.
                if(cursor.moveToFirst()) {
                    // The cursor is sorted by time descending, so the first row carries the newest
                    // time.
                    long time = cursor.getLong(indexTime);
                    //Set update time.
                    TextView updateTime = (TextView)view.findViewById(com.htc.R.id.txt_2x2);
                    long currentTime = System.currentTimeMillis();
                    String timeString = ContactsUtility.getRelativeDayString(time, currentTime, 1);
                    if( !TextUtils.isEmpty(timeString)) {
                        updateTime.setText(timeString);
                    }
                }
                setListHeaderVisibility(0, true);

            }
        }
        return headerView;
    }

    /**
     * Binds update rows using the outer class's column indexes and its name and photo maps.
     * Through ISNBaseListAdapter it also supplies the login, empty and see-more rows for the
     * section.
     */
    protected class UpdateAdapter extends ResourceCursorAdapter implements ISNBaseListAdapter {
        /**
         * Cap on visible rows; Integer.MAX_VALUE means no cap, and onToggleViewClick sets it back
         * to that.
         */
        protected int mMaxShowingEntries = Integer.MAX_VALUE;

        public void setMaxShowingEntries(int max){
            mMaxShowingEntries = max;
        }

        public UpdateAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
        }

                private void downloadSNPhoto(long uid, String encodeId, String service,
                        PhotoCallback callback) {
                }

                /**
                 * Each new row view gets an UpdateCache tag, and the cache is recorded in
                 * mUpdateCacheItemList so onDestroy can reset it.
                 */
                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    View v = super.newView(context, cursor, parent);
                    UpdateCache cache = new UpdateCache();
                    cache.primaryView = (TextView)v.findViewById(R.id.Name);
                    cache.secondaryView = (TextView)v.findViewById(R.id.Description);
                    cache.photoView = (ImageView)v.findViewById(R.id.Photo);
                    cache.fIconView = (ImageView)v.findViewById(R.id.fIcon);
                    cache.timeView = (TextView)v.findViewById(R.id.Time);
                    v.setTag(cache);
                     mUpdateCacheItemList.add(cache);
                    return v;
                }

                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    Log.d(TAG,"UpdateAdapter bindView");
                    Object objTag = view.getTag();
                    // Views whose tag is not an UpdateCache, such as rows tagged with a plain
                    // separable item, are left untouched.
                    if(objTag != null && objTag instanceof UpdateCache) {
                        UpdateCache cache = (UpdateCache)view.getTag();

                        // The local uid holds the user_id column as text and keys mFriendMap; the
                        // local user_id holds the numeric uid column and is stored in cache.uid.
                        String uid = cursor.getString(mUserIdIndex);
                        long user_id = cursor.getLong(mUidIndex);
                        boolean bRead = cursor.getInt(mIsReadIndex) == 1;
                        int count = cursor.getInt(mCountIndex);
                        String type = cursor.getString(mTypeIndex);
                        String extra = cursor.getString(mExtraIndex);
                        String full_name = cursor.getString(mFullNameIndex);
                        String user_name = cursor.getString(mUserNameIndex);
                        String service_name = cursor.getString(mServiceNameIndex);
                        cursor.getString(mBuddyIconUrlIndex);

                        FriendData value = mFriendMap.get(uid);
                        long lContactId = cursor.getLong(mContactIdIndex);
                        cache.uid = user_id;
                        //Set update display name.

                        String sDisplayName = null;
                        // Title precedence: contact display name from the map, else the mFriendMap
                        // name, else full_name, else user_name. Example: with no map entry, no
                        // friend entry and an empty full_name, the row shows user_name.
                        if(mMapId_DisplayName != null
                                && mMapId_DisplayName.containsKey(lContactId))
                            sDisplayName = mMapId_DisplayName.get(lContactId);
                        if(!TextUtils.isEmpty(sDisplayName)) {
                            cache.primaryView.setText(sDisplayName);
                        } else {
                            if (value == null) {
                                if(!TextUtils.isEmpty(full_name)){
                                    cache.primaryView.setText(full_name);
                                } else {
                                    cache.primaryView.setText(user_name);
                                }
                            } else {
                                cache.primaryView.setText(value.mName);
                            }
                        }

                        //Set updatetime.
                        long lastTime = cursor.getLong(mLastTimeIndex);
                        // An empty relative-day string clears the time text so a reused row shows
                        // no stale time.
                        long currentTime = System.currentTimeMillis();
                        String timeString = ContactsUtility.getRelativeDayString(lastTime, currentTime, 1);
                        if( !TextUtils.isEmpty(timeString)) {
                            cache.timeView.setText(timeString);
                        } else {
                        	cache.timeView.setText("");
                        }
                        //Set the update photo.
                        long lThumbnailId = 0;
                        if(mMapId_PhotoId.containsKey(lContactId))
                            lThumbnailId = mMapId_PhotoId.get(lContactId);
                        // A thumbnail is loaded synchronously during binding, and only for a
                        // positive photo id. When there is no id or loading returns null, the
                        // default avatar is shown instead.
                        if(mMapId_PhotoId != null
                                && mMapId_PhotoId.size() > 0
                                && 0 < lThumbnailId) {
                            Bitmap bitmapPhoto = HtcContactsContract.ThumbnailsSequence.loadThumbnail(lThumbnailId, null);
                            if(bitmapPhoto != null) {
                                // The old bitmap is recycled only after a replacement has loaded,
                                // and the new one is set on the view immediately.
                                if(cache.bitmap != null) {
                                    cache.bitmap.recycle();
                                    cache.bitmap = null;
                                }
                                cache.bitmap = bitmapPhoto;
                                cache.photoView.setImageBitmap(cache.bitmap);
                            } else {
                                cache.photoView.setImageResource(com.htc.R.drawable.common_icon_default_avatar);
                            }
                        } else {
                            cache.photoView.setImageResource(com.htc.R.drawable.common_icon_default_avatar);
                        }

                        //Set update detail action.
                        if (count > 1) {
                            // More than one update shows a generic multiple-updates label. A
                            // single update is described by its type, and status rows show the
                            // status text from extra.
                            cache.secondaryView.setText(R.string.SocialNetworkHasMultipleUpdates);
                        } else if (type.equals("photo")) {
                            if(service_name.equals("facebook")){
                                cache.secondaryView.setText(R.string.htc_SNUpdateFacebookPhoto);
                            } else if(service_name.equals("flickr")){
                                cache.secondaryView.setText(R.string.htc_SNUpdateFlickrPhoto);
                            }
                        } else if (type.equals("status")) {
                            cache.secondaryView.setText(extra);
                        } else if (type.equals("profile")) {
                            cache.secondaryView.setText(R.string.htc_SNUpdateFacebookProfile);
                        }

                    }
                }
                /**
                 * The update section counts as logged in when either Facebook or Flickr is logged
                 * in.
                 */
                @Override
                public boolean isClientLogin() {
                    return isLogin("facebook") || isLogin("flickr");
                }
                @Override
                public View getLoginView(View convertView, ViewGroup parent) {
                    //Bind cache item
                    if(convertView == null){
                        convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_image_3text, parent, false);
                        convertView.setTag(new SimpleHtcListItemSeparable("update"));
                    }

                    //Assign image resource
                    ImageView imageView 	=(ImageView)convertView.findViewById(com.htc.R.id.img_1x1);
                    TextView titleView 		=(TextView)convertView.findViewById(com.htc.R.id.txt_1x1);
                    TextView summaryView 	=(TextView)convertView.findViewById(com.htc.R.id.txt_2x1);

                    // A reused view from another layout may lack these children, so a fresh view
                    // is inflated before the lookups are repeated.
                    if(imageView == null || titleView == null || summaryView == null){
                        convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_image_3text, parent, false);
                        convertView.setTag(new SimpleHtcListItemSeparable("update"));
                    }

                    imageView 	= (ImageView)convertView.findViewById(com.htc.R.id.img_1x1);
                    titleView 	= (TextView)convertView.findViewById(com.htc.R.id.txt_1x1);
                    summaryView = (TextView)convertView.findViewById(com.htc.R.id.txt_2x1);


                    imageView.setImageResource(com.htc.R.drawable.common_icon_default_facebook);

                    titleView.setText(R.string.htc_SNLoginFacebook);
                    summaryView.setText(R.string.htc_SNLoginFacebookDesc);
                    return convertView;
                }

                /**
                 * A null cursor means the query has not returned yet, so the loading text is
                 * shown; a non-null but empty cursor shows the no-updates text.
                 */
                public View getEmptyView(View convertView, ViewGroup parent) {
                    //Bind cache item
                    if(convertView == null){
                        convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_1text_center, parent, false);
                        convertView.setTag(new SimpleHtcListItemSeparable("update"));
                    }
                    TextView textiew = (TextView)convertView.findViewById(com.htc.R.id.txt_1x1);
                    if(textiew != null){
                        //No cursor.
                        if(mCursor == null){
                            textiew.setText(R.string.content_loading);
                        } else {
                            textiew.setText(R.string.htc_SNEmptyUpdateMsg);
                        }
                        textiew.setDuplicateParentStateEnabled(false);
                    }

                    return convertView;
                }

                @Override
                public void onLoginViewClick(View v) {
                    SNUtils.launchAccountManager(BrowseUpdateAndEventActivity.this, "facebook");
                }

                @Override
                public long getActiveUserRowId() {
                    return 1;
                }

                @Override
                public boolean isLinked() {
                    return true;
                }

                @Override
                public void launchLinkFriend() {}

                @Override
                public void onLinkFriendEntryClick(HashMap<String, String> entry) {
                }

                @Override
                public List<String> getNamePattern() {
                    return new ArrayList<String>();
                }

                @Override
                public void onEmptyViewClick(View v) {
                }
                @Override
                public boolean isToggleViewAvailable() {
                    return true;
                }
                @Override
                public int getMaxShowingEntries() {
                    return mMaxShowingEntries;
                }

                /**
                 * Row offering to show more entries; clicking it lifts the cap in
                 * onToggleViewClick.
                 */
                @Override
                public View getToggleView(View convertView, ViewGroup parent) {
                    //Bind cache item
                    if(convertView == null){
                        convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_1text_center, parent, false);
                        convertView.setTag(new SimpleHtcListItemSeparable("update"));
                    }
                    TextView textiew = (TextView)convertView.findViewById(com.htc.R.id.txt_1x1);
                    if(textiew != null){
                        textiew.setText(R.string.htc_SNSeeMoreUpdate);
                        textiew.setDuplicateParentStateEnabled(true);
                    }
                    return convertView;
                }

                @Override
                public void onToggleViewClick(View v) {
                    mMaxShowingEntries = Integer.MAX_VALUE;
                }
                @Override
                public boolean onToggleViewLongClick(View v) {
                    return false;
                }
                @Override
                public boolean onToggleViewTouch(View v, MotionEvent event) {
                    return false;
                }
            }

    /**
     * With an existing adapter, swaps in the new cursor, releases the held-back list when both
     * done flags are set, and redraws the list. With no adapter, a fresh one without a cursor is
     * created and added as the update section.
     */
    protected void setUpdateAdapter(Cursor updateCursor) {

            if (mUpdateAdapter == null) {
                mUpdateAdapter =
                new UpdateAdapter(mAppContext, com.htc.R.layout.htc_list_item_image_2text_2stamp_image, null);
                addListAdapter(mUpdateAdapter, R.string.SocialNetworkUpdateLabel, "", "update");
            } else {
                mUpdateAdapter.changeCursor(updateCursor);
                if(mbDelayUpdateScreen && mbUpdateQueryDone && mbEventQueryDone) {
                    mIndexApdater.setReadyToUpdate(true);
                    restoreList();
                }
                mListView.invalidateViews();
            }
        }

    /**
     * Same steps as setUpdateAdapter, for the event section.
     */
    protected void setEventAdapter(final Cursor eventCursor) {

            if (mEventAdapter == null) {
                mEventAdapter =
                new EventAdapter(mAppContext, com.htc.R.layout.htc_list_item_image_2text_2stamp_image, null);
                addListAdapter(mEventAdapter, R.string.SocialNetworkEventLabel, "", "event");
            } else {
                mEventAdapter.changeCursor(eventCursor);
                if(mbDelayUpdateScreen && mbUpdateQueryDone && mbEventQueryDone) {
                    mIndexApdater.setReadyToUpdate(true);
                    restoreList();
                }
                mListView.invalidateViews();
            }
        }

    // Moves the cursor to the first row whose column holds the value, or returns null
    private Cursor navigateCursorTo(Cursor cursor, int compareValue, int compareColumn) {
        // Scans from the first row. On a match the cursor itself is returned at that position, so
        // the caller's cursor has moved. A null or empty cursor gives null.
        if(cursor != null && cursor.moveToFirst()) {
            do {
                int current = cursor.getInt(compareColumn);
                if(compareValue == current)
                    return cursor;
            } while(cursor.moveToNext());
        }
        return null;
    }

    // Moves the cursor to the first row with the given type and subtype, or returns null
    private Cursor navigateCursorByType(Cursor cursor, int myContactType, int myContactSubType) {
        // Same scan, matching the type and subtype columns together; the column indexes are looked
        // up by name on each row.
        if(cursor != null && cursor.moveToFirst()) {
            do {
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int subtype = cursor.getInt(cursor.getColumnIndex("subtype"));
                if(type == myContactType && subtype == myContactSubType)
                    return cursor;
            } while(cursor.moveToNext());
        }
        return null;
    }

    /**
     * Reads column 1 of the first row whose column 0 equals 1; returns null when no row matches.
     */
    private String getMyName(Cursor myCursor) {
        String name = null;
        Cursor cursor = navigateCursorTo(myCursor, 1, 0);
        if(cursor != null)
            name = cursor.getString(1);
        return name;
    }

    /**
     * Chooses between a Facebook image and the contact's own image for photoView, based on a flag
     * read from data2 of one row.
     */
    private void updateMyContactCardItemPhoto(ImageView photoView, Cursor cursor) {
        if(photoView != null) {
            Cursor updateCursor = null;
            int update = 0;
            if(cursor != null)
                updateCursor = navigateCursorByType(cursor, 10, 65281);
            if(updateCursor != null) {
                String str = updateCursor.getString(updateCursor.getColumnIndex("data2"));
                try {
                    // A missing or non-numeric value leaves update at 0, which selects the
                    // contact's own image.
                    update = Integer.parseInt(str);
                } catch(Exception e) {
                }
            }
            // Prefer the Facebook photo when its flag is set
            boolean useFbPhoto;
            // Bit 0 of a non-negative value turns on the Facebook image. Example: "3" turns it on,
            // "2" does not, and "-1" is excluded by the sign check even though its bit 0 is set.
            if(update >= 0 && (update & 1) > 0)
                useFbPhoto = true;
            else
                useFbPhoto = false;

            Cursor imageCursor = null;
            if(cursor != null)
                imageCursor = navigateCursorTo(cursor, 0, 0);

            // Returns early only when a Facebook blob decodes; a missing row, a missing blob or a
            // failed decode falls through to the contact image.
            if(useFbPhoto) {
                Cursor fbPhotoCursor = navigateCursorByType(cursor, 10, 65284);
                if(fbPhotoCursor != null) {
                    byte[] imageData = fbPhotoCursor.getBlob(fbPhotoCursor.getColumnIndex("blobdata"));
                    if(imageData != null) {
                        Bitmap bp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        if(bp != null) {
                            photoView.setImageBitmap(bp);
                            return;
                        }
                    }
                }
            }
            // Decodes the blob in column 2; if it is missing or fails to decode, photoView keeps
            // its current image.
            if(imageCursor != null) {
                byte[] imageData = imageCursor.getBlob(2);
                if(imageData != null) {
                    Bitmap bp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    if(bp != null)
                        photoView.setImageBitmap(bp);
                }
            }
        }
    }

    public void onLogoutComplete(String service, Bundle bundle) {}

    /**
     * Binds event instances with the contact name, relative time, a thumbnail by photo id and an
     * event-type label. Its login, empty and see-more rows mirror UpdateAdapter, and isClientLogin
     * always reports true.
     */
    protected class EventAdapter extends ResourceCursorAdapter implements ISNBaseListAdapter {
        protected int mMaxShowingEntries = Integer.MAX_VALUE;

        public void setMaxShowingEntries(int max){
            mMaxShowingEntries = max;
        }

        public EventAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
        }

        /**
         * Event rows reuse UpdateCache and the same cache list, so onDestroy resets them too.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = super.newView(context, cursor, parent);

            UpdateCache cache = new UpdateCache();
            cache.primaryView = (TextView)v.findViewById(R.id.Name);
            cache.secondaryView = (TextView)v.findViewById(R.id.Description);
            cache.photoView = (ImageView)v.findViewById(R.id.Photo);
            cache.fIconView = (ImageView)v.findViewById(R.id.fIcon);
            cache.timeView = (TextView)v.findViewById(R.id.Time);
            v.setTag(cache);
            mUpdateCacheItemList.add(cache);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            Object objTag = view.getTag();
            if(objTag != null && objTag instanceof UpdateCache){
                UpdateCache cache = (UpdateCache)view.getTag();

                long eventId = cursor.getLong(mIdxEventId);
                long time = cursor.getLong(mIdxEventTime);
                boolean bRead = cursor.getInt(mIdxEventIsRead) == 1;
                int type = cursor.getInt(mIdxEventType);
                String displayName = cursor.getString(mIdxEventContactName);
                long lThumbnailId = cursor.getLong(mIdxEventContactPhoto);

                //Assign UI cache textview resource
                cache.primaryView.setText(displayName);

                String showTime = ContactsUtility.getRelativeDayString(time, System.currentTimeMillis(), 0);
                if(!TextUtils.isEmpty(showTime)) {
                    cache.timeView.setText(showTime);
                } else {
                    cache.timeView.setText("");
                }

                // Set photo thumbnail
                if(lThumbnailId > 0) {
                    // Photo ids above 0 load the thumbnail during binding; other ids show the
                    // default avatar.
                    Bitmap bitmap = PhotoUtils.loadThumbnail(lThumbnailId);
                    cache.photoView.setImageBitmap(bitmap);
                } else {
                    cache.photoView.setImageResource(com.htc.R.drawable.common_icon_default_avatar);
                }

                //Assign type
                if(type == 1)
                	cache.secondaryView.setText(R.string.birthday);
                else if (type == 2)
                	cache.secondaryView.setText(R.string.anniversary);
                else if (type == 3)
                	cache.secondaryView.setText(R.string.other_event);

            }
        }
        @Override
        public boolean isClientLogin() {
            return true;
        }
        @Override
        public View getLoginView(View convertView, ViewGroup parent) {
            //Bind cache item
            if(convertView == null){
                convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_image_3text, parent, false);
                convertView.setTag(new SimpleHtcListItemSeparable("update"));
            }

            //Assign image resource
            ImageView imageView 	=(ImageView)convertView.findViewById(com.htc.R.id.img_1x1);
            TextView titleView 		=(TextView)convertView.findViewById(com.htc.R.id.txt_1x1);
            TextView summaryView 	=(TextView)convertView.findViewById(com.htc.R.id.txt_2x1);

            if(imageView == null || titleView == null || summaryView == null){
                convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_image_3text, parent, false);
                convertView.setTag(new SimpleHtcListItemSeparable("update"));
            }

            imageView 	= (ImageView)convertView.findViewById(com.htc.R.id.img_1x1);
            titleView 	= (TextView)convertView.findViewById(com.htc.R.id.txt_1x1);
            summaryView = (TextView)convertView.findViewById(com.htc.R.id.txt_2x1);


            imageView.setImageResource(com.htc.R.drawable.common_icon_default_facebook);

            titleView.setText(R.string.htc_SNLoginFacebook);
            summaryView.setText(R.string.htc_SNLoginFacebookDesc);
            return convertView;
        }

        @Override
        public View getEmptyView(View convertView, ViewGroup parent) {
            //Bind cache item
            if(convertView == null){
                convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_1text_center, parent, false);
                convertView.setTag(new SimpleHtcListItemSeparable("event"));
            }
            TextView textiew = (TextView)convertView.findViewById(com.htc.R.id.txt_1x1);
            if(textiew != null){
                //No cursor.
                if(mCursor == null){
                    textiew.setText(R.string.content_loading);
                } else {
                    textiew.setText(R.string.htc_SNEmptyUpdateMsg);
                }
                textiew.setDuplicateParentStateEnabled(false);
            }

            return convertView;
        }

        @Override
        public void onLoginViewClick(View v) {
        }

        @Override
        public long getActiveUserRowId() {
            return 1;
        }
        @Override
        public boolean isLinked() {
            return true;
        }
        @Override
        public void launchLinkFriend() {
        }

        @Override
        public void onLinkFriendEntryClick(HashMap<String, String> entry) {
        }
        @Override
        public List<String> getNamePattern() {
            return new ArrayList<String>();
        }

        @Override
        public void onEmptyViewClick(View v) {
        }

        @Override
        public boolean isToggleViewAvailable() {
            return true;
        }
        @Override
        public int getMaxShowingEntries() {
            return mMaxShowingEntries;
        }
        @Override
        public View getToggleView(View convertView, ViewGroup parent) {
            //Bind cache item
            if(convertView == null){
                convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_1text_center, parent, false);
                convertView.setTag(new SimpleHtcListItemSeparable("update"));
            }
            TextView textiew = (TextView)convertView.findViewById(com.htc.R.id.txt_1x1);
            if(textiew != null){
                textiew.setText(R.string.htc_SNSeeMoreUpdate);
                textiew.setDuplicateParentStateEnabled(true);
            }
            return convertView;
        }

        @Override
        public void onToggleViewClick(View v) {
            mMaxShowingEntries = Integer.MAX_VALUE;
        }

        @Override
        public boolean onToggleViewLongClick(View v) {
            return false;
        }

        @Override
        public boolean onToggleViewTouch(View v, MotionEvent event) {
            return false;
        }


    }

    /**
     * Event entry for one person, grouping social and local event row ids, ordered by time.
     */
    protected class SNEventData implements Comparable<SNEventData>
    {
        public long personId;
        public String personName;
        public String photoPath;
        public String eventName;
        public List<Long> snEventRowIds = new ArrayList<Long>();
        public List<Long> localEventRowIds = new ArrayList<Long>();
        public long time = 0;

        @Override
        public int compareTo(SNEventData another)
        {
            // Compares instead of subtracting, so a large time gap cannot overflow into the wrong
            // sign. Example: 5 against 9 gives -1, and equal times give 0.
            return (time < another.time) ? -1 : ((time == another.time) ? 0 : 1);
        }

        /**
         * Returns true only for a null item.
         */
        public boolean shouldSeparate(Object listitem)
        {
            return listitem == null;
        }
    }

    /**
     * Only a successful login result whose isLogin extra is true changes anything. It posts the
     * updating text twice, with arg1 0 and 1, and the handler shows it in the empty-list view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(resultCode == RESULT_OK && requestCode == INTENT_RESULT_LOGIN)
        {

            boolean isLogin = intent.getBooleanExtra("isLogin", false);
            if(isLogin)
            {
                Message msg = mHandler.obtainMessage(UPDATE_STATUS_TEXT);
                msg.arg1 = 0;
                msg.arg2 = R.string.htc_SNUpdating;
                mHandler.sendMessage(msg);

                msg = mHandler.obtainMessage(UPDATE_STATUS_TEXT);
                msg.arg1 = 1;
                msg.arg2 = R.string.htc_SNUpdating;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Sets the updating status on both sections. While the my-update header is shown they are
     * addressed at indexes 1 and 2; otherwise at 0 and 1.
     */
    @Override
    protected void onSNSyncStart()
    {
        if(mIsMyContactShowing)
        {
            setIndexStatus(1, R.string.htc_SNUpdating);
            setIndexStatus(2, R.string.htc_SNUpdating);
        }
        else
        {
            setIndexStatus(0, R.string.htc_SNUpdating);
            setIndexStatus(1, R.string.htc_SNUpdating);
        }
    }

    /**
     * Clears the status with resource 0 at the same indexes onSNSyncStart used.
     */
    @Override
    protected void onSNSyncEnd()
    {
        if(mIsMyContactShowing)
        {
            setIndexStatus(1, 0);
            setIndexStatus(2, 0);
        }
        else
        {
            setIndexStatus(0, 0);
            setIndexStatus(1, 0);
        }
    }
    /**
     * Builds the comma-separated contact ids for the IN clauses. The cursor is rewound to before
     * the first row so every row is read, and is left past the last row. Example: rows with
     * contact_id 12 and 40 give "12,40"; an empty cursor gives an empty string.
     */
    private String prepareDisplayNameQueryId(Cursor cursor) {
        StringBuilder strSelectBuilder = new StringBuilder();

        if(cursor.getCount() > 0) {
            if (-1 != cursor.getPosition())
                cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                strSelectBuilder.append(cursor.getString(mContactIdIndex));
                strSelectBuilder.append(',');
            }
            // Drops the comma added after the last id.
            if(strSelectBuilder.length() > 0) {
                if(strSelectBuilder.charAt(strSelectBuilder.length() - 1) == ',')
                    strSelectBuilder.deleteCharAt(strSelectBuilder.length() - 1);
                Log.d(TAG, "prepareDisplayNameQueryId " + strSelectBuilder.toString());
            }
        }
        return strSelectBuilder.toString();
    }

    /**
     * Tokens for the two follow-up lookups; they must differ from the tokens at the top.
     */
    private static final int TOKEN_DISPLAY_NAME_QUERY = 2010;
    private static final int TOKEN_PHOTO_ID_QUERY = 2011;
    /**
     * This column order fixes the indexes read in onQueryComplete: 0 is _id and 1 is the looked-up
     * value.
     */
    private interface DISPLAY_NAME_QUERY {
        String[] COLUMNS = new String[]
                                      {
                                       "_id",
                                       "display_name",
                                      };
        int _ID = 0;
        int DISPLAY_NAME = 1;
    }
    private interface PHOTO_ID_QUERY {
        String[] COLUMNS = new String[]
                                      {
                                       "_id",
                                       "photo_id",
                                      };
        int _ID = 0;
        int PHOTO_ID = 1;
    }

    /**
     * Asks the contacts provider for the display names of the listed ids, for example with the
     * selection "_id IN ( 12,40 )". A pending lookup with the same token is cancelled first.
     */
    private void startDisplayNameQuery(String strId){
        mQueryHandler.cancelOperation(TOKEN_DISPLAY_NAME_QUERY);

        mQueryHandler.startQuery(TOKEN_DISPLAY_NAME_QUERY
                , null
                , HtcContactsContract.Contacts.SIMPLE_CONTENT_URI
                , DISPLAY_NAME_QUERY.COLUMNS
                , "_id IN ( " + strId + " )"
                , null
                , null);
    }

    /**
     * Same lookup for photo ids; it starts only after the display-name result arrives.
     */
    private void startPhotoIdQuery(String strId){
        mQueryHandler.cancelOperation(TOKEN_PHOTO_ID_QUERY);

        mQueryHandler.startQuery(TOKEN_PHOTO_ID_QUERY
                , null
                , HtcContactsContract.Contacts.SIMPLE_CONTENT_URI
                , PHOTO_ID_QUERY.COLUMNS
                , "_id IN ( " + strId + " )"
                , null
                , null);
    }

    /**
     * Tab callbacks required by TabObserver; this screen takes no action on them.
     */
    @Override
    public void onTabControlPressed(int pressedindex, String tabTag) {}

    @Override
    public void onTabControlReleased(int prevpressedindex, String tabTag) {}

    @Override
    public void onTabSwitched(int newselectedindex, int prevselectedindex, String newtabTag,
            String prevtabTag) {}

}
