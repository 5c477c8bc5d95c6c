/*
 * Shows one contact's upcoming events and social-network updates as two sections of one list, as a
 * tab hosted by ContactDetailTabActivity. When the activity resumes dirty, or when the shared
 * contact info signals that its entity query finished, it starts two asynchronous queries through
 * QueryHandler. One is a raw SQL query for status, profile and photo updates, and the other is an
 * event-instance query over a date range. Their cursors go to UpdateAdapter and EventAdapter. In
 * plugin mode (BuildUtils.OpenSense or SNUtils.isOpenSenseEnabled), AmortizedUpdateAdapter takes
 * the update section instead and is filled by ExteriorAdapterLoadingTask. Row clicks mark updates
 * read, open profiles or albums, or show an event dialog, and one SetReadTask per activity
 * instance marks the contact's updates and events read.
 */
package com.android.htccontacts;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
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
import com.android.htccontacts.util.AsyncTaskUtils;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.SNUtils;
import com.android.htccontacts.widget.ISNBaseListAdapter;
import com.android.htccontacts.widget.SimpleHtcListItemSeparable;
import com.android.htccontacts.widget.TabObserver;
import com.htc.opensense.plugin.AmortizedHostAdapter;
import com.htc.opensense.plugin.ExteriorListAdapter;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.util.contacts.BuildUtils;
import com.htc.util.contacts.ContactsUtility;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Must run as a child of ContactDetailTabActivity: onCreate casts getParent() to that type and
 * reads its mInfo, so started on its own it fails at that cast. The TabObserver callbacks do
 * nothing here, and the DeleteListener hooks are used only for beforeDelete, which destroys the
 * contact info.
 */
