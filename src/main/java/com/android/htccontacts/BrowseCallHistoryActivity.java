/*
 * Shows the device call log as a filterable list and lets the user dial, edit, inspect, delete or
 * blacklist entries from it. onCreate builds a RecentCallsAdapter, a QueryHandler and the
 * broadcast receivers, and startQuery runs the list query in the background. QueryHandler hands
 * the resulting cursor to the adapter, and bindView fills each row from the cursor and from the
 * mContactInfo cache, which is keyed by call row id. Content changes, voicemail changes and the
 * raw_contacts observer set mIsDirty, and a dirty list is queried again in onResume or right away
 * while the activity is in the foreground. The time and date receivers rewrite the text of every
 * item view kept in mRecentCallsItemList, or leave a pending flag when the activity is not in
 * front.
 */
package com.android.htccontacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.provider.HtcUnionContact;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.PhotoUtils;
import com.android.htccontacts.util.TimeUtils;
import com.android.htccontacts.widget.QuickContactBadge;
import com.android.htccontacts.widget.TabObserver;
import com.android.internal.telephony.CallerInfo;
import com.android.internal.telephony.ITelephony;
import com.htc.util.contacts.ContactsUtility;
import com.htc.util.contacts.PhoneUtils;
import com.htc.util.phone.CityIdInfo;
import com.htc.util.phone.DialUtils;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.Title1;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * This activity provides a list view of recent calls in the call log.
 */
public class BrowseCallHistoryActivity extends BaseListActivity implements View.OnCreateContextMenuListener,TabObserver {
    private static final String TAG = "BrowseCallHistoryActivity";

    /**
     * Column positions for rows read through PHONES_PROJECTION or ECLAIR_PHONES_PROJECTION. Both
     * arrays put the id at 0, the name at 1, the type at 2, the label at 3 and the number at 4, so
     * one set of indexes serves either projection.
     */
    static final int LABEL_COLUMN_INDEX = 3;
    static final int MATCHED_NUMBER_COLUMN_INDEX = 4;

    /**
     * Menu item ids. onOptionsItemSelected and onContextItemSelected switch on these values.
     * Context items added with id 0 carry their own intent and match no case in either switch.
     */
    private static final int MENU_ITEM_DELETE = 1;
    private static final int MENU_ITEM_DELETE_ALL = 2;
    private static final int MENU_ITEM_VIEW_CONTACT = 3;
    private static final int MENU_ITEM_VIEW = 4;
    private static final int MENU_ITEM_EDIT_NUMBER_BEFORE_CALL = 5;
    private static final int MENU_ITEM_VIEW_DETAIL_CALL_HISTORY = 6;
    private static final int MENU_ADD_AS_BLACKLIST = 7;
    private static final int MENU_ITEM_DIAL_VT = 8;
    private static final int MENU_ITEM_IP_DIAL = 9;

    /**
     * Call log filters held in mCallLogType. getQueryUri maps each one to a provider path and
     * doDeleteAll maps each one to a type condition. The DIALOG_VIEW_* values are the positions of
     * the call_history_type choices and must stay equal to these, because the chooser opens with
     * mCallLogType as its checked position.
     */
    private static final int CALL_LOG_ALL = 0;
    private static final int CALL_LOG_INCOMING = 1;
    private static final int CALL_LOG_OUTGOING = 2;
    private static final int CALL_LOG_MISSED = 3;
    private static final int DIALOG_VIEW_ALL = 0;
    private static final int DIALOG_VIEW_INCOMING = 1;
    private static final int DIALOG_VIEW_OUTGOING = 2;
    private static final int DIALOG_VIEW_MISSED = 3;

    static final int NAME_COLUMN_INDEX = 1;
    static final int PERSON_ID_COLUMN_INDEX = 0;

    static final int PHONE_TYPE_COLUMN_INDEX = 2;

    /**
     * Columns requested by every list query. The *_COLUMN_INDEX constants below are positions in
     * this array, so reordering or inserting entries here means renumbering those constants.
     */
    protected static final String[] CALL_LOG_PROJECTION = new String[] {
        Calls._ID, // 0
        Calls.NUMBER, // 1
        Calls.DATE, // 2
        Calls.DURATION, // 3
        Calls.TYPE, // 4
        "name", //5
        "numbertype", //6
        "numberlabel", //7
        "raw_contact_id", //8
        "photo_id",//9
        "display_name" //10
		,"account_type"//11
		,"contact_id"//12
		,"lookup"//13
		,"callType" //14
    };

    private static final int ID_COLUMN_INDEX = 0;
    private static final int NUMBER_COLUMN_INDEX = 1;
    private static final int DATE_COLUMN_INDEX = 2;
    private static final int DURATION_COLUMN_INDEX = 3;
    private static final int CALL_TYPE_COLUMN_INDEX = 4;
    private static final int CALLER_NAME_COLUMN_INDEX = 5;
    private static final int CALLER_NUMBERTYPE_COLUMN_INDEX = 6;
    private static final int CALLER_NUMBERLABEL_COLUMN_INDEX = 7;
    private static final int RAW_CONTACT_ID_COLUMN_INDEX = 8;
    private static final int PHOTO_COLUMN_INDEX = 9;
    private static final int	DISPLAY_NAME_COLUMN_INDEX	=	10;
    private static final int ACCOUNT_TYPE_COLUMN_INDEX = 11;
    private static final int CONTACT_ID_COLUMN_INDEX = 12;
    private static final int CONTACT_LOOKUP_COLUMN_INDEX = 13;
    private static final int BEARER_COLUMN_INDEX = 14;
	
    private static final int CITY_ID_INDEX = 15;

    /**
     * Lookup projections. getBetterNumberFromContacts queries PhoneLookup with
     * ECLAIR_PHONES_PROJECTION and reads position 4, the number column, through
     * MATCHED_NUMBER_COLUMN_INDEX.
     */
    static final String[] PHONES_PROJECTION = new String[] {
        "person", //0
        "name", //1
        "type", //2
        "label", //3
        "number", //4
    };

    static final String[] ECLAIR_PHONES_PROJECTION = new String[] {
        "raw_contact_id", //0
        "display_name", //1
        "type", //2
        "label", //3
        "number", //4
    };

    /**
     * Tokens that tag asynchronous operations. QUERY_TOKEN marks the list query so that startQuery
     * can cancel a pending one. UPDATE_TOKEN marks the new-call flag update. QueryIPDialHandler
     * keeps a result only when it carries IP_DIAL_QUERY_TOKEN.
     */
    private static final int QUERY_TOKEN = 53;
    private static final int UPDATE_TOKEN = 54;
    private static final int IP_DIAL_QUERY_TOKEN = 2010;

    /**
     * These flags are static, so every instance of this activity shares them. newView and
     * onCreateContextMenu read them. onResume resets both to false, so a caller has to set them
     * again after each resume.
     */
    private static boolean mIsFromBlockCallDelete = false;
    private static boolean misFromBlockCallView = false;	
    protected QueryHandler mQueryHandler;
    protected RecentCallsAdapter mAdapter;
    /**
     * Gates work that only makes sense while the list is visible: adapter requeries in
     * onContentChanged and the time and date rewrites. onResume and onTabSwitched set it, and
     * onPause and onTabControlPressed clear it.
     */
    protected boolean mIsForegroundActivity;

    /**
     * Current filter, one of the CALL_LOG_* values. It is saved and restored under
     * "call_log_type", and a restored bundle without that key falls back to CALL_LOG_ALL.
     */
    private int mCallLogType;
    private BackgroundWorkerHandler mWorkerHandler; 
    /**
     * Set when a long press on the call key launches the voice command. onKeyUp then skips dialing
     * the selected row.
     */
    private boolean mVoiceCommandActivated;
    /**
     * Last voicemail number the telephony service reported. getVoiceMailNumber marks the list
     * dirty when the reported value differs from this one.
     */
    private String mVoiceMailNumber;
    private Drawable mDrawableIncoming;
    private Drawable mDrawableOutgoing;
    private Drawable mDrawableMissed;
    private Drawable mRecentCallDrawable;

    /**
     * Cached time formatter. mIs24HourFormat holds the current system setting, and
     * mIsCurrent24HourFormat holds the setting the cached formatter was built for. getTimeFormat
     * rebuilds the formatter when the two differ.
     */
    private SimpleDateFormat mTimeFormat;
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM/dd");
    private boolean mIs24HourFormat;
    private boolean mIsCurrent24HourFormat;
    /**
     * Pending-refresh flags, set by updateTimeString and updateDateString when a broadcast arrives
     * while the activity is not in the foreground. onResume checks the time flag before it
     * rewrites the time text.
     */
    private boolean mIsPenddingTimeChange;
    private boolean mIsPenddingDateChange;
    /**
     * True when the shown cursor may be stale. It starts true so the first onResume queries. The
     * content observer, adapter content changes and voicemail changes set it, and it is cleared
     * right after startQuery is issued.
     */
    public boolean mIsDirty = true;	
    private ContactsTabActivity mParent = null;

    /**
     * Every holder that newView has created. Time and date broadcasts rewrite the text of all of
     * them, and onDestroy cleans each one.
     */
    ArrayList<RecentCallsListItemViews> mRecentCallsItemList = new ArrayList<RecentCallsListItemViews>();
    /**
     * Filled in handleStuffAfterOnResume. bindView uses it to label emergency numbers, and
     * onCreateContextMenu uses it to classify the number.
     */
    private String[] mEmergencyNumbers;

