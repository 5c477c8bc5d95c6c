/*
 * Shows one contact's call history as a list inside a contact-detail tab, where the user can
 * filter, call, message, delete and edit entries; the call log is read asynchronously. The parent
 * tab activity supplies the shared contact info object. Its change notifications and call-log
 * changes both arrive as the same handler message, which marks the list dirty. Once contact info
 * is complete, the handler builds the query URI, starts the query and clears new missed-call
 * flags. Each query result replaces the adapter cursor and mCursor together under mCursorLock, and
 * delete, delete-all and dialing read rows back through mCursor by list position. Row views are
 * cached so that time, date, format and locale broadcasts can rewrite the shown times in place,
 * and these refreshes wait while the activity is in the background.
 */
package com.android.htccontacts;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ServiceManager;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.widget.TabObserver;
import com.android.internal.telephony.ITelephony;
import com.htc.util.contacts.BuildUtils;
import com.htc.util.contacts.ContactsUtility;
import com.htc.util.contacts.PhoneUtils;
import com.htc.util.contacts.TimeUtils;
import com.htc.util.phone.DialUtils;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

import java.util.ArrayList;

/**
 * Runs only as a child of ContactDetailTabActivity, because onCreate casts getParent to it. It
 * receives tab events without acting on them, and it is its own delete listener for the
 * contact-delete dialog.
 */