public class ContactDetailUpdatesAndEventsActivity extends SNBaseListActivity implements
		TabObserver, com.android.htccontacts.util.ContactsUtils.DeleteListener {
	private static String TAG = ContactDetailUpdatesAndEventsActivity.class.getSimpleName();

	/**
	 * Options menu ids matched in onOptionsItemSelected; onCreateOptionsMenu adds MENU_UPDATE_NOW,
	 * MENU_CONNECT_SETUP and MENU_EDIT, in that order.
	 */
	private static final int MENU_EDIT = 1;
	private static final int MENU_DELETE = 2;
	private static final int MENU_UPDATE_NOW = 3;
	private static final int MENU_CONNECT_SETUP = 4;
	/**
	 * Dialog id passed to showDialog after an event row click; onCreateDialog builds the dialog
	 * once and onPrepareDialog refills it from the mEventClick* fields on every show.
	 */
	private static final int DIALOG_EVENT = 60000;
    /**
     * Request code for the pick-by-account activity started by UpdateAdapter.launchLinkFriend; a
     * RESULT_OK with this code joins the picked contact to mPersonId.
     */
    private static final int INTENT_RESULT_LINK_FRIEND = 1000;
    /**
     * Gates the read-status log lines in onListItemClick.
     */
    private static final boolean DEBUG = true;

    private static final int INTENT_RESULT_ADD_ASSOCIATION = 1001;

    /**
     * Host tab activity supplying the shared contact info, the account link state and the account
     * lists; set to null in onDestroy, after which the handler and the loading task skip their
     * parent calls.
     */
    protected ContactDetailTabActivity mParent;
    /**
     * Aggregate contact id; -1 means no contact, and the handler and onActivityResult check for it
     * before querying or joining. Refreshed from mContactInfo.id when contact info finishes
     * loading.
     */
    protected long mPersonId;
	protected String mSearchPattern;

	// Query Token
	protected static final int QUERY_UPDATES_TOKEN = 2;
	protected static final int TOKEN_EVENT_QUERY = 3;
	
	/**
	 * Column aliases of UPDATE_QUERY_ECLAIR; onQueryComplete resolves each into an index field,
	 * and onListItemClick checks for COLUMN_EXTRA to tell update rows from event rows.
	 */
	public static final String COLUMN_UID = "uid";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_EXTRA = "extra";
	public static final String COLUMN_ROWID = "rowId";
	public static final String COLUMN_IS_READ = "is_read";
	public static final String COLUMN_TIME = "last_time";
	public static final String COLUMN_SERVICE = "service_name";
	
	/**
	 * Values of the type column; they choose the row text in UpdateAdapter.getView and the click
	 * action in onListItemClick.
	 */
	public static final String TYPE_PHOTO = "photo";
	public static final String TYPE_STATUS = "status";
	public static final String TYPE_PROFILE = "profile";

	// db index
	protected int mUserIdIdx;
	/**
	 * Column indexes into the update cursor, reset each time an update query completes; they are
	 * valid only for that cursor's layout and are also read by getView and onListItemClick.
	 */
	protected int mUIDIdx;
	protected int mTypeIdx;
	protected int mExtraIdx;
	protected int mRowIdIdx;
	protected int mIsReadIdx;
	protected int mTimeIdx;
	protected int mServiceIdx;
	
	/**
	 * Contact URI captured in onCreate; later used only by the delete dialog.
	 */
	protected Uri mUri;
	// cursor
	protected Cursor mUpdateCursor;
	// Status and Photo updates
	protected UpdateAdapter mUpdateAdapter;
	// Summary Contacts Info
	protected HtcContactInfo mContactInfo;

	/**
	 * Runs both queries off the UI thread; set to null in onDestroy, which startQueryUpdate guards
	 * against with its catch.
	 */
	protected QueryHandler mQueryHandler;
	/**
	 * Event section adapter, created in onCreate and always registered as the first section.
	 */
	protected EventAdapter mEventAdapter;
	protected Cursor mEventCursor;
	/**
	 * Task marking the contact's updates and events read; at most one is started per activity
	 * instance.
	 */
	protected SetReadTask mSetReadTask;
	
	/**
	 * Column indexes into the event cursor, resolved in onQueryComplete; EventAdapter.bindView and
	 * onListItemClick read rows through them, so they must be set before any event row is bound or
	 * clicked.
	 */
	protected int mIdxEventId;
	protected int mIdxEventRawContactId;
	protected int mIdxEventContactId;
	protected int mIdxEventContactLookup;
	protected int mIdxEventTime;
	protected int mIdxEventIsRead;
	protected int mIdxEventType;
	protected int mIdxEventContactName;
	protected int mIdxEventContactPhoto;
	protected int mIdxEventHasPhoneNumber;

	/**
	 * The three %d placeholders all take the same contact id, filled by String.format in
	 * startQueryUpdate. Every alias here must match a COLUMN_* constant, because onQueryComplete
	 * looks each one up with getColumnIndexOrThrow and throws if one is missing. The first arm
	 * returns the contact's non-empty status rows with is_read fixed at 1. The second arm returns
	 * profile updates, plus one aggregated photo row per user whose extra is the photo count and whose
	 * rowId is the album id.
	 */
	public static final String UPDATE_QUERY_ECLAIR =
        "SELECT " +
        "profile.user_id AS user_id, " +
        "profile._id AS uid, " +
        "profile.type AS type, " +
        "profile.extra AS extra, " +
        "profile._id AS rowId, " +
        "1 AS is_read, " +
        "profile.last_check_time AS last_time, " +
        "service.service_name AS service_name " +
        "FROM " +
        "\t(SELECT _id, sid, 'status' AS type, status AS extra, 1 AS is_read, status_update_time AS last_check_time, user_id "+
        "\t FROM user "+
        "\t WHERE contact_id=%d AND status IS NOT NULL AND status <> '') AS profile, service " +
        "WHERE profile.sid=service._id " +
		"UNION ALL " +
		"SELECT * FROM " +
		"\t(SELECT user.user_id AS user_id, profile.uid AS uid, profile.type AS type, profile.extra AS extra, profile._id AS rowId, profile.is_read AS is_read, user.profile_update_time AS last_time, service.service_name AS service_name "+
		"\t FROM "+
		"\t\t(SELECT _id, uid, type, extra, is_read, last_check_time "+
		"\t\t FROM profile_update "+
		"\t\t WHERE type='profile') AS profile, user, service,  " +
		"\t\t(SELECT _id FROM user WHERE contact_id=%d) AS Ids "+
		"\t WHERE profile.uid=user._id AND user.sid=service._id AND profile.uid=Ids._id "+
		"\t UNION ALL "+
		"\t SELECT user.user_id AS user_id, photo.uid AS uid, 'photo' AS type, photo.extra AS extra, photo.aid AS rowId, photo.is_read AS is_read, photo.last_update_time AS last_time, service.service_name AS service_name "+
		"\t FROM "+
		"\t\t(SELECT _id, uid, aid, COUNT(uid) AS extra, is_read, MAX(photo_update_time) AS last_update_time " +
		"\t \t FROM photo_update " +
		"\t\tGROUP BY uid) AS photo, user, service, " +
		"\t \t (SELECT _id FROM user WHERE contact_id=%d) AS Ids " +
		"\t WHERE photo.uid=user._id AND user.sid=service._id  AND photo.uid=Ids._id "+
		"\t ORDER BY last_time DESC)";

	/**
	 * Closes cursors off the UI thread. It is created after the adapters in onCreate, which works
	 * only because UpdateAdapter's constructor call changeCursor(null) touches it only when a
	 * current cursor exists, and there is none at that point.
	 */
	private BackgroundWorkerHandler mWorkerHandler;

    /**
     * Snapshot of the clicked event row taken at click time; onPrepareDialog has no cursor, so it
     * builds the event dialog from these fields.
     */
    private long mEventClickTime;
    private String mEventClickTitle;
    private long mEventClickContactId;
    private String mEventClickLookupKey;
    private boolean mEventClickHasPhoto;
    private boolean mEventClickHasNumber;
    private String mEventClickDisplayName;
    
    /**
     * What code the contact info posts to mHandler, registered in onCreate and unregistered in
     * onDestroy.
     */
    private static final int CONTACTS_CHANGED_MESSAGE = 70000;
    /**
     * True until contact data is known to be loaded; onResume requeries only while it is set, and
     * every change message sets it again.
     */
    public boolean mIsDirty = true;
    /**
     * Keeps the contact from being marked read more than once; it is never cleared, so only the
     * first path that sees a contact URI (this handler or onResume) starts the task.
     */
    private boolean mIsReadStatusSet = false;
    /**
     * Receives contact-change notifications as AsyncResult objects whose result string names the
     * stage that finished. Entity or contact-info completion refreshes the card title. Entity
     * completion also refreshes the card link and requeries, contact-info completion adopts the
     * new id, and suggestion completion refreshes only the link.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONTACTS_CHANGED_MESSAGE:
                    // Marked dirty first so that a change arriving in the background is picked up
                    // by the next onResume, because the block below runs only in the foreground.
                    mIsDirty = true;
                    if (mIsForegroundActivity) {
                        AsyncResult aResult = (AsyncResult)msg.obj;
                        if (null != aResult && aResult.result instanceof String) {
                            Log.i(TAG, "CONTACTS_CHANGED_MESSAGE result: "
                                    + (String)aResult.result);
                            if ("ENTITY_QUERY_COMPLETED".equals(aResult.result)
                                    || "CONTACT_INFO_COMPLETED".equals(aResult.result)) 
                            {
                                ContactsUtils.updateContactCardTitle(ContactDetailUpdatesAndEventsActivity.this,
                                		mContactInfo, getString(R.string.contact_label_updatesAndEvents));
                                
                                if ("ENTITY_QUERY_COMPLETED".equals(aResult.result)) {
                                    ContactsUtils.updateContactCardLink(ContactDetailUpdatesAndEventsActivity.this, mContactInfo);
                                    // Queries use the current mPersonId; a contact-info result in
                                    // the same message updates it only afterwards, and a separate
                                    // message carries each stage.
                                    if (-1L != mPersonId) {
                                		startQueryUpdate(mPersonId);
                                		startEventQuery(mPersonId);
                                    }
                                }
                            }
                            if ("CONTACT_INFO_COMPLETED".equals(aResult.result)) {
                                mPersonId = mContactInfo.id;
                            }
                            if ("SUGGESTION_COMPLETED".equals(aResult.result)) {
                                ContactsUtils.updateContactCardLink(ContactDetailUpdatesAndEventsActivity.this, mContactInfo);
                            }
                            // Cleared only when a foreground message carries a string result,
                            // whatever the stage.
                            mIsDirty = false;
                        }
                    }
                    // Link state is -1 while unknown; the list stays in its loading state until
                    // both account types report a value.
                    if(mParent != null) {
                        mIsFacebookLinked = mParent.isAccountTypeJoined("com.htc.socialnetwork.facebook");
                        mIsFlickrLinked = mParent.isAccountTypeJoined("com.htc.socialnetwork.flickr");
                        Log.i(TAG, "CONTACTS_CHANGED_MESSAGE - isFacebookLinked: " + mIsFacebookLinked + ", isFlickrLinked: " + mIsFlickrLinked);
                        if (-1 == mIsFacebookLinked || -1 == mIsFlickrLinked) {
                            setListLoading();
                        } else {
                            restoreList();
                        }
                    }
                    
                    // Set contact info as read
        			if (null != mContactInfo && null != mContactInfo.mContactUri && false == mIsReadStatusSet) {
                        if (null != mSetReadTask && AsyncTask.Status.FINISHED != mSetReadTask.getStatus()) {
        					mSetReadTask.cancel(true);
        				}
        				// A new task replaces any unfinished one; once this runs, mIsReadStatusSet
        				// blocks both this path and onResume from starting another.
        				mSetReadTask = new SetReadTask(mAppContext);
        				mSetReadTask.execute(mContactInfo.mContactUri);
                        mIsReadStatusSet = true;
        			}
                    break;

                default:
                    break;
            }
        }
    };
    
	// SNS Open Sense
	protected AmortizedUpdateAdapter mAmortizedUpdateAdapter; // SNS Open Sense
	/**
	 * Plugin adapters currently attached to mAmortizedUpdateAdapter; non-null only in plugin mode,
	 * so null checks on it double as the plugin-mode test.
	 */
	protected List<ExteriorListAdapter> mExteriorListAdapters; // SNS Open Sense
    protected LayoutInflater mInflater;
    /**
     * Link state from isAccountTypeJoined: -1 unknown, and 1 is the value the adapters treat as
     * linked.
     */
    protected int mIsFacebookLinked = -1;
    protected int mIsFlickrLinked = -1;
    /**
     * Set once the plugin adapters are first loaded; never cleared, so startQueryUpdate loads them
     * at most once per activity instance.
     */
    private boolean mHasExteriorInit = false;
    /**
     * Set when the plugin adapters are loaded and cleared on pause.
     */
    private boolean mHasExteriorLoaded = false;

    @Override
    public void onCreate(Bundle icicle) {
        // The base onCreate must run first, since it sets up mList, mAppContext and the layout
        // that the lines below use.
        super.onCreate(icicle);
        mList.setTopBorderHeight(0);
		mQueryHandler = new QueryHandler(this);
		// The host's contact info object is shared, not copied: this activity registers for its
		// change notifications and destroys it in onDestroy.
		mParent = (ContactDetailTabActivity) getParent();
		mContactInfo = (HtcContactInfo) mParent.mInfo;
		mPersonId = mContactInfo.id;
        Log.d(TAG,"onCreate mPersonId "+mPersonId);
		TextView emptyText = (TextView) findViewById(R.id.emptyText);
		emptyText.setText(R.string.htc_SNEmptyUpdateEventMsg);
		mUri = mContactInfo.mContactUri;
        mContactInfo.registerForChangedNotification(mHandler, CONTACTS_CHANGED_MESSAGE, null);
		// init adapter
        mInflater = getLayoutInflater();
        // Plugin mode gets the host adapter that takes plugin adapters; otherwise the plain
        // cursor-backed update adapter is built with no cursor until the query returns.
        if (BuildUtils.OpenSense.isOpenSenseEnabled() || SNUtils.isOpenSenseEnabled(this)) {
            mExteriorListAdapters = new ArrayList<ExteriorListAdapter>();
            mAmortizedUpdateAdapter = new AmortizedUpdateAdapter(mAppContext);
        } else {
            mUpdateAdapter = new UpdateAdapter(mAppContext, null);
        }

        // Added first, so events are section 0 and updates section 1; onSNSyncStart/onSNSyncEnd
        // and the offset in onListItemClick depend on this order.
        mEventAdapter = new EventAdapter(mAppContext, com.htc.R.layout.htc_list_item_2text_2stamp, null);
        addListAdapter(mEventAdapter, R.string.SocialNetworkEventLabel, null,
                "event");

		// Add the update section only if SNS function is enabled
		if (BuildUtils.SocialNetwork.isSocialNetworkEnabled()) {
          // The update section is added only when the social network build flag is on, and then in
          // the same mode chosen above.
          if (BuildUtils.OpenSense.isOpenSenseEnabled() || SNUtils.isOpenSenseEnabled(this)) {
              addListAdapter(mAmortizedUpdateAdapter, R.string.SocialNetworkUpdateLabel, null, "update");
          } else {
              addListAdapter(mUpdateAdapter, R.string.SocialNetworkUpdateLabel, "facebook", "update");
          }			
		}

		// mAdapter is the base class's combined adapter holding the sections registered above.
		setListAdapter(mAdapter);
		mWorkerHandler = new BackgroundWorkerHandler(getContentResolver());
        // Starts in the loading state when either link state is still unknown; the next change
        // message clears it through restoreList.
        if(mParent != null) {
            mIsFacebookLinked = mParent.isAccountTypeJoined("com.htc.socialnetwork.facebook");
            mIsFlickrLinked = mParent.isAccountTypeJoined("com.htc.socialnetwork.flickr");
            Log.i(TAG, "onResume - isFacebookLinked: " + mIsFacebookLinked + ", isFlickrLinked: " + mIsFlickrLinked);
            if (-1 == mIsFacebookLinked || -1 == mIsFlickrLinked) {
                setListLoading();
            }
        }
    }

	@Override
    public void onResume() {
		super.onResume();
		// Re-reads the parent's contact info, since the host may hold a different object than at
		// onCreate.
		mContactInfo = (HtcContactInfo) mParent.mInfo;
		// set the title
		final int TitleResId = R.string.contact_label_updatesAndEvents;
		// Requeries only while dirty. The flag clears once the parent reports loaded, so a later
		// resume with no change message in between skips the queries.
		if (mIsDirty) {
            if (mParent.isContactInfoLoaded()) {
                mIsDirty = false;
            }
            if (mContactInfo != null) {
                ContactsUtils.updateContactCardTitle(this, mContactInfo, getString(TitleResId));
                ContactsUtils.updateContactCardLink(this, mContactInfo);
                if (null != mContactInfo.mContactUri) {
                    // The id is parsed from the contact URI here rather than taken from mPersonId,
                    // so the queries follow the URI the contact info now holds.
                    long lContactId = ContentUris.parseId(mContactInfo.mContactUri);
                    Log.d(TAG,"onResume lContactId: " + lContactId);
                    if (-1L != lContactId) {
                        startQueryUpdate(lContactId);
                        startEventQuery(lContactId);
                    }
                }
            }
        }

		// Set contact info as read
		if (null != mContactInfo && null != mContactInfo.mContactUri && false == mIsReadStatusSet) {
		    if (null != mSetReadTask && AsyncTask.Status.FINISHED != mSetReadTask.getStatus()) {
                mSetReadTask.cancel(true);
            }
            mSetReadTask = new SetReadTask(mAppContext);		
		    mSetReadTask.execute(mContactInfo.mContactUri);
		    mIsReadStatusSet = true;
		}
		
		if (mExteriorListAdapters != null   && !mHasExteriorLoaded) {
		    for (ExteriorListAdapter adapter : mExteriorListAdapters) {    	
            } 
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mExteriorListAdapters != null) {
            for (ExteriorListAdapter adapter : mExteriorListAdapters) {             
            }
            // Cleared on every pause so the next resume treats plugin data as not loaded.
            mHasExteriorLoaded = false;
		}
	}
	
	@Override
	public void setContentView() {
		// Layout hook called by the base class; onCreate looks up emptyText inside this layout.
		setContentView(R.layout.common_contact_detail_list);
	}

	/**
	 * Tab host callbacks required by TabObserver; this tab ignores them.
	 */
	@Override
	public void onTabControlPressed(int tabIndex, String tabTag) {
	}

	@Override
	public void onTabControlReleased(int tabIndex, String tabTag) {
	}

	@Override
	public void onTabSwitched(int fromTab, int toTab, String fromTabTag,
			String toTabTag) {
	}

	@Override
	protected void onSNSyncStart() {
		// Index 0 is the event section and 1 the update section, following the addListAdapter
		// order in onCreate.
		setIndexStatus(0,
				R.string.htc_SNUpdating);
		setIndexStatus(1,
				R.string.htc_SNUpdating);
	}

	@Override
	protected void onSNSyncEnd() {
		// Status id 0 clears the section status text.
		setIndexStatus(0, 0);
		setIndexStatus(1, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Late query results still reach onQueryComplete, which checks isFinishing before using
		// any adapter.
		mQueryHandler = null;
		// Null out the cursor, etc
		if (mUpdateAdapter != null) {
			// Adapters drop their cursors first so no row binds to a cursor closed below.
			mUpdateAdapter.changeCursor(null);
		}
		if (mEventAdapter != null) {
			mEventAdapter.changeCursor(null);
		}

		if (null != mUpdateCursor && !mUpdateCursor.isClosed()) {
			mUpdateCursor.close();
		}
		if (null != mEventCursor && !mEventCursor.isClosed()) {
			mEventCursor.close();
		}

		if (null != mContactInfo) {
		    // Unregistered before destroy so no change message arrives for a destroyed contact
		    // info.
		    mContactInfo.unregisterForChangedNotification(mHandler);
			// beforeDelete calls destroy on the object taken from mParent.mInfo, then both
			// references are dropped.
			beforeDelete();
            mContactInfo=null;
            mParent=null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only RESULT_OK is handled; other results, including super's handling, are skipped.
		if (resultCode == RESULT_OK) {
            if (requestCode == INTENT_RESULT_LINK_FRIEND) {
                if (data != null) {
                    // The extra defaults to -1, which the check below rejects, as it does an unset
                    // mPersonId.
                    long lContactId = data.getLongExtra("contact_id", -1);
                    // link selected contact with user specified contact id
                    if (-1 < mPersonId && -1 < lContactId) {
                        // Joins the two contacts and broadcasts the favorite-link change so other
                        // screens refresh.
                        ContactsUtility.JoinContactsManually(mAppContext, mPersonId, lContactId);
                        ContactsUtils.broadcastFavoriteLinkChangeIntent(mAppContext);
                    }
                }
            } else {
                // For request code 753, a result flagged pure_flickr or rollback_contact that
                // carries a data URI makes the contact info switch to that URI, which in turn
                // notifies mHandler.
                if (753 == requestCode) {
                    Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT");
                    boolean bPureFlickr = data.getBooleanExtra("pure_flickr", false);
                    Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT bPureFlickr: " + bPureFlickr);
                    boolean bShouldRollBack = data.getBooleanExtra("rollback_contact", false);
                    Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT bShouldRollBack: " + bShouldRollBack);
                    if (true == bPureFlickr || true == bShouldRollBack) {
                        Uri uriFixed = data.getData();
                        if (null != uriFixed) {
                            Log.d(TAG, "onActivityResult ContactsUtils.LINK_RESULT change uriFixed: " + uriFixed);
                            mContactInfo.forceContactChange(uriFixed);
                        }
                    }
                }
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
	}

	@Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case DIALOG_EVENT:
            // The dialog is created once with the title of the first click; onPrepareDialog
            // updates it for later clicks.
            dialog = ContactsUtils.createEventActionDialog(this, mEventClickTitle);
            break;
        }
        return dialog;
    }

	@Override
    public void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
        case DIALOG_EVENT:
            if (dialog != null) {
                ContactsUtils.prepareEventActionDialog(this, dialog,
                        mEventClickContactId, mEventClickLookupKey, mEventClickTime,
                        mEventClickHasNumber, mEventClickHasPhoto, false,
                        mEventClickDisplayName, mEventClickTitle);
            }
            break;
        }
	}

	@Override
	public void onListItemClick(HtcListView l, View v, int position, long id) {
      if (BuildUtils.OpenSense.isOpenSenseEnabled() ||SNUtils.isOpenSenseEnabled(this)) {
          Object obj = mAdapter.getItem(position);
          if (obj != null) {
              if (obj instanceof Cursor) {
                  Cursor cursor = (Cursor) obj;
                  mEventClickContactId = cursor.getLong(mIdxEventContactId);
                  mEventClickLookupKey = cursor.getString(mIdxEventContactLookup);
                  mEventClickHasPhoto = cursor.getLong(mIdxEventContactPhoto) != 0;
                  mEventClickHasNumber = cursor.getInt(mIdxEventHasPhoneNumber) != 0;
                  mEventClickDisplayName = cursor.getString(mIdxEventContactName);
                  mEventClickTime = cursor.getLong(mIdxEventTime);

                  // get event's type
                  int type = cursor.getInt(mIdxEventType);
                  // Event type codes from the data2 column: 1 birthday, 2 anniversary, 3 other,
                  // the same mapping as EventAdapter.bindView.
                  if (type == 1) {
                      mEventClickTitle = getString(R.string.birthday);
                  } else if (type == 2) {
                      mEventClickTitle = getString(R.string.anniversary);
                  } else if (type == 3) {
                      mEventClickTitle = getString(R.string.other_event);
                  }
                  showDialog(DIALOG_EVENT);
              } else if (mAmortizedUpdateAdapter != null) {
                  // position within the update section
                  int adjustedPos = position - mListAdapter.get(0).getCount() - 2;
                  if (adjustedPos >= 0) {
                      mAmortizedUpdateAdapter.onListItemClick(l, v, adjustedPos, id);
                  }
              } 
          }
        } else {
          Object obj = mAdapter.getItem(position);
          if (obj != null) {
              if (obj instanceof Cursor) {
                  Cursor cursor = (Cursor) obj;
                  // only update rows carry the extra column
                  boolean isUpdate = false;
                  try {
                      cursor.getColumnIndexOrThrow(COLUMN_EXTRA);
                      isUpdate = true;
                  } catch (IllegalArgumentException e) {
                  }
                  if (isUpdate) { // Update part
                      long rowId = cursor.getLong(mRowIdIdx);
                      String userId = cursor.getString(mUserIdIdx);
                      String serviceType = cursor.getString(mServiceIdx);
                      String updateType = cursor.getString(mTypeIdx);
                      // Profile rows are marked read before the profile opens; status rows open
                      // the profile without marking, since the query fixes their is_read at 1.
                      if (updateType.equals(TYPE_PROFILE) || updateType.equals(TYPE_STATUS)) {
                          if (updateType.equals(TYPE_PROFILE)) {
                              if (DEBUG)
                                  Log.i(TAG, "Set profile_update _id(" + rowId + ") to READ status!");
                              SNUtils.setSNProfileUpdateStatusRead(mAppContext, rowId);
                          }
                          SNUtils.OpenBrowser2FacebookProfile(mAppContext, userId);
                      } else if (updateType.equals(TYPE_PHOTO)) {
                          if (DEBUG) Log.i(TAG, "Set AlbumID(" + rowId + ") to READ status!");
                          SNUtils.setSNPhotoUpdateStatusRead(mAppContext, rowId);
                          openOnlineAlbum(serviceType, userId);
                      }
                  } else { // Event part
                      mEventClickContactId = cursor.getLong(mIdxEventContactId);
                      mEventClickLookupKey = cursor.getString(mIdxEventContactLookup);
                      mEventClickHasPhoto = cursor.getLong(mIdxEventContactPhoto) != 0;
                      mEventClickHasNumber = cursor.getInt(mIdxEventHasPhoneNumber) != 0;
                      mEventClickDisplayName = cursor.getString(mIdxEventContactName);
                      mEventClickTime = cursor.getLong(mIdxEventTime);

                      // get event's type
                      int type = cursor.getInt(mIdxEventType);
                      if (type == 1) {
                          mEventClickTitle = getString(R.string.birthday);
                      } else if (type == 2) {
                          mEventClickTitle = getString(R.string.anniversary);
                      } else if (type == 3) {
                          mEventClickTitle = getString(R.string.other_event);
                      }
                      showDialog(DIALOG_EVENT);
                  }
              }
              else if (obj instanceof String) { // Empty update entry

                  // The String comes from UpdateAdapter.getItem, which returns "View profile"
                  // while the update cursor has no rows.
                  String event = (String)obj;
                  
                  if ("View profile".equals(event)) {
                      if (null != mParent) {

                          List<ContactDetailTabActivity.ContactAccount> list = mParent.getContactAccountInfo();
                          // Starts one profile task for each facebook account of the contact,
                          // passing its source id.
                          for (ContactDetailTabActivity.ContactAccount account : list) {
                              if ("com.htc.socialnetwork.facebook".equals(account.accountType)) {
                                  AsyncTaskUtils.OpenFriendStreamProfileTask task = new AsyncTaskUtils.OpenFriendStreamProfileTask(this);
                                  task.execute("facebook", account.sourceId);
                              }
                          }

                      }
                  }
              } else if (v.isClickable()) {
                  v.performClick();
              }

          }
        }
	}

	private void openOnlineAlbum(String serviceName, String userId) {

	    // The intent comes from the service name and user id of the clicked photo row.
	    Intent intent = SNUtils.getSocialNetworkOnlineAlbumIntent(serviceName, userId);
		startActivity(intent);
	}

	/**
	 * Initializes and updates the update adapter
	 */
    protected void setUpdateAdapter(Cursor c) {
		// Reached only from the update query, which runs only outside plugin mode, where onCreate
		// already built mUpdateAdapter; so the cursor swap below is the usual path.
		if(mUpdateAdapter == null){
			mUpdateAdapter = new UpdateAdapter(mAppContext,c);
			addListAdapter(mUpdateAdapter, R.string.SocialNetworkUpdateLabel,
					"facebook", "update");
		} else {
			Log.i(TAG, "setUpdateAdapter - changeCursor(count:" + ((null != c) ? c.getCount() : 0) + ")");
			mUpdateAdapter.changeCursor(c);
			mListView.invalidateViews();
		}
	}
	
	/**
	 * mEventAdapter is built in onCreate, so the usual path swaps the cursor;
	 * CursorAdapter.changeCursor closes the previous cursor itself.
	 */
	protected void setEventAdapter(Cursor c) {
		if (null == mEventAdapter) {

			mEventAdapter = new EventAdapter(mAppContext,
					com.htc.R.layout.htc_list_item_2text_2stamp, null);
			addListAdapter(mEventAdapter, R.string.SocialNetworkEventLabel,
					"", "event");
		} else {
			mEventAdapter.changeCursor(c);
			mListView.invalidateViews();
		}
	}

	/**
	 * Starts the update query, or loads the OpenSense adapters if OpenSense is enabled
	 */
	protected void startQueryUpdate(long lContactId) {
		// Outside plugin mode the update query runs each time; in plugin mode only the first call
		// loads plugin adapters.
		if (!BuildUtils.OpenSense.isOpenSenseEnabled() && !SNUtils.isOpenSenseEnabled(this)) {
			String rawQuery = String.format(UPDATE_QUERY_ECLAIR, lContactId, lContactId, lContactId);
			// The whole SQL string goes into the raw-query URI as one path segment; appendPath
			// encodes it.
			Uri queryUri = SocialNetworkDataHelper.RAW_QUERY_CONTENT_URI.buildUpon()
					.appendPath(rawQuery).build();
			try {
				// Drops any pending update query so results arrive for the latest request only.
				mQueryHandler.cancelOperation(QUERY_UPDATES_TOKEN);
				mQueryHandler.startQuery(QUERY_UPDATES_TOKEN, null, queryUri, null, null, null, null);
			} catch (NullPointerException e) {
				Log.e(TAG, "startQueryUpdate: catch null pointer exception");
			}
		} else if (!mHasExteriorInit) {
			// drop previously loaded exterior adapters before reloading
			Iterator<ExteriorListAdapter> iter = mExteriorListAdapters.iterator();
			// Detaches and unloads any adapters left from earlier before reloading, so none stays
			// attached twice.
			while (iter.hasNext()) {
				ExteriorListAdapter adapter = iter.next();
				Log.w("OpenSense", "" + getListAdapter());
				mAmortizedUpdateAdapter.removeExteriorAdapter(adapter);
				adapter.unloadData();
				iter.remove();
			}
			// The parent's account map is taken now, on the UI thread; the task adds adapters back
			// through onProgressUpdate.
			new ExteriorAdapterLoadingTask(mParent.getContactAccountMap()).execute();
			mHasExteriorLoaded = true;
			mHasExteriorInit = true;
		}
	}

	/**
	 * Queries this contact's event instances from now through the end of the day that lies N days
	 * ahead, where N is the show_events_within_days system setting (default 3). For example, at
	 * 10:00 on day D with N 3, the range ends at 23:59:59.999 on D+3, local time.
	 */
	private void startEventQuery(long lContactId) {
		long currentTime = System.currentTimeMillis();
		int days = Settings.System.getInt(getContentResolver(), "show_events_within_days", 3);
		long startTime = currentTime;
		// 86400000 ms is one day, and the multiply is done in long arithmetic.
		long endTime = currentTime + 86400000L * days;
		// extend the range to the end of the last day
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(endTime);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		endTime = calendar.getTimeInMillis();
		// Cancels a pending event query before the new one, as startQueryUpdate does for updates.
		mQueryHandler.cancelOperation(TOKEN_EVENT_QUERY);
		Uri queryUri = HtcContactsContract.EventInstance.WITH_RANGE_CONTENT_URI.buildUpon()
				.appendQueryParameter("e_start", "" + startTime)
				.appendQueryParameter("e_end", "" + endTime).build();
		// Only instances with notify_location=1 for this contact are returned, earliest first.
		mQueryHandler.startQuery(TOKEN_EVENT_QUERY, null, queryUri, null,
				"notify_location=1 AND contact_id=" + lContactId, null, "time asc");
	}
	
	/**
	 * Update section adapter over the raw update cursor. With zero rows it reports one placeholder
	 * row, and with no cursor yet it reports zero. It also serves the section hooks of the base
	 * list: login view, empty view, toggle and link-friend entry.
	 */
	protected class UpdateAdapter extends SNAdapter {
		protected Cursor mCursor;
		/**
		 * Row limit read by the base list through getMaxShowingEntries; a toggle click lifts it.
		 */
		protected int mMaxShowingEntries = Integer.MAX_VALUE;
		/**
		 * True when the first row of the current cursor is a status row; recomputed in
		 * changeCursor.
		 */
		protected boolean isStatusUpdateExist = false;
		/**
		 * Written as a side effect of getCount and read by getItemViewType, getView, getItemId and
		 * getItem, so it relies on getCount having run on the current cursor first.
		 */
		private boolean mIsEmpty = true;
		
		public UpdateAdapter(Context context,Cursor c){
			super(context);
			changeCursor(c);
		}
		
		@Override
		public void setMaxShowingEntries(int maxShowingEntries) {
			mMaxShowingEntries = maxShowingEntries;
		}
		
		@Override
        public int getCount() {
			if(mCursor != null){
				int cnt = mCursor.getCount();
				// A cursor with no rows still yields one row, so the placeholder is drawn by
				// getView: 0 rows gives a count of 1.
				if (cnt == 0) {
					mIsEmpty = true;
					return ++cnt;
				} else {
					mIsEmpty = false;
					return cnt;
				}
			}
			// no cursor yet while data is still loading
			mIsEmpty = true;
			return 0;
		}
        @Override
        public int getViewTypeCount() {
            // Placeholder rows and real rows use different layouts, so they get separate view
            // types and recycled views are never mixed.
            return 2;
        }
        @Override
        public int getItemViewType(int position) {
            return true == mIsEmpty ? 1 : 0;
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
		    
			// Placeholder text: a prompt to view the facebook profile when logged in and linked,
			// the loading text when no cursor is set, otherwise the empty-update message.
			if (true == mIsEmpty) {
                if (convertView == null) {
                    convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_1text_center,	parent, false);
                    convertView.setTag(new SimpleHtcListItemSeparable
                            ("update"));
                }
                TextView txt1x1 = (TextView)convertView.findViewById(com.htc.R.id.txt_1x1);
                if (txt1x1 != null) 
                {
                    if (isLogin ("facebook") && mIsFacebookLinked == 1) {
                        txt1x1.setText(R.string.view_contact_Facebook_profile);
                    } else if (mCursor == null) {
                        txt1x1.setText(R.string.content_loading);
                    } else {
                        txt1x1.setText(R.string.htc_SNEmptyUpdateMsg);
                    }
                }
                
				return convertView;
            } else {
               
    			Log.d(TAG, "getView position " + position);
    			Log.d(TAG, "getView convertView " + convertView);
    			Log.d(TAG, "getView isStatusUpdateExist " + isStatusUpdateExist);

    			SimpleHtcListItemSeparable items;
    			// A new row is inflated only when there is no view to reuse; its tag marks it as
    			// part of the update section.
    			if (null == convertView && mCursor.moveToPosition(position)) {
    				convertView = mInflater.inflate(
    						com.htc.R.layout.htc_list_item_2text_2stamp, parent,
    						false);

    						items = new SimpleHtcListItemSeparable("update");
                	convertView.setTag(items);
    				marginListItemLayout(convertView);
    			}
            			
    			// Repositioned on every call, because the check above moves the cursor only when a
    			// view is inflated.
    			mCursor.moveToPosition(position);
    			String extra = mCursor.getString(mExtraIdx);
    			String type = mCursor.getString(mTypeIdx);
    			String serviceName = mCursor.getString(mServiceIdx);
    			long start = mCursor.getLong(mTimeIdx);
    			
                TextView txt1 = (TextView) convertView.findViewById(com.htc.R.id.txt_1x1);
    			TextView txt2 = (TextView) convertView.findViewById(com.htc.R.id.txt_2x1);
    			TextView txt3 = (TextView) convertView.findViewById(com.htc.R.id.txt_2x2);

    			
    			// Status rows show the contact's display name before the status text; photo rows
    			// show the service label and the photo count, e.g. extra 3 gives "3 " plus the
    			// new-photos string; profile rows show fixed texts.
    			if (type.equals(TYPE_STATUS)) {
    				if (null != mContactInfo) {
    				    txt1.setText(mContactInfo.sDisplayName+" "+extra);
    				} else {
    				    txt1.setText(extra);
    				}
    				txt2.setText("");
    			} else if (type.equals(TYPE_PHOTO)) {
    				if (serviceName.equals("facebook")) {
    					txt1.setText(R.string.htc_SNUpdateFacebookPhoto);
    				} else if (serviceName.equals("flickr")) {
    					txt1.setText(R.string.htc_SNUpdateFlickrPhoto);
    					
    				} 
                    // Show new photo(s)
                    txt2.setText(extra + " " + mContext.getString(R.string.htc_new_photos));
    			} else {
    				txt1.setText(R.string.htc_SNUpdateFacebookProfile);
    				txt2.setText(R.string.htc_SNTapMoreDetail);
    			}

    			String relativeDay = ContactsUtility.getRelativeDayString(
    					start, System.currentTimeMillis(),
    					1);
    			// An empty relative day clears the stamp so a recycled view never keeps an older
    			// date.
    			if (!TextUtils.isEmpty(relativeDay)) {
    			    txt3.setText(relativeDay);
                } else {
                    txt3.setText("");
                }
    			
            }
            
            return convertView;
		}

		@Override
        public long getItemId(int position) {
			// Row ids are positions; the placeholder gets 0.
			return true == mIsEmpty ? 0 : position;
		}
		@Override
        public Object getItem(int position) {
		    // Returns the shared cursor moved to the row, or null when the move fails, so callers
		    // must read it before anything moves it again.
		    return true == mIsEmpty ? "View profile"
	                : mCursor.moveToPosition(position) ? mCursor : null;
		}
		
		/**
		 * called by QueryHandler when finished querying
		 * 
		 * @param cursor The cursor from a finished query
		 */
		public void changeCursor(Cursor cursor) {
			// A null cursor hands the current one to the worker handler to close; setting the same
			// cursor again does nothing, so a cursor in use is never closed.
			if (cursor == null) {
				// if cursor to change to is null, close current cursor
				if (null != mCursor) {
					mWorkerHandler.closeCursor(mCursor);
				}
			} else if (cursor != mCursor) {
		        // close current cursor
		        if (null != mCursor) {
		            mWorkerHandler.closeCursor(mCursor);
                }
				mCursor = cursor;
				isStatusUpdateExist = false;
				if (mCursor.moveToFirst()) {
					String str = mCursor.getString(mCursor.getColumnIndexOrThrow(COLUMN_TYPE));
					if (TYPE_STATUS.equals(str)) {
						isStatusUpdateExist = true;
					}
				}

				notifyDataSetChanged();
			}
		}
		
		/**
		 * Logged into facebook is enough; flickr counts only when its link state is also 1.
		 */
		@Override
		public boolean isClientLogin() {
			if (isLogin("facebook")) {
			    return true;
			}
			
			 if (isLogin("flickr")
					 && mIsFlickrLinked == 1) {
				 return true;
			 }
			 
			 return false;
		}

		@Override
		public View getLoginView(View convertView, ViewGroup parent) {
            // Always shows the facebook sign-in prompt, whichever service isClientLogin checked.
            if (null == convertView) {
                convertView = mInflater.inflate(
                        com.htc.R.layout.htc_list_item_image_3text, parent,
                        false);
                SimpleHtcListItemSeparable items = new SimpleHtcListItemSeparable("update");
                convertView.setTag(items);
            } 

            ImageView img1x1 = (ImageView) convertView.findViewById(com.htc.R.id.img_1x1);
            TextView txt1x1 = (TextView) convertView.findViewById(com.htc.R.id.txt_1x1);
            TextView txt2x1 = (TextView) convertView.findViewById(com.htc.R.id.txt_2x1);

            img1x1.setImageResource(com.htc.R.drawable.common_icon_default_facebook);
            txt1x1.setText(R.string.htc_SNLoginFacebook);
            txt2x1.setText(R.string.htc_SNLoginFacebookDesc); // How to sign in?

            return convertView;
		}

		@Override
		public void onLoginViewClick(View v) {
			// Opens the account manager for facebook.
			SNUtils.launchAccountManager(
					ContactDetailUpdatesAndEventsActivity.this,
					"facebook");
		}

		@Override
		public long getActiveUserRowId() {
			return 1;
		}

		@Override
		public List<String> getNamePattern() {
			return new ArrayList<String>();
		}

        @Override
        public View getEmptyView(View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.list_item_loading_layout, parent, false);
                SimpleHtcListItemSeparable items = new SimpleHtcListItemSeparable("update");
                convertView.setTag(items);
            }

            View root = convertView.findViewById(R.id.root);
            View progress = convertView.findViewById(android.R.id.progress);;
            TextView empty = (TextView) convertView.findViewById(R.id.text);

            if (root != null && progress != null && empty != null) 
            {
                if (isLogin ("facebook") && mIsFacebookLinked == 1 ) {
                    progress.setVisibility(View.GONE);
                    empty.setText(R.string.view_contact_Facebook_profile);
                    root.setDuplicateParentStateEnabled(true);
                    empty.setDuplicateParentStateEnabled(true);
                } else {
                    if (mCursor == null) {
                        progress.setVisibility(View.VISIBLE);
                        empty.setText(R.string.content_loading);
                    } else {
                        progress.setVisibility(View.GONE);
                        empty.setText(R.string.htc_SNEmptyUpdateMsg);
                    }
                    root.setDuplicateParentStateEnabled(false);
                    empty.setDuplicateParentStateEnabled(false);
                }
                
            }
            return convertView;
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
	        public boolean isLinked() {
	            // Linked when either service reports 1; -1 (unknown) and any other value count as
	            // not linked.
	            return (mIsFacebookLinked == 1 || mIsFlickrLinked == 1);
	        }

	        @Override
	        public void launchLinkFriend() {
	            // The pick result returns through onActivityResult with INTENT_RESULT_LINK_FRIEND,
	            // carrying the picked contact_id.
	            Intent intent = new Intent("com.android.htccontacts.ACTION_PICK_BY_ACCOUNT");
	            intent.putExtra("contact_id", mPersonId);
	            intent.putExtra("account_type", "com.htc.socialnetwork.facebook");
	            startActivityForResult(intent, INTENT_RESULT_LINK_FRIEND);
	        }

	        @Override
	        public void onLinkFriendEntryClick(HashMap<String, String> entry) {

            }

		@Override
		public View getToggleView(View convertView, ViewGroup parent) {
			if (null == convertView) {
	            convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_1text_center, parent, false);
	            SimpleHtcListItemSeparable items = new SimpleHtcListItemSeparable("update");
	            convertView.setTag(items);
				
			} 
            TextView txt1x1 = (TextView)convertView.findViewById(com.htc.R.id.txt_1x1);
            if (txt1x1 != null) {
    			txt1x1.setText(R.string.htc_SNSeeMoreUpdate);
    	        txt1x1.setDuplicateParentStateEnabled(true);
            }
            
			return convertView;
		}

		@Override
		public void onToggleViewClick(View v) {
			// Lifts the row limit so the whole section shows.
			mMaxShowingEntries = Integer.MAX_VALUE;
		}

		@Override
        public boolean onToggleViewLongClick(View v
                ) {
			return false;
		}

		@Override
		public boolean onToggleViewTouch(View v, MotionEvent event) {
			return false;
		}
	}
	
    /**
     * Loads the OpenSense exterior adapters and adds them to the update section
     */
    private class  ExteriorAdapterLoadingTask extends AsyncTask<Void, ExteriorListAdapter, Void> {
        /**
         * Account type mapped to that contact's source ids, taken from the parent when the task is
         * built.
         */
        private HashMap<String, ArrayList<String>> mAccountList;
        
        public ExteriorAdapterLoadingTask(HashMap<String, ArrayList<String>> accountList) {
            mAccountList = accountList; 
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Skips loading entirely when the activity is already finishing.
            if (!isFinishing()) {
                // Adapter discovery and each adapter's loadData run on the background thread; only
                // attaching them happens on the UI thread.
                List<ExteriorListAdapter> adapters = mAmortizedUpdateAdapter
                        .loadExteriorAdaptersFromFeatures(ContactDetailUpdatesAndEventsActivity.this,
                                new String[] {"AddFriendStreamAdapter"});

                Log.d("OpenSense", "number of exterior list adapter found: " + adapters.size());
                for (ExteriorListAdapter adapter : adapters) {
                    Log.d("OpenSense", "adapter description: " + adapter.getDescription()
                            + ", item count: " + adapter.getCount());
                    // Each adapter's bundle holds "datatype" = "all", one id list per account
                    // type, and two parallel lists of account types and user ids filled by the
                    // parent.
                    Bundle bundle = new Bundle();
                    bundle.putString("datatype", "all");

                    Set <String> keySet = mAccountList.keySet();

                    Iterator<String> ite = keySet.iterator();

                    while (ite.hasNext()) {
                        String accountType = ite.next();
                        bundle.putStringArrayList(accountType, mAccountList.get(accountType));

                        Log.i("OpenSense", "accountType: " + accountType);

                        ArrayList<String> sourceIds = mAccountList.get(accountType);

                        for (String s : sourceIds) {
                            Log.i("OpenSense", "sourceId: " + s);
                        }
                    }

                    ArrayList<String> accountList = new ArrayList<String>();
                    ArrayList<String> sourceIdList = new ArrayList<String>();
                    if(mParent != null) {
                        // Read from the background thread; after onDestroy mParent is null and
                        // both lists stay empty.
                        mParent.getContactAccountArray(accountList, sourceIdList);
                    }
                    bundle.putStringArrayList("com.htc.friendstream.PEOPLE_ACCOUNT_TYPE", accountList);
                    bundle.putStringArrayList("com.htc.friendstream.PEOPLE_USER_ID", sourceIdList);

                    adapter.setDataBundle(bundle);
                    adapter.loadData();
                    // Each adapter is published once, so onProgressUpdate records and attaches
                    // each adapter exactly once.
                    publishProgress(adapter);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(ExteriorListAdapter... exteriorAdapters) {
            // Tracked even when finishing, so a later startQueryUpdate can still find and unload
            // it; it is attached to the host adapter only while the activity is alive.
            mExteriorListAdapters.add(exteriorAdapters[0]);
            if (!isFinishing()) {
                mAmortizedUpdateAdapter.addExteriorAdapter(exteriorAdapters[0]);
                // Setting the combined adapter again makes the list pick up the new section
                // content.
                setListAdapter(mAdapter);
                
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs even when no adapter was found, so the empty view switches from loading text to
            // the empty message.
            mAmortizedUpdateAdapter.setAdapterLoadingComplete(true);
        }
    }
    
	/**
	 * Update section adapter in plugin mode. Its rows come from the plugin adapters added by
	 * ExteriorAdapterLoadingTask, and its section hooks are fixed: no login, no toggle, no row
	 * limit, and always linked.
	 */
	protected class AmortizedUpdateAdapter extends  AmortizedHostAdapter implements ISNBaseListAdapter {
      /**
       * Set by the loading task when done; getEmptyView shows loading text until then.
       */
      protected boolean mHasAdapterLoadingCompleted = false;
      
        public void setAdapterLoadingComplete(boolean isCompleted) {
            mHasAdapterLoadingCompleted = isCompleted;
        }
      /**
       * Adapter which combines all OpenSense adapters
       */
        AmortizedUpdateAdapter(Context context) {
            super(context);
        }

        /**
         * Always reported as linked
         */
        @Override
        public boolean isLinked () {
            return true;
        }
        
        @Override
        public int getMaxShowingEntries() {
            return Integer.MAX_VALUE;
        }
        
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
            return false;
        }
        
        @Override
        public boolean onToggleViewTouch(View v, MotionEvent event) {
            return false;
        }
        
        @Override
        public boolean isClientLogin() {
            // Reports logged in, so the base list never asks for a login view here.
            return true;
        }
        
        @Override
        public View getLoginView(View convertView, ViewGroup parent) {
            return convertView;
        }
        
        @Override
        public void onLoginViewClick(View v) {
            
        }
        
        @Override
        public View getEmptyView(View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_1text_center, parent, false);
                SimpleHtcListItemSeparable items = new SimpleHtcListItemSeparable("update");
                convertView.setTag(items);
            } 
            TextView txt1x1 = (TextView)convertView.findViewById(com.htc.R.id.txt_1x1);
            if (txt1x1 != null) {
                if (true == mHasAdapterLoadingCompleted) {
                    txt1x1.setText(R.string.htc_SNEmptyUpdateMsg);
                } else {
                    txt1x1.setText(R.string.content_loading);
                }
                txt1x1.setDuplicateParentStateEnabled(false);
            }
            
            return convertView;
        }
        
        @Override
        public void onEmptyViewClick(View v) {
        }
        
        @Override
        public long getActiveUserRowId() {
            return 0;
        }
        
        @Override
        public List<String> getNamePattern() {
            return new ArrayList<String> ();
        }

        @Override
        public void launchLinkFriend() {
        }

        @Override
        public void onLinkFriendEntryClick(HashMap<String, String> entry) {

        }
	}
	
	private class SetReadTask extends AsyncTask<Uri, Void, Void> {
	    /**
	     * Holds the context weakly; if it has been collected when the task runs, nothing is
	     * marked.
	     */
	    private WeakReference<Context> mRefContext;
	    
	    public SetReadTask(Context context) {
	        mRefContext = new WeakReference<Context>(context);
	    }
        
	    @Override
        protected Void doInBackground(Uri... uri) {
	        // Marks each passed URI read in turn; callers pass one contact URI.
	        final int N = uri.length;
	        final Context context = mRefContext.get();
	        if (null != context) {
	            for (int i = 0; i < N; i++) {
	                ContactsUtility.setContactUpdatesAndEventsRead(context, uri[i]);
	            }
	        }
	        return null;
        }
    }
	
	/**
	 * Handles the update and event queries
	 */
	protected class QueryHandler extends AsyncQueryHandler {
		/**
		 * Weak reference, so a pending query does not keep the activity alive after it ends.
		 */
		private final WeakReference<ContactDetailUpdatesAndEventsActivity> mActivity;

		/**
		 * The context must be this activity, because the constructor casts it.
		 */
		public QueryHandler(Context context) {
			super(context.getContentResolver());
			mActivity = new WeakReference<ContactDetailUpdatesAndEventsActivity>(
					(ContactDetailUpdatesAndEventsActivity) context);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

			Log.d(TAG, "onQueryComplete");

			// Check the activity state to make sure we have to process the query
			final ContactDetailUpdatesAndEventsActivity activity = mActivity.get();
			// After finish the cursor goes to the worker handler to be closed and no adapter is
			// touched.
			if (activity == null || activity.isFinishing()) {
				Log.d("HtcContactCardPhotoAndVideoActivity",
						"QUERYCOMPLETE AFTER Finish");
				if (cursor != null) {
					mWorkerHandler.closeCursor(cursor);
				}
				return;
			}

			if (QUERY_UPDATES_TOKEN == token) {
				Log.d(TAG, "onQueryComplete QUERY_UPDATES_TOKEN");
				if (cursor != null) {
					Log.d(TAG,
							"onQueryComplete QUERY_UPDATES_TOKEN cursor.getCount() "
									+ cursor.getCount());
					// Every alias must exist in the cursor or getColumnIndexOrThrow throws; a null
					// cursor leaves the current adapter content unchanged.
					mUpdateCursor = cursor;
					mUserIdIdx = cursor.getColumnIndexOrThrow(COLUMN_USER_ID);
					mUIDIdx = cursor.getColumnIndexOrThrow(COLUMN_UID);
					mTypeIdx = cursor.getColumnIndexOrThrow(COLUMN_TYPE);
					mExtraIdx = cursor.getColumnIndexOrThrow(COLUMN_EXTRA);
					mRowIdIdx = cursor.getColumnIndexOrThrow(COLUMN_ROWID);
					mIsReadIdx = cursor.getColumnIndexOrThrow(COLUMN_IS_READ);
					mTimeIdx = cursor.getColumnIndexOrThrow(COLUMN_TIME);
					mServiceIdx = cursor
							.getColumnIndexOrThrow(COLUMN_SERVICE);

					setUpdateAdapter(mUpdateCursor);
					
				}
			} else if (TOKEN_EVENT_QUERY == token) {
				// A null event cursor is ignored, so the section keeps its previous rows.
				if (null != cursor) {
					Log.v(TAG, "event query has returned with " + cursor.getCount() + " results");
					mEventCursor = cursor;
					mIdxEventId = cursor.getColumnIndexOrThrow("_id");
					mIdxEventTime = cursor.getColumnIndexOrThrow("time");
					mIdxEventIsRead = cursor.getColumnIndexOrThrow("is_read");
	                mIdxEventRawContactId = cursor.getColumnIndexOrThrow("raw_contact_id");
	                // The event type is read from the data2 column; bindView and the click
	                // handlers map 1, 2 and 3 to titles.
	                mIdxEventType = cursor.getColumnIndexOrThrow("data2");
	                mIdxEventContactId = cursor.getColumnIndexOrThrow("contact_id");
	                mIdxEventContactName = cursor.getColumnIndexOrThrow("display_name");
	                mIdxEventContactPhoto = cursor.getColumnIndexOrThrow("photo_id");
	                mIdxEventContactLookup = cursor.getColumnIndexOrThrow("lookup");
	                mIdxEventHasPhoneNumber = cursor.getColumnIndexOrThrow("has_phone_number");
					setEventAdapter(cursor);
				}
			} 
		}
	}

	/**
	 * EventAdapter part
	 */
	protected class EventAdapter extends ResourceCursorAdapter implements ISNBaseListAdapter {
		/**
		 * Row limit read by the base list; a toggle click lifts it.
		 */
		protected int mMaxShowingEntries = Integer.MAX_VALUE;

		public EventAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		public void setMaxShowingEntries(int maxShowingEntries) {
			mMaxShowingEntries = maxShowingEntries;
		}

		/**
		 * Makes a new view to hold the data pointed to by cursor.
		 * 
		 * @param context
		 *            Interface to application's global information
		 * @param cursor
		 *            The cursor from which to get the data. The cursor is
		 *            already moved to the correct position.
		 * @param parent
		 *            The parent to which the new view is attached to
		 * @return the newly created view.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Widens the row and gives it a holder, so bindView looks up its text views only once
			// per row.
			View view = super.newView(context, cursor, parent);
			marginListItemLayout(view);

			UpdateCache viewCache = new UpdateCache("event");
			viewCache.primaryView = (TextView) view
					.findViewById(com.htc.R.id.txt_1x1);
			viewCache.secondaryView = (TextView) view
					.findViewById(com.htc.R.id.txt_2x1);
			viewCache.timeView = (TextView) view
					.findViewById(com.htc.R.id.txt_2x2);

			view.setTag(viewCache);
			return view;
		}

		/**
		 * Bind an existing view to the data pointed to by cursor
		 * 
		 * @param view
		 *            Existing view, returned earlier by newView
		 * @param context
		 *            Interface to application's global information
		 * @param cursor
		 *            The cursor from which to get the data. The cursor is
		 *            already moved to the correct position.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Views without an UpdateCache tag are left unbound.
			Object tag = view.getTag();
			if (tag != null && (tag instanceof UpdateCache)) {

				UpdateCache cache = (UpdateCache) view.getTag();

				long id = cursor.getLong(mIdxEventId);
				long start = cursor.getLong(mIdxEventTime);
				int isRead = cursor.getInt(mIdxEventIsRead);
				if (1 == isRead) {
				}

				int type = cursor.getInt(mIdxEventType);

				final String displayName = cursor.getString(mIdxEventContactName);
				final long iconId = cursor.getLong(mIdxEventContactPhoto);
				// get date time stamp of event
				String relativeDay = getRelativeDayString(start,System.currentTimeMillis());
				if (!TextUtils.isEmpty(relativeDay)) {
				    cache.timeView.setText(relativeDay);
                } else {
                    cache.timeView.setText("");
                }

				if (type == 1) { // Birthday
					cache.primaryView.setText(R.string.birthday);
				} else if (type == 2) { // Anniversary
					cache.primaryView.setText(R.string.anniversary);
				} else if (type == 3) { // Other Event
					cache.primaryView.setText(R.string.other_event);
				}
				// Every event row shows the same send-greeting hint as its second line.
				cache.secondaryView.setText(R.string.htc_SNTapSendGreeting);
			}
		}

		@Override
		public boolean isClientLogin() {
			// Events need no login, so the base list never asks for a login view here.
			return true;
		}

		/**
		 * FB login icon
		 */
		@Override
		public View getLoginView(View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = mInflater.inflate(
						com.htc.R.layout.htc_list_item_image_3text, parent,
						false);
				SimpleHtcListItemSeparable items = new SimpleHtcListItemSeparable("update");
				convertView.setTag(items);
			}

			ImageView iv = (ImageView) convertView
					.findViewById(com.htc.R.id.img_1x1);
			TextView text1 = (TextView) convertView
					.findViewById(com.htc.R.id.txt_1x1);
			TextView text2 = (TextView) convertView
					.findViewById(com.htc.R.id.txt_2x1);

			iv.setImageResource(com.htc.R.drawable.common_icon_default_facebook);
			text1.setText(R.string.htc_SNLoginFacebook);
			text2.setText(R.string.htc_SNLoginFacebookDesc); // How to sign in?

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
		public List<String> getNamePattern() {
			return new ArrayList<String>();
		}

        @Override
        public View getEmptyView(View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.list_item_loading_layout, parent, false);
                SimpleHtcListItemSeparable items = new SimpleHtcListItemSeparable("event");
                convertView.setTag(items);
            }

            View root = convertView.findViewById(R.id.root);
            View progress = convertView.findViewById(android.R.id.progress);;
            TextView empty = (TextView) convertView.findViewById(R.id.text);

            if (root != null && progress != null && empty != null) 
            {
                // mCursor is CursorAdapter's own field; it stays null until the first event result
                // is set.
                if (mCursor == null) {
                    progress.setVisibility(View.VISIBLE);
                    empty.setText(R.string.content_loading);
                } else {
                    progress.setVisibility(View.GONE);
                    empty.setText(R.string.htc_SNEmptyEventMsg);
                }
                root.setDuplicateParentStateEnabled(false);
                empty.setDuplicateParentStateEnabled(false);
            }
            return convertView;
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
            if (null == convertView) {
                convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_1text_center, parent, false);
                SimpleHtcListItemSeparable items = new SimpleHtcListItemSeparable("update");
                convertView.setTag(items);

            }
            TextView txt1x1 = (TextView)convertView.findViewById(com.htc.R.id.txt_1x1);
            if (txt1x1 != null) {
                txt1x1.setText(R.string.htc_SNSeeMoreUpdate);
                txt1x1.setDuplicateParentStateEnabled(true);
            }
            
            return convertView;
        }

		@Override
		public void onToggleViewClick(View v) {
			// Lifts the row limit so every event shows.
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

        @Override
        public boolean isLinked ()
        {
            return true;
        }

        @Override
        public void launchLinkFriend ()
        {
        }

        @Override
        public void onLinkFriendEntryClick (HashMap<String, String> entry)
        {
        }

	}

	/*
	 * Inner ViewCache class
	 */
	protected class UpdateCache extends SimpleHtcListItemSeparable {
		TextView primaryView;
		TextView secondaryView;
		TextView timeView;

	    public UpdateCache(String owner) {
            super(owner);
        }
	}

	@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuItem item = null; // additional menu times
			// MENU_DELETE is not added here.
			item = menu.add(0, MENU_UPDATE_NOW, 0, R.string.MenuUpdateNow);
			item.setIcon(R.drawable.icon_menu_update);
			item = menu.add(0, MENU_CONNECT_SETUP, 0,
					R.string.MenuDataConnectionSettings);
			item.setIcon(com.htc.R.drawable.icon_menu_settings);
			item = menu.add(0, MENU_EDIT, 0, R.string.menu_popup_editContact);
			item.setIcon(com.htc.R.drawable.icon_menu_edit);

			return true;

		}

		@Override
        public boolean onPrepareOptionsMenu(Menu menu
				) {
			// hide edit when the contact only has social network accounts
			final boolean readOnly = (mContactInfo != null && mContactInfo.isAllSocialNetworkAccountTyupe());
			// Runs each time the menu opens, so edit visibility follows the current contact info.
			menu.findItem(MENU_EDIT).setVisible(!readOnly);
			return true;
		}

	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean handled = false;
			switch (item.getItemId()) {
			case MENU_EDIT:
				Intent intent = getEditIntent();
				startActivity(intent);
				handled = true;
				break;
			case MENU_DELETE:
				HtcAlertDialog.Builder dialog = getDeleteConfirmDialog();
				if (dialog != null)
					dialog.show();
				handled = true;
				break;
			case MENU_UPDATE_NOW:
			    doUpdate();
				handled = true;
				break;

			case MENU_CONNECT_SETUP:
				final Intent intentSetup = new Intent(mAppContext,
						ConfigUpdatesAndEventsActivity.class);
				startActivity(intentSetup);
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
			}
			return handled;
		}

	protected Intent getEditIntent() {
		// Builds the contact URI from the id, e.g. id 42 gives AUTHORITY_URI + "/contacts/42", and
		// edits it with ACTION_EDIT.
		long contactId = mContactInfo.id;
		Uri contactUri = Uri.parse(ContactsContract.AUTHORITY_URI + "/contacts/" + contactId);
		Intent intent = new Intent(Intent.ACTION_EDIT, contactUri);
		return intent;
	}

	private HtcAlertDialog.Builder getDeleteConfirmDialog() {
        // Passes this activity as the delete listener, so beforeDelete runs before the contact is
        // removed.
        return ContactsUtils.getDeleteConfirmDialog(this, getContentResolver(), 
                mContactInfo.isSimType(), mUri, this, this);
    }

	/**
	 * Makes rows grow with their text: height wraps content, the first text line may wrap without
	 * ellipsis, and both text layouts lose their left and right margins but keep top and bottom.
	 * The view must hold txt_1x1, layout_1x1 and layout_2x1.
	 */
	protected void marginListItemLayout(View view) {
		view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        TextView txt1x1 = (TextView)view.findViewById(com.htc.R.id.txt_1x1);
        txt1x1.setSingleLine(false);
        txt1x1.setEllipsize(null);
        final int leftMargin = 0;
		final int rightMargin = 0;
		ViewGroup.MarginLayoutParams oneLinelayout = (ViewGroup.MarginLayoutParams) view
				.findViewById(com.htc.R.id.layout_1x1).getLayoutParams();
		if (null != oneLinelayout) {
			oneLinelayout.setMargins(leftMargin, oneLinelayout.topMargin,
					rightMargin, oneLinelayout.bottomMargin);
		}
		ViewGroup.MarginLayoutParams twoLinelayout = (ViewGroup.MarginLayoutParams) view
				.findViewById(com.htc.R.id.layout_2x1).getLayoutParams();
		if (null != twoLinelayout) {
			twoLinelayout.setMargins(leftMargin, twoLinelayout.topMargin,
					rightMargin, twoLinelayout.bottomMargin);
		}
	}

    @Override
    public void afterDelete(int deletedContacts) {
    }

    @Override
    public void beforeDelete() {
        // Also called from onDestroy, so the shared contact info is destroyed on every teardown,
        // not only on delete.
        mContactInfo.destroy();
    }

    
    /**
     * Returns a string describing the time before a particular event from now. The result may be:
     * "today", "yesterday", "tomorrow", a quantity string for 2-7 days in the past or future,
     * or the date as yyyy/MM/dd for more than 7 days.
     * 
     * @param day timestamp for day which relative day string is calculated from
     * @param from timestamp for day which is used as base day
     * @return The relative time string
     */
    public static String getRelativeDayString(long day, long from) {
        TimeZone tz = TimeZone.getDefault();
        String tzName = tz.getDisplayName();
        String tzID = tz.getID();
        // Logs the default time zone on every call.
        Log.i("tz", "name: " + tzName + ", id: " + tzID);

        // Both times are read in UTC, so gmtoff is 0 and days counts UTC calendar days, not local
        // ones. For example, from at 23:00 UTC and day two hours later land on consecutive Julian
        // days, so days is 1. Up to 7 days DateUtils words the result from its own count of local
        // days.
        Time startTime = new Time(Time.TIMEZONE_UTC);
        startTime.set(day);
        Time currentTime = new Time(Time.TIMEZONE_UTC);
        currentTime.set(from);

        int startDay = Time.getJulianDay(day, startTime.gmtoff);
        int currentDay = Time.getJulianDay(from, currentTime.gmtoff);
        int days = Math.abs(currentDay - startDay);

        String result;
        // The cutoff is inclusive: 7 days apart still gets words from DateUtils, 8 days gets a
        // date.
        if (days <= 7) {
            result = DateUtils.getRelativeTimeSpanString(day, from, DateUtils.DAY_IN_MILLIS).toString();
        } else {
            // SimpleDateFormat formats in the default time zone, while the day count above uses
            // UTC days.
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd");
            result = formatter.format(new Date(day));
        }

        return result;
    }
}