    /**
     * filterPhoneNumber removes each of these characters from a number.
     */
    private static final String PHONE_NUMBER_SEPARATORS = " ()-./";
    private Drawable mDrawableDefaultPhoto;
    private Drawable mDrawableDefaultPhotoSim;
	
    /**
     * Pixel width for the city text, read once from resources by getCityIdWidth. Zero means not
     * read yet.
     */
    private int mCityIdWidth; 
    /**
     * Static nested class that holds the activity only through a WeakReference, so a query still
     * running does not keep a destroyed activity in memory.
     */
    protected static final class QueryHandler extends AsyncQueryHandler {
        WeakReference<BrowseCallHistoryActivity> activityRef;

        public QueryHandler(BrowseCallHistoryActivity activity) {
            super(activity.mAppContext.getContentResolver());
            activityRef = new WeakReference<BrowseCallHistoryActivity>(activity);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // The reference is null once the activity has been collected. A finishing activity is
            // treated the same way, and its result is discarded.
            BrowseCallHistoryActivity activity = activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                final BrowseCallHistoryActivity.RecentCallsAdapter callsAdapter = activity.mAdapter;
                // Loading is cleared before the cursor swap, so an empty result lets isEmpty
                // report true and the empty view can show.
                callsAdapter.setLoading(false);
                callsAdapter.changeCursor(cursor);
            } else if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Cursor adapter for the call rows. It keeps a per-row ContactInfo cache, and it can run a
     * background thread that resolves unknown numbers against SIM contacts. That thread and the
     * list redraws are coordinated through the mRequests queue and the main-thread mHandler.
     */
    protected final class RecentCallsAdapter extends ResourceCursorAdapter
            implements Runnable, ViewTreeObserver.OnPreDrawListener {
        /**
         * Message codes for mHandler. START_THREAD and RESUME_THREAD both call
         * startRequestProcessing. REDRAW refreshes the list and then posts REDRAW_AGAIN, which
         * refreshes it once more.
         */
        private static final int REDRAW = 1;
        private static final int START_THREAD = 2;
        private static final int REDRAW_AGAIN = 3;
        private static final int RESUME_THREAD = 4;

        /**
         * Starts true, so the empty view stays hidden until the first query result arrives.
         */
        private boolean mLoading = true;
        View.OnClickListener mViewContactListener;
        /**
         * Stop flag for the run loop. stopRequestProcessing and finish set it, and
         * startRequestProcessing clears it.
         */
        private boolean mDone;
        /**
         * Tells onPreDraw whether to post START_THREAD (first call) or RESUME_THREAD (later
         * calls).
         */
        private boolean mFirst = true;
        private Thread mCallerIdThread;
        /**
         * The caller-id thread is created only when this flag is true, and bindView enqueues
         * requests only when it is true.
         */
        private boolean mbRunGoogleUnknownCallHistoryProcess = false;

        /**
         * Created on the thread that builds the adapter, so its messages run there. The worker
         * thread posts REDRAW through it, which keeps notifyDataSetChanged off the worker thread.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REDRAW:
                        notifyDataSetChanged();
                        mHandler.sendEmptyMessage(REDRAW_AGAIN);
                        break;
                    case START_THREAD:
                        startRequestProcessing();
                        break;
                    case REDRAW_AGAIN:
                        notifyDataSetChanged();
                        break;
                    case RESUME_THREAD:
                        startRequestProcessing();
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * Keyed by the call row id as a string (see bindView). Each value is either a resolved
         * ContactInfo or the shared ContactInfo.EMPTY marker. clearCache empties it before each
         * requery.
         */
        HashMap<String, ContactInfo> mContactInfo = new HashMap<String, ContactInfo>();
        /**
         * Pending lookups in FIFO order. The list is also the monitor that the worker waits on and
         * that enqueueRequest notifies.
         */
        private LinkedList<CallerInfoQuery> mRequests = new LinkedList<CallerInfoQuery>();

        public RecentCallsAdapter() {
            super(mAppContext, R.layout.htc_recent_calls_list_item, null);

            // The action icon's parent is the row's HtcRecentCallItem, which carries the id and
            // number that bindView set. Rows with a contact open that contact's card with its SIM
            // flag, and other rows open the unknown-number card. Both cards open on the call
            // history tab.
            mViewContactListener = new View.OnClickListener() {
                public void onClick(View v) {
                    HtcRecentCallItem item = (HtcRecentCallItem)v.getParent();
					Log.d(TAG,"mViewContactListener onClick item.mPersonId: "+item.mPersonId);
					Log.d(TAG,"mViewContactListener onClick item.isSim(): "+item.isSim());
                    if (item.mPersonId > 0) {
						Log.d(TAG,"item.mPersonId: "+item.mPersonId);
                        Intent intent = HtcContactsContract.Contacts.getViewContactCardIntent(getContentResolver(), item.mPersonId, item.isSim());
                        intent.putExtra("DefaultTab", "PEOPLE_DETAIL_CALL_HISTORY");
                        startActivity(intent);

                    } else {
                        Intent intent = PhoneUtils.getViewUnknownCardIntent(item.mNumber);
                        intent.putExtra("DefaultTab", "PEOPLE_DETAIL_CALL_HISTORY");
                        startActivity(intent);
                    }
                }
            };
        }

        /**
         * handleStuffAfterOnResume calls this on every resume. It posts the start message one
         * second later, and returning true lets drawing proceed.
         */
        public boolean onPreDraw() {
            if (mFirst) {
                mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
                mFirst = false;
            } else {
                mHandler.sendEmptyMessageDelayed(RESUME_THREAD, 1000);
            }
            return true;
        }

        /**
         * Tear-down called from onDestroy. It drops the queued start and redraw messages, empties
         * the cache, stops the loop and discards pending lookups.
         */
        public void finish() {
            mHandler.removeMessages(REDRAW);
            mHandler.removeMessages(START_THREAD);
            mHandler.removeMessages(RESUME_THREAD);
            clearCache();
            mDone = true;
            synchronized (mRequests) {
                mRequests.clear();
            }
        }

        protected void setLoading(boolean loading) {
            mLoading = loading;
        }

        @Override
        public boolean isEmpty() {
            // Without this check, the empty message would flash between startQuery and the arrival
            // of the cursor.
            if (mLoading) {
                // We don't want the empty state to show when loading.
                return false;
            } else {
                return super.isEmpty();
            }
        }

        public ContactInfo getContactInfo(String number) {
            return mContactInfo.get(number);
        }		
		
        /**
         * mDone is cleared first so a loop started here keeps running. A thread is created only
         * when none exists, so repeated resumes never start a second worker.
         */
        public void startRequestProcessing() {
            mDone = false;

            //original google unknown number query process
            if (mbRunGoogleUnknownCallHistoryProcess == true) {
                if (mCallerIdThread == null) {
                    mCallerIdThread = new Thread(this, "QueryContactId");
                    mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
                    mCallerIdThread.start();
                }
            }
        }

        /**
         * Setting mDone ends the loop at its next check, and interrupt wakes a waiting worker
         * early. Clearing the reference lets the next start create a fresh thread.
         */
        public void stopRequestProcessing() {
            mDone = true;

            //original google unknown number query process
            if (mbRunGoogleUnknownCallHistoryProcess == true) {
                if (mCallerIdThread != null) {
                    mCallerIdThread.interrupt();
                    mCallerIdThread = null;
                }
            }
        }


        /**
         * Synchronized on the map. Reads elsewhere in the adapter are not synchronized.
         */
        public void clearCache() {
            synchronized(mContactInfo) {
                mContactInfo.clear();
            }
        }

        /**
         * Copies the row details into a CallerInfoQuery, appends it to the queue and wakes the
         * worker through notifyAll.
         */
        private void enqueueRequest(String key, String number, int position, String name,
                int numberType, String numberLabel, long person) {
            CallerInfoQuery ciq = new CallerInfoQuery();
            ciq.key = key;
            ciq.number = number;
            ciq.position = position;
            ciq.numberType = numberType;
            ciq.numberLabel = numberLabel;
            ciq.person = person;

            String sVoiceMailNumber = getVoiceMailNumber();
            if (!TextUtils.isEmpty(sVoiceMailNumber)) {
                ciq.name = getString(R.string.voicemail);
            } else {
                ciq.name = name;
            }

            synchronized (mRequests) {
                mRequests.add(ciq); // add to end
                mRequests.notifyAll();
            }
        }

        /**
         * Runs on the worker thread. A key that already has a real entry only triggers a redraw.
         * An entry holding the EMPTY marker is looked up in the SIM phone filter. Redraws are sent
         * only when the queue has drained, so a burst of lookups ends in one refresh.
         */
        private void queryContactInfo(CallerInfoQuery ciq) {
            ContactInfo info = mContactInfo.get(ciq.key);
            if (info != null && info != ContactInfo.EMPTY) {
                synchronized (mRequests) {
                    if (mRequests.isEmpty()) {
                        mHandler.sendEmptyMessage(REDRAW);
                    }
                }
                return;
            }

            // This branch is reached only when the cached entry is the EMPTY marker. The number is
            // URI-encoded and appended to the SIM phones filter path.
            if ((ciq != null) && ((info == null) || (info.personId == 0)) && (info == ContactInfo.EMPTY)) {
                Uri contactUri = Uri.withAppendedPath(Uri.parse("content://com.android.htccontacts/sim/phones/filter"),
                        Uri.encode(ciq.number));
                CallerInfo simInfo = CallerInfo.getSIMCallerInfo(mAppContext, contactUri);

                // A non-zero record number means a SIM entry matched. The new ContactInfo replaces
                // EMPTY for this key, so the next bind shows the SIM name, and bindView also
                // copies the record number onto the row.
                if ((simInfo != null) && (simInfo.recordNumber != 0)) {
                    info = new ContactInfo();
                    info.name = simInfo.name;
                    info.number = simInfo.phoneNumber;
                    info.type = simInfo.numberType;
                    info.recordNumber = simInfo.recordNumber;

                    Log.v("HtcRecentcallsListAcitiviy", "queryContactInfo  info.recordNumber = " + Long.toString(info.recordNumber));
                    mContactInfo.put(ciq.key, info);

                    synchronized (mRequests) {
                        if (mRequests.isEmpty()) {
                            mHandler.sendEmptyMessage(REDRAW);
                        }
                    }
                }
            }

            // Reached when the lookup found nothing, or when the key had no entry at all. The row
            // is still redrawn once the queue is empty.
            if ((ciq != null) && ((ContactInfo.EMPTY == info) || (info==null))) {//use ContactInfo.EMPTY to recognized or not
                synchronized (mRequests) {
                    if (mRequests.isEmpty()) {
                        mHandler.sendEmptyMessage(REDRAW);
                    }
                }
            }
        }

        /**
         * Worker loop. It takes one request at a time while holding the monitor and runs the
         * lookup after releasing it, so enqueueRequest is not blocked during provider queries.
         */
        public void run() {
            while (!mDone) {
                CallerInfoQuery ciq = null;
                synchronized (mRequests) {
                    if (!mRequests.isEmpty()) {
                        ciq = mRequests.removeFirst();
                    } else {
                        try {
                            // The wait is bounded at one second, so mDone is rechecked at least
                            // once a second even without a notify. An interrupt is swallowed, and
                            // the loop condition decides whether to stop.
                            mRequests.wait(1000);
                        } catch (InterruptedException ie) {
                            // Ignore and attempt to continue
                        }
                    }
                }
                if (ciq != null) {
                    queryContactInfo(ciq);
                }
            }
        }

        /**
         * Builds the row once per recycled view and caches its child views in a holder stored as
         * the tag, so bindView avoids findViewById.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            RecentCallsListItemViews views = new RecentCallsListItemViews();
            views.line1View = (TextView) view.findViewById(R.id.line1);
            views.line2View = (TextView) view.findViewById(R.id.line2);
            views.dateView = (TextView) view.findViewById(R.id.date);
            views.timeView = (TextView) view.findViewById(R.id.time);
            views.iconView = (ImageView) view.findViewById(R.id.call_type_icon);
            views.photoView = (QuickContactBadge) view.findViewById(R.id.photo);
            views.actionView = (ImageView) view.findViewById(R.id.action);
            views.videoIndicator = view.findViewById(R.id.bearer_type_icon);

            if (views.actionView != null) {
                views.actionView.setOnClickListener(mViewContactListener);
            }
            // In block-call delete mode, the row hides the contact action icon and shows a
            // checkbox with the delete drawable instead. The static flag is read at creation time,
            // so only views created while it is set get this layout.
            if (mIsFromBlockCallDelete) {
                if (views.actionView != null) {
                    views.actionView.setVisibility(View.GONE);
                }
                views.checkView = (CheckBox) view.findViewById(R.id.selectedIcon);
                if (views.checkView != null) {
                    views.checkView.setButtonDrawable(com.htc.R.drawable.common_delete);
                    views.checkView.setVisibility(View.VISIBLE);
                }
            }
            // Kept so the time and date receivers and onDestroy can reach every row view,
            // including rows that are off screen.
            mRecentCallsItemList.add(views);
            view.setTag(views);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            RecentCallsListItemViews views = (RecentCallsListItemViews) view.getTag();
            String number = cursor.getString(NUMBER_COLUMN_INDEX);
            String callerName = cursor.getString(DISPLAY_NAME_COLUMN_INDEX);
            int callerNumberType = cursor.getInt(CALLER_NUMBERTYPE_COLUMN_INDEX);
            String callerNumberLabel = cursor.getString(CALLER_NUMBERLABEL_COLUMN_INDEX);
            String accountType = cursor.getString(ACCOUNT_TYPE_COLUMN_INDEX);
            int id = cursor.getInt(ID_COLUMN_INDEX);
            // The checkbox state comes from getCheckArray, looked up by the call row id with false
            // as the default.
            if (mIsFromBlockCallDelete && (views.checkView != null)) {
                views.checkView.setVisibility(View.VISIBLE);
                boolean check = getCheckArray().get(id, false);
     			views.checkView.setChecked(check);
            }
			
            // The contact id is read as an int and widened to long. Zero or less means the call
            // has no matched contact.
            long personId = cursor.getInt(CONTACT_ID_COLUMN_INDEX);
            String lookup = cursor.getString(CONTACT_LOOKUP_COLUMN_INDEX);
            // Cache key is the call row id as a string, for example "42" for id 42.
            String key = "" + id;

            ContactInfo info = mContactInfo.get(key);
            // The first bind of a row fills the cache. With a contact, the cursor's name, number
            // and type are stored. Without one, the shared EMPTY marker is stored and, if the
            // worker is enabled, a SIM lookup is queued.
            if (info == null) {
                if (personId > 0) {
                    info = new ContactInfo();
                    info.name = callerName;
                    info.number = number;
                    info.type = callerNumberType;
                    info.personId = personId;

                    mContactInfo.put(key, info);
                } else {
                    // Every unmatched row shares this one EMPTY instance, so its name is set to
                    // empty again here, and personId and recordNumber keep their defaults.
                    info = ContactInfo.EMPTY;
                    info.name = "";
                    mContactInfo.put(key, info);

                    //original google unknown number query process
                    if (mbRunGoogleUnknownCallHistoryProcess == true) {
                        enqueueRequest(key, number, cursor.getPosition(), callerName,
                                callerNumberType, callerNumberLabel, personId);
                    }
                }
            }

            ((HtcRecentCallItem) view).setPersonId(personId);
            ((HtcRecentCallItem) view).setNumber(number);
            ((HtcRecentCallItem) view).setRecordNumber(info.recordNumber);

            // The cached name wins. When it is empty, the cursor's display name and number type
            // are used instead.
            String name = info.name;
            int ntype = info.type;
            if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(callerName)) {
                name = callerName;
                ntype = callerNumberType;
            }
            if (!TextUtils.isEmpty(name)) {
                // An empty or "(unknown)" name can still be replaced by the private, voicemail or
                // payphone label; any other name passes through unchanged.
                name = getUnknownNumberName(number, name);
                views.line1View.setText(name);
                CharSequence numberLabel = HtcUnionContact.ContactUtils.getPhoneNumberTypeShortStringWithColon(mAppContext, ntype);
                // "-1", "-2" and "-3" are the values this class treats as unknown, private and
                // payphone, so they are never shown as digits.
                if (number.equals("-1") || number.equals("-2") || number.equals("-3")) {
                    number = "";
                }
                if (!TextUtils.isEmpty(numberLabel)) {
                    if (!TextUtils.isEmpty(number)) {
                        numberLabel = numberLabel + " " + number;
                    }
                    views.line2View.setText(numberLabel);
                } else {
                    views.line2View.setText(number);
                }
            } else {
                // No name from either source. An emergency number gets the emergency display
                // string. Any other number starts as "(unknown)" and goes through
                // getUnknownNumberName, so "-2" becomes the private-number string.
                String nameStr = null;
				boolean isUnknown = false;
                if(PhoneUtils.isEmergency(number, mEmergencyNumbers)) {
                    name = getText(com.android.internal.R.string.emergency_call_dialog_number_for_display).toString();
                    nameStr = name.toString();
                } else {
                    if (!isUnknown) {
                        name = "(" + getString(R.string.unknown) + ")";
                        nameStr = name.toString();
                        nameStr = getUnknownNumberName(number, nameStr);
                    }
	                if (number.equals("-1") || number.equals("-2") || number.equals("-3")) {
	                    number = "";
	                }
                }
                views.line1View.setText(nameStr);
                views.line2View.setText(number);
            }

            int type = cursor.getInt(CALL_TYPE_COLUMN_INDEX);
            long date = cursor.getLong(DATE_COLUMN_INDEX);

            // The raw date is kept in the holder so the time and date receivers can reformat the
            // row without rebinding it.
            views.date = date;
            setupTimeViews(views, date);

            // Calls.INCOMING_TYPE, OUTGOING_TYPE and MISSED_TYPE pick the matching icon loaded in
            // initResourceDrawable. Other type values leave the icon unchanged.
            switch (type) {
                case Calls.INCOMING_TYPE:
                    views.iconView.setImageDrawable(mDrawableIncoming);
                    break;

                case Calls.OUTGOING_TYPE:
                    views.iconView.setImageDrawable(mDrawableOutgoing);
                    break;

                case Calls.MISSED_TYPE:
                    views.iconView.setImageDrawable(mDrawableMissed);
                    break;

                default:
                    break;
            }

            if (views.actionView != null) {
                views.actionView.setImageDrawable(mRecentCallDrawable);
            }

            // The photo column is read twice: as a string, which is passed on as imagePath, and as
            // a long, which is the id used to load a thumbnail.
            String imagePath = cursor.getString(PHOTO_COLUMN_INDEX);

            boolean bSim;
            // An account type string match marks the row as a SIM contact. That flag selects the
            // SIM default photo and is stored on the row for the action listener.
            if ("com.anddroid.contacts.sim".equals(accountType)){
                bSim = true;
            } else {
                bSim = false;
            }

            long photoId = cursor.getLong(PHOTO_COLUMN_INDEX);
            setPhoto((HtcRecentCallItem) view, bSim, views.photoView, photoId, imagePath);
            ((HtcRecentCallItem) view).setSim(bSim);
            // The badge gets a lookup URI only when the row has both a contact id and a lookup
            // key. Otherwise it is given null.
            if (personId > 0 && !TextUtils.isEmpty(lookup)) {
                views.photoView.assignContactUri(ContactsContract.Contacts.getLookupUri(personId, lookup));
            } else {
                views.photoView.assignContactUri(null);
            }
        }

        /**
         * Shows a contact thumbnail or a default drawable. The row's previous bitmap is detached
         * first and recycled only after the new image is in place, so the view never draws a
         * recycled bitmap.
         */
        private void setPhoto(HtcRecentCallItem item, boolean isSIM, ImageView photoView, long photoId, String imagePath) {
            Bitmap oldBitmap = item.mBitmap;

            if (oldBitmap != null) {
                item.mBitmap = null;
            }

            // Type 1 selects the SIM default picture and 0 selects the regular one. Only the
            // non-SIM path tries to load a real thumbnail.
            int photoType = 0;
            Bitmap bm = null;

            if (isSIM == true) {
                 photoType = 1;
            } else {
                // Only positive photo ids are loaded. Running out of memory or any other failure
                // is logged, and the row falls back to the default drawable.
                if (0 < photoId) {
                    try {
                        bm = PhotoUtils.loadThumbnail(photoId);
                    } catch(OutOfMemoryError e) {
                        Log.e(TAG, "loadContactPhoto: OutOfMemoryError", e);
                    } catch (Exception e) {
                        Log.e(TAG, "loadContactPhoto: exception: ", e);
                    }
                }
            }

            if (bm != null) {
                photoView.setImageBitmap(bm);
                item.mBitmap = bm;
            } else {
                mPhotoUtility.setPhotoDrawableByType(photoView, photoType);
            }

            if ((oldBitmap != null) && (oldBitmap.isRecycled() == false)) {
                oldBitmap.recycle();
            }
        }

        /**
         * Returns defaultName unchanged unless it is empty or equals "(unknown)" in the current
         * language. In that case, "-2" gives the private-number string. A number that
         * PhoneNumberUtils.compare treats as the voicemail number gives the voicemail string, so
         * formatting differences still match. "-3" gives the payphone string. Any other number,
         * including "-1", keeps defaultName.
         */
        private String getUnknownNumberName(String number, String defaultName) {
        	String _number = number;
            String name = defaultName;
            if (name.equals("") || name.equals("(" + getString(R.string.unknown) + ")")) {
                if (_number.equals("-2")) {
                    name = getString(R.string.private_num);
                } else if (PhoneNumberUtils.compare(_number, getVoiceMailNumber())) {
                    name = getString(R.string.voicemail);
                } else if (_number.equals("-3")) {
                    name = getString(R.string.payphone);
                }
            }
            return name;
        }

        /**
         * The list is always marked dirty. It is queried again right away only while the activity
         * is in the foreground and its cursor is still open; otherwise the next onResume queries.
         */
        @Override
        protected void onContentChanged() {
            mIsDirty = true;
            if (!mIsForegroundActivity) {
                return;
            }
            if ((mCursor != null) && (!mCursor.isClosed())) {
                if (mAdapter != null) {
                    // The cache is keyed by row id, so it is cleared before the new query replaces
                    // the rows.
                    mAdapter.clearCache();
                }
                startQuery();
                mIsDirty = false;
            }
        }
    }