public class ContactDetailCallHistoryActivity extends BaseListActivity implements TabObserver,
        ContactsUtils.DeleteListener {

    private static final String TAG = "ContactDetailCallHistoryActivity";

    private static final boolean DEBUG = false;
    private static final Uri CALLS_CONTENT_URI = Uri.parse("content://call_log/calls_photo");
    /**
     * Projection for the per-contact URI. Columns 6 and 7 supply the name and phone type that
     * bindView and onCreateContextMenu read, and the index constants below must keep matching
     * these positions.
     */
    private static final String[] CALLS_PHONES_PROJECTION = new String[] {
        Calls._ID,                                      // 0
        Calls.NUMBER,                                   // 1
        Calls.DATE,                                     // 2
        Calls.DURATION,                                 // 3
        Calls.TYPE,                                     // 4
        "raw_contact_id",                               // 5
        "display_name",                                 // 6
        "numbertype"                                    // 7
    };
    /**
     * Projection for number-matched queries on Calls.CONTENT_URI. It stops at column 5, so
     * PHONE_NAME_COLUMN_INDEX and PHONE_TYPE_COLUMN_INDEX are never read for contact types 2 and 4
     * in bindView or onCreateContextMenu.
     */
    private static final String[] CALLS_PROJECTION = new String[] {
        Calls._ID,                                      // 0
        Calls.NUMBER,                                   // 1
        Calls.DATE,                                     // 2
        Calls.DURATION,                                 // 3
        Calls.TYPE,                                     // 4
        "raw_contact_id"                                // 5
    };
    private static final int ID_COLUMN_INDEX = 0;
    private static final int NUMBER_COLUMN_INDEX = 1;
    private static final int DATE_COLUMN_INDEX = 2;
    private static final int CALL_TYPE_COLUMN_INDEX = 4;
    private static final int CALL_PERSON_COLUMN_INDEX = 5;
    private static final int PHONE_NAME_COLUMN_INDEX = 6;
    private static final int PHONE_TYPE_COLUMN_INDEX = 7;

    protected static final int QUERY_TOKEN = 0;
    protected static final int UPDATE_TOKEN = 1;

    /**
     * Filter values held in mCallLogType. startAsyncQuery maps them to Calls types, and the view
     * dialog sets them from the chosen row, whose DIALOG_VIEW positions have the same numbers.
     */
    private static final int CALL_LOG_ALL = 0;
    private static final int CALL_LOG_INCOMING = 1;
    private static final int CALL_LOG_OUTGOING = 2;
    private static final int CALL_LOG_MISSED = 3;

    private static final int DIALOG_VIEW_ALL = 0;
    private static final int DIALOG_VIEW_INCOMING = 1;
    private static final int DIALOG_VIEW_OUTGOING = 2;
    private static final int DIALOG_VIEW_MISSED = 3;

    /**
     * Guards mCursor and each cancel-then-start pair on mQueryHandler. A finishing query therefore
     * cannot swap the cursor while delete-all walks it or while another query is being issued.
     */
    private final Object mCursorLock = new Object();

    /**
     * Set when a call is started from a list tap or the call key. The next refresh then waits 240
     * ms before querying, and the flag is cleared when that wait is scheduled.
     */
    private boolean mNeedDelay = false;

    /**
     * One message code shared by the call-log observer and the contact info registration, so
     * mHandler tells the two apart by msg.obj rather than by what.
     */
    private static final int CONTACTS_CHANGED_MESSAGE = 1;
    private ContactDetailTabActivity mParent;
    private HtcContactInfoBase mContactInfoBase;
    private int mCallLogType;

    private Drawable mDrawableIncoming;
    private Drawable mDrawableOutgoing;
    private Drawable mDrawableMissed;

    private ThreadListQueryHandler mQueryHandler;
    private RecentCallsAdapter mAdapter;
    private int mContactType;
    private String mDurationText;

    /**
     * Stays true until a refresh has run. It starts true so that the first onResume with loaded
     * contact info issues the query.
     */
    private boolean mIsDirty = true;
    /**
     * Holds one entry for each row view the adapter inflates, kept until onDestroy. Time and date
     * broadcasts walk this list to rewrite visible rows without requerying.
     */
    private ArrayList<ListItemCache> mCacheList = new ArrayList<ListItemCache>(7);

    /**
     * Duration sits at position 3 in both projections.
     */
    private static final int CALL_DURATION_COLUM_INDEX = 3;
    private long mContactId;
    private boolean mIs24HourFormat;
    private boolean mIsForegroundActivity;
    private boolean mIsPenddingTimeChange;
    private boolean mIsPenddingDateChange;

    /**
     * Mirrors the adapter's current cursor. It is assigned only in onQueryComplete and closed in
     * onDestroy.
     */
    private Cursor mCursor;
    /**
     * First non-null phone number of the contact. It is the match argument for types 2 and 4 and
     * the input of the save-to-contacts intent, and it stays null until prepareQueryParameters
     * finds a number.
     */
    private String mNumber;
    private Uri mUri;

    private static final int MENU_ITEM_DELETE_ALL = 3;
    private static final int MENU_ITEM_IP_DIAL = 7;
    private static final int MENU_SAVE_TO_CONTACTS = 1;
    /**
     * MENU_ITEM_DELETE works out to 2, MENU_EDIT to 4, MENU_DELETE to 5 and MENU_VIEW to 6, so
     * none collides with MENU_SAVE_TO_CONTACTS (1), MENU_ITEM_DELETE_ALL (3) or MENU_ITEM_IP_DIAL
     * (7).
     */
    private static final int MENU_ITEM_DELETE = MENU_ITEM_DELETE_ALL - 1;
    private static final int MENU_EDIT = MENU_ITEM_DELETE_ALL + 1; // 4
    private static final int MENU_DELETE = MENU_EDIT + 1; // 5
    private static final int MENU_VIEW = MENU_DELETE + 1; // 6

    /**
     * Token that QueryIPDialHandler.onQueryComplete checks; a result arriving under any other
     * token is closed.
     */
    private static final int IP_DIAL_QUERY_TOKEN = 2010;

    public static final String[] IP_DIAL_COLUMNS_PROJECTION = new String[] {
        "_id", "number"
    };

    /**
     * ACTION_TIME_CHANGED refreshes both the clock text and the relative day text of every cached
     * row, since relative day strings depend on the current time.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                updateTimeString();
                updateDateString();
            }
        }
    };

    /**
     * Refreshes only the day text. The 24-hour flag is reread only in updateTimeString, so this
     * receiver does not change how clock times are formatted.
     */
    BroadcastReceiver mIntentReceiverForDateFormatChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.TIMEFORMAT_CHANGED".equals(action)) {
                updateDateString();
            }
        }
    };

    /**
     * A date rollover changes which day counts as today for relative day strings, so the day text
     * is redone.
     */
    BroadcastReceiver mIntentReceiverForDateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_DATE_CHANGED.equals(action)) {
                updateDateString();
            }
        }
    };

    /**
     * A locale change alters the wording of relative day strings, so the day text is redone.
     */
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
     * Fires for any change under CallLog.CONTENT_URI and posts a message with no obj. mHandler
     * then only sets mIsDirty, so the list is requeried at the next onResume rather than at once.
     */
    private ContentObserver mCallLogObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            mHandler.sendEmptyMessage(CONTACTS_CHANGED_MESSAGE);
        }
    };

    /**
     * On ENTITY_QUERY_COMPLETED or CONTACT_INFO_COMPLETED it refreshes the card title and link. On
     * CONTACT_INFO_COMPLETED it also rebuilds the query and clears new-missed flags, and on
     * SUGGESTION_COMPLETED it refreshes only the link. Nothing happens in the background.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONTACTS_CHANGED_MESSAGE:
                {
                    // Marked dirty first, so that a message received in the background is honoured
                    // by the next onResume.
                    mIsDirty = true;
                    if (mIsForegroundActivity) {
                        AsyncResult asyncResult = (AsyncResult) msg.obj;
                        // A message whose obj is not an AsyncResult with a String result, such as
                        // one from mCallLogObserver, leaves mIsDirty set and does nothing else.
                        if ((asyncResult != null) && (asyncResult.result instanceof String)) {
                            if ("ENTITY_QUERY_COMPLETED".equals(asyncResult.result)
                                    || "CONTACT_INFO_COMPLETED".equals(asyncResult.result)) {
                                ContactsUtils.updateContactCardTitle(ContactDetailCallHistoryActivity.this,
                                        mContactInfoBase, getString(R.string.call_history));
                                ContactsUtils.updateContactCardLink(ContactDetailCallHistoryActivity.this, mContactInfoBase);
                            }
                            if ("CONTACT_INFO_COMPLETED".equals(asyncResult.result)) {
                                // Parameters are rebuilt only once contact info is complete,
                                // because the URI needs the contact id and the number list.
                                prepareQueryParameters();
                                if (!mNeedDelay) {
                                    startAsyncQuery();
                                    resetNewCallsFlag();
                                } else {
                                    mNeedDelay = false;
                                    // A new Handler on the main thread runs the delayed query.
                                    // mNeedDelay is cleared before posting, so only one refresh is
                                    // delayed per call.
                                    android.os.Handler handler = new android.os.Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startAsyncQuery();
                                            resetNewCallsFlag();
                                        }
                                    }, 240);
                                }
                            }
                            if ("SUGGESTION_COMPLETED".equals(asyncResult.result)) {
                                ContactsUtils.updateContactCardLink(ContactDetailCallHistoryActivity.this,
                                        mContactInfoBase);
                            }
                            // Any String result clears the dirty flag, including ones that trigger
                            // no query.
                            mIsDirty = false;
                        }
                    }
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.common_contact_detail_list);

        // getParent must be a ContactDetailTabActivity, or the cast throws. The contact info
        // object is shared with the parent, and its registration is undone in onDestroy.
        mParent = (ContactDetailTabActivity) getParent();
        mContactInfoBase = mParent.mInfo;
        mContactInfoBase.registerForChangedNotification(mHandler, CONTACTS_CHANGED_MESSAGE, null);

        // notifyForDescendants is true, so changes to individual call rows are also reported.
        getContentResolver().registerContentObserver(CallLog.CONTENT_URI, true, mCallLogObserver);

        TextView emptyView = (TextView) findViewById(R.id.emptyText);
        emptyView.setText(R.string.recentCalls_empty);
        mContactType = mParent.getContactType();

        // The 24-hour flag is read here and afterwards only when ACTION_TIME_CHANGED reaches the
        // activity in the foreground.
        check24HourTimeFormat();

        mQueryHandler = new ThreadListQueryHandler(getContentResolver());
        // The adapter starts with no cursor; rows appear only after onQueryComplete hands one
        // over.
        mAdapter = new RecentCallsAdapter(mAppContext);
        registerForContextMenu(getListView());
        setListAdapter(mAdapter);

        Resources resource = getResources();
        mDrawableIncoming = resource.getDrawable(com.htc.R.drawable.people_browse_callhistory_incoming);
        mDrawableOutgoing = resource.getDrawable(com.htc.R.drawable.people_browse_callhistory_outgoing);
        mDrawableMissed = resource.getDrawable(com.htc.R.drawable.people_browse_callhistory_misscall);
        mDurationText = resource.getString(R.string.htc_callhistory_duration);

        // Each receiver registered here is unregistered in onDestroy. The pairs must stay matched,
        // or unregisterReceiver throws IllegalArgumentException.
        registerTimeFormatChangeReceiver();
        registerDateFormatChangeReceiver();
        registerDateChangeReceiver();
        registerLocaleChangeReceiver();

        // The IP-dial prefix list is fetched once per creation. Without it getIpDialItemCount
        // returns 0 and the context menu leaves out IP dial.
        if (BuildUtils.Customization.isIpDialEnable()) {
            queryIpDialCursor();
        }
    }

    @Override
    protected void onResume() {
        // Set before the refresh, so broadcasts and handler messages arriving from here on act
        // immediately.
        mIsForegroundActivity = true;
        if (mIsDirty) {
            // If contact info is not loaded yet, mIsDirty stays true and the
            // CONTACT_INFO_COMPLETED message runs the query instead.
            if (mParent.isContactInfoLoaded()) {
                resetNewCallsFlag();
                prepareQueryParameters();
                if (!mNeedDelay) {
                    startAsyncQuery();
                    resetNewCallsFlag();
                } else {
                    mNeedDelay = false;
                    android.os.Handler handler = new android.os.Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startAsyncQuery();
                            resetNewCallsFlag();
                        }
                    }, 240);
                }
                mIsDirty = false;
            }
            // Title and link are refreshed whenever the list was dirty, even when the query must
            // wait for contact info.
            ContactsUtils.updateContactCardTitle(this, mContactInfoBase, getString(R.string.call_history));
            ContactsUtils.updateContactCardLink(this, mContactInfoBase);
        }
        super.onResume();

        // Opening this screen clears the missed-call notification through the telecom service. Any
        // failure, including a missing service, is only logged.
        try {
            com.android.internal.telecom.ITelecomService iTelF = com.android.internal.telecom.ITelecomService.Stub.asInterface(ServiceManager
                    .getService(Context.TELECOM_SERVICE));
            iTelF.cancelMissedCallsNotification(getPackageName());
        } catch (Exception e) {
            Log.e(TAG,
                    "Failed to clear missed calls notification due to remote excetpion",
                    e);
        }
        // Replays a time change received in the background. The day text is always recomputed
        // because it depends on the current date, so mIsPenddingDateChange is not consulted.
        if (mIsPenddingTimeChange) {
            updateTimeString();
        }
        updateDateString();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so that later broadcasts only record a pending update and handler messages leave
        // the list dirty.
        mIsForegroundActivity = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling under the lock keeps a late result from being installed. onQueryComplete also
        // closes any result once isFinishing is true.
        synchronized (mCursorLock) {
            mQueryHandler.cancelOperation(QUERY_TOKEN);
        }
        // mCursor is also the adapter's cursor, so closing it here releases the list's data.
        if (mCursor != null) {
            mCursor.close();
        }
        mCacheList.clear();
        getContentResolver().unregisterContentObserver(mCallLogObserver);
        unregisterForContextMenu(getListView());
        unregisterTimeFormatChangeReceiver();
        unregisterDateFormatChangeReceiver();
        unregisterDateChangeReceiver();
        unregisterLocaleChangeReceiver();
        // The shared contact info is destroyed through beforeDelete, and then both references are
        // dropped.
        if (mContactInfoBase != null) {
            mContactInfoBase.unregisterForChangedNotification(mHandler);
            beforeDelete();
            mContactInfoBase = null;
            mParent = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. For request code 753, if either boolean extra is
        // true and the data URI is non-null, the contact info switches to that URI.
        if (resultCode == Activity.RESULT_OK) {
            if (753 == requestCode) {
                boolean bPureFlickr = data.getBooleanExtra("pure_flickr", false);
                boolean bShouldRollBack = data.getBooleanExtra("rollback_contact", false);
                if ((true == bPureFlickr) || (true == bShouldRollBack)) {
                    Uri uriFixed = data.getData();
                    if (uriFixed != null) {
                        mContactInfoBase.forceContactChange(uriFixed);
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sets mUri, and for contact types 2 and 4 also mNumber, from the contact info.
     * startAsyncQuery and resetNewCallsFlag read both.
     */
    private void prepareQueryParameters() {
        // Contact types 2 and 4 are matched against the call log by phone number
        if ((2 == mContactType) || (4 == mContactType)) {
            mUri = Calls.CONTENT_URI;
            // The number list is read through the parent's info object. mNumber takes the first
            // entry with non-null data and keeps its old value when no entry qualifies.
            ArrayList<HtcContactInfo.ContactInfoEntry> numbers = ((ContactDetailTabActivity) this.getParent()).mInfo.mNumberList;
            final int size = numbers.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    String number = numbers.get(i).mData;
                    if (number != null) {
                        mNumber = number;
                        break;
                    }
                }
            }
        }else {
            Uri.Builder builder = CALLS_CONTENT_URI.buildUpon();
            builder.appendPath(String.valueOf(mContactInfoBase.id));
            mUri = builder.build();
        }
    }

    /**
     * Builds the type filter clause. For types 2 and 4 it is appended to the number selection, so
     * MISSED_TYPE gives " AND type = 3"; for other types it is the whole selection, "type = 3".
     */
    private String callTypeSelectionString(int callType) {
        StringBuilder callTypeSelection = new StringBuilder();
        // For number-matched contact types the type filter is appended to the number selection
        if ((2 == mContactType) || (4 == mContactType)) {
            callTypeSelection.append(" AND ");
        }
        callTypeSelection.append(Calls.TYPE);
        callTypeSelection.append(" = ");
        callTypeSelection.append(callType);
        return callTypeSelection.toString();
    }

    /**
     * An empty callTypeString means no type filter. Only the all view rebuilds the parameters; the
     * filtered views reuse the mUri and mNumber from the last prepareQueryParameters call, so that
     * call must have run first.
     */
    private void startAsyncQuery() {
        String callTypeString = "";
        switch (mCallLogType) {
            case CALL_LOG_ALL:
                prepareQueryParameters();
                break;
            case CALL_LOG_INCOMING:
                callTypeString = callTypeSelectionString(Calls.INCOMING_TYPE);
                break;
            case CALL_LOG_OUTGOING:
                callTypeString = callTypeSelectionString(Calls.OUTGOING_TYPE);
                break;
            case CALL_LOG_MISSED:
                callTypeString = callTypeSelectionString(Calls.MISSED_TYPE);
                break;
            default:
                prepareQueryParameters();
                break;
        }
        // For types 2 and 4, rows are matched with the PHONE_NUMBERS_EQUAL SQL function. The
        // missed filter, for example, produces PHONE_NUMBERS_EQUAL(number,?) AND type = 3 with
        // mNumber as the argument. Without a number no query is issued, and the list keeps its
        // previous cursor.
        if ((2 == mContactType) || (4 == mContactType)) {
            if (mNumber != null) {
                StringBuilder selection = new StringBuilder();
                selection.append("PHONE_NUMBERS_EQUAL(");
                selection.append(Calls.NUMBER);
                selection.append(",?)");
                selection.append(callTypeString);
                synchronized (mCursorLock) {
                    // Any query still in flight is cancelled first, so an older result cannot
                    // overwrite the newer one.
                    mQueryHandler.cancelOperation(QUERY_TOKEN);
                    mQueryHandler.startQuery(QUERY_TOKEN, null, mUri, CALLS_PROJECTION, selection.toString(), new String[] {
                        mNumber
                    }, Calls.DEFAULT_SORT_ORDER);
                }
            }
        } else {
            synchronized (mCursorLock) {
                mQueryHandler.cancelOperation(QUERY_TOKEN);
                // Here callTypeString is either empty or a bare clause such as type = 2, so no
                // selection arguments are needed.
                mQueryHandler.startQuery(QUERY_TOKEN, null, mUri, CALLS_PHONES_PROJECTION, callTypeString, null, Calls.DEFAULT_SORT_ORDER);
            }
        }
    }

    /**
     * Marks this contact's missed calls as seen by setting new to 0 on rows with the missed type
     * and new = 1. The update runs asynchronously under UPDATE_TOKEN, and because the handler does
     * not override onUpdateComplete, its result is not used.
     */
    private void resetNewCallsFlag() {
        ContentValues values = new ContentValues(1);
        values.put(Calls.NEW, "0");
        StringBuilder where = new StringBuilder(Calls.TYPE);
        where.append("=");
        where.append(Calls.MISSED_TYPE);
        where.append(" AND ");
        where.append(Calls.NEW);
        where.append("=1");
        // Types 2 and 4 narrow the update with number = ? and mNumber, and no update is made while
        // mNumber is null.
        if ((2 == mContactType) || (4 == mContactType)) {
            if (mNumber != null) {
                where.append(" AND ");
                where.append(Calls.NUMBER);
                where.append("=?");
                mQueryHandler.startUpdate(UPDATE_TOKEN, null, Calls.CONTENT_URI, values, where.toString(), new String[] {
                    mNumber
                });
            }
        } else {
            // The raw contact id string is inserted verbatim inside IN (...), so it must already
            // form a valid SQL list. An empty or null string skips the update.
            String sRawIds = mContactInfoBase.getRawContactIdsString();
            if (!TextUtils.isEmpty(sRawIds)) {
                where.append(" AND ");
                where.append("raw_contact_id");
                where.append(" IN ");
                where.append('(');
                where.append(sRawIds);
                where.append(')');
                mQueryHandler.startUpdate(UPDATE_TOKEN, null, Calls.CONTENT_URI, values, where.toString(), null);
            }
        }
    }

    /**
     * Binds each call row from the column layout shared by both projections. ListItemCache tags
     * avoid repeated findViewById calls.
     */
    private class RecentCallsAdapter extends ResourceCursorAdapter {

        public RecentCallsAdapter(Context context) {
            super(context, R.layout.htc_rc_list_item, null);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            // A cache is built only for a view that has no tag yet, and each new cache is also
            // added to mCacheList for broadcast refreshes.
            if ((view != null) && (view.getTag() == null)) {
                ListItemCache cache = new ListItemCache();
                cache.photoView = (ImageView) view.findViewById(R.id.photo);
                cache.callTypeView = (ImageView) view.findViewById(R.id.call_type_icon);
                cache.numberView = (TextView) view.findViewById(R.id.number);
                cache.durationView = (TextView) view.findViewById(R.id.duration);
                cache.dateInDaysView = (TextView) view.findViewById(R.id.dateInDays);
                cache.dateInMinutesView = (TextView) view.findViewById(R.id.dateInMinutes);
                view.setTag(cache);
                mCacheList.add(cache);
            }
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            ListItemCache cache = (ListItemCache) view.getTag();
            ImageView photoView = cache.photoView;
            ImageView callTypeView = cache.callTypeView;
            TextView numberView = cache.numberView;
            TextView durationView = cache.durationView;
            TextView dateInDaysView = cache.dateInDaysView;
            TextView dateInMinutesView = cache.dateInMinutesView;
            String number = c.getString(NUMBER_COLUMN_INDEX);
            long date = c.getLong(DATE_COLUMN_INDEX);
            // The raw date is stored on the cache so that time and date refreshes can reformat it
            // later without the cursor.
            cache.date = date;

            long callsDuration = c.getLong(CALL_DURATION_COLUM_INDEX);
            int callType = c.getInt(CALL_TYPE_COLUMN_INDEX);
            // Rows from CALLS_PROJECTION have no numbertype column, so types 2 and 4 always get
            // the mobile icon.
            int phoneType = ((2 == mContactType) || (4 == mContactType)) ?
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE : c.getInt(PHONE_TYPE_COLUMN_INDEX);

            switch (callType) {
                case Calls.INCOMING_TYPE:
                    callTypeView.setImageDrawable(mDrawableIncoming);
                    break;
                case Calls.OUTGOING_TYPE:
                    callTypeView.setImageDrawable(mDrawableOutgoing);
                    break;
                case Calls.MISSED_TYPE:
                    callTypeView.setImageDrawable(mDrawableMissed);
                    break;
            }

            photoView.setBackgroundResource(com.htc.R.drawable.common_icon_default_bg);
            photoView.setScaleType(ImageView.ScaleType.CENTER);
            // Home and home fax share an icon, as do work and work fax, and other and custom.
            switch (phoneType) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    photoView.setImageResource(com.htc.R.drawable.common_icon_action_mobile);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                    photoView.setImageResource(com.htc.R.drawable.common_icon_action_home);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                    photoView.setImageResource(com.htc.R.drawable.common_icon_action_work);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                    photoView.setImageResource(com.htc.R.drawable.common_icon_action_pager);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                    photoView.setImageResource(com.htc.R.drawable.common_icon_action_assistant);
                    break;
            }
            CharSequence dateFormat = null;
            // The special number values -1, -2 and -3 are shown as the unknown, private and
            // payphone labels.
            if ("-1".equals(number)) {
                number = getString(R.string.unknown);
            } else if ("-2".equals(number)) {
                number = getString(R.string.private_num);
            } else if ("-3".equals(number)) {
                number = getString(R.string.payphone);
            }
            numberView.setText(number);
            dateInMinutesView.setText(TimeUtils.getFormatTime(mAppContext,
                    mIs24HourFormat, date));
            dateFormat = com.android.htccontacts.util.TimeUtils.getRelativeDateStringUsingSystemFormat(mAppContext, date, false);

            // An empty relative date leaves the day text as it was.
            if (!TextUtils.isEmpty(dateFormat)) {
                dateInDaysView.setText(dateFormat);
            }

            // formatElapsedTime turns seconds into clock form; a duration of 125 shows the label,
            // a colon and 02:05.
            durationView.setText(mDurationText + ": " + DateUtils.formatElapsedTime(callsDuration));
        }
    }

    /**
     * Receives call-history query results on the main thread, where it was created in onCreate.
     */
    private final class ThreadListQueryHandler extends AsyncQueryHandler {

        public ThreadListQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        /**
         * changeCursor closes the previous cursor. mCursor must follow the adapter's cursor,
         * because delete, delete-all and callEntry read rows through mCursor by list position.
         * A result that arrives while the activity is finishing is closed instead.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (isFinishing()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            synchronized (mCursorLock) {
                mAdapter.changeCursor(cursor);
                mCursor = cursor;
            }
        }
    }

    /**
     * Formats a timestamp as clock time with the current 12/24-hour setting.
     */
    private String getTimeString(long day) {
        return TimeUtils.getFormatTime(mAppContext, mIs24HourFormat, day);
    }

    /**
     * Items get fixed ids. Visibility is decided on every showing in onPrepareOptionsMenu, and the
     * view and edit items use order 0.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SAVE_TO_CONTACTS, MENU_SAVE_TO_CONTACTS, R.string.htc_menu_save_to_contacts)
            .setIcon(R.drawable.icon_menu_save_to_contacts);
        menu.add(0, MENU_ITEM_DELETE_ALL, MENU_ITEM_DELETE_ALL, R.string.htc_callhistory_delete_all)
            .setIcon(R.drawable.icon_menu_clear_log);
        menu.add(0, MENU_VIEW, 0, R.string.menu_view).setIcon(com.htc.R.drawable.icon_menu_view);

        menu.add(0, MENU_EDIT, 0, R.string.menu_popup_editContact)
                .setIcon(com.htc.R.drawable.icon_menu_edit);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Save to contacts shows only for an unknown-type contact that has at least one number
        // with data and whose number type is not special.
        MenuItem item = menu.findItem(MENU_SAVE_TO_CONTACTS);
        if (mContactInfoBase.isUnknownType()) {
            item.setVisible(false);
            if (mContactInfoBase != null && mContactInfoBase.mNumberList != null) {
                for (int i = 0; i < mContactInfoBase.mNumberList.size(); i++) {
                    HtcContactInfo.ContactInfoEntry contactinfo = mContactInfoBase.mNumberList.get(i);
                    if (contactinfo.mData != null && !PhoneUtils.isSpecialType(mContactInfoBase.getNumberType())) {
                        item.setVisible(true);
                        break;
                    }
                }
            }
        } else {
            item.setVisible(false);
        }
            // Delete all shows only while the adapter has rows, so it follows the active filter.
            MenuItem deleteAll = menu.findItem(MENU_ITEM_DELETE_ALL);
            if (mAdapter != null && mAdapter.getCount() > 0) {
                deleteAll.setVisible(true);
            } else {
                deleteAll.setVisible(false);
            }
            // Edit is hidden when isAllSocialNetworkAccountTyupe returns true, and shown when
            // there is no contact info.
            final boolean bIsVisible = (null == mContactInfoBase) ? true : !mContactInfoBase.isAllSocialNetworkAccountTyupe();
            menu.findItem(MENU_EDIT).setVisible(bIsVisible);
            return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
        // Only the adapter-view menu info carries a list position. Any other info type is logged,
        // and no menu is built.
        HtcAdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (HtcAdapterView.AdapterContextMenuInfo) menuInfoIn;
        } catch (ClassCastException e) {
            Log.e("ContactDetailCallHistoryActivity", "bad menuInfoIn", e);
            return;
        }
        // The row at the pressed position is read from the adapter's cursor, and its number also
        // serves as the header fallback.
        Cursor cursor = (Cursor) mAdapter.getItem(menuInfo.position);
        String number = cursor.getString(NUMBER_COLUMN_INDEX);
        String title = null;
        Uri uri = Uri.fromParts("tel", number, null);
        // The header uses the contact's full name for types 2 and 4 or an empty number, and
        // otherwise the row's display_name. In either case it falls back to the raw number when
        // the name is empty.
        if ((2 == mContactType) || (4 == mContactType) || TextUtils.isEmpty(number)) {
            title = mContactInfoBase.fullName;
        } else {
            title = cursor.getString(PHONE_NAME_COLUMN_INDEX);
        }
        if (TextUtils.isEmpty(title)) {
            title = number;
        }
        menu.setHeaderTitle(title);
        // The edit-before-call and send-message items carry intents and share id 0, so they reach
        // the default branch of onContextItemSelected. Both are omitted when the contact's number
        // type is special.
        if (!PhoneUtils.isSpecialType(mContactInfoBase.getNumberType())) {
            Intent editB4CallIntent = DialUtils.createEditBeforeCallIntent(number);
            menu.add(0,0,0,R.string.htc_RecentCallPage_EditB4Call).setIntent(editB4CallIntent).setIcon(android.R.drawable.ic_menu_edit);
            menu.add(0,0,0,R.string.htc_RecentCallPage_SendMsg).setIntent(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", number, null))).setIcon(android.R.drawable.ic_menu_send);
        }
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.htc_RecentCallPage_Delete).setIcon(android.R.drawable.ic_menu_delete);

        // IP dial appears only when the customization is on and the prefix cursor has rows.
        if (BuildUtils.Customization.isIpDialEnable() && getIpDialItemCount() > 0) {
            menu.add(0, MENU_ITEM_IP_DIAL, MENU_ITEM_IP_DIAL, R.string.htc_ip_dial);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_SAVE_TO_CONTACTS:
                // mNumber stays null until prepareQueryParameters has found one for types 2 or 4.
                Intent intent = ContactsUtility.getAddToContactIntent(mNumber);
                startActivity(intent);
                break;
            case MENU_ITEM_DELETE_ALL:
                confirmDialog(R.string.htc_callhistory_delete_all_msg,
                        mConfirmDeleteAllMessagesListener);
                break;
            case MENU_EDIT:
            {
                // A null intent skips the launch.
                intent = getEditIntent();
                if (null == intent) {
                    break;
                }
                startActivity(intent);
            }
            break;
            case MENU_DELETE:
            {
                HtcAlertDialog.Builder confirm = getDeleteConfirmDialog();
                if (confirm != null) {
                    confirm.show();
                }
            }
            break;
            // The view dialog preselects the current filter. Its item positions 0 to 3 are the
            // same numbers as CALL_LOG_ALL to CALL_LOG_MISSED, and each choice requeries at once.
            case MENU_VIEW:
                String title = getResources().getString(R.string.menu_view);
                new HtcAlertDialog.Builder(this).setTitle(title)
                        .setSingleChoiceItems(R.array.call_history_type,
                                mCallLogType,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        switch (which) {
                                            case DIALOG_VIEW_ALL:
                                                mCallLogType = CALL_LOG_ALL;
                                                startAsyncQuery();
                                                break;
                                            case DIALOG_VIEW_INCOMING:
                                                mCallLogType = CALL_LOG_INCOMING;
                                                startAsyncQuery();
                                                break;
                                            case DIALOG_VIEW_OUTGOING:
                                                mCallLogType = CALL_LOG_OUTGOING;
                                                startAsyncQuery();
                                                break;
                                            case DIALOG_VIEW_MISSED:
                                                mCallLogType = CALL_LOG_MISSED;
                                                startAsyncQuery();
                                                break;
                                        }
                                    }
                                }).show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private final DialogInterface.OnClickListener mConfirmDeleteAllMessagesListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The ids of every row in the current cursor, which covers only the active
                    // filter, are collected first. A worker thread then deletes them one by one
                    // and queries again. Errors are only logged.
                    final ArrayList<Long> Ids = new ArrayList<Long> ();
                    synchronized (mCursorLock) {
                        if (mCursor != null) {
                            // Rewinds to before the first row so the loop visits every row. Other
                            // readers that go by position move the cursor themselves.
                            mCursor.moveToPosition(-1);
                            long tmpId = 0;
                            while (mCursor.moveToNext()) {
                                tmpId = mCursor.getLong(ID_COLUMN_INDEX);
                                Ids.add(Long.valueOf(tmpId));
                            }
                        }
                    }
                    new Thread(new Runnable() {
                            @Override public void run() {
                                try {
                                    int nSize = Ids.size();
                                    for (int i = 0; i < nSize; i++) {
                                        long lId = Ids.get(i);
                                        // Each row is deleted by id on this worker thread. The
                                        // observer fires for these changes, but while in the
                                        // foreground only the explicit requery after the loop
                                        // refreshes the list.
                                        if (getContentResolver().delete(Calls.CONTENT_URI, "calls._id=" + lId, null) > 0) {
                                        }
                                    }
                                    startAsyncQuery();
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString(), e);
                                }
                            }
                        }).start();
                }
            };

    /**
     * IP-dial query handler, created only when the customization is on.
     */
    QueryIPDialHandler mQueryIPDialHandler;

    /**
     * Queries every ip_dial row under IP_DIAL_QUERY_TOKEN; column 1 of the result is the prefix
     * that editNumberWithIpDialPrefix reads.
     */
    private void queryIpDialCursor() {
        mQueryIPDialHandler = new QueryIPDialHandler(this);
        mQueryIPDialHandler.startQuery(IP_DIAL_QUERY_TOKEN, null,
                Uri.parse("content://com.android.contacts/ip_dial"), IP_DIAL_COLUMNS_PROJECTION, null,
                null, null);
    }

    /**
     * Prefix rows, or null until the query completes. Its row count decides whether the IP dial
     * context item is shown.
     */
    Cursor mIpDialCursor = null;

    private final class QueryIPDialHandler extends AsyncQueryHandler {
        public QueryIPDialHandler(Context context) {
            super(context.getContentResolver());
        }
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Log.e(TAG,"on query complete");
            // Results are closed if the activity is finishing or if the token is wrong; a null
            // cursor is ignored. A kept cursor is managed by the activity's lifecycle.
            if (isFinishing() || token != IP_DIAL_QUERY_TOKEN || cursor == null) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            startManagingCursor(cursor);
            mIpDialCursor = cursor;
        }
    }

    /**
     * Opens the dialer in edit mode with the number filled in, so the user confirms the call
     * there. A null or empty number does nothing.
     */
    void editNumberBeforeCall(String number) {
        Log.e(TAG,"edit number before call");
        if (!TextUtils.isEmpty(number)) {
            Intent dialerEditor = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
            dialerEditor.putExtra("edit_mode", true);
            startActivity(dialerEditor);
        }
    }

    /**
     * A single prefix row is applied directly. With several rows, a dialog lists the number column
     * and the chosen row's prefix is applied; prefix 12 and number 5550100 give 125550100 in the
     * dialer. Nothing happens while the prefix cursor is null.
     */
    private void editNumberWithIpDialPrefix(final String number) {
        Log.e(TAG,"editNumberWithIpDialPrefix");
        if (mIpDialCursor != null) {
            if (mIpDialCursor.getCount() == 1) {
                mIpDialCursor.moveToFirst();
                final String prefix = mIpDialCursor.getString(1);
                final String ipDialNumber = prefix + number;
                editNumberBeforeCall(ipDialNumber);
            } else {
                DialogInterface.OnClickListener OnClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            mIpDialCursor.moveToPosition(which);
                            final String prefix = mIpDialCursor.getString(1);
                            final String ipDialNumber = prefix + number;
                            editNumberBeforeCall(ipDialNumber);
                    }
                };
                Resources resources = getResources();
                String title = getResources().getString(R.string.htc_select_ip_dial_dialog_title);
                new HtcAlertDialog.Builder(this)
                        .setTitle(title)
                        .setCursor(mIpDialCursor, OnClickListener, "number")
                        .setCancelable(true).show();
            }
        }
    }

    /**
     * Returns zero until QueryIPDialHandler stores a cursor.
     */
    private int getIpDialItemCount() {
        return (mIpDialCursor != null) ? mIpDialCursor.getCount() : 0;
    }

    /**
     * Yes runs the listener and No only dismisses the dialog. The title is always the delete-all
     * string, whatever message is passed in.
     */
    private void confirmDialog(int message, DialogInterface.OnClickListener listener) {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
        builder.setTitle(R.string.htc_callhistory_delete_all);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.yesButton, listener);
        builder.setNegativeButton(R.string.noButton, null);
        builder.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        HtcAdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (HtcAdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("ContactDetailCallHistoryActivity", "bad menuInfoIn", e);
            return false;
        }
        long tmpId = 0;
        switch (item.getItemId()) {

            // Reads the row id through mCursor, which matches the adapter's cursor, and deletes
            // the row on the main thread. The list is requeried only when a row was actually
            // removed.
            case MENU_ITEM_DELETE:
                mCursor.moveToPosition(menuInfo.position);
                tmpId = mCursor.getLong(ID_COLUMN_INDEX);
                if (getContentResolver().delete(Calls.CONTENT_URI,
                        "calls._id=" + tmpId, null) > 0) {
                    startAsyncQuery();
                }
                return true;
            case MENU_ITEM_IP_DIAL:
                // IP dial reads the number through the adapter cursor. This branch breaks instead
                // of returning, so it still ends in the base-class call.
                Cursor cursor = mAdapter.getCursor();
                if (cursor != null && cursor.moveToPosition(menuInfo.position)) {
                    String number = cursor.getString(NUMBER_COLUMN_INDEX);
                    editNumberWithIpDialPrefix(number);
                }
                break;
            default:
                break;
        }
        // Unhandled items, including the intent-carrying ones with id 0, go to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * The call key dials the selected row, or the first row when none is selected, and marks the
     * next refresh to be delayed.
     */
    @Override
    public boolean onKeyUp(int keyCode,KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                mNeedDelay = true;
                int position = getListView().getSelectedItemPosition();
                callEntry(position);
                result = true;
                break;
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * The down event of the call key is consumed, so only onKeyUp acts on that key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * A negative position, as when nothing is selected, is treated as row 0. With no cursor or no
     * such row, the dialer opens with no number.
     */
    private void callEntry(int position) {
        int pos = (position < 0) ? 0 : position;
         if (mCursor != null && mCursor.moveToPosition(pos)) {
             String number = mCursor.getString(NUMBER_COLUMN_INDEX);
             Intent intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.fromParts("tel", number, null));

             // For types 2 and 4, the number is looked up among the contact's phones under the
             // People URI built from mContactId. A match turns the intent into a call on that
             // phone's URI; otherwise the tel intent is kept.
             if ((2 == mContactType) || (4 == mContactType) ) {
                 StringBuilder selection = new StringBuilder(Contacts.PhonesColumns.NUMBER);
                 selection.append("=?");
                 Uri uri = Uri.withAppendedPath(
                         ContentUris.withAppendedId(Contacts.People.CONTENT_URI, mContactId),
                         "phones");
                 Cursor c = getContentResolver().query(uri, new String[]{"_id"},
                            selection.toString(), new String[]{ number}, null);
                 if (c != null) {
                    if (c.moveToFirst()) {
                        long id = c.getLong(0);
                        intent = new Intent(Intent.ACTION_CALL_PRIVILEGED,
                                ContentUris.withAppendedId(uri, id));
                    }
                    c.close();
                }
            } else {
                  // Other types attach the contact id as an extra, plus the name and the photo
                  // flag when present.
                  if (mContactInfoBase != null) {
                    intent.putExtra("personId", String.valueOf(mContactInfoBase.id));
                    if (!TextUtils.isEmpty(mContactInfoBase.fullName)) {
                        intent.putExtra("name", mContactInfoBase.fullName);
                    }
                    if (mContactInfoBase.hasPhoto()) {
                        intent.putExtra("hasPhoto", true);
                    }
                }
            }
            // The call intent runs in a new task that is kept out of recents, and it is passed to
            // DialUtils.callDirectly rather than startActivity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            DialUtils.callDirectly(intent);
        } else {
             Intent intent = new Intent(Intent.ACTION_DIAL);
             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             startActivity(intent);
        }
    }

    /**
     * Tapping a row places a call for every contact type except 4.
     */
    @Override
    protected void onListItemClick(HtcListView l, View v, int position, long id) {
        if ((4 != mContactType)) {
            mNeedDelay = true;
            callEntry(position);
        }
    }

    /**
     * Tab events are accepted but ignored; refreshes come from onResume and mHandler.
     */
    @Override
    public void onTabControlPressed(int tabIndex, String tabTag) {
    }

    @Override
    public void onTabControlReleased(int tabIndex, String tabTag) {
    }

    @Override
    public void onTabSwitched(int fromTab, int toTab, String fromTabTag, String toTabTag) {
    }

    private void registerTimeFormatChangeReceiver() {

        IntentFilter timeFormatChangeIntentFilter = new IntentFilter(
                Intent.ACTION_TIME_CHANGED);

        registerReceiver(mIntentReceiver, timeFormatChangeIntentFilter);
    }

    private void unregisterTimeFormatChangeReceiver() {
        unregisterReceiver(mIntentReceiver);
    }

    /**
     * Reread only from onCreate and updateTimeString.
     */
    private void check24HourTimeFormat() {
        mIs24HourFormat = DateFormat.is24HourFormat(this.getApplicationContext());
    }

    /**
     * In the background this only records a pending change for onResume. In the foreground it
     * rereads the 24-hour setting and reformats the clock text of every cached row.
     */
    private void updateTimeString() {
        if (!mIsForegroundActivity) {
            mIsPenddingTimeChange = true;
        } else {
            check24HourTimeFormat();

            if (mCacheList != null) {
                for (ListItemCache entry : mCacheList) {
                    long date = entry.date;
                    String timeString = TimeUtils.getFormatTime(mAppContext, mIs24HourFormat, date);
                    if (!TextUtils.isEmpty(timeString)) {
                        entry.dateInMinutesView.setText(timeString);
                    }
                }
            }
            mIsPenddingTimeChange = false;
        }
    }

    private void registerDateFormatChangeReceiver() {
        IntentFilter dateFormatChangeIntentFilter = new IntentFilter(
                "android.intent.action.TIMEFORMAT_CHANGED");
        registerReceiver(mIntentReceiverForDateFormatChange,
                dateFormatChangeIntentFilter);
    }

    private void unregisterDateFormatChangeReceiver() {
        unregisterReceiver(mIntentReceiverForDateFormatChange);
    }

    private void registerDateChangeReceiver() {
        IntentFilter dateChangeIntentFilter = new IntentFilter(
                Intent.ACTION_DATE_CHANGED);
        registerReceiver(mIntentReceiverForDateChange, dateChangeIntentFilter);
    }

    private void unregisterDateChangeReceiver() {
        unregisterReceiver(mIntentReceiverForDateChange);
    }

    private void registerLocaleChangeReceiver() {
        IntentFilter localeChangeIntentFilter = new IntentFilter(
                Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(mIntentReceiverForLocaleChange,
                localeChangeIntentFilter);
    }

    private void unregisterLocaleChangeReceiver() {
        unregisterReceiver(mIntentReceiverForLocaleChange);
    }

    /**
     * Reformats the relative day text of every cached row from its stored date. In the background
     * it sets a flag instead, and onResume recomputes the day text regardless of that flag.
     */
    private void updateDateString() {
        if (!mIsForegroundActivity) {
            mIsPenddingDateChange = true;
        } else {
            if (mCacheList != null) {
                for (ListItemCache entry : mCacheList) {
                    long date = entry.date;
                    String dateString = com.android.htccontacts.util.TimeUtils.getRelativeDateStringUsingSystemFormat(this, date, false);
                    if (!TextUtils.isEmpty(dateString)) {
                        entry.dateInDaysView.setText(dateString);
                    }
                }
            }
            mIsPenddingDateChange = false;
        }
    }

    /**
     * Row view holder set as the view tag. date is the call time of the row most recently bound to
     * that view.
     */
    private static final class ListItemCache {
        ImageView photoView;
        ImageView callTypeView;
        TextView numberView;
        TextView durationView;
        TextView dateInDaysView;
        TextView dateInMinutesView;
        long date;
    }

    protected Intent getEditIntent() {
        Intent intent = null;
        long contactId = mContactInfoBase.id;
        Uri contactUri = Uri.parse(ContactsContract.AUTHORITY_URI + "/contacts/" + contactId);

        if (contactUri != null) {
            intent = new Intent(Intent.ACTION_EDIT, contactUri);
        }
        return intent;
    }

    /**
     * Builds the contact-delete confirmation from the contact's SIM flag and URI, with this
     * activity as both the context and the delete listener.
     */
    private HtcAlertDialog.Builder getDeleteConfirmDialog() {
        return ContactsUtils.getDeleteConfirmDialog(this, getContentResolver(), mContactInfoBase.isSimType(),
                mContactInfoBase.mContactUri, this, this);
    }

    /**
     * Nothing is done after a delete finishes.
     */
    @Override
    public void afterDelete(int deleteCount) {
    }

    /**
     * Called by the delete flow before removal and from onDestroy. It destroys the contact info
     * object, which is the same one the parent holds in mInfo.
     */
    @Override
    public void beforeDelete() {
        mContactInfoBase.destroy();
    }
}
