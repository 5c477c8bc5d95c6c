/*
 * Shows a contact's Facebook and Flickr albums as two list sections of a contact-detail tab.
 * startQueryFacebook/startQueryFlickr fetch the social-network user rows joined to the contact;
 * QueryHandler turns them into an album query and binds the resulting cursor to a PnVAdapter. If a
 * joined user's albums are over two hours old, or Update now is chosen, UpdateAlbumListThread
 * refetches albums from the network, rewrites the stored rows and restarts the queries. Covers
 * come from cached files or downloads whose callbacks refresh visible rows; mbPaused and fling
 * state hold back queries and downloads.
 */
package com.android.htccontacts;

import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.HtcUnionContact;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.htccontacts.app.SNBaseListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.SNUtils;
import com.android.htccontacts.util.WeakAsyncTask;
import com.android.htccontacts.widget.HtcAbsListViewOnFlingListener;
import com.android.htccontacts.widget.HtcAbsListViewOnScroll;
import com.android.htccontacts.widget.ISNBaseListAdapter;
import com.android.htccontacts.widget.SimpleHtcListItemSeparable;
import com.android.htccontacts.widget.TabObserver;
import com.htc.opensense.plugin.ExteriorListAdapter;
import com.htc.opensense.plugin.PluginRegistryHelper;
import com.htc.socialnetwork.Album;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.Photo;
import com.htc.socialnetwork.PhotoCallback;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.util.contacts.BuildUtils;
import com.htc.util.contacts.ContactsUtility;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ContactDetailAlbumActivity extends SNBaseListActivity implements
TabObserver , PhotoCallback, ContactsUtils.DeleteListener
{

    private static final boolean DEBUG = true;
    private static final boolean mDownloadDebug = true;
    private static boolean bDelayUpdateScreen = true;
    private static String TAG = "ContactDetailAlbumActivity";
    /**
     * Album rows of the given user rows with their service name, newest first by the chosen
     * column. The first placeholder takes a comma-separated list of user._id values; %S
     * upper-cases its text, which leaves digits and commas unchanged. For ids 12 and 15 sorted by
     * update_time the tail reads user._id IN (12,15) ORDER BY update_time DESC.
     */
    protected static final String ALBUM_QUERY = "SELECT "
        + "album._id AS _id" + ", "
        + "album.album_id AS album_id" + ", "
        + "album.album_name AS album_name" + ", "
        + "album.photo_count AS photo_count" + ", "
        + "album.cover_url AS cover_url" + ", "
        + "album.update_time AS update_time" + ", "
        + "album.last_check_time AS last_check_time" + ", "
        + "user.user_id AS user_id" + ", "
        + "Service.service_name "
        + "FROM album, user, service "
        + "WHERE album.uid=user._id AND user.sid=Service._id AND user._id IN (%S) "
        + "ORDER BY %s DESC";
    
    /**
     * Two hours in milliseconds (1000 x 60 x 60 x 2 = 7,200,000). When the initial album query
     * completes, a joined user whose albums were last refreshed longer ago than this triggers a
     * background refresh.
     */
    public static final long ALBUM_AUTO_REFRESH_INTERVAL = 1000 * 60 * 60 * 2;
    /**
     * Message code for contact-info change notifications registered in onCreate; it is kept apart
     * from the redraw codes because both share mHandler's switch.
     */
    private static final int CONTACTS_CHANGED_MESSAGE = 60000;
    public static final int MAX_SHOWING_ENTRIES = 5;
    /**
     * Request code for the contact picker started by launchLinkFriend; onActivityResult joins the
     * picked contact when this code returns OK.
     */
    private static final int INTENT_RESULT_LINK_FRIEND = 1000;
    private static final int INTENT_RESULT_ADD_ASSOCIATION = 1001;
    
    /**
     * Raw SQL for the user rows of one contact on one service: the first placeholder takes the
     * contact id, the second the service name, inserted as a quoted literal. The column positions
     * below follow the order of the select list.
     */
    private interface FRIEND_LIST_QUERY {
        public static final String RawQuery = 
            "SELECT user._id, user.user_id, user.contact_id  FROM user "
            + "INNER JOIN service ON user.sid = service._id WHERE user.contact_id = %d AND service.service_name = '%s' ";
        
        static public final int _ID = 0;
        static public final int USER_ID = 1;
        static public final int CONTACT_ID = 2;
    }
    
    /**
     * Tokens for mQueryHandler. Each friend token chains into the matching INIT album token in
     * onQueryComplete; the INIT tokens also check staleness and clear the linking flag, while the
     * plain album tokens only rebind the cursor.
     */
    protected static final int QUERY_FACEBOOK_FRIEND_TOKEN = 0;
    protected static final int QUERY_FLICKR_FRIEND_TOKEN = 1;
    protected static final int QUERY_FACEBOOK_ALBUM_TOKEN = 2;
    protected static final int QUERY_FLICKR_ALBUM_TOKEN = 3;
    protected static final int QUERY_FULLNAME_TOKEN = 4;
    protected static final int QUERY_FACEBOOK_ALBUM_INIT_TOKEN = 5;
    protected static final int QUERY_FLICKR_ALBUM_INIT_TOKEN = 6;
    
    private static final int MENU_UPDATE_NOW = Menu.FIRST + 0;
    private static final int MENU_REMOVE_FACEBOOK_LINK = Menu.FIRST + 1;
    private static final int MENU_REMOVE_FLICKR_LINK = Menu.FIRST + 2;
    private static final int MENU_ADD_FACEBOOK_LINK = Menu.FIRST + 3;
    private static final int MENU_ADD_FLICKR_LINK = Menu.FIRST + 4;
    private static final int MENU_TEST = Menu.FIRST + 5;
    private static final int MENU_EDIT = Menu.FIRST + 6;
    private static final int MENU_DELETE = Menu.FIRST + 7;

    /**
     * Host tab activity taken from getParent() in onCreate; it supplies the contact info and the
     * per-account join status.
     */
    protected ContactDetailTabActivity mParent;

    protected HtcContactInfo mContactInfo;
    /**
     * True when the album sections must be reloaded on the next resume; cleared once a load has
     * been started, or after a change notification has been handled while in the foreground.
     */
    public boolean mIsDirty = true;
    protected List<ExteriorListAdapter> mExteriorListAdapters;
    
    /**
     * Background worker that refetches albums from the network; started in onCreate and stopped in
     * onDestroy.
     */
    protected UpdateAlbumListThread mUpdateAlbumListThread;
    
    /**
     * Section adapters, created empty by newSocialNetworkAdapterTask for each enabled service, or
     * created lazily by setFacebookAdapter/setFlickrAdapter.
     */
    protected PnVAdapter mFacebookAdapter;
    protected PnVAdapter mFlickrAdapter;

    protected QueryHandler mQueryHandler;
    protected Drawable mLoadingDrawable;
    protected long mPersonId;
    /**
     * Latest album cursors handed to the adapters; onDestroy closes them if the adapters have not
     * already done so.
     */
    protected Cursor mFacebookCursor;
    protected Cursor mFlickrCursor;
    protected String mSearchPattern;
    /**
     * Contact uri used by the delete dialog; re-read when the contact info reports
     * CONTACT_INFO_COMPLETED.
     */
    protected Uri mUri;

    protected HashMap<Long, String> mFilepathCache = new HashMap<Long, String>();
    /**
     * Whether the contact has a joined Facebook or Flickr user. Set from friend-query results, and
     * recomputed from the parent's join status on resume, on change notifications and on activity
     * results.
     */
    protected boolean mIsFacebookLinked = false;
    protected boolean mIsFlickrLinked = false;
    protected boolean hasFacebookAlbumQueried = false;
    protected boolean hasFlickrAlbumQuerid = false;
    /**
     * Scroll listener wrapping the fling listener; bindView and onDownloadFinished ask it whether
     * a fling is in progress.
     */
    private HtcAbsListViewOnScroll mHtcAbsListViewOnScroll;
    private HtcAbsListViewOnFlingListener mHtcAbsListViewOnFlingListener;
    private boolean mbFacebookDone = true;
    private boolean mbFlickrDone = true;
    /**
     * Set between onPause and onResume. While it is set, startQuery* return early and
     * onDownloadFinished records the file but does not touch any views.
     */
    private boolean mbPaused;
    /**
     * Ids of cover downloads started in bindView, one set per service, so cancelDownloadPhotoByUrl
     * can stop them on pause or fling start. Only positive ids returned by downloadPhotoByUrl are
     * kept.
     */
    private HashSet<Long> hashsetFacebookDownloadPhotoByUrl_ID = new HashSet<Long>();
    private HashSet<Long> hashsetFlickrDownloadPhotoByUrl_ID = new HashSet<Long>();
    
    private HashMap<String, String> mClickedFacebookEntry;
    
    public ContactDetailAlbumActivity() {

    }

    /**
     * Created as a field initialiser during construction, so it runs on the main thread;
     * background work posts messages here instead of touching views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Redraw requests posted by changeCursor land here, so notifyDataSetChanged runs on
            // the main thread.
            case REDRAW_FACEBOOK:
                mFacebookAdapter.notifyDataSetChanged();
                break;
            case REDRAW_FLICKR:
                mFlickrAdapter.notifyDataSetChanged();
                break;
            case REDRAW_TITLE_BAR:
                ContactsUtils.updateContactCardTitle(ContactDetailAlbumActivity.this, mContactInfo, getString(R.string.pics_videos));
                break;
            case UPDATE_LIST:
                mListView.invalidateViews();
                break;
            // arg1 names the section (0 for Facebook, 1 for Flickr, as sent by setUpdatingStatus)
            // and arg2 a string resource. When arg2 is 0 the update has ended and the empty-list
            // text returns to the default message.
            case UPDATE_STATUS_TEXT:
                int facebookFlickr = msg.arg1;
                int statusText = msg.arg2;
                setIndexStatus(facebookFlickr, statusText);
                TextView emptyText = (TextView) findViewById(R.id.emptyText);
                if (statusText != 0)
                emptyText.setText(statusText);
                else
                emptyText.setText(R.string.htc_SNEmptyAlbumMsg);
                break;
            // The dirty flag is set first, so a notification received in the background makes
            // onResume reload. It is cleared only after a foreground notification carrying a
            // String result has been handled.
            case CONTACTS_CHANGED_MESSAGE:
                mIsDirty = true;
                String str;
                if (mIsForegroundActivity == true) {
                    AsyncResult result = (AsyncResult)msg.obj;
                    if (result != null && result.result instanceof String) {
                        str = (String) result.result;
                        
                        // The title is refreshed on entity or contact-info completion; the link
                        // area is refreshed only on entity or suggestion completion.
                        if ("ENTITY_QUERY_COMPLETED".equals(str)
                                || "CONTACT_INFO_COMPLETED".equals(str)) 
                        {
                            ContactsUtils.updateContactCardTitle(ContactDetailAlbumActivity.this, mContactInfo, getString(R.string.pics_videos));

                            if ("ENTITY_QUERY_COMPLETED".equals(str))  
                                ContactsUtils.updateContactCardLink(ContactDetailAlbumActivity.this, mContactInfo);
                        }

                        // The contact info has been reloaded, possibly for another contact, so the
                        // uri and id are re-read before the album queries restart.
                        if ("CONTACT_INFO_COMPLETED".equals(str)) {
                            mUri = mContactInfo.mContactUri;
                            mPersonId = mContactInfo.id;
                            
                            startQueryFacebook();
                            startQueryFlickr();
                        }
                        
                        if ("SUGGESTION_COMPLETED".equals(str)) 
                            ContactsUtils.updateContactCardLink(ContactDetailAlbumActivity.this, mContactInfo);
                        mIsDirty = false;
                    }
                }
                // Only linked-to-unlinked transitions are handled here: the section loses its
                // cursor. A newly linked account is picked up by the next friend query.
                if (mParent != null) {
                    boolean l_IsFacebookLinked = (mParent.isAccountTypeJoined("com.htc.socialnetwork.facebook") == 1);
                    boolean l_IsFlickrLinked = (mParent.isAccountTypeJoined("com.htc.socialnetwork.flickr") == 1);
                    Log.i(TAG, "CONTACTS_CHANGED_MESSAGE - "
                            + "isFacebookLinked: " + mIsFacebookLinked
                            + ", isFlickrLinked: " + mIsFlickrLinked
                            );
                    if (false == l_IsFacebookLinked && true == mIsFacebookLinked) {
                        Log.i("b", "CONTACTS_CHANGED_MESSAGE - Facebook status changed from linked to unlinked!");
                        mIsFacebookLinked = false;
                        mFacebookAdapter.changeCursor(null);
                    }
                    if (false == l_IsFlickrLinked && true == mIsFlickrLinked) {
                        Log.i("b", "CONTACTS_CHANGED_MESSAGE - Flickr status changed from linked to unlinked!");
                        mIsFlickrLinked = false;
                        mFlickrAdapter.changeCursor(null);
                    }
                    if (null != mFacebookAdapter) {
                        Log.v("b", "End of CONTACTS_CHANGED_MESSAGE _ Facebook - " + mFacebookAdapter.getAdapterStatus());
                    }
                    if (null != mFlickrAdapter) {
                        Log.v("b", "End of CONTACTS_CHANGED_MESSAGE _ Flickr - " + mFlickrAdapter.getAdapterStatus());
                    }
                    // Setting mAdapter again makes the list rebuild its rows from the current link
                    // and progress flags.
                    mListView.setAdapter(mAdapter);
                }

                break;
            }
        }
    };

    /**
     * Receives async query results on the thread that created it in onCreate and drives the
     * friend-to-album query chain. The activity is held weakly, so results that arrive after
     * finish only release their cursors.
     */
    protected class QueryHandler extends AsyncQueryHandler {
        private final WeakReference<ContactDetailAlbumActivity> mActivity;
        /**
         * Parallel lists: index n of the row-id list and of the user-id list describe the same
         * joined user. They are refilled under this handler's lock, and UpdateAlbumListThread
         * copies them under the same lock.
         */
        protected ArrayList<Long> mlistFacebookRowId = new ArrayList<Long>();
        protected ArrayList<Long> mlistFlickrRowId = new ArrayList<Long>();
        protected ArrayList<String> mlistFacebookUserId = new ArrayList<String>();
        protected ArrayList<String> mlistFlickrUserId = new ArrayList<String>();

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            mActivity = new WeakReference<ContactDetailAlbumActivity>((ContactDetailAlbumActivity) context);
        }

        /**
         * Returns the live list, not a copy; callers on other threads must synchronise on this
         * handler, as UpdateAlbumListThread does.
         */
        public ArrayList<Long> getFacebookRowIdList() {
            return mlistFacebookRowId;
        }
        
        public ArrayList<Long> getFlickrRowIdList() {
            return mlistFlickrRowId;
        }
        
        public ArrayList<String> getFacebookUserIdList() {
            return mlistFacebookUserId;
        }
        
        public ArrayList<String> getFlickrUserIdList() {
            return mlistFlickrUserId;
        }
        
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final ContactDetailAlbumActivity activity = mActivity.get();
            // A finished or collected activity gets no UI updates, but the cursor is still
            // released.
            if (activity == null || activity.isFinishing() ) {
                Log.d(TAG, "QUERYCOMPLETE AFTER Finish");
                if (null != cursor ) {
                    mWorkerHandler.closeCursor(cursor);
                }
            } else if (token == QUERY_FACEBOOK_FRIEND_TOKEN || token == QUERY_FLICKR_FRIEND_TOKEN) {
                if (null != cursor) {
                    Log.i("b", "FRIEND_TOKEN cursor.count: " + cursor.getCount());
                }
                int SN_ALBUM_QUERY_TOKEN = -1;
                String ALBUM_QUERY = null;
                
                // Reads every row with moveToNext from the cursor's current position, so it must
                // run before the moveToFirst below rewinds the cursor to fill the id lists.
                String friendRowIdList = getFriendIdList(cursor);
                
                if (token == QUERY_FACEBOOK_FRIEND_TOKEN ) {
                    SN_ALBUM_QUERY_TOKEN = QUERY_FACEBOOK_ALBUM_INIT_TOKEN;
                    // At least one joined Facebook user: mark the section linked and refill both
                    // id lists together so they stay aligned.
                    if (cursor != null && cursor.moveToFirst()) {
                        mIsFacebookLinked = true;
                        synchronized (this) {
                            mlistFacebookRowId.clear();
                            mlistFacebookUserId.clear();
                            do {
                                mlistFacebookRowId.add(cursor.getLong(FRIEND_LIST_QUERY._ID));
                                mlistFacebookUserId.add(cursor.getString(FRIEND_LIST_QUERY.USER_ID));
                            } while (cursor.moveToNext());
                        }
                    } else {
                        // No joined user: mark the section unlinked, stop the linking spinner and
                        // rebuild the list so the section shows its unlinked state.
                        mIsFacebookLinked = false;
                        if (null != mFacebookAdapter) {
                            if (true == mFacebookAdapter.mIsProceedLinking) {
                                Log.d("b", "onQueryComplete Facebook QUERY_FACEBOOK_FRIEND_TOKEN - Turning mIsProceedLinking = false");
                                mFacebookAdapter.mIsProceedLinking = false;
                            }
                        }
                        mListView.setAdapter(mAdapter);
                    }
                  
                    // Facebook albums are sorted by update time, newest first; Flickr albums below
                    // are sorted by name, also descending.
                    ALBUM_QUERY = 
                        String.format(ContactDetailAlbumActivity.ALBUM_QUERY, friendRowIdList, "update_time");
                    
                } else if ( token == QUERY_FLICKR_FRIEND_TOKEN ) {
                    SN_ALBUM_QUERY_TOKEN = QUERY_FLICKR_ALBUM_INIT_TOKEN;
                    if (cursor != null && cursor.moveToFirst()) {
                        mIsFlickrLinked = true;
                        synchronized (this) {
                            mlistFlickrRowId.clear();
                            mlistFlickrUserId.clear();
                            do {
                                mlistFlickrRowId.add(cursor.getLong(FRIEND_LIST_QUERY._ID));
                                mlistFlickrUserId.add(cursor.getString(FRIEND_LIST_QUERY.USER_ID));
                            } while (cursor.moveToNext());
                        }
                    } else {
                        mIsFlickrLinked = false;
                        if (null != mFlickrAdapter) {
                            if (true == mFlickrAdapter.mIsProceedLinking) {
                                Log.d("b", "onQueryComplete Flickr QUERY_FLICKR_FRIEND_TOKEN - Turning mIsProceedLinking = false");
                                mFlickrAdapter.mIsProceedLinking = false;
                            }
                        }
                        mListView.setAdapter(mAdapter);
                    }
                    
                    ALBUM_QUERY = 
                        String.format(ContactDetailAlbumActivity.ALBUM_QUERY, friendRowIdList, "album_name");
                }
                
                // The friend cursor is only needed for the ids already extracted above.
                if ( null != cursor ) {
                    mWorkerHandler.closeCursor(cursor);
                }
                
                // An empty id list means there is no joined user, so no album query is issued and
                // the section keeps its current cursor.
                if (friendRowIdList.length() > 0) {
                    // The SQL travels as a path segment of the raw-query URI; the projection,
                    // selection and sort arguments are left null.
                    Uri uri = SocialNetworkDataHelper.RAW_QUERY_CONTENT_URI.buildUpon().appendPath(ALBUM_QUERY).build();
                    startQuery(SN_ALBUM_QUERY_TOKEN, null, uri, null, null, null, null);
                }
            
            } else if (token == QUERY_FACEBOOK_ALBUM_TOKEN) {
                // The plain album tokens only rebind the section cursor.
                setFacebookAdapter(cursor);
            } else if (token == QUERY_FLICKR_ALBUM_TOKEN) {
                setFlickrAdapter(cursor);
            } else if (token == QUERY_FACEBOOK_ALBUM_INIT_TOKEN) {
                // Initial album load: bind the cursor, then start at most one background refresh
                // if any joined user's albums are stale.
                setFacebookAdapter(cursor);
               
                Long K_VALUE;
                long current_time = System.currentTimeMillis();
                long last_query_time = 0;
                Iterator<Long> I_VALUES = mlistFacebookRowId.iterator();
                while (I_VALUES.hasNext()) {
                    
                    K_VALUE = I_VALUES.next();
                    last_query_time = SNUtils.getUserAlbumUpdateTime(K_VALUE);
                    
                    // Example: a last refresh three hours ago gives 10,800,000 ms, which is above
                    // 7,200,000, so updateFacebook is called and the loop stops there; the worker
                    // then refetches every joined user.
                    if (current_time - last_query_time > ContactDetailAlbumActivity.ALBUM_AUTO_REFRESH_INTERVAL) {
                        mUpdateAlbumListThread.updateFacebook();
                        break;
                    }
                }
                // The link picker's spinner ends once the albums of the linked user have been
                // loaded.
                if (null != mFacebookAdapter) {
                    if (true == mFacebookAdapter.mIsProceedLinking) {
                        Log.d("b", "onQueryComplete Facebook QUERY_FACEBOOK_ALBUM_INIT_TOKEN - Turning mIsProceedLinking = false");
                        mFacebookAdapter.mIsProceedLinking = false;
                    }
                }
                mListView.setAdapter(mAdapter);
       
            } else if (token == QUERY_FLICKR_ALBUM_INIT_TOKEN) {
                // Same staleness check as the Facebook init branch, using the Flickr id list and
                // updateFlickr.
                setFlickrAdapter(cursor);
                
                Long K_VALUE;
                long current_time = System.currentTimeMillis();
                long last_query_time = 0;
                Iterator<Long> I_VALUES = mlistFlickrRowId.iterator();
                while (I_VALUES.hasNext()) {
                    K_VALUE = I_VALUES.next();
                    last_query_time = SNUtils.getUserAlbumUpdateTime(K_VALUE);
                    
                    if (current_time - last_query_time > ContactDetailAlbumActivity.ALBUM_AUTO_REFRESH_INTERVAL ) {
                        mUpdateAlbumListThread.updateFlickr();
                        break;
                    }
                }
                if (null != mFlickrAdapter) {
                    if (true == mFlickrAdapter.mIsProceedLinking) {
                        Log.d("b", "onQueryComplete Flickr QUERY_FLICKR_ALBUM_INIT_TOKEN - Turning mIsProceedLinking = false");
                        mFlickrAdapter.mIsProceedLinking = false;
                    }
                }
                mListView.setAdapter(mAdapter);
                
            }
            if (null != mFacebookAdapter) {
                Log.v("b", "End of onQueryComplete(" + token + ") _ Facebook - " + mFacebookAdapter.getAdapterStatus());
            }
            if (null != mFlickrAdapter) {
                Log.v("b", "End of onQueryComplete(" + token + ") _ Flickr - " + mFlickrAdapter.getAdapterStatus());
            }
        }
    }

    /**
     * Receives the cursors that QueryHandler no longer needs. It is created at the end of
     * onCreate, before any query started from onResume can complete.
     */
    private BackgroundWorkerHandler mWorkerHandler;
    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        
        mList.setTopBorderHeight(0);
        
        mQueryHandler = new QueryHandler(this);
        mSearchPattern = "";
        ((TextView) findViewById(R.id.emptyText))
                .setText(R.string.htc_SNEmptyAlbumMsg);

        // mIsDirty is cleared so the first onResume does not query before SNUtils is initialised.
        // The task sets the flag back and calls onResume once the section adapters exist.
        if (BuildUtils.SocialNetwork.isFacebookEnabled() || BuildUtils.SocialNetwork.isFlickrEnabled()) {
            mIsDirty = false;
            new newSocialNetworkAdapterTask(this).execute();
        }

        mListView.setAdapter(mAdapter);
        
        // The fling listener must exist before the scroll listener that wraps it is built.
        setupHtcAbsListViewOnFlingListener();
        
        mHtcAbsListViewOnScroll = new HtcAbsListViewOnScroll(mHtcAbsListViewOnFlingListener);
        mListView.setOnScrollListener(mHtcAbsListViewOnScroll);
        // getParent() must be a ContactDetailTabActivity; its contact info supplies the uri and id
        // used by every query.
        mParent = (ContactDetailTabActivity) getParent();
        mContactInfo = (HtcContactInfo) mParent.mInfo;
        
        mUri = mContactInfo.mContactUri;
        if (DEBUG) Log.d(TAG, "onCreate mUri "+mUri);
        mPersonId = mContactInfo.id;
        if (DEBUG) Log.d(TAG, "onCreate mPersonId "+mPersonId);

        // Placeholder drawn in each cover slot until a cached or downloaded bitmap replaces it.
        mLoadingDrawable = getResources().getDrawable(
                com.htc.R.drawable.common_icon_photo_not_reach);
        
        // The worker waits in canUpdate until an update* call wakes it.
        mUpdateAlbumListThread = new UpdateAlbumListThread("UpdateAlbumListThread");
        mUpdateAlbumListThread.start();
        
        // Contact changes arrive on mHandler as CONTACTS_CHANGED_MESSAGE; the registration is
        // removed in onDestroy.
        mContactInfo.registerForChangedNotification(mHandler, CONTACTS_CHANGED_MESSAGE, null);
        mWorkerHandler = new BackgroundWorkerHandler(getContentResolver());
    }


    /**
     * Per-row view holder stored as the row view's tag. albumId matches download callbacks to
     * their row, and bitmap keeps the decoded cover so it can be recycled when replaced.
     */
    protected class PnVCache extends SimpleHtcListItemSeparable {
        TextView primaryView;
        TextView secondaryView;
        TextView timeView;
        ImageView photoView;
        long albumId;
        Bitmap bitmap;
        
        public PnVCache(String serviceType) {
            super(serviceType);
        }
    }
    
    /**
     * Cursor adapter for one service's album section. Besides the album rows it supplies the
     * login, hint and empty rows, and its three mIsProceed flags mark a login, link or download in
     * progress so the empty row shows a spinner.
     */
    protected class PnVAdapter extends ResourceCursorAdapter implements ISNBaseListAdapter {
        protected int mRowIdIndex;
        protected int mAlbumNameIndex;
        protected int mPhotoCountIndex;
        protected int mCoverURLIndex;
        protected int mTimeIndex;
        protected boolean mIsClientLogin;
        protected String mServiceType;
        /**
         * Unlimited by default; onHintViewClick resets it to unlimited after a caller has lowered
         * it.
         */
        protected int mMaxShowingEntries = Integer.MAX_VALUE;
        /**
         * Clients used by bindView to start cover downloads; each adapter holds both and picks one
         * by mServiceType.
         */
        SocialNetworkClient mFacebookClient = SNUtils.getSocialNetworkClient(mAppContext, "facebook");
        SocialNetworkClient mFlickrClient = SNUtils.getSocialNetworkClient(mAppContext, "flickr");
        public boolean mIsProceedLogin;
        public boolean mIsProceedLinking;
        public boolean mIsProceedDownloading;

        public PnVAdapter(Context context, int layout, Cursor cursor,
                String serviceType) {
            super(context, layout, cursor);
            this.mServiceType = serviceType;
            // Column indices are read from the initial cursor; newSocialNetworkAdapterTask passes
            // null, so the indices wait for the first changeCursor.
            updateColumnIndex(cursor);

            mIsProceedLogin = false;
            mIsProceedLinking = false;
            mIsProceedDownloading = false;
        }

        /**
         * This section has no toggle view; the toggle callbacks below do nothing and report
         * touches as handled.
         */
        @Override
        public boolean isToggleViewAvailable() {
            return false;
        }

        @Override
        public View getToggleView(View convertView, ViewGroup parent) {
            return convertView;
        }

        @Override
        public void onToggleViewClick(View v) {

        }

        @Override
        public boolean onToggleViewLongClick(View v) {
            return true;
        }

        @Override
        public boolean onToggleViewTouch(View v, MotionEvent mv) {
            return true;
        }

        public void setMaxShowingEntries(int maxShowingEntries) {
            mMaxShowingEntries = maxShowingEntries;
        }

        /**
         * A null cursor leaves the previous indices in place; bindView reads them only while a
         * real cursor is bound.
         */
        private void updateColumnIndex(Cursor cursor) {
            if (cursor != null) {
                mRowIdIndex = cursor.getColumnIndexOrThrow("_id");
                mAlbumNameIndex = cursor.getColumnIndexOrThrow("album_name");
                mPhotoCountIndex = cursor.getColumnIndexOrThrow("photo_count");
                mCoverURLIndex = cursor.getColumnIndexOrThrow("cover_url");
                mTimeIndex = cursor.getColumnIndexOrThrow("update_time");
            }
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // Indices are refreshed before the swap so any rebinding during the swap reads the new
            // columns; the redraw is then posted through mHandler.
            updateColumnIndex(cursor);
            super.changeCursor(cursor);

            if (mServiceType.equals("facebook")) {
                redrawFacebook();
            } else if (mServiceType.equals("flickr")) {
                redrawFlickr();
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The holder is built once per row view, so bindView can reach the child views through
            // the tag without repeated lookups.
            View v = super.newView(context, cursor, parent);

            PnVCache cache = new PnVCache(mServiceType);
            cache.primaryView = (TextView) v.findViewById(R.id.Name);
            cache.secondaryView = (TextView) v.findViewById(R.id.Description);
            cache.photoView = (ImageView) v.findViewById(R.id.Photo);
            cache.photoView.setBackgroundResource(com.htc.R.drawable.common_icon_default_bg);
            cache.timeView = (TextView) v.findViewById(R.id.Time);
            // Flickr rows hide the time view, although bindView still fills it.
            if ( mServiceType.equals("flickr") ) {
                cache.timeView.setVisibility(View.GONE);
            }

            v.setTag(cache);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Object obj = view.getTag();
            if (obj != null && obj instanceof PnVCache) {
                PnVCache cache = (PnVCache) obj;
                cache.primaryView.setText(cursor.getString(mAlbumNameIndex));

                // A count of exactly 1 uses the singular string; any other count, including 0,
                // uses the plural one.
                if (cursor.getInt(mPhotoCountIndex) == 1) {
                    cache.secondaryView.setText(cursor.getInt(mPhotoCountIndex) + " "
                       + context.getString(R.string.ContactCardPnVDescriptionOnePhoto));
                } else {
                    cache.secondaryView.setText(cursor.getInt(mPhotoCountIndex) + " "
                            + context.getString(R.string.ContactCardPnVDescriptionMorePhoto));
                }
                
                long time = cursor.getLong(mTimeIndex);
                // Relative day text comparing the album's update_time with the current time.
                String relativeDayString = ContactsUtils.getRelativeDayStringUsingSystemFormat(mAppContext, time, System.currentTimeMillis(), 0);
                cache.timeView.setText(relativeDayString);

                // The placeholder is set before the old bitmap is recycled below, so the view
                // never draws a recycled bitmap.
                cache.photoView.setImageDrawable(mLoadingDrawable);
                cache.photoView.setScaleType(ImageView.ScaleType.CENTER);

                long rowId = cursor.getLong(mRowIdIndex);
                cache.albumId = rowId;
                
                boolean isPhotoAcquire = false;
                
                // Path of the cached cover file recorded for this album row id, if there is one.
                String filepath = SNUtils.getUserAlbumFilepath( rowId );
                File file = null;

                if (filepath != null) {
                    file = new File(filepath );
                    
                    if ( file.exists() ) {
                        if ( cache != null && cache.bitmap != null ) {
                            cache.bitmap.recycle();
                        }
                        // Both target sides are the list-item height in pixels, so the cover is
                        // decoded as a center-cropped square.
                        int bitmapWidthHeightTarget = (int) getResources().getDimension(R.dimen.list_item_height_1);
                        cache.bitmap = HtcUnionContact.ContactUtils.getScaledCenterCropBitmap(filepath, bitmapWidthHeightTarget, bitmapWidthHeightTarget);
                        
                        if ( null != cache.bitmap ) {
                            Log.v(TAG, "getUserAlbumFilepath w,h " + cache.bitmap.getWidth() + " " + cache.bitmap.getHeight());
                            
                        }
                        
                        cache.photoView.setImageBitmap(cache.bitmap);
                        cache.photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        isPhotoAcquire = true;
                    }
                }
                
                // A download starts when no cached cover was shown or when the album's cover needs
                // an update.
                if ( false == isPhotoAcquire || SNUtils.isSNAlbumNeedUpdate(rowId) ) {
                    if (null != mHtcAbsListViewOnScroll) {
                        // Skip cover downloads while the list is flinging
                        if (mHtcAbsListViewOnScroll.isFling()) {
                            // Returning here leaves the placeholder or cached cover in place;
                            // onFlingEnd invalidates the list, so the row is bound again and the
                            // download retried.
                            Log.d(TAG, "bindView Fling return");
                            return;
                        }
                    }
                    
                    // A malformed or null cover URL throws MalformedURLException, which is logged,
                    // and the row keeps what it already shows.
                    try {
                        URL url = new URL(cursor.getString(mCoverURLIndex));
                        Bundle bundle = new Bundle();

                        // The album row id travels as the callback cookie; onDownloadFinished
                        // reads it back to find the row.
                        bundle.putLong("ALBUM_ID", rowId);

                        long lID;
                        if ( mServiceType.equals("facebook") ) {
                            lID = mFacebookClient
                                    .downloadPhotoByUrl(url,
                                            (PhotoCallback) ContactDetailAlbumActivity.this, bundle);
                            
                            // Only positive ids are recorded for cancellation.
                            if ( 0 < lID ) {
                                hashsetFacebookDownloadPhotoByUrl_ID.add(new Long(lID));
                            }
                            
                        } else if ( mServiceType.equals("flickr") ) {
                            lID = mFlickrClient
                                    .downloadPhotoByUrl(url,
                                            (PhotoCallback) ContactDetailAlbumActivity.this, bundle);
                            
                            if ( 0 < lID ) {
                                hashsetFlickrDownloadPhotoByUrl_ID.add(new Long(lID));
                            }
                        }

                    } catch (MalformedURLException e) {
                        Log.e(TAG, "DownloadPhotoByUrl @ bindView: "
                                + e.toString() + ", URL: "
                                + cursor.getString(mCoverURLIndex));
                    }
                }
            }
        }
        
        @Override
        public int getMaxShowingEntries() {
            return mMaxShowingEntries;
        }

        public boolean isHintViewAvailable() {
            return true;
        }

        /**
         * Hint row below a truncated section: it shows htc_show_more while the service is unlinked
         * and htc_SNSeeMoreAlbum when it is linked; any other service type counts as linked.
         */
        public View getHintView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.htc_sn_list_item_more, parent, false);
                convertView.setTag(new SimpleHtcListItemSeparable(mServiceType));
            }

            TextView tv = (TextView) convertView.findViewById(R.id.Name);

            if (tv != null) {
                boolean isLogin = true;

                if (mServiceType.equals("facebook")) {
                    isLogin = mIsFacebookLinked;
                    if (isLogin == false) {
                        tv.setText(R.string.htc_show_more);
                    }
                } else if (mServiceType.equals("flickr")) {
                    isLogin = mIsFlickrLinked;
                    if (isLogin == false) {
                        tv.setText(R.string.htc_show_more);
                    }
                }

                if (isLogin == true) {
                    tv.setText(R.string.htc_SNSeeMoreAlbum);
                    tv.setDuplicateParentStateEnabled(true);
                }
            }

            return convertView;
        }

        /**
         * Lifts the row limit so the whole section can show.
         */
        public void onHintViewClick(View v) {
            mMaxShowingEntries = Integer.MAX_VALUE;
        }

        @Override
        public boolean isClientLogin() {
            // Counts as logged in while a login started from the login row is still pending.
            return isLogin(mServiceType)
                    || true == mIsProceedLogin;
        }

        @Override
        public View getLoginView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(
                        com.htc.R.layout.htc_list_item_image_3text, parent, false);
                convertView.setTag(new SimpleHtcListItemSeparable(mServiceType));
            }
            ImageView ivIcon = (ImageView) convertView
            .findViewById(com.htc.R.id.img_1x1);

            TextView tvLoginPnVName = (TextView) convertView
                    .findViewById(com.htc.R.id.txt_1x1);

            TextView tvLoginPnVDescription = (TextView) convertView
                    .findViewById(com.htc.R.id.txt_2x1);
            
            // A recycled view from another row type may lack these children, so a fresh view is
            // inflated and the lookups are repeated.
            if ( null == ivIcon 
                    || null == tvLoginPnVName 
                    || null == tvLoginPnVDescription) {
                convertView = mInflater.inflate(
                        com.htc.R.layout.htc_list_item_image_3text, parent, false);
                convertView.setTag(new SimpleHtcListItemSeparable(mServiceType));
            }
            
             ivIcon = (ImageView) convertView
            .findViewById(com.htc.R.id.img_1x1);                          

             tvLoginPnVName = (TextView) convertView
                    .findViewById(com.htc.R.id.txt_1x1);
                   
             tvLoginPnVDescription = (TextView) convertView
                    .findViewById(com.htc.R.id.txt_2x1);
            

            if (mServiceType.equals("facebook")) {
                ivIcon.setImageResource(com.htc.R.drawable.common_icon_default_facebook);

                tvLoginPnVName.setText(R.string.htc_SNLoginFacebook);
                tvLoginPnVDescription.setText(R.string.htc_SNLoginFacebookDesc);
            } else if (mServiceType.equals("flickr")) {
                ivIcon.setImageResource(com.htc.R.drawable.common_icon_default_flickr);
                
                tvLoginPnVName.setText(R.string.htc_SNLoginFlickr);
                tvLoginPnVDescription.setText(R.string.htc_SNLoginFlickrDesc);
            }
            
            return convertView;
        }

        @Override
        public void onLoginViewClick(View v) {
            // The pending-login flag is set first so the row redraws as pending, then the account
            // manager opens; onResume clears the flag on return.
            mIsProceedLogin = true;
            notifyDataSetChanged();

            SNUtils.launchAccountManager(ContactDetailAlbumActivity.this, mServiceType);
        }

        @Override
        public View getEmptyView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.list_item_loading_layout, parent, false);
                convertView.setTag(new SimpleHtcListItemSeparable(mServiceType));
            }
            
            View root = convertView.findViewById(R.id.root);
            View progressBar = convertView.findViewById(android.R.id.progress);
            TextView text = (TextView) convertView.findViewById(R.id.text);
            
            if (root != null && progressBar != null && text != null) {
                // Spinner and loading text while a login, link or download is pending; otherwise
                // the empty-album message.
                if (mIsProceedLogin || 
                        mIsProceedLinking ||
                        mIsProceedDownloading) {
                    progressBar.setVisibility(View.VISIBLE);
                    text.setText(R.string.content_loading);
                } else {
                    progressBar.setVisibility(View.GONE);
                    text.setText(R.string.htc_SNEmptyAlbumMsg);
                }

                root.setDuplicateParentStateEnabled(false);
                text.setDuplicateParentStateEnabled(false);
            }
            
            return convertView;
        }

        @Override
        public void onEmptyViewClick(View v) {
        
        }

        @Override
        public long getActiveUserRowId() {
            // Not used here
            return 1;
        }
        
        /**
         * Log-only summary of the login, link and pending flags.
         */
        public String getAdapterStatus() {
            boolean isl = (mServiceType.equals("facebook") ? mIsFacebookLinked : mIsFlickrLinked);
            return (
                "<" 
                + "isLogin: " + isLogin(mServiceType)
                + ", isLinked: " + isl
                + ", mIsProceedLogin: " + mIsProceedLogin
                + ", mIsProceedLinking: " + mIsProceedLinking
                + ", mIsProceedDownloading: " + mIsProceedDownloading
                + ">"
            );
        }
        
        @Override
        public boolean isLinked() {
            // A pending login or link counts as linked, so callers treat the section as linked
            // until that step finishes.
            boolean l_IsLinked = (mServiceType.equals("facebook") ? mIsFacebookLinked : mIsFlickrLinked);
            return (l_IsLinked || true == mIsProceedLogin || true == mIsProceedLinking);
        }

        /**
         * Splits mSearchPattern on single spaces: every word but the last is kept whole, and the
         * last is cut to its first letter unless it is the only word. Example: John Smith gives
         * [John, S], John gives [John], and an empty pattern gives one empty string.
         */
        public List<String> getSearchName() {
            List<String> list = new ArrayList<String>();
            String[] temp = mSearchPattern.trim().split(" ");
            for (int i = 0; i < temp.length - 1; i++) {
                list.add(temp[i]);
            }
            if (temp.length == 1) {
                list.add(temp[0]);
            } else {
                if (temp[temp.length - 1].length() >= 1) {
                    list.add("" + temp[temp.length - 1].charAt(0));
                }
            }
            return list;
        }

        @Override
        public List<String> getNamePattern() {
            // No name patterns are offered; each call returns a new empty list.
            return new ArrayList<String>();
        }
        
        @Override
        public void launchLinkFriend() {
            // Opens the contact picker filtered to this service's account type; the result comes
            // back under INTENT_RESULT_LINK_FRIEND.
            Intent intent = new Intent("com.android.htccontacts.ACTION_PICK_BY_ACCOUNT");
            intent.putExtra("contact_id", mPersonId);

            if (mServiceType.equals("facebook")) {
                intent.putExtra("account_type", "com.htc.socialnetwork.facebook");
            } else {
                intent.putExtra("account_type", "com.htc.socialnetwork.flickr");
            }
            // Set before the list is rebuilt, so the section shows a spinner while the picker is
            // open.
            mIsProceedLinking = true;
            mListView.setAdapter(mAdapter);
            ContactDetailAlbumActivity.this.startActivityForResult(intent, INTENT_RESULT_LINK_FRIEND);

        }

        @Override
        public void onLinkFriendEntryClick(HashMap<String, String> hashMap) {

        }

    }
    
    /**
     * Single worker that refetches album lists from the network. Its own monitor guards the two
     * request flags: canUpdate waits on it until updateFacebook, updateFlickr or updateBoth sets a
     * flag and notifies.
     */
    private class UpdateAlbumListThread extends Thread {
        private boolean mIsDestroyed = false;
        private boolean mIsUpdatingFacebook = false;
        private boolean mIsUpdatingFlickr = false;
        
        public UpdateAlbumListThread(String name) {
            super(name);
        }
        
        /**
         * Only sets the stop flag; onDestroy follows with interrupt() so a waiting canUpdate
         * returns and the loop sees the flag.
         */
        public void destroy() {
            mIsDestroyed = true;
        }
        
        public synchronized void updateFacebook() {
            // Without a network connection the request is dropped and no flag changes.
            if ( false == ContactsUtils.checkNetwork(ContactDetailAlbumActivity.this) ) {   
                return;
            }
            // A refresh already requested or running is not requested twice; setting the download
            // flag shows the section spinner.
            if (!mIsUpdatingFacebook) {
                mIsUpdatingFacebook = true;
                mFacebookAdapter.mIsProceedDownloading = true;
                notify();
            }
        }
        
        public synchronized void updateFlickr() {
            if ( false == ContactsUtils.checkNetwork(ContactDetailAlbumActivity.this) ) {   
                return;
            }
            if (!mIsUpdatingFlickr) {
                mIsUpdatingFlickr = true;
                mFlickrAdapter.mIsProceedDownloading = true;
                notify();
            }
        }
        
        public synchronized void updateBoth() {
            if ( false == ContactsUtils.checkNetwork(ContactDetailAlbumActivity.this) ) {   
                return;
            }
            // Sets both flags and wakes the worker unless both were already set.
            if (!mIsUpdatingFlickr || !mIsUpdatingFacebook) {
                mIsUpdatingFacebook = true;
                mIsUpdatingFlickr = true;
                notify();
            }
        }
        
        /**
         * Clearing the flag also stops the section's download spinner.
         */
        protected synchronized void setUpdateFacebook(boolean status) {
            mIsUpdatingFacebook = status;
            if (false == status && null != mFacebookAdapter) {
                mFacebookAdapter.mIsProceedDownloading = false;
            }
        }
        
        protected synchronized void setUpdateFlickr(boolean status) {
            mIsUpdatingFlickr = status;
            if (false == status && null != mFlickrAdapter) {
                mFlickrAdapter.mIsProceedDownloading = false;
            }
        }
        
        /**
         * Returns at once if a request is pending; otherwise it blocks until notified. An
         * interrupt ends the wait with false, so run() goes back to its stop check.
         */
        protected synchronized boolean canUpdate() {
            if (!mIsUpdatingFacebook && !mIsUpdatingFlickr) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return true;
        }
        
        @Override
        public void run() {
            // Each pass serves Facebook and then Flickr; within a pass, a friend is fetched only
            // while that service's request flag is set.
            while (!mIsDestroyed) {
                if ( null != mQueryHandler && canUpdate() ) {
                    long current_time = System.currentTimeMillis();
                    
                    ArrayList<Long> arrayRowIDList;
                    ArrayList<String> arrayUserIDList;
                    // Copies are taken under the query handler's lock, so the network work below
                    // does not hold that lock while the main thread refills the lists.
                    synchronized (mQueryHandler) {
                        arrayRowIDList = new ArrayList<Long>(mQueryHandler.getFacebookRowIdList());
                        arrayUserIDList = new ArrayList<String>(mQueryHandler.getFacebookUserIdList());
                    }
                    
                    // The equal-length check keeps index n pointing at the same user in both
                    // copies.
                    if ( null != arrayRowIDList && null != arrayUserIDList && arrayRowIDList.size() == arrayUserIDList.size() ) {
                        int nCount = arrayRowIDList.size();
                        for (int n = 0; n < nCount; n++) {
                            
                            long rowID = arrayRowIDList.get(n);
                            String userID = arrayUserIDList.get(n);
                                                      
                            // Users without a service user id are skipped.
                            if (!TextUtils.isEmpty(userID) && mIsUpdatingFacebook) {
                                setUpdatingStatus(0, true);
                                
                                SocialNetworkClient socialNetworkClient = SNUtils.getSocialNetworkClient(mAppContext, "facebook");
                                SocialNetworkDataHelper socialNetworkDataHelper = SNUtils.getSocialNetworkDataHelper(mAppContext, "facebook"); 
                                try {                       
                                      // The network fetch comes first; this user's stored albums
                                      // are deleted only after it succeeds, so a failed fetch
                                      // keeps the old rows.
                                      List<Album> listAlbum = socialNetworkClient.getAlbums(userID);
                                      long listAlbumLength = listAlbum.size();             

                                      socialNetworkDataHelper.deleteAlbums(rowID+"");
                                      
                                      Album albumObj;
                                      // One ContentValues is reused for every album and cleared
                                      // each time, so no column carries over from the previous
                                      // album.
                                      ContentValues contentValues = new ContentValues();
                                      for(int i = 0; i < listAlbumLength; i++) {
                                          albumObj = listAlbum.get(i);
                                          
                                          contentValues.clear();
                                          contentValues.put("uid", rowID);
                                          contentValues.put("album_id" ,albumObj.getId());
                                          contentValues.put("album_name" ,albumObj.getName());
                                          contentValues.put("visible" ,albumObj.getVisibleType());
                                          contentValues.put("photo_count" ,albumObj.getPhotoAmount());
                                          contentValues.put("cover_url" ,albumObj.getCoverUrl());
                                          contentValues.put("update_time" ,albumObj.getUpdateTime());
                                          contentValues.put("last_check_time", current_time);
                                          
                                          socialNetworkDataHelper.insertAlbum(contentValues);
                                      }
                                    
                                    // Reached only when the fetch and inserts succeed; after an
                                    // exception the user's update time is not changed.
                                    SNUtils.addUserAlbumUpdateTime(rowID, current_time);
                                } catch (SocialNetworkException e) {
                                    // A failed fetch or authentication error is logged and the
                                    // loop moves on to the next friend.
                                    Log.w(TAG, "Facebook SocialNetworkException: " + e.toString());
                                } catch (AuthenticationException e) {
                                    Log.w(TAG, "Facebook AuthenticationException: " + e.toString());
                                }
                            }
                        }
                        // Restarts the friend and album queries so the section shows the rewritten
                        // rows; the status text is cleared afterwards.
                        if (nCount > 0) {
                            startQueryFacebook();
                        }
                        setUpdatingStatus(0, false);
                    }
                    // Clears the request flag and the section spinner even when nothing was
                    // fetched.
                    setUpdateFacebook(false);
                    
                    synchronized (mQueryHandler) {
                        arrayRowIDList = new ArrayList<Long>(mQueryHandler.getFlickrRowIdList());
                        arrayUserIDList = new ArrayList<String>(mQueryHandler.getFlickrUserIdList());
                    }
                    
                    // Same steps as the Facebook pass above, using the Flickr lists and client.
                    if ( null != arrayRowIDList && null != arrayUserIDList && arrayRowIDList.size() == arrayUserIDList.size() ) {
                        int nCount = arrayRowIDList.size();
                        for (int n = 0; n < nCount; n++) {
                            long rowID = arrayRowIDList.get(n);
                            String userID = arrayUserIDList.get(n);
                                                      
                            if (!TextUtils.isEmpty(userID) && mIsUpdatingFlickr) {
                                setUpdatingStatus(1, true);
                                
                                SocialNetworkClient socialNetworkClient = SNUtils.getSocialNetworkClient(mAppContext, "flickr");
                                SocialNetworkDataHelper socialNetworkDataHelper  = SNUtils.getSocialNetworkDataHelper(mAppContext, "flickr");
                                try {                       
                                    List<Album> listAlbum = socialNetworkClient.getAlbums(userID);
                                    long listAlbumLength = listAlbum.size();             

                                    socialNetworkDataHelper.deleteAlbums(rowID+"");
                                    
                                    Album albumObj;
                                    ContentValues contentValues = new ContentValues();
                                    for(int i = 0; i < listAlbumLength; i++) {

                                        albumObj = listAlbum.get(i);
                                        
                                        contentValues.clear();
                                        contentValues.put("uid", rowID);
                                        contentValues.put("album_id" ,albumObj.getId());
                                            
                                        contentValues.put("album_name" ,albumObj.getName());
                                        // Flickr albums are stored with visible set to 0 instead
                                        // of a value taken from the album.
                                        contentValues.put("visible" , 0);
                                        contentValues.put("photo_count" ,albumObj.getPhotoAmount());
                                        contentValues.put("cover_url" ,albumObj.getCoverUrl());
                                        contentValues.put("update_time" ,albumObj.getUpdateTime());

                                        contentValues.put("last_check_time", current_time);
                                        socialNetworkDataHelper.insertAlbum(contentValues);
                                    }
                                    
                                    SNUtils.addUserAlbumUpdateTime(rowID, current_time);
                                } catch (SocialNetworkException e) {
                                    Log.w(TAG, "Flickr SocialNetworkException: " + e.toString());
                                } catch (AuthenticationException e) {
                                    Log.w(TAG, "Flickr AuthenticationException: " + e.toString());
                                }
                            }
                        }
                        if (nCount > 0) {
                            startQueryFlickr();
                        }
                        setUpdatingStatus(1, false);
                    }
                    
                    setUpdateFlickr(false);
                }
            }
        }
    }
    
    /**
     * Posts UPDATE_STATUS_TEXT so it can be called from the worker thread: type is 0 for Facebook
     * or 1 for Flickr, and start selects the updating text, otherwise 0 restores the empty
     * message.
     */
    private void setUpdatingStatus(int type, boolean start) {
        Message msg = mHandler.obtainMessage(UPDATE_STATUS_TEXT);
        msg.arg1 = type;
        if (start) {
            msg.arg2 = R.string.htc_SNUpdating;
        } else {
            msg.arg2 = 0;
        }
        mHandler.sendMessage(msg);
    }
    
    @Override
    public void onListItemClick(HtcListView l, View v, int position, long id) {
        // A Cursor item is read as an album row; any other item is forwarded as a click on its
        // view if that view is clickable.
        Object obj = mAdapter.getItem(position);
        
        if ( obj instanceof Cursor ) {
            Cursor cursor = (Cursor) obj;
            String strAlbumId = cursor.getString(cursor.getColumnIndexOrThrow("album_id"));
            String strAlbumName = cursor.getString(cursor.getColumnIndexOrThrow("album_name"));
            String strServiceType = cursor.getString(cursor.getColumnIndexOrThrow("service_name"));
            String strUserId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
            Log.i("sn", "servicetype: " + strServiceType + ", itemName: " + strAlbumName + ", itemId: " + strAlbumId + ", user_id: " + strUserId);
            // Opens the album viewer by explicit class with the service, album name, album id and
            // owning user id from the row.
            Intent intent = new Intent("com.htc.HTCAlbum.ONLINE_ALBUM");
            intent.putExtra("servicetype", strServiceType);
            intent.putExtra("itemName",strAlbumName); 
            intent.putExtra("albumId", strAlbumId);
            intent.putExtra("itemId",strUserId);
            intent.setClassName("com.htc.album", "com.htc.album.MainActivity");
            startActivity(intent);
        } else {
            if(v.isClickable()){
                v.performClick();
            }
        }
    }
    
    /**
     * Stops every recorded download for each service and empties the sets; when no client is
     * available the ids are dropped without being stopped.
     */
    private void cancelDownloadPhotoByUrl() {
        if ( null != hashsetFacebookDownloadPhotoByUrl_ID 
                && 0 < hashsetFacebookDownloadPhotoByUrl_ID.size() ) {
            
            Log.d(TAG, "cancelDownloadPhotoByUrl hashsetFacebookDownloadPhotoByUrl_ID.size(): " + hashsetFacebookDownloadPhotoByUrl_ID.size());
            SocialNetworkClient FacebookClient = SNUtils.getSocialNetworkClient(mAppContext, "facebook");
            if ( null != FacebookClient ) {
                Iterator<Long> iterator = hashsetFacebookDownloadPhotoByUrl_ID.iterator();
                Long downloadID;
                while( iterator.hasNext() ) {
                    downloadID = iterator.next();
                    FacebookClient.stopDownloadPhoto(downloadID);
                }
            }
            hashsetFacebookDownloadPhotoByUrl_ID.clear();
        }
        
        if ( null != hashsetFlickrDownloadPhotoByUrl_ID 
                && 0 < hashsetFlickrDownloadPhotoByUrl_ID.size() ) {
            
            Log.d(TAG, "cancelDownloadPhotoByUrl hashsetFlickrDownloadPhotoByUrl_ID.size(): " + hashsetFlickrDownloadPhotoByUrl_ID.size());
            SocialNetworkClient FlickrClient = SNUtils.getSocialNetworkClient(mAppContext, "flickr");
            if ( null != FlickrClient ) {
                Iterator<Long> iterator = hashsetFlickrDownloadPhotoByUrl_ID.iterator();
                Long downloadID;
                while( iterator.hasNext() ) {
                    downloadID = iterator.next();
                    FlickrClient.stopDownloadPhoto(downloadID);
                }
            }
            hashsetFlickrDownloadPhotoByUrl_ID.clear();
        }
    }
    

    @Override
    public void onResume() {
        super.onResume();
        // mbPaused is cleared before any query below, so startQuery* do not return early.
        mbPaused = false;
        boolean triggerRefresh = false;
        if (mIsDirty == true) {
            // When the contact info is not loaded yet, the CONTACT_INFO_COMPLETED notification
            // starts the queries instead, and pending link spinners are dropped.
            if (mParent.isContactInfoLoaded() == true) {
                mIsDirty = false;
                startQueryFacebook();
                startQueryFlickr();
            } else {
                if (null != mFacebookAdapter) {
                    if (true == mFacebookAdapter.mIsProceedLinking) {
                        mFacebookAdapter.mIsProceedLinking = false;
                        triggerRefresh = true;
                    }
                }
                if (null != mFlickrAdapter) {
                    if (true == mFlickrAdapter.mIsProceedLinking) {
                        mFlickrAdapter.mIsProceedLinking = false;
                        triggerRefresh = true;
                    }
                }
            }
            
            ContactsUtils.updateContactCardTitle(this, mContactInfo, getString(R.string.pics_videos));
            ContactsUtils.updateContactCardLink(this, mContactInfo);
            
        } else {
            // Not dirty: a pending link is treated as finished, so its spinner is dropped.
            if (null != mFacebookAdapter) {
                if (true == mFacebookAdapter.mIsProceedLinking) {
                    mFacebookAdapter.mIsProceedLinking = false;
                    triggerRefresh = true;
                }
            }
            if (null != mFlickrAdapter) {
                if (true == mFlickrAdapter.mIsProceedLinking) {
                    mFlickrAdapter.mIsProceedLinking = false;
                    triggerRefresh = true;
                }
            }
        }
        
        
        // Join status is re-read on each resume; a section that is no longer linked loses its
        // cursor, and the list is rebuilt whenever a parent exists.
        if (mParent != null) {
            mIsFacebookLinked = (mParent.isAccountTypeJoined("com.htc.socialnetwork.facebook") == 1);
            mIsFlickrLinked = (mParent.isAccountTypeJoined("com.htc.socialnetwork.flickr") == 1);
            Log.i(TAG, "CONTACTS_CHANGED_MESSAGE - "
                    + "isFacebookLinked: " + mIsFacebookLinked
                    + ", isFlickrLinked: " + mIsFlickrLinked
                    );
            if (null != mFacebookAdapter) {
                if (false == mIsFacebookLinked) {
                    Log.i("b", "onResume - Facebook status changed from linked to unlinked!");
                    mFacebookAdapter.changeCursor(null);
                }
            }
            if (null != mFlickrAdapter) {
                if (false == mIsFlickrLinked) {
                    Log.i("b", "onResume - Flickr status changed from linked to unlinked!");
                    mFlickrAdapter.changeCursor(null);
                }
            }
            triggerRefresh = true;
        }
        
        // Returning from the account manager ends any pending login.
        if (null != mFacebookAdapter) {
            if (true == mFacebookAdapter.mIsProceedLogin) {
                mFacebookAdapter.mIsProceedLogin = false;
                triggerRefresh = true;
            }
        }
        if (null != mFlickrAdapter) {
            if (true == mFlickrAdapter.mIsProceedLogin) {
                mFlickrAdapter.mIsProceedLogin = false;
                triggerRefresh = true;
            }
        }
        if (true == triggerRefresh) {
            mListView.setAdapter(mAdapter);
        }
        if (null != mFacebookAdapter) {
            Log.v("b", "End of resume _ Facebook - " + mFacebookAdapter.getAdapterStatus());
        }
        if (null != mFlickrAdapter) {
            Log.v("b", "End of resume _ Flickr - " + mFlickrAdapter.getAdapterStatus());
        }
    }

    /**
     * Cancels pending friend and album queries for this service, then starts the friend query
     * whose result chains into the album load. Example: contact id 42 selects the user rows with
     * contact_id = 42 on service facebook.
     */
    protected void startQueryFacebook() {
        if (mbPaused) {
            Log.d(TAG, "startQueryFacebook mbPaused return");
            return;
        }
        
        mQueryHandler.cancelOperation(QUERY_FACEBOOK_FRIEND_TOKEN);
        mQueryHandler.cancelOperation(QUERY_FACEBOOK_ALBUM_TOKEN);
        // ContentUris.parseId reads the last path segment of the current contact uri as the id.
        long lContactId = ContentUris.parseId(mContactInfo.mContactUri);
        if (DEBUG) Log.d(TAG, "startQueryFacebook lContactId: " + lContactId);
       
        String strQuery = String.format(FRIEND_LIST_QUERY.RawQuery, lContactId, "facebook");
        Uri uri = SocialNetworkDataHelper.RAW_QUERY_CONTENT_URI.buildUpon().appendPath(strQuery).build();
        mQueryHandler.startQuery(QUERY_FACEBOOK_FRIEND_TOKEN, null, uri,
                                    null, null, null, null);
    }

    protected void startQueryFlickr() {
        if (mbPaused) {
            Log.d(TAG, "startQueryFlickr mbPaused return");
            return;
        }
        
        mQueryHandler.cancelOperation(QUERY_FLICKR_FRIEND_TOKEN);
        mQueryHandler.cancelOperation(QUERY_FLICKR_ALBUM_TOKEN);
        long lContactId = ContentUris.parseId(mContactInfo.mContactUri);
        Log.d("b", "startQueryFlickr lContactId: " + lContactId);
       
        String strQuery = String.format(FRIEND_LIST_QUERY.RawQuery, lContactId, "flickr");
        Uri uri = SocialNetworkDataHelper.RAW_QUERY_CONTENT_URI.buildUpon().appendPath(strQuery).build();
        mQueryHandler.startQuery(QUERY_FLICKR_FRIEND_TOKEN, null, uri,
                                    null, null, null, null);
    }
    
    /**
     * Joins the _id column of every remaining row with commas. Example: rows 12 and 15 give 12,15,
     * while a null or empty cursor gives an empty string, which makes onQueryComplete skip the
     * album query.
     */
    private String getFriendIdList(Cursor cursor) {
        if ( null == cursor ) {
            return "";
        }
        StringBuilder strBuilder = new StringBuilder();
        long userRowId;

        while (cursor.moveToNext()) {
            userRowId = cursor.getLong(FRIEND_LIST_QUERY._ID);
            strBuilder.append(userRowId).append(',');
        }

        // Drops the trailing comma left by the loop.
        if ((strBuilder.length() > 0)
                && (strBuilder.charAt(strBuilder.length() - 1) == ',')) {
            strBuilder.deleteCharAt(strBuilder.length() - 1);
        }

        return strBuilder.toString();
    }

    /**
     * Keeps the cursor so onDestroy can close it. The first call creates and registers the
     * section; later calls swap the cursor, which redraws through changeCursor.
     */
    protected void setFacebookAdapter(Cursor cursor) {

        mFacebookCursor = cursor;

        if (mFacebookAdapter == null) {
            mFacebookAdapter = 
                new PnVAdapter(mAppContext, R.layout.htc_sn_list_item_friend, cursor,  "facebook");
            addListAdapter(mFacebookAdapter, R.string.SocialNetworkFacebookLabel,
                    "facebook", "facebook");
        } else {
            mFacebookAdapter.changeCursor(cursor);
        }
    }

    protected void setFlickrAdapter(Cursor cursor) {
        mFlickrCursor = cursor;

        if (mFlickrAdapter == null) {
            mFlickrAdapter = 
                new PnVAdapter(mAppContext, R.layout.htc_sn_list_item_friend, cursor, "flickr");
            addListAdapter(mFlickrAdapter, R.string.SocialNetworkFlickrLabel,
                    "flickr", "flickr");
        } else {
            // For Flickr the list views are also invalidated right away.
            mFlickrAdapter.changeCursor(cursor);
            mListView.invalidateViews();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Blocks new queries and cover redraws, then stops pending cover downloads.
        mbPaused = true;
        
        cancelDownloadPhotoByUrl();

    }

    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroy() comes before interrupt(): the interrupt ends a waiting canUpdate, and the loop
        // then sees the stop flag.
        if (mUpdateAlbumListThread != null) {
            mUpdateAlbumListThread.destroy();
            mUpdateAlbumListThread.interrupt();
            mUpdateAlbumListThread = null;
        }
        // changeCursor(null) closes the adapter's current cursor, so the checks below close only
        // cursors that are still open.
        if (mFacebookAdapter != null) {
            mFacebookAdapter.changeCursor(null);
        }
        if (mFlickrAdapter != null) {
            mFlickrAdapter.changeCursor(null);
        }
        
        if (null != mFacebookCursor && !mFacebookCursor.isClosed() ) {
            mFacebookCursor.close();
        }
        if (null != mFlickrCursor && !mFlickrCursor.isClosed() ) {
            mFlickrCursor.close();
        }
        
        // Unregisters from change notifications, destroys the contact info through beforeDelete,
        // then drops the references.
        if ( null != mContactInfo ) {
            mContactInfo.unregisterForChangedNotification(mHandler);
            beforeDelete();
            mContactInfo = null;
            mParent = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Only Update now and Edit are added; onPrepareOptionsMenu decides whether Edit is
        // visible.
        menu.add(Menu.NONE, MENU_UPDATE_NOW, Menu.NONE,R.string.MenuUpdateNow).setIcon(R.drawable.icon_menu_update);
        menu.add(Menu.NONE, MENU_EDIT, Menu.NONE,
            R.string.menu_popup_editContact).setIcon(com.htc.R.drawable.icon_menu_edit);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Edit is hidden when every account on the contact is a social-network account; with no
        // contact info it stays visible.
        boolean isVisible = (mContactInfo == null ? true : (mContactInfo.isAllSocialNetworkAccountTyupe() ? false : true ));
        menu.findItem(MENU_EDIT).setVisible(isVisible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case MENU_UPDATE_NOW: {
                doUpdate();
            }
            break;
            case MENU_EDIT: {
                Intent intent = getEditIntent();
                startActivity(intent);
                break;
            }
            case MENU_DELETE:
                // The builder may be null, in which case no dialog is shown.
                HtcAlertDialog.Builder dialog = getDeleteConfirmDialog();
                if (dialog != null) {
                    dialog.show();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Update now asks the worker to refetch both services; after onDestroy the worker field is
     * null and nothing happens.
     */
    @Override
    protected void doUpdate() {
        if (mUpdateAlbumListThread != null)
            mUpdateAlbumListThread.updateBoth();

    }

    /**
     * Posts the invalidation through mHandler, so this can be called from any thread.
     */
    protected void updateViews() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListView.invalidateViews();
            }
        });
    }

    @Override
    public void onTabControlPressed(int tabIndex, String tabTag) {

    }

    @Override
    public void onTabControlReleased(int tabIndex, String tabTag) {

    }

    @Override
    public void onTabSwitched(int oldTabIndex, int newTabIndex,
            String oldTabTag, String newTabTag) {

    }

    @Override
    public void setContentView() {
        setContentView(R.layout.common_contact_detail_list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only successful results are handled; after any of them the join status is re-read and
        // the list rebuilt.
        if (resultCode == RESULT_OK) {
            if (requestCode == INTENT_RESULT_LINK_FRIEND) {
                if (intent != null) {
                    // -1 marks a missing id: both the current and the picked contact ids must be
                    // non-negative before the contacts are joined and the link-change broadcast is
                    // sent.
                    long friendId = intent.getLongExtra("contact_id", -1l);
                    if (mPersonId > -1 && friendId > -1l) {
                        ContactsUtility.JoinContactsManually(mAppContext, mPersonId, friendId);
                        ContactsUtils.broadcastFavoriteLinkChangeIntent(mAppContext);
                    }
                }
            } else if (753 == requestCode) {
                if (DEBUG) Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT");
                // When either extra is set and a data uri is returned, the contact info switches
                // to that uri.
                boolean bPureFlickr = intent.getBooleanExtra("pure_flickr", false);
                if (DEBUG) Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT bPureFlickr: " + bPureFlickr);
                boolean bShouldRollBack = intent.getBooleanExtra("rollback_contact", false);
                if (DEBUG) Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT bShouldRollBack: " + bShouldRollBack);
                if (true == bPureFlickr || true == bShouldRollBack) {
                    Uri uriFixed = intent.getData();
                    if (null != uriFixed) {
                        if (DEBUG) Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT change uriFixed: " + uriFixed);
                        mContactInfo.forceContactChange(uriFixed);
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
            
            mIsFacebookLinked = (mParent.isAccountTypeJoined("com.htc.socialnetwork.facebook") == 1);
            mIsFlickrLinked = (mParent.isAccountTypeJoined("com.htc.socialnetwork.flickr") == 1);
            mListView.setAdapter(mAdapter);
        }
    }

    /**
     * Message codes handled by mHandler; the public redraw methods and updateList post them so
     * callers on any thread reach the main thread.
     */
    private static final int REDRAW_FACEBOOK = 50001;
    private static final int REDRAW_FLICKR = 50002;
    private static final int REDRAW_TITLE_BAR = 50003;
    private static final int UPDATE_LIST = 50004;
    private static final int UPDATE_STATUS_TEXT = 50005;
    
    public void redrawFacebook() {
        Message message = mHandler.obtainMessage(REDRAW_FACEBOOK);
        mHandler.sendMessage(message);
    }

    public void redrawFlickr() {
        Message message = mHandler.obtainMessage(REDRAW_FLICKR);
        mHandler.sendMessage(message);
    }
    
    public void redrawTitleBar() {
        Message message = mHandler.obtainMessage(REDRAW_TITLE_BAR);
        mHandler.sendMessage(message);
    }
    
    public void updateList() {
        Message message = mHandler.obtainMessage(UPDATE_LIST);
        mHandler.sendMessage(message);
    }
    
    /**
     * Download callback; path is relative to the cache directory. The path is recorded under the
     * album id before the paused and fling checks, so it is kept even when no view is updated.
     */
    public void onDownloadFinished(Photo photo, String path, Bundle cookies) {
        String fullpath = getCacheDir().getAbsolutePath() + "/" + path;
        long albumId = cookies.getLong("ALBUM_ID");

        if (DEBUG) {
            Log.v(TAG,  "onDownloadFinished: " + path);
            Log.v(TAG, "get picture: " + fullpath);
        }

        SNUtils.addUserAlbumFilepath(albumId, path);
        
        if (mbPaused) {
            Log.d(TAG, "onDownloadFinished mbPaused return");
            return;
        }

        if (false == mbPaused && null != mHtcAbsListViewOnScroll) {
            // Skip updating the covers while the list is flinging
            if (mHtcAbsListViewOnScroll.isFling()) {
                Log.d(TAG, "onDownloadFinished Fling return");
                return;
            }
        }
        
        
        // Only rows currently on screen are checked; a matching holder gets its cover swapped on
        // mHandler's thread.
        int nChildCount = mList.getChildCount();
        for (int i = 0; i < nChildCount; i++) {
            View v = mList.getChildAt(i);
            if ( null != v && null != v.getTag() ) {
                Object obj = v.getTag();
                if (obj != null && obj instanceof PnVCache) {
                    final PnVCache cache = (PnVCache) obj;
                    if (cache.albumId == albumId) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                File file = new File(fullpath );

                                if ( file.exists() ) {
                                    
                                    // Kept before decoding so it can be recycled once a
                                    // replacement is ready.
                                    Bitmap oldBitmap = cache.bitmap;
                                    
                                    int bitmapWidthHeightTarget = (int) getResources().getDimension(R.dimen.list_item_height_1);
                                    Bitmap b = HtcUnionContact.ContactUtils.getScaledCenterCropBitmap(fullpath, bitmapWidthHeightTarget, bitmapWidthHeightTarget);
                                    
                                    // A bitmap that fails to decode leaves the current image and
                                    // its bitmap in place.
                                    if ( null != b ) {
                                        if ( null != oldBitmap ) {
                                            oldBitmap.recycle();
                                        }
                                        cache.bitmap = b;
                                        cache.photoView.setImageBitmap(cache.bitmap);                     
                                        cache.photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    }
                                    
                                }
                                
                            }
                        });
                    }
                } 
            }
        }
    }

    /**
     * Download failures are only logged; the row keeps its placeholder or cached cover and may
     * start a new download when it is bound again.
     */
    public void onError(Exception e, Bundle cookies) {
        Log.e(TAG, "OnPhotoDownloadError: " + e.toString());
        e.printStackTrace();
    }
    

    /**
     * Edit intent for the contact's uri under the contacts authority; for example, id 42 gives the
     * authority uri followed by /contacts/42.
     */
    protected Intent getEditIntent() {
        long personId = mContactInfo.id;
        Uri contactUri = Uri.parse(ContactsContract.AUTHORITY_URI + "/"
                + "contacts" + "/" + personId);
        return new Intent(Intent.ACTION_EDIT, contactUri);
    }
    
    
    private HtcAlertDialog.Builder getDeleteConfirmDialog() {
        // This activity serves as both the context and the delete listener, so beforeDelete runs
        // as part of the deletion.
        return ContactsUtils.getDeleteConfirmDialog( this,
                            getContentResolver(),
                            mContactInfo.isSimType(),
                            mUri, this, this );
    }

    @Override
    public void beforeDelete() {
        mContactInfo.destroy();
    }

    @Override
    public void afterDelete(int deleteCount) {
    }
    
    /**
     * Fling start stops cover downloads. Fling end requests a garbage collection and invalidates
     * the list, so rows bound during the fling are bound again and their downloads restart.
     */
    private void setupHtcAbsListViewOnFlingListener() {
        mHtcAbsListViewOnFlingListener = new HtcAbsListViewOnFlingListener() {
            @Override 
            public void onFlingStart(HtcAbsListView view) {
                Log.d(TAG, "setupHtcAbsListViewOnFlingListener onFlingStart");
               
                cancelDownloadPhotoByUrl();
            }

            @Override
            public void onFlingEnd(HtcAbsListView view) {
                Log.d(TAG, "setupHtcAbsListViewOnFlingListener onFlingEnd");
                
                System.gc();
                
                mListView.invalidateViews();
            }
        };
    }

    /**
     * Initialises SNUtils off the main thread, then creates an empty section adapter for each
     * enabled service and restarts loading through onResume. The activity is held weakly, and a
     * finished or collected activity is left untouched.
     */
    private class newSocialNetworkAdapterTask extends WeakAsyncTask<Void, Void, Void, ContactDetailAlbumActivity>{

        public newSocialNetworkAdapterTask(ContactDetailAlbumActivity target) {
            super(target);
        }
        @Override
        protected Void doInBackground(ContactDetailAlbumActivity target, Void... params) {
            SNUtils.initUtils(target);
            return null;
        }

        @Override
        protected void onPostExecute(final ContactDetailAlbumActivity target, Void result) {
            if (null != target && !target.isFinishing()) {
                if (BuildUtils.SocialNetwork.isFacebookEnabled()) {
                    target. mFacebookAdapter = new PnVAdapter (
                        target.mAppContext, R.layout.htc_sn_list_item_friend, null, "facebook");
                    target.addListAdapter(target.mFacebookAdapter, R.string.SocialNetworkFacebookLabel,
                        "facebook", "facebook");
                }
                if (BuildUtils.SocialNetwork.isFlickrEnabled()) {
                    target. mFlickrAdapter = new PnVAdapter (
                        target.mAppContext, R.layout.htc_sn_list_item_friend, null, "flickr");

                    target.addListAdapter(target.mFlickrAdapter, R.string.SocialNetworkFlickrLabel,
                        "flickr", "flickr");
                }
                // Marking the activity dirty and calling onResume starts the friend queries now
                // that SNUtils and the adapters are ready.
                target.mIsDirty = true;
                target.onResume();
            }
        }
    }
    
    /**
     * Loads plugin list adapters registered under AddFriendStreamStatusesAdapter: each component's
     * package is opened with its code, and its class is built with the app and plugin contexts,
     * appended to mExteriorListAdapters and published. A component that fails to load is logged
     * and skipped.
     */
    private class ExteriorAdapterLoadingTask extends AsyncTask<Void, ExteriorListAdapter, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            List<ComponentName> components = new ArrayList<ComponentName>();
            components.addAll(Arrays.asList(PluginRegistryHelper.getPluginComponents(mAppContext, "AddFriendStreamStatusesAdapter")));
    
            for (ComponentName component : components) {
                try {
                    Context pluginContext = mAppContext.createPackageContext(component.getPackageName(), Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
                    ClassLoader cl = pluginContext.getClassLoader();
                    Class<? extends ExteriorListAdapter> providerCls = (Class<? extends ExteriorListAdapter>) cl.loadClass(component.getClassName());
                    Constructor<? extends ExteriorListAdapter> constructor = providerCls.getConstructor(Context.class, Context.class);
                    ExteriorListAdapter eListAdapter = constructor.newInstance(mAppContext, pluginContext);
                    mExteriorListAdapters.add(eListAdapter);
                    publishProgress(mExteriorListAdapters.get(mExteriorListAdapters.size() - 1));
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, String.format("ExteriorListAdapter %s %s could not be instantiated.", component.getPackageName(), component.getClassName()), e);
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, String.format("ExteriorListAdapter %s %s could not be instantiated.", component.getPackageName(), component.getClassName()), e);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, String.format("ExteriorListAdapter %s %s could not be instantiated.", component.getPackageName(), component.getClassName()), e);
                } catch (Exception e) {
                    Log.e(TAG, String.format("ExteriorListAdapter %s %s could not be instantiated.", component.getPackageName(), component.getClassName()), e);
                }
            }
            
            return null;
        }

        @Override
        protected void onProgressUpdate(ExteriorListAdapter... progress) {
            
            // Each new plugin adapter resets the list adapter so the list rebuilds.
            setListAdapter(mAdapter);
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

}