    /**
     * Holds the row details passed from bindView to the worker thread. key is the cache key that
     * the result is stored under.
     */
    private static final class CallerInfoQuery {
        String number;
        int position;
        String name;
        int numberType;
        String numberLabel;
        long person;
        String key;
    }

    /**
     * Per-row view holder stored as the row's tag. It also keeps the call date used for later text
     * rewrites.
     */
    public static final class RecentCallsListItemViews {
        TextView line1View;
        TextView line2View;
        TextView dateView;
        TextView timeView;
        ImageView iconView;
        QuickContactBadge photoView;
        long date;
        ImageView actionView;
        CheckBox checkView;
        View videoIndicator;

        /**
         * Resets the images to defaults, detaches the action click listener and drops the
         * references. onDestroy calls it for every holder.
         */
        public void clean() {
            if (photoView != null) {
                photoView.setImageResource(com.htc.R.drawable.common_icon_default_avatar);
            }
            photoView = null;
            if (iconView != null) {
                iconView.setImageResource(com.htc.R.drawable.people_browse_callhistory_outgoing);
            }
            iconView = null;
            if (actionView != null) {
                actionView.setOnClickListener(null);
                actionView.setImageResource(R.drawable.people_browse_callhistory_calllog);
            }
            actionView = null;
        }
    }

    /**
     * Cached identity for a call row. recordNumber is non-zero only for a SIM match, and
     * onCreateContextMenu uses it to offer "view contact".
     */
    private static final class ContactInfo {
        public String name;
        public String number;
        public String label;
        public long personId;
        public int type;
        public long recordNumber;

        /**
         * Shared marker for "no contact found". Code compares against it by identity, so it must
         * never be replaced by an equal copy.
         */
        public static ContactInfo EMPTY = new ContactInfo();
    }

    // Query all the IP dial number which users saved
    public static final String[] IP_DIAL_COLUMNS_PROJECTION = {
            "_id", //0
            "number" //1
    };
    /**
     * Result of the China-only IP prefix query. The cursor stays null until the query returns, and
     * the activity manages it after that.
     */
    QueryIPDialHandler mQueryIPDialHandler;

    Cursor mIpDialCursor;

    /**
     * Registered on the raw_contacts URI in onCreate. A contact change only marks the list dirty,
     * and the next onResume queries again.
     */
    private ContentObserver mCallLogObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Log.d(TAG, "onChange of mCallLogObserver");
            notifyDirty();
        }
    };

    /**
     * Each receiver refreshes the visible rows for one system change. A clock change rewrites both
     * time and date, and the other three rewrite only the date text.
     */
    BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                updateTimeString();
                updateDateString();
            }
        }
    };

    BroadcastReceiver mIntentReceiverForDateFormatChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.TIMEFORMAT_CHANGED".equals(action)) {
                updateDateString();
            }
        }
    };

    BroadcastReceiver mIntentReceiverForDateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_DATE_CHANGED.equals(action)) {
                updateDateString();
            }
        }
    };

    BroadcastReceiver mIntentReceiverForLocaleChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                updateDateString();
            }
        }
    };

    /**
     * Query the IP dial number from People database and store the number in cursor for later use.
     */
    private void queryIpDialCursor() {
        // Starts an asynchronous query of the saved IP dial prefixes. QueryIPDialHandler stores
        // the resulting cursor in mIpDialCursor.
        mQueryIPDialHandler = new QueryIPDialHandler(this);
        mQueryIPDialHandler.startQuery(IP_DIAL_QUERY_TOKEN, null, Uri.parse("content://com.android.contacts/ip_dial"),
                                       IP_DIAL_COLUMNS_PROJECTION, null, null, null);
    }

    /**
     * Opens the dialer with the number prefilled and the "edit_mode" extra, instead of placing a
     * call. An empty or null number does nothing.
     */
    void editNumberBeforeCall(String number) {
    	 Log.e(TAG, "edit number before call");
        if (!TextUtils.isEmpty(number)) {
            Intent dialerEditor = new Intent(Intent.ACTION_DIAL,
                    Uri.fromParts("tel", number, null));
            dialerEditor.putExtra("edit_mode", true);
            startActivity(dialerEditor);
        }
    }

    /**
     * With one saved prefix it is prepended directly, so "12345" and "5550100" give
     * "123455550100". With several, a chooser lists the "number" column and the click reads the
     * prefix from the chosen row. If no IP dial cursor has arrived yet, nothing happens.
     */
    private void editNumberWithIpDialPrefix(final String number) {
        Log.e(TAG, "editNumberWithIpDialPrefix");
        if (mIpDialCursor != null) {
            if (mIpDialCursor.getCount() == 1) {
                mIpDialCursor.moveToFirst();
                String prefix = mIpDialCursor.getString(1);
                String ipDialNumber = prefix + number;
                editNumberBeforeCall(ipDialNumber);
            } else {
                // The clicked position is used as a cursor row, which relies on the chooser
                // listing the rows in cursor order.
                DialogInterface.OnClickListener OnClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mIpDialCursor.moveToPosition(which);
                        String prefix = mIpDialCursor.getString(1);
                        String ipDialNumber = prefix + number;
                        editNumberBeforeCall(ipDialNumber);
                    }
                };
                String title = getResources().getString(R.string.htc_select_ip_dial_dialog_title);
                new HtcAlertDialog.Builder(this)
                .setTitle(title)
                .setCursor(
                    mIpDialCursor,
                    OnClickListener,
                    "number")
                .setCancelable(true)
                .show();
            }
        }
    }

    /**
     * Returns zero until the IP dial cursor arrives, which keeps the IP dial context item hidden.
     */
    private int getIpDialItemCount(){
        return (mIpDialCursor != null) ? mIpDialCursor.getCount() : 0;
    }

    protected void isFromBlockCallDelete(boolean isOn) {
        mIsFromBlockCallDelete = isOn;
    }

    protected void isFromBlockCallView(boolean isOn) {
        misFromBlockCallView = isOn;
    }

    /**
     * Protected and overridable. bindView looks up each row id here, with false as the default.
     * This version returns a new empty array, so every checkbox starts unchecked.
     */
    protected SparseBooleanArray getCheckArray() {
        return new SparseBooleanArray();
    }
    /**
     * Restores the filter that onSaveInstanceState stored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        mCallLogType = state.getInt("call_log_type", CALL_LOG_ALL);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("call_log_type", mCallLogType);
    }

    /**
     * Registers with the tab parent, builds the adapter and query handlers, registers the four
     * broadcast receivers and the contacts observer, and in China starts the IP prefix query.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		
        // Only a ContactsTabActivity parent is registered as tab observer. onDestroy unregisters
        // it through mParent.
        Activity parent=getParent();
        if(parent instanceof ContactsTabActivity)
        {
            mParent=(ContactsTabActivity)getParent();
            mParent.registerTabObserver(this);
        }

        // Must be assigned before RecentCallsAdapter and QueryHandler are created, because both
        // constructors read mAppContext.
        mAppContext = getApplication();
			
        setupContentView();
        Title1 title = (Title1) findViewById(com.htc.R.id.title_1);
        if (title != null) {
            title.setTitle1(R.string.call_history);
        }
        TextView emptyText = (TextView)findViewById(R.id.emptyText);
        emptyText.setText(R.string.recentCalls_empty);
        initResourceDrawable();
        setDefaultKeyMode(DEFAULT_KEYS_DIALER);
        check24HourTimeFormat();
        mAdapter = new RecentCallsAdapter();
        // Long presses on the list call onCreateContextMenu.
        registerForContextMenu(getListView());
        setListAdapter(mAdapter);
        mQueryHandler = new QueryHandler(this);
        mWorkerHandler = new BackgroundWorkerHandler(getContentResolver());
        registerTimeFormatChangeReceiver();
        registerDateFormatChangeReceiver();
        registerDateChangeReceiver();
		
        registerLocaleChangeReceiver();
        // The observer watches raw contacts and their descendants, because call rows show contact
        // names and photos.
        Uri CONTACT_URI = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "raw_contacts");
        getContentResolver().registerContentObserver(CONTACT_URI, true, mCallLogObserver);

        if (ContactsUtils.isChina()) {
            queryIpDialCursor();
        }
    }

    /**
     * Overridable hook for the layout. The rest of onCreate expects it to provide title_1,
     * emptyText and the list.
     */
    protected void setupContentView() {
        setContentView(R.layout.common_browse_list);
    }
	
    /**
     * Clears the voice command flag, queries again if dirty, marks missed calls as seen and clears
     * the missed call notification, then refreshes the time and date text.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        mVoiceCommandActivated = false;
        mIsForegroundActivity = true;
        // Called before the dirty check because a changed voicemail number sets mIsDirty and the
        // labels need a requery.
        getVoiceMailNumber();

        if (mIsDirty) {
            if (mAdapter != null) {
                mAdapter.clearCache();
            }
            startQuery();
            mIsDirty=false;
        }
        // reset new call flag
        resetNewCallsFlag();
        super.onResume();
        try {
            // Cancels the missed-call notification through the telecom service binder. A
            // RemoteException is only logged.
            final com.android.internal.telecom.ITelecomService phone = com.android.internal.telecom.ITelecomService.Stub.asInterface(ServiceManager.getService(Context.TELECOM_SERVICE));
            if (phone != null) {
                phone.cancelMissedCallsNotification(getPackageName());
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to clear missed calls notification due to remote excetpion", e);
        }

        // Applies a clock change that arrived while the activity was in the background. The date
        // text is rewritten on every resume.
        if (mIsPenddingTimeChange) {
            updateTimeString();
        }
        updateDateString();
        mIsFromBlockCallDelete = false;
        misFromBlockCallView = false;
    }

    /**
     * Starts the adapter's delayed thread start and loads the emergency number list that bindView
     * and the context menu use.
     */
    @Override
    public void handleStuffAfterOnResume() {
        if (null != mAdapter) {
            mAdapter.onPreDraw();
        }
        mEmergencyNumbers = PhoneUtils.getEmergencyNumbers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsForegroundActivity = false;
        // Stops the lookup thread while the list is hidden. onPreDraw starts it again after the
        // next resume.
        mAdapter.stopRequestProcessing();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Closes the dialogs registered through manageDialog, so none are left attached to a
        // stopped activity.
        cleanManagedDialog();
    }
	
    /**
     * Tears down in the reverse order of onCreate: tab observer, list listeners, cursor, row
     * views, adapter, receivers and observer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mParent != null) {
            mParent.unregisterTabObserver(this);
        }

        getListView().setOnScrollListener(null);
        unregisterForContextMenu(getListView());
        Cursor cursor = mAdapter.getCursor();
        if ((cursor != null) && (!cursor.isClosed())) {
            // changeCursor(null) closes the old cursor and detaches the adapter from it.
            mAdapter.changeCursor(null);
        }
        if(mRecentCallsItemList != null) {
            for (int i=0; i<mRecentCallsItemList.size() ; i++) {
                RecentCallsListItemViews item = mRecentCallsItemList.get(i);
                item.clean();
            }
            mRecentCallsItemList.clear();
        }

        // Stops the worker thread and empties the cache and queue after the views are cleaned.
        mAdapter.finish();
        mParent = null;

        // Each receiver was registered in onCreate, and each one is unregistered exactly once
        // here.
        unregisterTimeFormatChangeReceiver();
        unregisterDateFormatChangeReceiver();
        unregisterDateChangeReceiver();
	
        unregisterLocaleChangeReceiver();
        getContentResolver().unregisterContentObserver(mCallLogObserver);
    }
	
    private void initResourceDrawable(){
        mRecentCallDrawable = getResources().getDrawable(R.drawable.people_browse_callhistory_calllog);
        mDrawableIncoming = getResources().getDrawable(com.htc.R.drawable.people_browse_callhistory_incoming);
        mDrawableOutgoing = getResources().getDrawable(com.htc.R.drawable.people_browse_callhistory_outgoing);
        mDrawableMissed = getResources().getDrawable(com.htc.R.drawable.people_browse_callhistory_misscall);
    }
	
    /**
     * Reads the current voicemail number. A null result keeps the previous value. A different
     * non-null value is stored and marks the list dirty. For example, a change from null to any
     * number triggers a requery on the next dirty check.
     */
    private String getVoiceMailNumber() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String vmNumber = tm.getVoiceMailNumber();
        if ((vmNumber != null) && (vmNumber.equals(mVoiceMailNumber) == false)) {
            mVoiceMailNumber = vmNumber;
            mIsDirty = true;
        }
        return mVoiceMailNumber;
    }

    /**
     * Reset new call flag in call log. If there is new call, set it to 0; else left as is.
     */
    private void resetNewCallsFlag() {
        // Flag all the missed calls as "old" (already seen by the user)
        StringBuilder where = new StringBuilder();
        where.append(Calls.TYPE);
        where.append("=");
        where.append(Calls.MISSED_TYPE);
        where.append(" AND ");
        where.append(Calls.NEW);
        where.append("=1");

        // The condition built above reads "type=3 AND new=1". The update runs asynchronously on
        // mQueryHandler, and this class does not handle its completion.
        ContentValues values = new ContentValues(1);
        values.put(Calls.NEW, "0");
        mQueryHandler.startUpdate(UPDATE_TOKEN, null, Calls.CONTENT_URI,
                values, where.toString(), null);
    }

    /**
     * Maps mCallLogType to a calls_photo provider path. An unknown value gives null, and
     * startQuery then issues no query.
     */
    protected Uri getQueryUri() {
        Uri queryUri = null;
        switch(mCallLogType) {
            case CALL_LOG_ALL:
				queryUri = Uri.parse("content://call_log/calls_photo");
                break;
            case CALL_LOG_INCOMING:
                queryUri = Uri.parse("content://call_log/calls_photo/incoming");
                break;
            case CALL_LOG_OUTGOING:
                queryUri = Uri.parse("content://call_log/calls_photo/outgoing");
                break;
            case CALL_LOG_MISSED:
                queryUri = Uri.parse("content://call_log/calls_photo/missed");
                break;
        }
        return queryUri;
    }

    /**
     * Sets the adapter to loading, cancels a list query that has not started yet and issues a new
     * one sorted by Calls.DEFAULT_SORT_ORDER. With a null URI, loading stays set and the empty
     * view stays hidden.
     */
    protected void startQuery() {
        if ( mAdapter != null ) {
            mAdapter.setLoading(true);
        }
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        Uri queryUri = getQueryUri();
        if (queryUri != null) {
            mQueryHandler.startQuery(QUERY_TOKEN, null, queryUri,
                CALL_LOG_PROJECTION, null, null, Calls.DEFAULT_SORT_ORDER);
        }
    }

    /**
     * The view chooser is added first and delete-all second. onPrepareOptionsMenu relies on those
     * positions.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_VIEW, 0, R.string.menu_view).setIcon(
                com.htc.R.drawable.icon_menu_view);
        menu.add(0, MENU_ITEM_DELETE_ALL, 0,
                R.string.recentCalls_deleteAll).setIcon(
                com.htc.R.drawable.icon_menu_delete);

        if (HtcContactsContract.BALCKLIST.enableBlacklist) {
            menu.add(0, MENU_ADD_AS_BLACKLIST, 0,
                    R.string.htc_title_black_list).setIcon(
                    R.drawable.icon_menu_blacklist);
        }
        return true;
    }

    /**
     * Items 0 and 1 are the view and delete-all entries added above. Delete-all is hidden while
     * the adapter has no rows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem deleteItem = menu.getItem(1);
        MenuItem viewItem = menu.getItem(0);
        if ((mAdapter != null) && (mAdapter.getCount() > 0)) {
            deleteItem.setVisible(true);
            viewItem.setVisible(true);
        } else {
            deleteItem.setVisible(false);
        }
        return true;
    }

    /**
     * Builds the long-press menu for one call row. The number is sorted into special values,
     * voicemail or a dialable tel URI, and the header shows the cached name, the cursor's name or
     * the number. Each action is then added only where it applies.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
        HtcAdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (HtcAdapterView.AdapterContextMenuInfo) menuInfoIn;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfoIn", e);
            return;
        }

        // The adapter returns its cursor already moved to the pressed position, so the column
        // reads below refer to that row.
        Cursor cursor = (Cursor) mAdapter.getItem(menuInfo.position);
        String number = cursor.getString(NUMBER_COLUMN_INDEX);
        int numberType = PhoneUtils.getType(number, mVoiceMailNumber, mEmergencyNumbers);
        Uri numberUri = null;
        boolean isVoicemail = false;
        // The unknown, private, payphone and voicemail cases leave numberUri null or mark
        // voicemail, and either one turns off dialing. Only other numbers get a tel URI.
        if (number.equals("-1")) {
            number = getString(R.string.unknown);
        } else if (number.equals("-2")) {
            number = getString(R.string.private_num);
        } else if (number.equals("-3")) {
            number = getString(R.string.payphone);
        } else if (number.equals(getVoiceMailNumber())){
            number = getString(R.string.voicemail);
            numberUri = Uri.parse("voicemail:x");
            isVoicemail = true;
        } else {
            numberUri = Uri.fromParts("tel", number, null);
        }
        // Uses the same row-id key as bindView.
        ContactInfo info = mAdapter.getContactInfo("" + cursor.getInt(ID_COLUMN_INDEX));
        boolean contactInfoPresent = (info != null && info != ContactInfo.EMPTY);
        long personId = cursor.getInt(CONTACT_ID_COLUMN_INDEX);
        boolean isContact = (personId > 0);

        String name = null;
        if (contactInfoPresent || isContact) {
            if (contactInfoPresent) {
                name = info.name;
            } else {
                if (cursor != null) {
                    name = cursor.getString(DISPLAY_NAME_COLUMN_INDEX);
                }
            }
        } else {
            name = number;
        }
		
        menu.setHeaderTitle(name);

        boolean isSpecialNumber = PhoneUtils.isSpecialType(numberType);
        boolean isN11Number = false;

        // Dialing-based items (edit before call, send message, blacklist) appear only for a plain
        // dialable number.
        boolean canDial = (numberUri != null && !isVoicemail && !isSpecialNumber && !isN11Number);

        menu.add(0, MENU_ITEM_VIEW_DETAIL_CALL_HISTORY, 0, R.string.view_detail_call_history);

        if (canDial) {
            Intent dialerEditor = DialUtils.createEditBeforeCallIntent(number);

            menu.add(0, 0, 0, R.string.htc_RecentCallPage_EditB4Call).setIntent(dialerEditor).setIcon(
                    android.R.drawable.ic_menu_edit);
        }

        boolean isSimContact = false;

        // Rows without a contact id can still offer "view contact" when the SIM lookup stored a
        // record number on the row.
        if (isContact) {
            menu.add(0, MENU_ITEM_VIEW_CONTACT, 0, R.string.viewContactDesription);
        } else {
            HtcRecentCallItem callItem;
            // targetView is either the HtcRecentCallItem itself or a wrapper that contains it
            // under R.id.recentCall.
            try {
                callItem = (HtcRecentCallItem) menuInfo.targetView;
            } catch (ClassCastException e) {
                callItem = (HtcRecentCallItem) menuInfo.targetView.findViewById(R.id.recentCall);
            }
            if (callItem.mRecordNumber > 0) {
                menu.add(0, MENU_ITEM_VIEW_CONTACT, 0, R.string.viewContactDesription);
                isSimContact = true;
            }
        }

        if (canDial) {
            menu.add(0, 0, 0, R.string.htc_RecentCallPage_SendMsg).setIntent(
                    new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", number, null))).setIcon(
                    android.R.drawable.ic_menu_send);
        }
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.htc_RecentCallPage_Delete).setIcon(
                android.R.drawable.ic_menu_delete);
        // "Add to contact" is offered only for a real number with no match in the contacts, the
        // cache or the SIM, and for which dialing is allowed.
        if (!contactInfoPresent && !isContact && !TextUtils.isEmpty(number) && !isVoicemail && !isSimContact
                && !isN11Number && !isSpecialNumber) {
            final Intent intent = ContactsUtility.getAddToContactIntent(number);
            menu.add(0, 0, 0, R.string.addContact_description).setIntent(intent).setIcon(
                    android.R.drawable.ic_menu_add);
        }
        if (HtcContactsContract.BALCKLIST.enableBlacklist && canDial && !misFromBlockCallView) {
            menu.add(0, MENU_ADD_AS_BLACKLIST, 7, R.string.htc_menu_add_blacklist);

        }
        // Needs both the China setting and at least one saved IP prefix.
        if (ContactsUtils.isChina() && getIpDialItemCount() > 0) {
            menu.add(0, MENU_ITEM_IP_DIAL, 9, R.string.htc_ip_dial);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE_ALL: {
                doConfirm();
                return true;
            }
            case MENU_ITEM_VIEW_CONTACT: {
                // Opens the people list in a new task.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Contacts.People.CONTENT_URI);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
            // A single-choice dialog that opens with the current filter checked. Picking an entry
            // stores the matching CALL_LOG_* value and queries again.
            case MENU_ITEM_VIEW: {
                Dialog d = (new HtcAlertDialog.Builder(this))
                        .setTitle(R.string.menu_view)
                        .setSingleChoiceItems(R.array.call_history_type, mCallLogType,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    switch (which) {
                                        case DIALOG_VIEW_ALL:
                                            mCallLogType = CALL_LOG_ALL;
                                            startQuery();
                                            break;
                                        case DIALOG_VIEW_INCOMING:
                                            mCallLogType = CALL_LOG_INCOMING;
                                            startQuery();
                                            break;
                                        case DIALOG_VIEW_OUTGOING:
                                            mCallLogType = CALL_LOG_OUTGOING;
                                            startQuery();
                                            break;
                                        case DIALOG_VIEW_MISSED:
                                            mCallLogType = CALL_LOG_MISSED;
                                            startQuery();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }).show();
                // Registered so that onStop closes the dialog.
                manageDialog(d);
                return true;
            }
            case MENU_ADD_AS_BLACKLIST: {
                Intent intent = new Intent();
                intent.setClassName("com.android.htccontacts", "com.android.htccontacts.blacklist.HtcEnterBlacklistPwActivity");
                startActivity(intent);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        HtcAdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (HtcAdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfoIn", e);
            return false;
        }
        Cursor cursor;
        switch (item.getItemId()) {
            // Deletes the one call row by id. The list is refreshed through the adapter's
            // content-change path.
            case MENU_ITEM_DELETE: {
                cursor = mAdapter.getCursor();
                if (null != cursor) {
                    cursor.moveToPosition(menuInfo.position);
                    long callLogId = cursor.getLong(ID_COLUMN_INDEX);
                    Uri uri = ContentUris.withAppendedId(Calls.CONTENT_URI, callLogId);

                    if(0 < getContentResolver().delete(uri, null, null)) {
                    }
                }
                return true;
            }
            case MENU_ITEM_VIEW_CONTACT: {
                cursor = mAdapter.getCursor();
                if (null != cursor) {
                    cursor.moveToPosition(menuInfo.position);
                    long person_id = cursor.getInt(CONTACT_ID_COLUMN_INDEX);
                    if (person_id > 0) {
                        Intent intent = ContactsUtils.getViewContactCardIntent(mAppContext.getContentResolver(), person_id);
                        startActivity(intent);
                    }
                }
                break;
            }
            // Opens the contact card or the unknown-number card on its call history tab, the same
            // way as the row's action icon.
            case MENU_ITEM_VIEW_DETAIL_CALL_HISTORY: {
                cursor = mAdapter.getCursor();
                if (cursor != null) {
                    cursor.moveToPosition(menuInfo.position);
                    long contactId = cursor.getLong(CONTACT_ID_COLUMN_INDEX);
                    String accountType = cursor.getString(ACCOUNT_TYPE_COLUMN_INDEX);
                    String number = cursor.getString(NUMBER_COLUMN_INDEX);
                    boolean isSim;
                    if ("com.anddroid.contacts.sim".equals(accountType)){
                        isSim = true;
                    } else {
                        isSim = false;
                    }
                    Intent intent = null;
                    if (contactId > 0) {
                        intent = HtcContactsContract.Contacts.getViewContactCardIntent(getContentResolver(), contactId, isSim);
                    } else {
                        intent = PhoneUtils.getViewUnknownCardIntent(number);
                    }
                    if (intent != null) {
                        intent.putExtra("DefaultTab", "PEOPLE_DETAIL_CALL_HISTORY");
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Blacklists the pressed row on a background thread. A contact is set to go to
            // voicemail, and a SIM contact is also inserted into the blocked-SIM table. A number
            // without a contact is stripped of separators and inserted into the blocked-number
            // table, where a constraint violation is swallowed.
            case MENU_ADD_AS_BLACKLIST: {
                cursor = mAdapter.getCursor();
                if (null != cursor) {
                    cursor.moveToPosition(menuInfo.position);
                    final long person_id = cursor.getLong(CONTACT_ID_COLUMN_INDEX);
                    final String accountType = cursor.getString(ACCOUNT_TYPE_COLUMN_INDEX);
                    cursor.getString(NUMBER_COLUMN_INDEX);
                    final boolean isSim;
                    if ("com.anddroid.contacts.sim".equals(accountType)){
                        isSim = true;
                    } else {
                        isSim = false;
                    }
                    if (person_id > 0) {
                        if (isSim) {
                            Thread addBlacklist = new Thread(){
                                @Override
                                public void run() {

                                    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person_id);
                                    ContentValues cv =  new ContentValues();
                                    cv.put(ContactsContract.Contacts.SEND_TO_VOICEMAIL, 1);
                                    getContentResolver().update(uri, cv, null, null);

                                    uri =  ContentUris.withAppendedId(HtcContactsContract.BLOCKED_SIM.CONTENT_URI, person_id);
                                    cv.clear();
                                    getContentResolver().insert(uri, cv);
                                }
                            };
                            addBlacklist.start();
                        } else {
                            Thread addBlacklist = new Thread(){
                                public void run() {

                                    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person_id);
                                    ContentValues cv =  new ContentValues();
                                    cv.put(ContactsContract.Contacts.SEND_TO_VOICEMAIL, 1);
                                    getContentResolver().update(uri, cv, null, null);                                     
                                };
                            };
                            addBlacklist.start();
                        }
                    } else {
                        final String black_number = filterPhoneNumber(cursor.getString(NUMBER_COLUMN_INDEX));
                        Thread addBlacklist = new Thread(){
                            public void run() {
                                final Uri BLACK_NUMBER_URI = HtcContactsContract.BLOCKED_NUMBER.CONTENT_URI;
                                ContentValues cv =  new ContentValues();
                                cv.put("number", black_number);

                                try {
                                    getContentResolver().insert(BLACK_NUMBER_URI, cv);
                                } catch (SQLiteConstraintException ex) {
                                }
                            };
                        };
                        addBlacklist.start();
                    }
                }
                // The confirmation dialog is shown right after the thread starts and does not wait
                // for the write to finish.
                HtcAlertDialog.Builder b = new HtcAlertDialog.Builder(this);
                b.setIcon(android.R.drawable.ic_dialog_alert);
                b.setTitle(R.string.htc_title_black_list);
                b.setMessage(getResources().getString(R.string.htc_toast_add_to_blacklist_success));
                b.setPositiveButton(R.string.ok, null);
                Dialog d = b.show();
                manageDialog(d);
                break;
            }
            // Hands the raw number to the IP prefix flow, which opens the dialer in edit mode.
            case MENU_ITEM_IP_DIAL: {
                cursor = mAdapter.getCursor();
                if (cursor != null) {
                    cursor.moveToPosition(menuInfo.position);
                    String number = cursor.getString(NUMBER_COLUMN_INDEX);
                    editNumberWithIpDialPrefix(number);
                }
                break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Removes spaces, parentheses, dashes, dots and slashes. For example, "(555) 010-0199" becomes
     * "5550100199". A null input returns null.
     */
    public static String filterPhoneNumber(String numberStr) {
        if (numberStr == null) {
            return null;
        }
        final int len = numberStr.length();
        StringBuilder ret = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = numberStr.charAt(i);
            if (PHONE_NUMBER_SEPARATORS.indexOf(c) == -1) {
                ret.append(c);
            }
        }
        return ret.toString();
    }

    /**
     * While the call key is held, a press lasting at least the long-press timeout starts the voice
     * command and sets the flag. A missing voice command activity clears the flag again. The call
     * key is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Call shortcut
            case KeyEvent.KEYCODE_CALL:
                final long diff = SystemClock.uptimeMillis() - event.getDownTime();
                if (diff >= ViewConfiguration.getLongPressTimeout()) {
                    final Intent intent = new Intent("android.intent.action.VOICE_COMMAND");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                        
                    try {
                        mVoiceCommandActivated = true;
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        mVoiceCommandActivated = false;
                    }
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releasing the call key dials the selected row unless a voice command was started. When no
     * row is selected the position is negative, and callEntry treats it as the first row.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Call shortcut
            case KeyEvent.KEYCODE_CALL:
                if (mVoiceCommandActivated == false) {
                    callEntry(getListView().getSelectedItemPosition());
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Looks for a fuller form of a number. The cache is checked first, then a PhoneLookup query,
     * whose failure keeps the call log number.
     */
    private String getBetterNumberFromContacts(String number) {
        String matchingNumber = null;
        // Look in the cache first. If it's not found then query the Phones db
        ContactInfo ci = mAdapter.mContactInfo.get(number);
        if (ci != null && ci != ContactInfo.EMPTY) {
            matchingNumber = ci.number;
        } else {
            try {
                Cursor phonesCursor = getContentResolver().query(
                        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number),
                        ECLAIR_PHONES_PROJECTION, null, null, null);
                if (phonesCursor != null) {
                    if (phonesCursor.moveToFirst()) {
                        matchingNumber = phonesCursor.getString(MATCHED_NUMBER_COLUMN_INDEX);
                    }
                    phonesCursor.close();
                }
            } catch (Exception e) {
                // Use the number from the call log
            }
        }
        // The matched number replaces the original only if it starts with "+" or is longer. For
        // example, "5550100" becomes "+15550100", while a shorter match is ignored.
        if (!TextUtils.isEmpty(matchingNumber) && (matchingNumber.startsWith("+")
                || (matchingNumber.length() > number.length()))) {
            number = matchingNumber;
        }
        return number;
    }

    /**
     * Places a call to the number at the given row through DialUtils. Contact id, name and a photo
     * flag go along as extras when the row has a contact. Special values and empty numbers are not
     * dialed.
     */
    private void callEntry(int position) {
        // A negative position, such as no selection, is clamped to 0, so the first row is dialed.
        if (position < 0) {
            position = 0;
        }

        Cursor cursor = mAdapter.getCursor();
        //Cursor.moveToPosition() returns false  if the position is beyond the end of the cursor.
        if (cursor != null && cursor.moveToPosition(position)) {
            String number = cursor.getString(NUMBER_COLUMN_INDEX);
            if (!TextUtils.isEmpty(number)
                    && !number.equals("-1") && !number.equals("-2") && !number.equals("-3")) {
                cursor.getInt(CALL_TYPE_COLUMN_INDEX);

                final Intent intent = new Intent(Intent.ACTION_CALL_PRIVILEGED,
                        Uri.fromParts("tel", number, null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                long personId = cursor.getLong(CONTACT_ID_COLUMN_INDEX);
                String sName = cursor.getString(DISPLAY_NAME_COLUMN_INDEX);
                String photoId = cursor.getString(PHOTO_COLUMN_INDEX);

                if (personId > 0) {
                    intent.putExtra("personId", String.valueOf(personId));
                    if (!TextUtils.isEmpty(sName)) {
                        intent.putExtra("name", sName);
                    }
                    if (!TextUtils.isEmpty(photoId)) {
                        intent.putExtra("hasPhoto", true);
                    }
                }

                DialUtils.callDirectly(intent);
            }
        }
    }

    /**
     * Tapping a row calls it directly.
     */
    @Override
    protected void onListItemClick(HtcListView l, View v, int position, long id) {
        callEntry(position);
    }

    /**
     * Pressing a tab while the call history tab was current marks this activity as background,
     * which defers requeries and text rewrites.
     */
    public void onTabControlPressed(int preTabId,String preTabTag)
    {
        if(preTabTag.equals(ContactsTabActivity.TAB_TAG_CALL_HISTORY)==true)
        {
            mIsForegroundActivity = false;
        }
    }

    public void onTabControlReleased(int preTabId,String preTabTag)
    {

    }

    /**
     * Marks this activity as foreground again only when the switch ends on the call history tab.
     */
    public void onTabSwitched(int preTabId,int lastTabId,String preTabTag,String lastTabTag)
    {
        if(preTabId==lastTabId&&lastTabTag.equals(ContactsTabActivity.TAB_TAG_CALL_HISTORY)==true)
        {
            mIsForegroundActivity=true;
        }
    }

    /**
     * Asks for confirmation before deleting. The dialog is managed so that onStop closes it.
     */
    private void doConfirm() {
        Dialog d = (new HtcAlertDialog.Builder(this))
                    .setTitle(R.string.htc_callhistory_delete_all)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(true)
                    .setMessage(R.string.htc_callhistory_delete_all_msg)
                    .setPositiveButton(R.string.yesButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doDeleteAll();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.noButton, null)
                    .show();
        manageDialog(d);
    }

    /**
     * Deletes only the rows of the current filter. For example, CALL_LOG_MISSED gives "type=3",
     * while CALL_LOG_ALL passes a null condition and deletes every row. The list is then queried
     * again.
     */
    private void doDeleteAll() {
        String where = null;
        if (mCallLogType != CALL_LOG_ALL) {
            StringBuilder sb = new StringBuilder(Calls.TYPE);
            if (mCallLogType == CALL_LOG_INCOMING) {
                sb.append("=");
                sb.append(Calls.INCOMING_TYPE);
            } else if (mCallLogType == CALL_LOG_OUTGOING) {
                sb.append("=");
                sb.append(Calls.OUTGOING_TYPE);
            } else if (mCallLogType == CALL_LOG_MISSED) {
                sb.append("=");
                sb.append(Calls.MISSED_TYPE);
            } else {
                sb.append(">");
                sb.append("0");
            }
            where = sb.toString();
        }

        getContentResolver().delete(Calls.CONTENT_URI, where, null);
        startQuery();
    }

    /**
     * Inner class bound to this activity. It keeps an IP dial result only when the token matches
     * and the activity is not finishing, and closes the cursor otherwise.
     */
    private final class QueryIPDialHandler extends AsyncQueryHandler {
        public QueryIPDialHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (!isFinishing()) {
                if (IP_DIAL_QUERY_TOKEN == token) {
                     if (null != cursor) {
                         // The activity manages the cursor's lifecycle from here on, so this code
                         // never closes it.
                         startManagingCursor(cursor);
                         mIpDialCursor = cursor;
                     }
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only marks the list stale. The query runs on the next onResume.
     */
    public void notifyDirty() {
        mIsDirty = true;
    }

    public void notifySocialNetworkDirty() {
    }
	
    /**
     * Reads the system 12/24-hour setting and lets getTimeFormat rebuild the formatter if the
     * setting changed.
     */
    private void check24HourTimeFormat() {
        mIs24HourFormat = DateFormat.is24HourFormat(this);
        getTimeFormat();
    }

    /**
     * Lazily builds the formatter and rebuilds it when the 24-hour setting has flipped since it
     * was built. For example, switching to 24-hour makes mIs24HourFormat true while
     * mIsCurrent24HourFormat is still false, which triggers a rebuild.
     */
    private SimpleDateFormat getTimeFormat() {
        if (mTimeFormat == null) {
            forceRefreshTimeFormat();
            mIsCurrent24HourFormat = mIs24HourFormat;
        } else {
            if (mIs24HourFormat != mIsCurrent24HourFormat) {
                forceRefreshTimeFormat();
                mIsCurrent24HourFormat = mIs24HourFormat;
            }
        }
        return mTimeFormat;
    }

    /**
     * "Hm" and "hma" are skeletons. getBestDateTimePattern turns them into the locale's own order
     * and separators, for example "HH:mm" or "h:mm a" in US English.
     */
    private void forceRefreshTimeFormat() {
        // the locale's time pattern for 24-hour or 12-hour display
        String res;
        if (mIs24HourFormat) {
            res = "Hm";
        } else {
            res = "hma";
        }
        mTimeFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), res));
    }

    /**
     * Listens for clock changes, and mIntentReceiver rewrites both time and date text.
     */
    private void registerTimeFormatChangeReceiver() {
        IntentFilter timeFormatChangeIntentFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        registerReceiver(mIntentReceiver, timeFormatChangeIntentFilter);
    }

    private void unregisterTimeFormatChangeReceiver() {
        unregisterReceiver(mIntentReceiver);
    }

    /**
     * Rewrites the time text of every kept row from its stored date, using a freshly checked
     * format. In the background, it only records a pending change for onResume.
     */
    private void updateTimeString() {
        if (mIsForegroundActivity) {
            check24HourTimeFormat();
            if (mRecentCallsItemList != null) {
                RecentCallsListItemViews entry;
                SimpleDateFormat timeFormat = getTimeFormat();
                String timeString = null;
                for (Iterator<RecentCallsListItemViews> it = mRecentCallsItemList.iterator(); it.hasNext(); ) {
                    entry = it.next();
                    timeString = timeFormat.format(entry.date);
                    if (!TextUtils.isEmpty(timeString)) {
                        entry.timeView.setText(timeString);
                    }
                }
            }
            mIsPenddingTimeChange = false;
        } else {
            mIsPenddingTimeChange = true;
        }
    }

    private void registerDateFormatChangeReceiver() {
        IntentFilter dateFormatChangeIntentFilter = new IntentFilter("android.intent.action.TIMEFORMAT_CHANGED");
        registerReceiver(mIntentReceiverForDateFormatChange, dateFormatChangeIntentFilter);
    }

    private void unregisterDateFormatChangeReceiver() {
        unregisterReceiver(mIntentReceiverForDateFormatChange);
    }

    private void registerDateChangeReceiver() {
        IntentFilter dateChangeIntentFilter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        registerReceiver(mIntentReceiverForDateChange, dateChangeIntentFilter);
    }

    private void unregisterDateChangeReceiver() {
        unregisterReceiver(mIntentReceiverForDateChange);
    }

    private void registerLocaleChangeReceiver() {
        IntentFilter localeChangeIntentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(mIntentReceiverForLocaleChange, localeChangeIntentFilter);
    }
	
    private void unregisterLocaleChangeReceiver() {
        unregisterReceiver(mIntentReceiverForLocaleChange);
    }
	
    /**
     * Rewrites each kept row's relative date text from its stored date. Empty results leave the
     * old text in place. In the background, only the pending flag is set.
     */
    private void updateDateString() {
        if (mIsForegroundActivity) {
            if (mRecentCallsItemList != null) {
                RecentCallsListItemViews entry;
                String dateString = null;
                for (Iterator<RecentCallsListItemViews> it = mRecentCallsItemList.iterator(); it.hasNext(); ) {
                    entry = it.next();
                    dateString = TimeUtils.getRelativeDateStringUsingSystemFormat(this, entry.date, false/*not show time*/);
                    if (!TextUtils.isEmpty(dateString)) {
                        entry.dateView.setText(dateString);
                    }
                }
            }
            mIsPenddingDateChange = false;
        } else {
            mIsPenddingDateChange = true;
        }
    }

    /**
     * Fills the separate date and time views of a row. An empty string clears the view, so a
     * recycled row shows no stale text.
     */
    private void setupTimeViews(RecentCallsListItemViews views, long date) {
        String dateString = TimeUtils.getRelativeDateStringUsingSystemFormat(this, date, false/*not show time*/);
        SimpleDateFormat timeFormat = getTimeFormat();
        String timeString = timeFormat.format(date);
        if(!TextUtils.isEmpty(dateString)) {
            views.dateView.setText(dateString);
        } else {
            views.dateView.setText(null);
        }
        if(!TextUtils.isEmpty(timeString)) {
            views.timeView.setText(timeString);
        } else {
            views.timeView.setText(null);
        }
    }

    /**
     * Packs date and time into the date view alone, joined by a space. When only one of them is
     * non-empty, that one is shown by itself, and the view is cleared when both are empty.
     */
    private void setupTimeViewsIfCityId(RecentCallsListItemViews views, long date) {
        String dateString = TimeUtils.getRelativeDateStringUsingSystemFormat(this, date, false/*not show time*/);
        SimpleDateFormat timeFormat = getTimeFormat();
        String timeString = timeFormat.format(date);
        boolean hasDateString = !TextUtils.isEmpty(dateString);
        boolean hasTimeString = !TextUtils.isEmpty(timeString);
        if(hasDateString) {
            if(hasTimeString) {
                StringBuilder sb = new StringBuilder(dateString.length() + timeString.length() + 1);
                sb.append(dateString)
                  .append(" ")
                  .append(timeString);
                views.dateView.setText(sb.toString());
            } else {
                views.dateView.setText(dateString);
            }
        } else {
            if(hasTimeString) {
                views.dateView.setText(timeString);
            } else {
                views.dateView.setText(null);
            }
        }
    }

    /**
     * Puts the city text from the cursor into the time view, shortened to the cached width with
     * the view's paint at the ", " separators. Null holders or cursors are ignored.
     */
    private void setupCityView(RecentCallsListItemViews views, Cursor cursor, String number) {
        if (views == null || cursor == null) {
            return;
        }
        TextView timeView = views.timeView;
        String cityIds = cursor.getString(CITY_ID_INDEX);
        if (!TextUtils.isEmpty(cityIds)) {
            cityIds = CityIdInfo.ellipsizeStringBeforeSeparator(timeView.getPaint(), cityIds, getCityIdWidth(), ", ");
        }
        timeView.setText(cityIds);
    }
	
    /**
     * Reads the dimension on first use and caches it in mCityIdWidth.
     */
    private int getCityIdWidth() {
        if (mCityIdWidth == 0) {
            mCityIdWidth = getResources().getDimensionPixelSize(R.dimen.list_cityid_width);
        }
        return mCityIdWidth;
    }
}
