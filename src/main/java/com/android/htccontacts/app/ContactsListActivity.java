/*
 * Shows a list of contacts or contact data rows and, depending on the launching intent, browses
 * them, searches them, or returns a picked contact, phone number, postal address or home-screen
 * shortcut to the caller. checkMode turns the intent into a mode value in mMode during onCreate.
 * That mode then picks the URI (getUriToQuery), the projection (getProjectionForQuery), the
 * selection and the click behaviour. Queries run asynchronously through QueryHandler, whose
 * onQueryComplete passes each cursor to setContactsItemListAdapterCursor, which creates or
 * refreshes the ContactsItemListAdapter; typed filter text instead runs doFilter on the adapter's
 * filtering thread. The flags mIsDirty, mIsFirstResuming and mIsResumeRequery, together with
 * message-queue idle handlers, decide when to requery. An optional indicator processor is paused
 * while the list scrolls and restarted when it stops; isIndicatorEnabled returns false in this
 * class, so it only runs when a subclass enables it.
 */
package com.android.htccontacts.app;

import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.provider.HtcUnionContact;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.htccontacts.PeopleApp;
import com.android.htccontacts.R;
import com.android.htccontacts.indicator.IndicatorProcessor;
import com.android.htccontacts.indicator.IndicatorRequest;
import com.android.htccontacts.indicator.IndicatorResult;
import com.android.htccontacts.indicator.IndicatorResultListener;
import com.android.htccontacts.indicator.IndicatorStackProcessor;
import com.android.htccontacts.indicator.PersonIndicatorRequest;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.PhoneUtils;
import com.android.htccontacts.util.SparseLongArray;
import com.android.htccontacts.widget.HtcAlphabetIndexer;
import com.android.htccontacts.widget.PhotoPeopleCursorAdapter;
import com.htc.util.contacts.BuildUtils;
import com.htc.util.phone.DialUtils;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcListItemSeparableType;
import com.htc.widget.HtcListView;
import com.htc.widget.SearchBoxView;
import com.htc.widget.Title1;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Subclasses adjust this list through protected hooks such as getContentViewLayoutId,
 * getPreContentView, obtainAdapter, obtainTextWatcher, isIndicatorEnabled and
 * isFastScrollerEnabled, and every query and click path reads mMode.
 */
public class ContactsListActivity extends BaseListActivity {

    private static final String TAG = "ContactsListActivity";
    /**
     * Column that doFilter passes to ContactsUtils.getFilterWhereStirng when it builds the name
     * filter for typed text.
     */
    static final String NAME_COLUMN = "display_name";

    // query mode, used by getUriToQuery
    private static final int QUERY_MODE_NONE = -1;
    /**
     * These only matter when mMode is MODE_QUERY_PICK_TO_VIEW: the mail and tel values pick the
     * Email or Phone filter URI and the matching projection, and QUERY_MODE_NONE leaves the URI
     * null.
     */
    private static final int QUERY_MODE_MAILTO = 1;
    private static final int QUERY_MODE_TEL = 2;
    private static final int QUERY_MODE_MESSAGE = 3;

    //****************** MODE TYPE DEFINITIONS *******************//

    /** Mask for picker mode */
    protected static final int MODE_MASK_PICKER = 0x80000000;
    /** Mask for no data mode */
    protected static final int MODE_MASK_NO_DATA = 0x04000000;
    /** Mask for show photos */
    protected static final int MODE_MASK_SHOW_PHOTOS = 0x08000000;
    /** Mask for create new contact */
    protected static final int MODE_MASK_CREATE_NEW = 0x10000000;
    /** Mask for filter */
    protected static final int MODE_MASK_NO_FILTER = 0x20000000;
    /** Mask for showing the call button */
    protected static final int MODE_MASK_SHOW_CALL_BUTTON = 0x02000000;
    /** Mask for no quickqontact */
    protected static final int MODE_MASK_DISABLE_QUIKCCONTACT = 0x01000000;
    /** Mask for no presence icon */
    protected static final int MODE_MASK_NO_PRESENCE = 0x40000000;

    /**
     * Each mode ORs the high flag bits above with a small low selector value, so code tests
     * features with bit masks and tells modes apart with equality. For example this one is
     * 0x80000000 | 0x08000000 | 0x2b = 0x8800002b, which is negative as an int because the picker
     * bit is the sign bit; that is why mode checks use & and never < or >.
     */
    static final int MODE_LEGACY_PICK_PERSON = MODE_MASK_PICKER | MODE_MASK_SHOW_PHOTOS | 0x2b;
    static final int MODE_LEGACY_PICK_OR_CREATE_PERSON = MODE_MASK_PICKER | MODE_MASK_CREATE_NEW
            | MODE_MASK_SHOW_PHOTOS | 0x2c;
    /**
     * The NO_FILTER bit stops onCreate from enabling text filtering, and it makes
     * runQueryOnBackgroundThread return null, so these legacy pickers never reach doFilter.
     */
    protected static final int MODE_LEGACY_PICK_PHONE = MODE_MASK_PICKER | MODE_MASK_NO_PRESENCE
            | MODE_MASK_NO_FILTER | 0x33;
    protected static final int MODE_LEGACY_PICK_POSTAL = MODE_MASK_PICKER | MODE_MASK_NO_PRESENCE
            | MODE_MASK_NO_FILTER | 0x38;

    /**
     * Normal list of contacts.
     */
    protected static final int MODE_DEFAULT = MODE_MASK_SHOW_PHOTOS | 0x04;

    /**
     * Picker used to pick a phone number, also for call and message shortcuts.
     */
    protected static final int MODE_PICK_PHONE = MODE_MASK_PICKER | MODE_MASK_NO_PRESENCE | 0x32;

    /**
     * Picker used to pick a postal address.
     */
    protected static final int MODE_PICK_POSTAL = MODE_MASK_PICKER | MODE_MASK_NO_PRESENCE | 0x37;

    /**
     * Picker used to pick a contact.
     */
    protected static final int MODE_PICK_CONTACT = MODE_MASK_PICKER | MODE_MASK_SHOW_PHOTOS | 0x28;

    /**
     * Picker used to pick or create a contact. */
    protected static final int MODE_PICK_OR_CREATE_CONTACT =
        MODE_MASK_PICKER | MODE_MASK_SHOW_PHOTOS | MODE_MASK_CREATE_NEW | 0x2a;

    /**
     * Used to pick a contact to edit or to insert a new one.
     */
    protected static final int MODE_INSERT_OR_EDIT_CONTACT = MODE_MASK_PICKER | MODE_MASK_CREATE_NEW | 0x2d;

    /**
     * Contacts matching a search query.
     */
    protected static final int MODE_QUERY = 0x3c;

    /**
     * User queries for which email addresses or phone numbers or so on match.
     */
    protected static final int MODE_QUERY_PICK_TO_VIEW = MODE_MASK_PICKER | MODE_MASK_NO_FILTER | 0x41;

    /**
     * Picker used to pick contacts for joining
     */
    static final int MODE_JOIN_CONTACT = MODE_MASK_PICKER | MODE_MASK_NO_PRESENCE | MODE_MASK_SHOW_PHOTOS
            | MODE_MASK_NO_DATA | 0x46;

    static final int MODE_GROUP = MODE_MASK_SHOW_PHOTOS | 0x39;
    protected static final int MODE_FREQUENT = MODE_MASK_SHOW_PHOTOS | 0x1e;
    protected static final int MODE_STARRED = MODE_MASK_SHOW_PHOTOS | 0x14;

    /**
     * Has no flag bits at all. checkMode sets it for LIST_ALL_CONTACTS and for
     * LIST_CONTACTS_WITH_PHONES, and mDisplayOnlyPhones tells the two apart.
     */
    protected static final int MODE_CUSTOM = 0x08;

    /**
     * Starred and frequently contacted contacts.
     */
    protected static final int MODE_STREQUENT = MODE_MASK_SHOW_PHOTOS | MODE_MASK_SHOW_CALL_BUTTON | 0x23;

    /**
     * Mode used before the mode has been determined.
     */
    protected static final int MODE_UNKNOWN = 0;

    /**
     * The column order must match the SUMMARY_*_INDEX constants, ACCOUNT_TYPE_INDEX (6) and
     * STATUS_UPDATE_INDEX (7). getContactUri(int) reads positions 0 and 5 by number, so moving a
     * column breaks lookup URIs.
     */
    public static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
                                                                             "_id", // 0
                                                                             "display_name", // 1
                                                                             "starred", // 2
                                                                             "photo_id", // 3
                                                                             "has_phone_number", // 4
                                                                             "lookup", // 5
                                                                             "ext_account_Type", //6
                                                                             "status_update_id",                   //7 status update id to query status
    };
    /**
     * photo_id appears twice so that position 4 still exists and positions 5 and 6 keep the
     * summary layout, with lookup at 5 and the account type at 6.
     */
    public static final String[] CONTACTS_SUMMARY_PROJECTION_FROM_EMAIL = {
                                                                        "_id", // 0
                                                                        "display_name", // 1
                                                                        "starred", // 2
                                                                        "photo_id", //3
                                                                        "photo_id", // place holder for
                                                                                    // phone.has_phone_number
                                                                        "lookup", // 5
                                                                        "account_type" // 6
    };
    /**
     * This projection has no account type or status column, so updateIndex gets -1 for both and
     * bindView skips account-type handling for starred, frequent, strequent and query lists.
     */
    public static final String[] CONTACTS_PROJECTION = new String[] {
                                                                      "_id", // 0
                                                                      "display_name", // 1
                                                                      "starred", // 2
                                                                      "photo_id", // 3
                                                                      "has_phone_number", // 4
                                                                      "lookup", // 5
    };

    protected static final int SUMMARY_ID_COLUMN_INDEX = 0;
    protected static final int SUMMARY_NAME_COLUMN_INDEX = 1;
    protected static final int SUMMARY_STARRED_COLUMN_INDEX = 2;
    protected static final int SUMMARY_PHOTO_ID_COLUMN_INDEX = 3;
    protected static final int SUMMARY_HAS_PHONE_COLUMN_INDEX = 4;
    protected static final int SUMMARY_LOOKUP_KEY = 5;

    static final String[] LEGACY_PEOPLE_PROJECTION = new String[] { "_id", // 0
                                                                   "display_name", // 1
                                                                   "starred", // 2
                                                                   "times_contacted", // 3
                                                                   "mode"
    };

    /**
     * Positions in PHONES_PROJECTION. onListItemClick reads 5 and 6 to build a lookup URI for tel
     * searches.
     */
    static final int PHONE_ID_COLUMN_INDEX = 0;
    static final int PHONE_TYPE_COLUMN_INDEX = 1;
    static final int PHONE_LABEL_COLUMN_INDEX = 2;
    static final int PHONE_NUMBER_COLUMN_INDEX = 3;
    static final int PHONE_DISPLAY_NAME_COLUMN_INDEX = 4;
    static final int PHONE_CONTACT_ID_COLUMN_INDEX = 5;
    static final int PHONE_CONTACT_LOOKUP_COLUMN_INDEX = 6;
    static final int PHONE_CONTACT_TYPE_COLUMN_INDEX = 7;

    /**
     * The data1..data3 columns are placed so that index 1 is the type, 2 the label and 3 the
     * number, as the constants above say. updateIndex assumes the account type sits at position 7.
     */
    static final String[] PHONES_PROJECTION = new String[] {
                                                            "_id", // 0
                                                            "data2", // 1
                                                            "data3", // 2
                                                            "data1", // 3
                                                            "display_name", // 4
                                                            "contact_id", // 5
                                                            "lookup", // 6
                                                            "account_type", //7
    };

    /**
     * Has only positions 0 to 4, so the contact id, lookup and account type indexes above do not
     * apply to legacy phone rows.
     */
    static final String[] LEGACY_PHONES_PROJECTION = new String[] {
                                                                    "_id", // 0
                                                                    "type", // 1
                                                                    "label", // 2
                                                                    "number", // 3
                                                                    "display_name", // 4

    };

    static final int POSTAL_ID_COLUMN_INDEX = 0;
    static final int POSTAL_TYPE_COLUMN_INDEX = 1;
    static final int POSTAL_LABEL_COLUMN_INDEX = 2;
    static final int POSTAL_ADDRESS_COLUMN_INDEX = 3;
    static final int POSTAL_DISPLAY_NAME_COLUMN_INDEX = 4;

    /**
     * Same layout as PHONES_PROJECTION up to position 4, so the POSTAL_*_INDEX constants mirror
     * the phone ones.
     */
    static final String[] POSTALS_PROJECTION = new String[] {
                                                             "_id", // 0
                                                             "data2", // 1
                                                             "data3", // 2
                                                             "data1", // 3
                                                             "display_name", // 4
    };

    static final String[] LEGACY_POSTALS_PROJECTION = new String[] {
                                                                     "_id", // 0
                                                                     "type", // 1
                                                                     "label", // 2
                                                                     "data", // 3
                                                                     "display_name", // 4
    };

    static final String[] RAW_CONTACTS_PROJECTION = new String[] {
                                                                  "_id", // 0
                                                                  "contact_id", // 1
                                                                  "account_type", // 2
    };

    protected static final String[] RAW_RAWCONTACTS_PROJECTION = new String[] {
                                                                  "_id", //0
                                                                  "display_name", //1
                                                                  "contact_id", //2
                                                                  "account_name", //3
                                                                  "account_type", //4
                                                                  "deleted", //5
                                                                  "aggregation_mode", //6
                                                                  "photo_id", //7
    };

    /** Where clause for only displaying visible contacts */
    protected static final String CLAUSE_ONLY_VISIBLE = "in_visible_group=1";

    /** Where clause for only display contacts that have phone numbers */
    protected static final String CLAUSE_ONLY_PHONES = "has_phone_number=1";

    /** Key used to specify the picker mode */
    protected static final String KEY_PICKER_MODE = "picker_mode";

    /**
     * checkMode tests this action outside its main if-chain. The caller must also supply
     * EXTRA_AGGREGATE_ID, or the activity finishes with RESULT_CANCELED.
     */
    public static final String JOIN_AGGREGATE = "com.android.contacts.action.JOIN_AGGREGATE";

    public static final String EXTRA_AGGREGATE_ID = "com.android.contacts.action.AGGREGATE_ID";

    public static final String AUTHORITIES_FILTER_KEY = "authorities";

    /**
     * Match positions 6 and 7 of CONTACTS_SUMMARY_PROJECTION.
     */
    protected static final int ACCOUNT_TYPE_INDEX = 6;
    protected static final int STATUS_UPDATE_INDEX = 7;

    /**
     * Non-list modes use QUERY_TOKEN. The full-list modes load in two phases under
     * FAST_QUERY_TOKEN and FULL_QUERY_TOKEN. onQueryComplete ignores any other token.
     */
    protected static final int QUERY_TOKEN = 1000;

    /**
     * First query, limited to the first 100 contacts
     */
    protected static final int FAST_QUERY_TOKEN = 1001;

    /**
     * Full list query
     */
    protected static final int FULL_QUERY_TOKEN = 1002;

    /** Request codes for sub-activities */
    protected static final int SUBACTIVITY_NEW_CONTACT = 1;
    protected static final int SUBACTIVITY_VIEW_CONTACT = 2;
    protected static final int SUBACTIVITY_DISPLAY_GROUP = 3;

    // Maximum number of join suggestions to load
    static final int MAX_SUGGESTIONS = 4;

    /**
     * What mContactListHandler receives from startIndicator; pauseIndicator removes it from the
     * queue if it is still pending.
     */
    protected static final int START_INDICATOR_MSG = 2000;

    /**
     * Reset to MODE_UNKNOWN and then set by checkMode in onCreate; onCreate falls back to
     * MODE_DEFAULT when no action matched.
     */
    protected int mMode = MODE_DEFAULT;
    protected boolean mSyncEnabled;
    protected boolean mJustCreated;
    /**
     * Set by checkMode for the two custom list actions, and re-read from preferences on every
     * onResume in MODE_DEFAULT. When true, getContactSelection adds the phone-number clause and
     * setEmptyText shows the phone-specific message.
     */
    protected boolean mDisplayOnlyPhones;

    protected int mQueryMode = QUERY_MODE_NONE;
    protected String mQueryData;
    /**
     * Starts true so the first onResume queries. onContentChanged sets it, and onQueryComplete,
     * onContentChanged's own requery and mStartQueryIdleHandler clear it.
     */
    protected boolean mIsDirty = true;
    /**
     * True when checkMode has already started another activity or finished; onCreate then returns
     * before building any views.
     */
    protected boolean mFinish = false;

    protected QueryHandler mQueryHandler;
    protected String mQuery;
    protected long mQueryAggregateId;

    /**
     * The first full-list query either uses the application's preloaded cursor or a 100-row fast
     * query; every later one goes straight to the full query.
     */
    private boolean mIsFirstQuery = true;
    protected boolean mHasFirstQueryCompleted = false;

    /**
     * Set by onResume when it requeries. Whichever of onQueryAndAdapterFinish or onFilterComplete
     * runs next clears it and schedules the indicator after 200 ms.
     */
    protected boolean mIsResumeRequery = false;

    /**
     * True until the first onResume has completed
     */
    protected boolean mIsFirstResuming = true;
    protected ContactsItemListAdapter mAdapter;

    protected EditText mInputEditor;
    protected TextWatcher mEditTextWatcher;

    protected SearchBoxView mSearchBox;
    /**
     * Created once and reused. onResume removes it before adding it again, so only one pending
     * instance sits in the queue.
     */
    private MessageQueue.IdleHandler mFirstResumeIdleHandler;

    /**
     * Holds every PersonIndicatorRequest created by bindView and by the restart idle handler, so
     * onDestroy can close them all.
     */
    ArrayList<PersonIndicatorRequest> mIndicatorReqList = new ArrayList<PersonIndicatorRequest>();
    private IndicatorProcessor mIndicator;

    /**
     * Weak references to each row cache made by newView, so onContentChanged can reset indicator
     * counts without keeping recycled views alive; a reference whose cache has been collected
     * returns null and is skipped.
     */
    private ArrayList<WeakReference<ContactListItemCache>> mRefCacheList = new ArrayList<WeakReference<ContactListItemCache>>();

    /**
     * Matches contacts/<number> paths under the contacts authority. checkMode uses it to tell a
     * single-contact suggestion URI apart from other data URIs; it is filled in the static block
     * at the end of the class.
     */
    private static final UriMatcher sContactsIdMatcher;
    private static final int CONTACTS_ID = 1001;

    /**
     * Non-null only for ACTION_CREATE_SHORTCUT launches (CALL, SENDTO or VIEW). While it is set,
     * returnPickerResult builds a shortcut result instead of a plain data URI.
     */
    protected String mShortcutAction;

    /**
     * Bound to the looper of the thread that constructs the activity. Messages that arrive after
     * finishing starts are dropped, so a delayed indicator start cannot run on a closing screen.
     */
    protected Handler mContactListHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (isFinishing()) {
                return;
            }
            switch (message.what) {

                case START_INDICATOR_MSG:
                    // Needs both an existing processor and isIndicatorEnabled, which this class
                    // hard-wires to false, so in the base class the message has no effect.
                    if (mIndicator != null && isIndicatorEnabled()) {
                        mIndicator.startProcess();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private static final boolean bIsEnableYomiganaPorting = false;

    /**
     * onCreate inflates this layout only when getPreContentView returns null.
     */
    protected int getContentViewLayoutId() {
        return R.layout.common_base_browse_list;
    }

    protected View getPreContentView() {
        return null;
    }

    /**
     * Returns true when it has already launched another activity or finished this one; onCreate
     * then stops at once. An unrecognised action, or a PICK or GET_CONTENT type not listed here,
     * leaves mMode at MODE_UNKNOWN.
     */
    protected boolean checkMode() {

        final Intent intent = getIntent();
        String action = intent.getAction();
        if ("com.android.contacts.action.LIST_DEFAULT".equals(action)) {
            mMode = MODE_DEFAULT;
        } else if ("com.android.contacts.action.LIST_ALL_CONTACTS".equals(action)) {
            mMode = MODE_CUSTOM;
            mDisplayOnlyPhones = false;
        } else if ("com.android.contacts.action.LIST_STARRED".equals(action)) {
            mMode = MODE_STARRED;
        } else if ("com.android.contacts.action.LIST_FREQUENT".equals(action)) {
            mMode = MODE_FREQUENT;
        } else if ("com.android.contacts.action.LIST_STREQUENT".equals(action)) {
            mMode = MODE_STREQUENT;
        } else if ("com.android.contacts.action.LIST_CONTACTS_WITH_PHONES".equals(action)) {
            mMode = MODE_CUSTOM;
            mDisplayOnlyPhones = true;
        } else if (Intent.ACTION_PICK.equals(action)) {
            String intentType = intent.resolveType(this);
            // resolveType gives the intent's explicit MIME type, or else the type the content
            // resolver reports for its data URI.
            if ("vnd.android.cursor.dir/contact".equals(intentType))
                mMode = MODE_PICK_CONTACT;
            else if ("vnd.android.cursor.dir/person".equals(intentType))
                mMode = MODE_LEGACY_PICK_PERSON;
            else if ("vnd.android.cursor.dir/phone_v2".equals(intentType))
                mMode = MODE_PICK_PHONE;
            else if ("vnd.android.cursor.dir/phone".equals(intentType))
                mMode = MODE_LEGACY_PICK_PHONE;
            else if ("vnd.android.cursor.dir/postal-address_v2".equals(intentType))
                mMode = MODE_PICK_POSTAL;
            else if ("vnd.android.cursor.dir/postal-address".equals(intentType))
                mMode = MODE_LEGACY_PICK_POSTAL;
        } else if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            // Picks the shortcut kind from the launching component's class name. Either alias name
            // picks a phone row and becomes a call or message shortcut; any other component picks
            // a contact and becomes a view shortcut.
            if (intent.getComponent().getClassName().equals("alias.DialShortcut")) {
                mMode = MODE_PICK_PHONE;
                mShortcutAction = Intent.ACTION_CALL;
            } else if (intent.getComponent().getClassName().equals("alias.MessageShortcut")) {
                mMode = MODE_PICK_PHONE;
                mShortcutAction = Intent.ACTION_SENDTO;
            } else {
                mMode = MODE_PICK_OR_CREATE_CONTACT;
                mShortcutAction = Intent.ACTION_VIEW;
            }
        } else if (Intent.ACTION_GET_CONTENT.equals(action)) {
            String intentType = intent.resolveType(this);
            if ("vnd.android.cursor.item/contact".equals(intentType))
                mMode = MODE_PICK_OR_CREATE_CONTACT;
            else if ("vnd.android.cursor.item/phone_v2".equals(intentType))
                mMode = MODE_PICK_PHONE;
            else if ("vnd.android.cursor.item/phone".equals(intentType))
                mMode = MODE_LEGACY_PICK_PHONE;
            else if ("vnd.android.cursor.item/postal-address_v2".equals(intentType))
                mMode = MODE_PICK_POSTAL;
            else if ("vnd.android.cursor.item/postal-address".equals(intentType))
                mMode = MODE_LEGACY_PICK_POSTAL;
            else if ("vnd.android.cursor.item/person".equals(intentType))
                mMode = MODE_LEGACY_PICK_OR_CREATE_PERSON;
        } else if (Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            mMode = MODE_INSERT_OR_EDIT_CONTACT;
        } else if (Intent.ACTION_SEARCH.equals(action)) {
            String actionMsg = intent.getStringExtra("action_msg");
            // A search sent with action_msg "call" dials the query text as a tel URI and finishes
            // without ever showing the list; an empty query just finishes.
            if ("call".equals(actionMsg)) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                if (!TextUtils.isEmpty(query)) {
                    Intent newCallIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts(
                            "tel", query, null));
                    startActivity(newCallIntent);
                }
                finish();
                return true;
            }
            // An email extra takes priority over a phone extra. Without either, the search becomes
            // a plain name query in MODE_QUERY.
            if (intent.hasExtra("email")) {
                mMode = MODE_QUERY_PICK_TO_VIEW;
                mQueryMode = QUERY_MODE_MAILTO;
                mQueryData = intent.getStringExtra("email");
            } else if (intent.hasExtra("phone")) {
                mMode = MODE_QUERY_PICK_TO_VIEW;
                mQueryMode = QUERY_MODE_TEL;
                mQueryData = intent.getStringExtra("phone");
            } else {
                mMode = MODE_QUERY;
                mQueryData = getIntent().getStringExtra(SearchManager.QUERY);
            }
        } else if ("android.provider.Contacts.SEARCH_SUGGESTION_CLICKED".equals(action)) {
            Uri dataUri = intent.getData();
            Uri telUri = null;
            // For example a data URI ending in contacts/42 matches, and 42 becomes contactId; any
            // other URI skips the phone lookup and is simply viewed.
            if (sContactsIdMatcher.match(dataUri) == CONTACTS_ID) {
                // This is a specific contact. Get its phone numbers
            	long contactId = Long.valueOf(dataUri.getLastPathSegment());
                Cursor phonesCursor = PhoneUtils.queryPhoneNumbers(
                        contactId, getContentResolver());
                // If there is exactly one phone number for this contact,
                // it can be called directly.
                if (phonesCursor != null) {
                    // Only a contact with exactly one number gets a tel URI. With zero or several
                    // numbers telUri stays null and the contact itself is opened below.
                    if (phonesCursor.getCount() == 1 && phonesCursor.moveToFirst()) {
                        final int column = phonesCursor
                                .getColumnIndex("data1");
                        String number = phonesCursor.getString(column);
                        telUri = Uri.parse("tel:" + number);
                    }
                    phonesCursor.close();
                }
            }
            Intent newIntent = null;
            // Dialing needs both the call hint and a single number; otherwise the contact is
            // viewed.
            if ("call".equals(intent.getStringExtra("action_msg"))
                    && telUri != null) {
                newIntent = new Intent(Intent.ACTION_DIAL, telUri);
            } else {
                newIntent = new Intent(Intent.ACTION_VIEW, dataUri);
            }
            startActivity(newIntent);
            finish();
            return true;
        } else if ("android.provider.Contacts.SEARCH_SUGGESTION_DIAL_NUMBER_CLICKED".equals(action)) {
            Intent newIntent = new Intent(Intent.ACTION_DIAL, intent.getData());
            startActivity(newIntent);
            finish();
            return true;
        } else if ("android.provider.Contacts.SEARCH_SUGGESTION_CREATE_CONTACT_CLICKED".equals(action)) {
            // The scheme-specific part drops the scheme, so a tel:5551234 URI passes 5551234 to
            // the insert screen.
            String number = intent.getData().getSchemeSpecificPart();
            Intent newIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            newIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            startActivity(newIntent);
            finish();
            return true;
        }

        // This runs after the if-chain, which never matches this action, so a join request reaches
        // it with mMode still MODE_UNKNOWN.
        if (JOIN_AGGREGATE.equals(action)) {
            mMode = MODE_JOIN_CONTACT;
            mQueryAggregateId = intent.getLongExtra(EXTRA_AGGREGATE_ID, -1);
            // -1 is the getLongExtra default, so a missing extra cancels the request instead of
            // joining against id -1.
            if (mQueryAggregateId == -1) {
                Log.e(TAG, "Intent " + action + " is missing required extra: "
                        + EXTRA_AGGREGATE_ID);
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        final Intent intent = getIntent();
        String action = intent.getAction();
        mMode = MODE_UNKNOWN;
        boolean finishCallback = checkMode();
        if (finishCallback) {
            mFinish = true;
            return;
        }
        View view = getPreContentView();
        if (view == null) {
            int layoutId = getContentViewLayoutId();
            setContentView(layoutId);
        } else {
            setContentView(view);
        }
        Title1 title1 = (Title1) findViewById(com.htc.R.id.title_1);
        if (title1 != null)
            title1.setTitle1(R.string.browse_title_all);
        mSearchBox = (SearchBoxView) findViewById(com.htc.R.id.title_15_searchboxview_1x1);
        if (mSearchBox != null) {
            mInputEditor = mSearchBox.getTextField();
            if (mInputEditor != null) {
                mInputEditor.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }
        // Holds the activity only weakly, so a query still running after destruction does not keep
        // it in memory.
        mQueryHandler = new QueryHandler(this);
        initFilterBox();
        Log.i(TAG, "Called with action: " + action);
        if (mMode == MODE_UNKNOWN)
            mMode = MODE_DEFAULT;
        HtcListView listview = getListView();
        // Text filtering is on unless the mode has the NO_FILTER bit; filter text then reaches
        // ContactsItemListAdapter.runQueryOnBackgroundThread.
        if ((mMode & MODE_MASK_NO_FILTER) != MODE_MASK_NO_FILTER) {
            listview.setTextFilterEnabled(true);
        }
        // Setup UI for the "new contact" button if necessary
        if ((mMode & MODE_MASK_CREATE_NEW) != 0) {
            View view_add = getLayoutInflater().inflate(com.htc.R.layout.htc_list_item_add_new, listview, false);
            TextView textView = (TextView) view_add.findViewById(com.htc.R.id.txt_1x1);
            textView.setText(R.string.prompt_add_contact);
            listview.addHeaderView(view_add);
        }
        // Clear search filter
        clearFilterText();
        // Turning off saved state keeps the list from restoring old filter text or scroll state
        // when the activity is recreated; the query path in onResume rebuilds the list.
        listview.setSaveEnabled(false);
        mJustCreated = true;
        mSyncEnabled = true;
        // The processor is created only when a subclass enables indicators; every indicator call
        // below also checks isIndicatorEnabled.
        if (isIndicatorEnabled() && mIndicator == null) {
            mIndicator = new IndicatorStackProcessor();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getParent();
        if (mMode == MODE_DEFAULT) {
            setDefaultMode();
        }
        if (mAdapter != null) {
            mAdapter.setScrollState(0);
        }

        if (mIsDirty) {
            // Marks this requery so the completion callback knows to restart the indicator.
            mIsResumeRequery = true;
            String filterString = getFilterText();
            if (TextUtils.isEmpty(filterString)) {
                if (mIsFirstResuming) {
                    // Defer the first query until the message queue is idle
                    if (mFirstResumeIdleHandler != null) {
                        Looper.myQueue().removeIdleHandler(mFirstResumeIdleHandler);
                    } else {
                        mFirstResumeIdleHandler = new FirstResumeIdleHandler(this);
                    }
                    Looper.myQueue().addIdleHandler(mFirstResumeIdleHandler);
                } else {
                    startQuery();
                }
            } else {
                if (!mIsFirstResuming) {
                    HtcListView listView = getListView();
                    if (listView != null) {
                        // filter by using current searching text
                        listView.setFilterText(filterString);
                    }
                } else {
                    // Text present on the very first resume does not come from the user in this
                    // session, so it is cleared before the full query.
                    clearFilterText();
                    startQuery();
                }
            }
        } else {
            startIndicator(200);
            doOnResumeWithourRequery();
        }
        // Cleared after the branches so that only the first resume takes the idle-handler path.
        mIsFirstResuming = false;
        mJustCreated = false;
    }

    /**
     * Hook run on a resume that does not requery; empty here.
     */
    protected void doOnResumeWithourRequery() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops indicator work and pending starts while the activity is not in the foreground.
        pauseIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the cursor before dropping the adapter keeps the list from binding rows
        // against it later.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        if (isIndicatorEnabled() && mIndicator != null) {
            mIndicator.destroyProcess();
        }

        // Each request was created in bindView or the restart idle handler and belongs to this
        // activity, so all are closed and the list is emptied.
        for (int i = 0; i < mIndicatorReqList.size(); ++i) {
            PersonIndicatorRequest indicatorReq = mIndicatorReqList.get(i);
            indicatorReq.close();
        }
        mIndicatorReqList.clear();
    }

    /**
     * Every indicator method checks this. Returning false turns the feature off entirely unless a
     * subclass overrides it.
     */
    protected boolean isIndicatorEnabled() {
        return false;
    }

    @SuppressWarnings("deprecation")
    protected void pauseIndicator() {
        if (mIndicator != null && isIndicatorEnabled()) {
            if (mContactListHandler.hasMessages(START_INDICATOR_MSG)) {
                mContactListHandler.removeMessages(START_INDICATOR_MSG);
            }
            mIndicator.pauseProcess();
            mIndicator.clearQueue();
            if (mAdapter != null) {
                mAdapter.setDoAddIndicatorRequest(false);
            }
        }
    }

    /**
     * The message is always posted, but the handler re-checks that indicators are enabled when it
     * fires. The adapter flag lets bindView queue requests again.
     */
    protected void startIndicator(long delay) {
        mContactListHandler.sendEmptyMessageDelayed(START_INDICATOR_MSG, delay);
        if (mIndicator != null && isIndicatorEnabled() && mAdapter != null) {
            mAdapter.setDoAddIndicatorRequest(true);
        }
    }

    /**
     * Default delay of one second, used by the restart idle handler after scrolling stops.
     */
    protected void startIndicator() {
        startIndicator(1000);
    }

    protected void addIndicatorRequest(IndicatorRequest indicatorRequest) {
        if (mIndicator != null && isIndicatorEnabled()) {
            mIndicator.addRequest(indicatorRequest);
        }
    }

    /**
     * When a subclass returns true, onQueryAndAdapterFinish turns on the list's fast scroller.
     */
    protected boolean isFastScrollerEnabled() {
        return false;
    }

    @Override
    protected void onStop() {
        // Search mode cancels any active system search UI when the activity stops being visible.
        super.onStop();
        if (mMode == MODE_QUERY) {
            SearchManager searchManager = (SearchManager) this
                    .getSystemService(Context.SEARCH_SERVICE);
            searchManager.stopSearch();
        }
    }

    /**
     * Chooses the query for mMode and starts it on mQueryHandler. Non-list modes cancel any
     * pending QUERY_TOKEN first; the four full-list modes instead cancel their own fast or full
     * token inside the switch. Modes not listed (for example MODE_GROUP) start no query.
     */
    protected void startQuery() {
        if (mMode != MODE_DEFAULT && mMode != MODE_PICK_CONTACT && mMode != MODE_PICK_OR_CREATE_CONTACT && mMode != MODE_INSERT_OR_EDIT_CONTACT) {
            mQueryHandler.cancelOperation(QUERY_TOKEN);
        }
        // Clears the join flag left by an earlier join query so onQueryComplete does not treat
        // this result as join suggestions; only the join case sets it back to true.
        mQueryHandler.setLoadingJoinSuggestions(false);
        String[] projection = getProjectionForQuery();
        Uri uri = getUriToQuery();
        final Uri contactUri;
        switch (mMode) {
            case MODE_DEFAULT:
            case MODE_PICK_CONTACT:
            case MODE_PICK_OR_CREATE_CONTACT:
            case MODE_INSERT_OR_EDIT_CONTACT:
            case MODE_CUSTOM:
                // First load: a cursor preloaded by the application is used at once. Otherwise a
                // fast query capped at 100 rows runs, and onQueryComplete follows it with a full
                // query when the cap is reached.
                if (true == mIsFirstQuery) {
                    mQueryHandler.cancelOperation(FAST_QUERY_TOKEN);
                    boolean preloadExist = false;
                    PeopleApp app = PeopleApp.getInstance();
                    if ( app != null ) {
                        Cursor cursor = app.getAllPeopleCursor();
                        if ( cursor != null ){
                            preloadExist = true;
                            // The preloaded path binds the adapter and runs the finish callback at
                            // once, without going through QueryHandler.
                            this.setContactsItemListAdapterCursor(cursor);
                            this.onQueryAndAdapterFinish();
                        }
                    }
                    if ( !preloadExist ){
                        // Appends limit=100, so the first batch of rows shows quickly.
                        contactUri = uri.buildUpon().appendQueryParameter("limit", "100").build();
                        mQueryHandler.startQuery(FAST_QUERY_TOKEN, null, contactUri, projection,
                                getContactSelection(), null, getSortOrder(projection));
                    }
                    // Cleared even on the preload path, so every later call, such as
                    // onContentChanged or a resume, loads the full list.
                    mIsFirstQuery = false;
                } else {
                    // Cancels an older full query still in flight, so results cannot arrive out of
                    // order.
                    mQueryHandler.cancelOperation(FULL_QUERY_TOKEN);
                    mQueryHandler.startQuery(FULL_QUERY_TOKEN, null, uri, projection,
                            getContactSelection(), null, getSortOrder(projection));
               }
                break;
            case MODE_LEGACY_PICK_PERSON:
            case MODE_LEGACY_PICK_OR_CREATE_PERSON:
                mQueryHandler.startQuery(QUERY_TOKEN, null, uri, projection, null, null,
                        getSortOrder(projection));
                break;
            case MODE_QUERY_PICK_TO_VIEW:
                mQueryHandler.startQuery(QUERY_TOKEN, null, uri, projection, null, null,
                        getSortOrder(projection));
                break;
            case MODE_PICK_POSTAL:
                mQueryHandler.startQuery(QUERY_TOKEN, null, uri, projection, null, null,
                        getSortOrder(projection));
                break;
            case MODE_LEGACY_PICK_PHONE:
            case MODE_PICK_PHONE:
                mQueryHandler.startQuery(QUERY_TOKEN, null, uri, projection, null, null,
                        getSortOrder(projection));
                break;
            case MODE_LEGACY_PICK_POSTAL:
                contactUri = getUriToQuery();
                // Build adapter with new query
                String selection = "kind=2";
                mQueryHandler.startQuery(QUERY_TOKEN, null, contactUri, projection, selection, null,
                        getSortOrder(projection));
                break;
            case MODE_JOIN_CONTACT:
                // Join suggestions load first. onQueryComplete closes that cursor and starts the
                // real filter query that excludes the contact being joined.
                mQueryHandler.setLoadingJoinSuggestions(true);
                contactUri = getJoinSuggestionsUri(null);
                // For mQueryAggregateId 42 this gives "_id != 42", which leaves the contact out of
                // its own join list.
                selection = "_id != " + mQueryAggregateId;
                mQueryHandler.startQuery(QUERY_TOKEN, null, contactUri, projection, selection, null,
                        null);
                break;
            case MODE_QUERY:
                // Reads the search text from the launching intent on every run, so requeries reuse
                // the original query.
                mQuery = getIntent().getStringExtra(SearchManager.QUERY);
                mQueryHandler.startQuery(QUERY_TOKEN, null, getContactFilterUri(mQuery), projection,
                        null, null, getSortOrder(projection));
                break;
            case MODE_STARRED:
                mQueryHandler.startQuery(QUERY_TOKEN, null, uri, projection, "starred=1", null,
                        getSortOrder(projection));
                break;

            case MODE_FREQUENT:
                mQueryHandler.startQuery(QUERY_TOKEN, null, uri, projection, "times_contacted > 0", null,
                        "times_contacted DESC, " + getSortOrder(projection));
                break;

            case MODE_STREQUENT: {
                // No selection or sort order: the strequent URI's own ordering is kept.
                mQueryHandler.startQuery(QUERY_TOKEN, null, uri, projection, null, null, null);
                break;
            }
        }
    }

    /**
     * Called from onQueryComplete and from the preload path in startQuery. The first cursor
     * creates the adapter, attaches it and registers it as the scroll listener once; later cursors
     * only replace the adapter's cursor.
     */
    public void setContactsItemListAdapterCursor(Cursor cursor){
        if (mAdapter == null) { // Prepare adapter when cursor is ready.
            mAdapter = obtainAdapter(cursor);
            setListAdapter(mAdapter);
            // set onScrollListener. Do not call this in updateList, it gonna be
            // called everytime update list.
            getListView().setOnScrollListener(mAdapter);
        } else {
            // instead of creating a new adapter, we just change the cursor
            mAdapter.changeCursor(cursor);
        }
    }

    /**
     * Subclasses may return a subclass of the adapter with another row layout.
     */
    protected ContactsItemListAdapter obtainAdapter(Cursor cursor) {
        return new ContactsItemListAdapter(this,
                com.htc.R.layout.htc_list_item_image_ball_2text_2stamp_flatten, cursor);
    }

    /**
     * Re-read on each MODE_DEFAULT resume so a preference change takes effect; the empty text
     * depends on the flag, so it is refreshed right after.
     */
    protected void setDefaultMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mDisplayOnlyPhones = prefs.getBoolean("Only contacts with phone number", false);
        setEmptyText();
    }

    protected void clearFilterText() {
        if (mInputEditor != null) {
            mInputEditor.setText("");
        }
    }

    /**
     * Priority: the phone-only message (centred) first, then a search-empty message when
     * filterable text is present, then the plain empty-list message. Gravity goes back to
     * NO_GRAVITY for the last two.
     */
    protected void setEmptyText() {
        if (mMode == MODE_JOIN_CONTACT) {
            return;
        }
        TextView empty = (TextView) findViewById(R.id.emptyText);
        if (empty == null) {
            return;
        }
        int gravity = Gravity.NO_GRAVITY;
        if (mDisplayOnlyPhones) {
            empty.setText(getText(R.string.noContactsWithPhoneNumbers));
            gravity = Gravity.CENTER;
        } else if ((mMode & MODE_MASK_NO_FILTER) == 0 && mInputEditor != null
                && mInputEditor.getText().length() > 0) {
            empty.setText(getText(R.string.htc_search_empty));
        } else {
            empty.setText(getText(R.string.htc_contact_list_empty));
        }
        empty.setGravity(gravity);
    }

    /**
     * Returns null when the search box has no text field; callers test with TextUtils.isEmpty,
     * which treats null as empty.
     */
    protected String getFilterText() {
        String filterKey = null;
        if (mInputEditor != null) {
            filterKey = mInputEditor.getText().toString();
        }
        return filterKey;
    }

    /**
     * For query "ann" this gives Contacts.CONTENT_FILTER_URI/ann; a null or empty query gives the
     * unfiltered contacts URI.
     */
    protected Uri getContactFilterUri(String query) {
        Uri uri;
        if (!TextUtils.isEmpty(query)) {
            uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(query));
        } else {
            uri = ContactsContract.Contacts.CONTENT_URI;
        }
        return uri;
    }

    /**
     * The projection argument is not read; every caller gets display_name COLLATE LOCALIZED ASC.
     */
    protected static String getSortOrder(String[] projection) {
        return CONTACTS_SUMMARY_PROJECTION[SUMMARY_NAME_COLUMN_INDEX] + " COLLATE LOCALIZED ASC";
    }

    /**
     * Returns null for modes not listed, such as MODE_QUERY, which builds its own filter URI in
     * startQuery, and for MODE_QUERY_PICK_TO_VIEW when no mail or tel query mode was set.
     */
    protected Uri getUriToQuery() {
        Uri uri = null;
        switch (mMode) {
            case MODE_DEFAULT:
            case MODE_STARRED:
            case MODE_FREQUENT:
            case MODE_PICK_CONTACT:
            case MODE_PICK_OR_CREATE_CONTACT:
            case MODE_INSERT_OR_EDIT_CONTACT:
            case MODE_JOIN_CONTACT:
            case MODE_CUSTOM:
                uri = HtcContactsContract.Contacts.SIMPLE_CONTENT_URI;
                break;
            case MODE_STREQUENT:
                uri = ContactsContract.Contacts.CONTENT_STREQUENT_URI;
                break;
            case MODE_LEGACY_PICK_OR_CREATE_PERSON:
            case MODE_LEGACY_PICK_PERSON:
                uri = Contacts.People.CONTENT_URI;
                break;
            case MODE_PICK_POSTAL: {
                uri = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
                break;
            }
            case MODE_PICK_PHONE:
                uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                break;
            case MODE_LEGACY_PICK_PHONE:
                uri = Contacts.Phones.CONTENT_URI;
                break;
            case MODE_LEGACY_PICK_POSTAL:
                uri = Contacts.ContactMethods.CONTENT_URI;
                break;
            case MODE_QUERY_PICK_TO_VIEW:
                if (mQueryMode == QUERY_MODE_MAILTO) {
                    // The search value is URI-encoded into one path segment, so characters such as
                    // @ or spaces reach the provider as part of the filter.
                    uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
                            Uri.encode(mQueryData));
                } else if (mQueryMode == QUERY_MODE_TEL) {
                    uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                            Uri.encode(mQueryData));
                }
                break;
            default:
                break;
        }
        return uri;
    }

    /**
     * Returns the shared static arrays themselves; updateIndex compares with == against them, so
     * returning a copy would break its column detection.
     */
    String[] getProjectionForQuery() {
        String[] projection;
        switch (mMode) {
            case MODE_DEFAULT:
            case MODE_PICK_OR_CREATE_CONTACT:
            case MODE_PICK_CONTACT:
            case MODE_CUSTOM:
            case MODE_JOIN_CONTACT:
            case MODE_INSERT_OR_EDIT_CONTACT:
            case MODE_GROUP:
                projection = CONTACTS_SUMMARY_PROJECTION;
                break;
            case MODE_LEGACY_PICK_OR_CREATE_PERSON:
            case MODE_LEGACY_PICK_PERSON:
                projection = LEGACY_PEOPLE_PROJECTION;
                break;
            case MODE_QUERY:
            case MODE_STARRED:
            case MODE_FREQUENT:
            case MODE_STREQUENT:
                projection = CONTACTS_PROJECTION;
                break;
            // Phone and postal picks list the numbers and addresses themselves.
            case MODE_PICK_PHONE:
                projection = PHONES_PROJECTION;
                break;
            case MODE_PICK_POSTAL:
                projection = POSTALS_PROJECTION;
                break;
            case MODE_LEGACY_PICK_PHONE:
                projection = LEGACY_PHONES_PROJECTION;
                break;
            case MODE_LEGACY_PICK_POSTAL:
                projection = LEGACY_POSTALS_PROJECTION;
                break;
            case MODE_QUERY_PICK_TO_VIEW:
                if (mQueryMode == QUERY_MODE_MAILTO) {
                    projection = CONTACTS_SUMMARY_PROJECTION_FROM_EMAIL;
                } else if (mQueryMode == QUERY_MODE_TEL) {
                    projection = PHONES_PROJECTION;
                } else {
                    projection = CONTACTS_SUMMARY_PROJECTION;
                }
                break;
            default:
                projection = CONTACTS_SUMMARY_PROJECTION;
                break;
        }
        return projection;
    }

    /**
     * Starts from the visibility clause that addClauseOnlyVisible builds from an empty string.
     * With the phone-only flag set, a clause V becomes " ( V )  AND has_phone_number=1".
     */
    protected String getContactSelection() {
        String where = "";
        where = HtcContactsContract.Contacts.addClauseOnlyVisible(where);

        if (mDisplayOnlyPhones) {
            where = " ( " + where + " )  AND " + CLAUSE_ONLY_PHONES;
        }

        return where;
    }

    /**
     * Legacy People counterpart of getContactFilterUri: filter path for non-empty text, otherwise
     * the base URI.
     */
    private Uri getPeopleFilterUri(String query) {
        Uri uri;
        if (!TextUtils.isEmpty(query)) {
            uri = Uri.withAppendedPath(Contacts.People.CONTENT_FILTER_URI, Uri
                    .encode(query));
        } else {
            uri = Contacts.People.CONTENT_URI;
        }
        return uri;
    }

    /**
     * For aggregate 42 and query "bo" this builds Contacts.CONTENT_URI/42/suggestions/bo?limit=4.
     * Without a query the suggestions segment ends the path.
     */
    private Uri getJoinSuggestionsUri(String query) {
        Uri.Builder builder = ContactsContract.Contacts.CONTENT_URI.buildUpon();
        builder.appendEncodedPath(String.valueOf(mQueryAggregateId));
        builder.appendEncodedPath("suggestions");
        if (!TextUtils.isEmpty(query)) {
            builder.appendEncodedPath(Uri.encode(query));
        }
        builder.appendQueryParameter("limit", String.valueOf(MAX_SUGGESTIONS));
        return builder.build();
    }

    /**
     * Run a query with the supplied filter constraint if the filter string is
     * empty then no filter is applied.
     *
     * @param filter to apply to the query
     * @return the resultant cursor
     */
    protected Cursor doFilter(String filter) {
        // Runs synchronously on the adapter's filtering thread. The name clause combined with the
        // visibility selection is used only by the full-list modes; the other modes build their
        // own query below.
        ContentResolver cr = getContentResolver();
        String[] projection = getProjectionForQuery();
        Cursor cursor;
        Uri contactUri;
        String whereClause, selection;
        contactUri = HtcContactsContract.Contacts.SIMPLE_CONTENT_URI;

        whereClause = ContactsUtils.getFilterWhereStirng(NAME_COLUMN, filter);

        String commonSelection = getContactSelection();
        selection = getFilterAndCommonWhere(whereClause, commonSelection);

        switch (mMode) {
            case MODE_DEFAULT:
            case MODE_PICK_OR_CREATE_CONTACT:
            case MODE_PICK_CONTACT:
            case MODE_INSERT_OR_EDIT_CONTACT:
            case MODE_CUSTOM:
                cursor = cr.query(contactUri, projection, selection, null, getSortOrder(projection));
                break;

            case MODE_PICK_PHONE:
                Uri uri = getUriToQuery();
                // Phone picking filters through the Phone filter URI instead of a where clause;
                // empty text queries all phone rows.
                if (!TextUtils.isEmpty(filter)) {
                    uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                            Uri.encode(filter));
                }
                cursor = cr.query(uri, projection, null, null, getSortOrder(projection));
                break;

            // Legacy modes and postal picks use their own URI and only the name clause, without
            // the visibility selection.
            case MODE_PICK_POSTAL:
            case MODE_LEGACY_PICK_OR_CREATE_PERSON:
            case MODE_LEGACY_PICK_PERSON:
                contactUri = getUriToQuery();
                whereClause = ContactsUtils.getFilterWhereStirng(NAME_COLUMN, filter);
                cursor = cr.query(contactUri, projection, whereClause, null, getSortOrder(projection));
                break;

            case MODE_QUERY:
                // Search mode keeps the original intent query in the URI and narrows it further by
                // the typed name text.
                selection = ContactsUtils.getFilterWhereStirng(NAME_COLUMN, filter);
                mQuery = getIntent().getStringExtra(SearchManager.QUERY);
                cursor = cr.query(getContactFilterUri(mQuery), projection, selection, null,
                        getSortOrder(projection));
                break;

            case MODE_STARRED:
                cursor = cr.query(getContactFilterUri(filter), projection, "starred=1", null,
                        getSortOrder(projection));
                break;
            case MODE_FREQUENT: {
                cursor = cr.query(getContactFilterUri(filter), projection, "times_contacted > 0", null,
                        "times_contacted DESC, " + getSortOrder(projection));
                break;
            }
            case MODE_STREQUENT: {
                Uri newUri;
                if (!TextUtils.isEmpty(filter)) {
                    newUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_STREQUENT_FILTER_URI, Uri
                            .encode(filter));
                } else {
                    newUri = ContactsContract.Contacts.CONTENT_STREQUENT_URI;
                }
                cursor = cr.query(newUri, projection, null, null, null);
                break;
            }
            case MODE_JOIN_CONTACT:
                // Filter out current aggregate from the list, since it's
                // silly to join with itself.
                Cursor suggestions = cr.query(getJoinSuggestionsUri(filter), projection, null, null, null);
                if (suggestions != null) {
                    suggestions.close();
                }
                contactUri = getContactFilterUri(filter);
                String selectionString = "_id != " + mQueryAggregateId;
                cursor = cr.query(contactUri, projection, selectionString, null,
                        getSortOrder(projection));

                break;
            default:
                // Any filterable mode not listed here throws on the filtering thread.
                throw new UnsupportedOperationException("filtering not allowed in mode " + mMode);
        }
        return cursor;
    }

    /**
     * Joins the two clauses without adding parentheses to an empty one. For example common "A" and
     * filter "B" give "(A) AND ( B)", a single non-empty clause passes through unchanged, and two
     * empty clauses give null, meaning no WHERE.
     */
    protected String getFilterAndCommonWhere(String filter, String commonSelection) {
        String selection = "";
        if (TextUtils.isEmpty(commonSelection) && TextUtils.isEmpty(filter)) {
            selection = null;
        } else if (!TextUtils.isEmpty(commonSelection) && TextUtils.isEmpty(filter)) {
            selection = commonSelection;
        } else if (TextUtils.isEmpty(commonSelection) && !TextUtils.isEmpty(filter)) {
            selection = filter;
        } else {
            selection = "(" + commonSelection + ") AND ( " + filter + ")";
        }
        return selection;
    }

    /**
     * Runs in onCreate after mSearchBox and mInputEditor are looked up. The text watcher is
     * attached only when a subclass supplies one.
     */
    private void initFilterBox() {
        if (mInputEditor != null) {
            mInputEditor.setHint(getString(R.string.menu_searchContact));
            mInputEditor.setEllipsize(android.text.TextUtils.TruncateAt.END);
        }
        if (mSearchBox != null) {
            View innerView = mSearchBox.getChildAt(0);
            if (innerView != null) {
                innerView.setBackgroundColor(Color.TRANSPARENT);
                // The box's first child is cast to RelativeLayout only to set top gravity; if the
                // cast fails it is logged and the default gravity stays.
                try {
                    ((RelativeLayout) innerView).setGravity(Gravity.TOP);
                } catch (Exception e) {
                    Log.w(TAG, "htc common search box doesn't contain the RelativeLaytout");
                }
            }

            mEditTextWatcher = obtainTextWatcher();
            if (mEditTextWatcher != null && mInputEditor != null) {
                mInputEditor.addTextChangedListener(mEditTextWatcher);
            }
        }
    }

    /**
     * Returns null here, so typing does not filter unless a subclass returns, for example, an
     * EditTextWatcher.
     */
    protected TextWatcher obtainTextWatcher() {
        return null;
    }

    @Override
    protected void onListItemClick(HtcListView l, View v, int position, long id) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(mList.getWindowToken(), 0);
        if (mMode == MODE_INSERT_OR_EDIT_CONTACT) {
            Intent intent = null;
            // Position 0 is the add-new header that onCreate adds for this mode; any other row is
            // shifted by the header count, so list position 3 with one header is adapter row 2.
            if (position == 0) { // click "New Contact"
                intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            } else {
                position -= getListView().getHeaderViewsCount();

                Uri orgUri = getSelectedUri(position);
                intent = new Intent(Intent.ACTION_EDIT, orgUri);
            }
            // FORWARD_RESULT makes the editor answer this activity's caller directly, which is why
            // this activity finishes right after starting it.
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            Bundle originalInactent = getIntent().getExtras();
            if (originalInactent == null)
                originalInactent = new Bundle();
            // Passes the caller's extras on with a picker flag, which is always true here because
            // this mode includes the picker bit.
            originalInactent.putBoolean(KEY_PICKER_MODE, ((mMode & MODE_MASK_PICKER) == MODE_MASK_PICKER));
            intent.putExtras(originalInactent);
            startActivity(intent);
            finish();
        } else if (id != -1) {
            // Only create-new modes have the header, so only they shift the position before
            // reading the adapter.
            if ((mMode & MODE_MASK_CREATE_NEW) != 0) {
                position -= getListView().getHeaderViewsCount();
            }
            Uri lookupUri = getSelectedUri(position);
            // Modes without the picker bit open the contact. Rows whose account type matches
            // isSimContactItem open a detail intent whose URI carries an account_type query
            // parameter; others are viewed with a result so onActivityResult can refresh the list.
            if ((mMode & MODE_MASK_PICKER) == 0) {
                Cursor cs = (Cursor) mAdapter.getItem(position);
                if (mAdapter.isSimContactItem(cs)) {
                    Uri simUri = mAdapter.getContactUri(cs);
                    startActivity(ContactsUtils.getOpenContactDetailIntent(Uri.parse(simUri
                            + "?" + "account_type" + "=" + "com.anddroid.contacts.sim")));
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, lookupUri);
                    startActivityForResult(intent, SUBACTIVITY_VIEW_CONTACT);
                }
            } else if (mMode == MODE_JOIN_CONTACT) {
                returnPickerResult(null, null, lookupUri, id);
            } else if (mMode == MODE_QUERY_PICK_TO_VIEW) {
                Cursor cursor = (Cursor) mAdapter.getItem(position);
                Uri viewUri = lookupUri;
                // Only the tel query mode rebuilds the lookup URI from phone-row positions 5 and
                // 6; email results use the URI from getSelectedUri.
                if (mQueryMode != QUERY_MODE_MAILTO && mQueryMode == QUERY_MODE_TEL) {
                    long contactId = cursor.getLong(PHONE_CONTACT_ID_COLUMN_INDEX);
                    String lookupKey = cursor.getString(PHONE_CONTACT_LOOKUP_COLUMN_INDEX);
                    viewUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, viewUri);
                startActivity(intent);
                finish();

            } else if ((mMode == MODE_PICK_OR_CREATE_CONTACT)
                    || (mMode == MODE_PICK_CONTACT)
                    || (mMode == MODE_LEGACY_PICK_OR_CREATE_PERSON)
                    || (mMode == MODE_LEGACY_PICK_PERSON)) {
                if (mShortcutAction != null) {
                    Cursor c = (Cursor) mAdapter.getItem(position);
                    // Position 1 is display_name in the contact projections, so a contact shortcut
                    // is labelled with the contact's name.
                    String phoneLabel = c.getString(1);
                    returnPickerResult(c, phoneLabel, lookupUri, id);
                } else {
                    returnPickerResult(null, null, lookupUri, id);
                }
            } else if (mMode == MODE_PICK_PHONE) {
                if (mShortcutAction != null) {
                    Cursor c = (Cursor) mAdapter.getItem(position);
                    // Position 4 is display_name in PHONES_PROJECTION, so call and message
                    // shortcuts are labelled with the contact's name.
                    String phoneLabel = c.getString(4);
                    returnPickerResult(c, phoneLabel, lookupUri, id);
                } else {
                    returnPickerResult(null, null, lookupUri, id);
                }
            } else if ((mMode == MODE_LEGACY_PICK_PHONE) || (mMode == MODE_LEGACY_PICK_POSTAL)
                    || (mMode == MODE_PICK_POSTAL)) {
                returnPickerResult(null, null, lookupUri, id);
            }
        } else if ((mMode & MODE_MASK_CREATE_NEW) == MODE_MASK_CREATE_NEW && position == 0) {
            // Insert new contact
            Intent newContact = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                newContact.putExtras(extras);
            }
            startActivityForResult(newContact, SUBACTIVITY_NEW_CONTACT);
        } else {
            signalError();
        }
    }

    /**
     * Does nothing when uri is null, so the activity stays open. A view shortcut gets a
     * quick-contact intent with the contact photo or a default icon. A call or message shortcut
     * reads data1 from cursor, so it needs a phone row, and builds tel: or smsto: from it; for
     * number 5551234 and ACTION_CALL that is tel:5551234.
     */
    protected void returnPickerResult(Cursor cursor, String phoneLabel, Uri uri, long id) {
        Intent intent = new Intent();
        if (uri != null) {
            if (mShortcutAction != null) {
                Intent shortcutIntent;
                if (Intent.ACTION_VIEW.equals(mShortcutAction)) {
                    shortcutIntent = new Intent("com.android.contacts.action.QUICK_CONTACT");
                    shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    shortcutIntent.setData(uri);
                    shortcutIntent.putExtra("mode", ContactsContract.QuickContact.MODE_LARGE);
                    // A null exclude list asks the quick-contact screen to hide no data types.
                    shortcutIntent.putExtra("exclude_mimes", (String[])null);
                    Bitmap bitmap = HtcContactsContract.ThumbnailsSequence.loadContactThumbnail(id, null,
                            getContentResolver());
                    // Use the contact photo as the shortcut icon if there is
                    // one, otherwise the generic contact icon.
                    if (bitmap != null) {
                        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                    } else {
                        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                Intent.ShortcutIconResource.fromContext(this,
                                        R.drawable.ic_launcher_shortcut_contact));
                    }
                } else {
                    int phoneIndex = cursor.getColumnIndex("data1");
                    int phoneType = cursor.getColumnIndex("data2");
                    int phoneContacIDdIndex = cursor.getColumnIndex("contact_id");
                    String phoneNumber = cursor.getString(phoneIndex);
                    cursor.getInt(phoneType);
                    Uri telUri = null;
                    if (Intent.ACTION_CALL.equals(mShortcutAction)) {
                        telUri = Uri.fromParts("tel", phoneNumber, null);
                    } else {
                        telUri = Uri.fromParts("smsto", phoneNumber, null);
                    }
                    shortcutIntent = new Intent(mShortcutAction, telUri);

                    cursor.getLong(phoneContacIDdIndex);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, (Bitmap) null);
                }
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, phoneLabel);
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_OK, intent.setData(uri));
            }
            // Both branches end here: the result intent gets uri as its data and the activity
            // finishes.
            setResult(RESULT_OK, intent.setData(uri));
            finish();
        }
    }

    /**
     * Hook for clicks that match no branch in onListItemClick; empty here.
     */
    public void signalError() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case SUBACTIVITY_NEW_CONTACT:
            if (resultCode == RESULT_OK) {
                // Without result data there is no URI to return, so the picker stays open.
                if (data == null)
                    break;
                returnPickerResult(null, data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME), data.getData(), 0);
            }
            break;

        case SUBACTIVITY_VIEW_CONTACT:
            if (resultCode == RESULT_OK) {
                mAdapter.notifyDataSetChanged();
            }
            break;
        case SUBACTIVITY_DISPLAY_GROUP:
            mJustCreated = true;
            break;
        }
    }

    /**
     * Expects an adapter position already shifted for headers; -1 throws. Data-row modes build the
     * URI from the row id, and contact modes use getContactUri.
     */
    protected Uri getSelectedUri(int position) {
        if (position == -1) {
            throw new IllegalArgumentException("Position not in list bounds");
        }
        long id = mAdapter.getItemId(position);
        Uri uri;
        switch (mMode) {
            case MODE_LEGACY_PICK_OR_CREATE_PERSON:
            case MODE_LEGACY_PICK_PERSON:
                uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
                break;
            case MODE_LEGACY_PICK_PHONE:
                uri = ContentUris.withAppendedId(
                        Contacts.Phones.CONTENT_URI, id);
                break;
            case MODE_PICK_PHONE:
                uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
                        id);
                break;
            case MODE_PICK_POSTAL: {
                uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
                        id);
                break;
            }
            case MODE_LEGACY_PICK_POSTAL: {
                uri = ContentUris.withAppendedId(
                        Contacts.ContactMethods.CONTENT_URI,
                        id);
                break;
            }
            default:
                uri = getContactUri(position);
        }
        return uri;
    }

    /**
     * Reads positions 0 and 5 by number, which works only for projections with _id first and
     * lookup at 5. For id 42 with lookup key abc the result is the contacts lookup URI ending in
     * lookup/abc/42.
     */
    protected Uri getContactUri(int position) {
        if (position == -1) {
            throw new IllegalArgumentException("Position not in list bounds");
        }

        Cursor c = (Cursor) mAdapter.getItem(position);
        Uri uri;
        switch (mMode) {
            case MODE_LEGACY_PICK_OR_CREATE_PERSON:
            case MODE_LEGACY_PICK_PERSON: {
                long personId = c.getLong(0);
                uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, personId);
                break;
            }

            default: {
                long contactId = c.getLong(SUMMARY_ID_COLUMN_INDEX);
                String lookupKey = c.getString(SUMMARY_LOOKUP_KEY);
                uri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                break;
            }
        }

        return uri;
    }

    /**
     * Runs after each result is bound. A pending resume requery then restarts the indicator after
     * 200 ms.
     */
    protected void onQueryAndAdapterFinish() {
        if (isFastScrollerEnabled()) {
            getListView().setFastScrollEnabled(true);
        }
        if (mIsResumeRequery) {
            mIsResumeRequery = false;
            startIndicator(200);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL: {
                if (event.isCanceled()) {
                    break;
                }
                final int position = mList.getSelectedItemPosition();

                if (handleCallKey(position)) {
                    // Already handled
                    return true;
                }

                break;
            }

            default:
                break;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Calls the primary phone number of the contact at the given position.
     *
     * @param position list position of the contact
     * @return true if the event is handled
     */
    protected boolean handleCallKey(int position) {
        Cursor item = getItemOfPositionExcludeHeader(position);
        Intent intent = null;
        if (item != null) {
            long contactId = item.getLong(0);
            Cursor phonesCursor = PhoneUtils.getPrimaryPhoneCursor(contactId,
                        getContentResolver());
            if (phonesCursor != null) {
                HtcUnionContact.SimpleContactInfo info = PhoneUtils.generateContactInfoWithNumber(item, phonesCursor);
                if (!TextUtils.isEmpty(info.number)) {
                    intent = new Intent("android.intent.action.CALL_PRIVILEGED", DialUtils
                            .makeDialUri(info.number));

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DialUtils.copyDialExtra(intent, info);
                }

                phonesCursor.close();
            }

        }

        return (intent != null) ? DialUtils.callDirectly(intent) : false;
    }

    /**
     * Uses the list's own adapter, which may wrap header views, and returns null for a negative
     * position or for any item that is not a cursor row, such as a header.
     */
    protected Cursor getItemOfPositionExcludeHeader(int position) {
        Cursor cursor = null;
        if (position >= 0) {
            ListAdapter adapter = getListAdapter();
            Object obj = adapter.getItem(position);
            if (obj instanceof Cursor) {
                cursor = (Cursor) adapter.getItem(position);
            }
        }
        return cursor;
    }

    /**
     * Called after query finished and filter was done
     */
    protected void onFilterComplete(Cursor cursor) {
        if (mIsResumeRequery) {
            mIsResumeRequery = false;
            startIndicator(200);
        }
    }

    /**
     * Passes non-empty text to the list's filter; deleting all text does not call setFilterText
     * from here.
     */
    public class EditTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final int length = s.length();
            if (length > 0) {
                String filterString = s.toString();
                getListView().setFilterText(filterString);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Binds contact rows, keeps column indexes for the current cursor, groups neighbouring rows by
     * first letter, and serves alphabet sections to the fast scroller. As the list's scroll
     * listener it pauses indicator work while scrolling and queues the requery and indicator
     * restart when scrolling stops.
     */
    protected class ContactsItemListAdapter extends PhotoPeopleCursorAdapter
            implements HtcAbsListView.OnScrollListener, SectionIndexer {

        /**
         * Column positions in the current cursor. getColumnIndex gives -1 when a column is absent,
         * and a branch of updateIndex leaves any field it does not assign at its earlier value.
         */
        protected int mIdxID;
        protected int mIdxDisplayName;
        protected int midxPhoneticName;

        protected int mIdxAccountType;
        protected int mIdxStarred;
        protected int mIdxHasPhoneNum;
        protected int mIdxLookupKey;
        protected int mIdxAccountCount;
        protected int mIdxStatusUpdateId;

        /**
         * Keyed by contact id. bindStatus reads statuses and bindView reads counts; putStatusArray
         * and putIndicatorArray fill them.
         */
        protected SparseLongArray<String> mStatusArray;
        protected SparseLongArray<Integer> mIndicatorArray;

        /**
         * 0 means idle. onContentChanged requeries only while this is 0; otherwise the scroll-stop
         * idle handler does it later.
         */
        private int mScrollState = 0;
        private boolean mIsPendingUpdateExists = false;
        protected boolean mDoAddIndicatorRequest = true;

        /**
         * updateIndex must run before the indexer is built because the indexer reads
         * mIdxDisplayName. With a null cursor the indexer is created later in updateIndexer or
         * getPositionForSection.
         */
        public ContactsItemListAdapter(Context context, int layout, Cursor cursor) {
            super(context, layout, cursor, true);
            updateIndex(cursor);
            mStatusArray = new SparseLongArray<String>();
            mIndicatorArray = new SparseLongArray<Integer>();
            mAlphabet = context.getString(com.android.internal.R.string.fast_scroll_alphabet);
            if (cursor != null) {
                mIndexer = new HtcAlphabetIndexer(cursor, mIdxDisplayName, mAlphabet);
            }
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            Cursor cursor = null;
            if ((mMode & MODE_MASK_NO_FILTER) != MODE_MASK_NO_FILTER) {
                cursor = doFilter(constraint.toString());
                onFilterComplete(cursor);
            }
            return cursor;
        }

        public void putStatusArray(long id, String status) {
            mStatusArray.put(id, status);
        }
        public void putIndicatorArray(long contactId, int indicatorCount) {
            mIndicatorArray.put(contactId, indicatorCount);
        }

        @SuppressWarnings("deprecation")
        public void updateIndicator() {
            ContactsListActivity.this.getMainLooper();
            Looper.myQueue().removeIdleHandler(mRestartIndicatorIdleHandler);
            ContactsListActivity.this.getMainLooper();
            Looper.myQueue().addIdleHandler(mRestartIndicatorIdleHandler);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void updateIndex(Cursor cursor) {
            if (cursor != null) {
                try {
                    if (getProjectionForQuery() == PHONES_PROJECTION) {
                        mIdxID = cursor.getColumnIndex("_id");
                        mIdxDisplayName = cursor.getColumnIndex("display_name");
                        mIdxAccountType = 7;
                    } else if (getProjectionForQuery() == LEGACY_PEOPLE_PROJECTION) {
                        mIdxID = cursor.getColumnIndex("_id");
                        mIdxStarred = cursor.getColumnIndex("starred");
                        mIdxDisplayName = cursor.getColumnIndex("display_name");
                    } else if (getProjectionForQuery() == LEGACY_POSTALS_PROJECTION) {
                        mIdxID = cursor.getColumnIndex("_id");
                        mIdxDisplayName = cursor.getColumnIndex("data");
                    } else {
                        mIdxID = cursor.getColumnIndex("_id");
                        mIdxDisplayName = cursor.getColumnIndex("display_name");
                        mIdxStarred = cursor.getColumnIndex("starred");
                        mIdxPhotoId = cursor.getColumnIndex("photo_id");
                        mIdxHasPhoneNum = cursor.getColumnIndex("has_phone_number");
                        mIdxLookupKey = cursor.getColumnIndex("lookup");
                        mIdxAccountType = cursor.getColumnIndex("ext_account_Type");
                        midxPhoneticName = cursor.getColumnIndex("phonetic_name");
                    }
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Failed to get column index for cursor !!", e);
                }
                try {
                    mIdxStatusUpdateId = cursor.getColumnIndexOrThrow("status_update_id");
                } catch(IllegalArgumentException e){
                    mIdxStatusUpdateId = -1;
                    Log.v(TAG, "Status update column is not available... The status will not be shown");
                }
            }
        }

        /**
         * Returns 0 for a null or closed cursor instead of throwing.
         */
        public long getContactId(Cursor cursor) {
            if (cursor == null || cursor.isClosed())
                return 0;
            return cursor.getLong(mIdxID);
        }

        public boolean isMyContactItem(Cursor cursor) {
            // Compares with the DeviceOnly account type, the same value bindName and bindStatus
            // use for the owner's card.
            if (mIdxAccountType >= 0) {
                String accountType = cursor.getString(mIdxAccountType);
                if ("DeviceOnly".equals(accountType)) {
                    return true;
                }
            }
            return false;
        }

        public boolean isSimContactItem(Cursor cursor) {
            if (mIdxAccountType >= 0) {
                String accountType = cursor.getString(mIdxAccountType);
                if (TextUtils.equals("com.anddroid.contacts.sim", accountType)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns a lookup URI when the lookup column exists, a plain contact id URI when it does
         * not, and null when there is no id column.
         */
        public Uri getContactUri(Cursor cursor) {
            Uri uri = null;
            if (mIdxID >= 0) {
                long contactId = cursor.getLong(mIdxID);
                if (mIdxLookupKey >= 0) {
                    String lookupKey = cursor.getString(mIdxLookupKey);
                    uri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                } else {
                    uri = ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI, contactId);
                }
            }
            return uri;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            if (cursor != null) {
                updateIndex(cursor);
                updateIndexer(cursor);
            }
        }

        protected ContactListItemCache newCache() {
            return new ContactListItemCache();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            ContactListItemCache refCache = newCache();
            mRefCacheList.add(new WeakReference<ContactListItemCache>(refCache));
            refCache.primaryTextView = (TextView) view.findViewById(com.htc.R.id.txt_1x1);
            refCache.secondaryTextView = (TextView) view.findViewById(com.htc.R.id.txt_2x1);

            ImageView photoView = (ImageView) view.findViewById(com.htc.R.id.photo);
            if (photoView instanceof QuickContactBadge && ((mMode & MODE_MASK_DISABLE_QUIKCCONTACT) == 0)) {
                refCache.quickBadgePhotoView = (QuickContactBadge) photoView;
            }
            refCache.photoView = photoView;
            view.setTag(refCache);
            return view;
        }

        /**
         * Copies the name into the cache's reusable char buffer to avoid making a String for each
         * bind. An empty name shows the "me" label for the DeviceOnly account and the unnamed
         * label otherwise.
         */
        protected void bindName(View view, Context context, Cursor cursor, ContactListItemCache refCache, String accountType) {
            if (mIdxDisplayName >= 0) {
                cursor.copyStringToBuffer(mIdxDisplayName, refCache.primaryBuffer);
                int size = refCache.primaryBuffer.sizeCopied;
                if (size != 0) {
                    refCache.primaryTextView.setText(refCache.primaryBuffer.data, 0, size);
                } else {
                    if (accountType != null && "DeviceOnly".equals(accountType)) {
                        refCache.primaryTextView
                                .setText(R.string.label_me);
                    } else {
                        refCache.primaryTextView
                                .setText(R.string.people_unnamed);
                    }
                }
            }
        }

        /**
         * The owner's card shows a fixed second line and rows matching the compared account string
         * show none; other rows show the status stored for their contact id, and a missing or
         * empty one collapses the line.
         */
        protected void bindStatus(View view, Context context, Cursor cursor,
                ContactListItemCache refCache, String accountType) {
            if (accountType != null && "DeviceOnly".equals(accountType)) {
                refCache.set2ndaryVisibility(View.VISIBLE);
                refCache.secondaryTextView.setText(R.string.label_my_contact_card);
            } else if (accountType != null && accountType.equals("com.anddroid.contacts.sim")) {
                refCache.set2ndaryVisibility(View.GONE);
            } else {
                String status = mStatusArray.get(cursor.getLong(mIdxID));
                if (TextUtils.isEmpty(status)) {
                    refCache.set2ndaryVisibility(View.GONE);
                    refCache.secondaryTextView.setText("");
                } else {
                    refCache.set2ndaryVisibility(View.VISIBLE);
                    refCache.secondaryTextView.setText(status);
                }
            }
        }

        protected void bindSource(View view, Context context, Cursor cursor, ContactListItemCache refCache, String accountType) {
        }

        /**
         * Binds the photo through the base adapter, then points the quick-contact badge, if there
         * is one, at this row's contact.
         */
        protected void bindPhoto(View view, Context context, Cursor cursor, ContactListItemCache refCache, String accountType) {
            super.bindPhoto(context, cursor, refCache.photoView,
                    accountType);
            if (refCache.quickBadgePhotoView != null) {
                refCache.quickBadgePhotoView.assignContactUri(getContactUri(cursor));
            }
        }

        /**
         * Rounds the row's bottom edge when the next row starts a new letter group. For example
         * Anna then albert share 'a', so no rounding, while Anna then Bob rounds; exactly one
         * empty name also rounds. getItem moves the shared cursor, so it is moved back to this row
         * before bindView reads more columns.
         */
        private void checkBottom(ContactListItemCache refCache, Cursor cursor) {
            if (!cursor.isLast()) {
                int cursorPosition = cursor.getPosition();
                String thisItemName = cursor.getString(mIdxDisplayName);
                Object o = getItem(cursorPosition + 1);
                Cursor c;
                if (o instanceof Cursor) {
                    c = (Cursor) o;
                    if (c != null) {
                        String nextItemName = c.getString(mIdxDisplayName);
                        if (TextUtils.isEmpty(thisItemName)
                                && TextUtils.isEmpty(nextItemName)) {
                            refCache.setBottomRound(false);
                        } else if (TextUtils.isEmpty(thisItemName)
                                && !TextUtils.isEmpty(nextItemName) || !TextUtils
                                        .isEmpty(thisItemName)
                                && TextUtils.isEmpty(nextItemName)) {
                            refCache.setBottomRound(true);
                        } else {
                            char thisItemChar = thisItemName.charAt(0);
                            char nextItemChar = nextItemName.charAt(0);
                            if (Character.toLowerCase(thisItemChar) != Character
                                    .toLowerCase(nextItemChar)) {
                                refCache.setBottomRound(true);
                            } else {
                                refCache.setBottomRound(false);
                            }
                        }
                    }
                    // set back cursor position
                    o = getItem(cursorPosition);
                }
            }
        }

        /**
         * Mirror of checkBottom for the top edge against the previous row; the first row is always
         * rounded, and the cursor is moved back to this row afterwards for the same reason.
         */
        private void checkTop(ContactListItemCache refCache, Cursor cursor) {
            if (cursor.isFirst()) {
                refCache.setTopRound(true);
            } else {
                int cursorPosition = cursor.getPosition();
                String thisItemName = cursor.getString(mIdxDisplayName);
                Object o = getItem(cursorPosition - 1);
                Cursor c;
                if (o instanceof Cursor) {
                    c = (Cursor) o;
                    if (c != null) {
                        String prevItemName = c.getString(mIdxDisplayName);
                        if (TextUtils.isEmpty(thisItemName)
                                && TextUtils.isEmpty(prevItemName)) {
                            refCache.setTopRound(false);
                        } else if (TextUtils.isEmpty(thisItemName)
                                && !TextUtils.isEmpty(prevItemName) || !TextUtils
                                        .isEmpty(thisItemName)
                                && TextUtils.isEmpty(prevItemName)) {
                            refCache.setTopRound(true);
                        } else {
                            char listItemChar = thisItemName.charAt(0);
                            char thisChar = prevItemName.charAt(0);
                            if (Character.toLowerCase(listItemChar) != Character
                                    .toLowerCase(thisChar)) {
                                refCache.setTopRound(true);
                            } else {
                                refCache.setTopRound(false);
                            }
                        }
                    }
                    // set back cursor position
                    o = getItem(cursorPosition);
                }
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ContactListItemCache refCache = (ContactListItemCache) view.getTag();
            if (!BuildUtils.Customization.isEspresso()) {
                if (cursor.isFirst()) {
                    refCache.setTopRound(true);
                    checkBottom(refCache, cursor);
                } else {
                    checkTop(refCache, cursor);
                    checkBottom(refCache, cursor);
                }
            }
            if (isIndicatorEnabled()) {
                // Contacts with no stored count show 0.
                int indicatorCount = mIndicatorArray.get(cursor.getLong(mIdxID), Integer.valueOf(0)).intValue();
                refCache.setIndicatorCount(indicatorCount);
                if (mDoAddIndicatorRequest) {
                    refCache.contactId = cursor.getLong(mIdxID);
                    Bundle bundle = new Bundle();
                    bundle.putLong("contactId", refCache.contactId);
                    // Each cache keeps one request. A recycled view moves it to the new contact
                    // with changePersonId instead of creating another, which would grow
                    // mIndicatorReqList.
                    if (refCache.contactId > 0) {
                        if (refCache.indicatorRequest == null) {
                            PersonIndicatorRequest indicatorRequest = new PersonIndicatorRequest(context, refCache,
                                    bundle, refCache.contactId);
                            mIndicatorReqList.add(indicatorRequest);
                            refCache.indicatorRequest = indicatorRequest;
                        } else {
                            refCache.indicatorRequest.changePersonId(bundle, refCache.contactId);
                        }
                        if ( -1 != mIdxStatusUpdateId)
                            refCache.indicatorRequest.changeStatusId(cursor.getLong(mIdxStatusUpdateId));
                    }
                    addIndicatorRequest(refCache.indicatorRequest);
                }
            }
            String accountType = null;
            if (mIdxAccountType >= 0) {
                accountType = cursor.getString(mIdxAccountType);
            }
            bindName(view, context, cursor, refCache, accountType);
            bindStatus(view, context, cursor, refCache, accountType);
            bindSource(view, context, cursor, refCache, accountType);
            bindPhoto(view, context, cursor, refCache, accountType);
        }

        public void setDoAddIndicatorRequest(boolean doAddIndicatorRequest) {
            this.mDoAddIndicatorRequest = doAddIndicatorRequest;
        }

        @Override
        public void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
            if (scrollState != 0) {
                mScrollState = scrollState;
                pauseIndicator();
                mDoAddIndicatorRequest = false;
            } else {
                mScrollState = scrollState;
                ContactsListActivity.this.getMainLooper();
                Looper.myQueue().removeIdleHandler(mStartQueryIdleHandler);
                ContactsListActivity.this.getMainLooper();
                Looper.myQueue().removeIdleHandler(mRestartIndicatorIdleHandler);
                ContactsListActivity.this.getMainLooper();
                Looper.myQueue().addIdleHandler(mStartQueryIdleHandler);
                ContactsListActivity.this.getMainLooper();
                Looper.myQueue().addIdleHandler(mRestartIndicatorIdleHandler);
            }
        }

        /**
         * Requeries or refilters the list when the content changes while
         * the activity is in the foreground and the list is not scrolling.
         */
        @Override
        protected void onContentChanged() {
            mIsDirty = true;
            if (mIsForegroundActivity && mCursor != null && !mCursor.isClosed()
                    && mScrollState == 0) {
                String filterString = getFilterText();
                if (TextUtils.isEmpty(filterString)) {

                    // Reset indicator counts before the requery
                    for (WeakReference<ContactListItemCache> refCache : mRefCacheList) {
                        ContactListItemCache itemCache = refCache.get();
                        if (itemCache != null) {
                            itemCache.setIndicatorCount(0);
                        }
                    }

                    startQuery();
                } else {
                    HtcListView listView = getListView();
                    if (listView != null) {
                        listView.setFilterText(filterString);
                    }
                }
                mIsDirty = false;
            }
        }

        /**
         * Runs once, since it returns false. It restarts the indicator and queues a request for
         * every visible row by pairing each child view's cache with its list item. A list that
         * changed underneath throws IndexOutOfBoundsException, which is caught and ends the pass.
         */
        private MessageQueue.IdleHandler mRestartIndicatorIdleHandler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                try {
                    startIndicator();
                    mDoAddIndicatorRequest = true;
                    // add an indicator request for every visible item
                    int firstPosition = mList.getFirstVisiblePosition();
                    for (int i = 0; i < mList.getChildCount(); ++i) {
                        // Add indicator request
                        View view = mList.getChildAt(i);
                        Object object = mList.getItemAtPosition(firstPosition + i);
                        Object refCache = view.getTag();
                        if (object instanceof Cursor && refCache != null
                                && refCache instanceof ContactListItemCache) {
                            ContactListItemCache itemCache = (ContactListItemCache) refCache;
                            Cursor cursor = (Cursor) object;
                            long contaceId = getContactId(cursor);
                            itemCache.contactId = contaceId;
                            Bundle bundle = new Bundle();
                            bundle.putLong("contactId", contaceId);
                            if (itemCache.indicatorRequest == null) {
                                PersonIndicatorRequest indicatorRequest = new PersonIndicatorRequest(mAppContext,
                                        itemCache, bundle, contaceId);
                                mIndicatorReqList.add(indicatorRequest);
                                itemCache.indicatorRequest = indicatorRequest;
                            } else {
                                itemCache.indicatorRequest.changePersonId(bundle, contaceId);
                            }
                            if (-1 != mIdxStatusUpdateId)
                                itemCache.indicatorRequest.changeStatusId(cursor.getLong(mIdxStatusUpdateId));

                            addIndicatorRequest(itemCache.indicatorRequest);
                        }
                    }
                }catch(IndexOutOfBoundsException e){
                    Log.w(TAG, "Failed to start indicator requery, but it's ok since listview has became invalid.");
                }
                return false;
            }
        };
        /**
         * Runs once after scrolling stops, requerying only when content changed meanwhile and the
         * activity is still in the foreground.
         */
        private MessageQueue.IdleHandler mStartQueryIdleHandler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                if (mIsForegroundActivity && mIsDirty) {
                    startQuery();
                    mIsDirty = false;
                }
                return false;
            }
        };

        private HtcAlphabetIndexer mIndexer;
        private String mAlphabet;

        /**
         * Reuses one indexer and points it at each new cursor, creating it if the constructor had
         * no cursor.
         */
        private void updateIndexer(Cursor cursor) {
            if (mIndexer == null) {
                mIndexer = new HtcAlphabetIndexer(cursor, mIdxDisplayName, mAlphabet);
            } else {
                mIndexer.setCursor(cursor);
            }
        }

        @Override
        public Object[] getSections() {
            return mIndexer.getSections();
        }

        @Override
        public int getPositionForSection(int section) {
            if (mIndexer == null) {
                Cursor cursor = getCursor();
                if (cursor == null) {
                    return 0;
                } else {
                    mIndexer = new HtcAlphabetIndexer(cursor, mIdxDisplayName, mAlphabet);
                }
            }
            return mIndexer.getPositionForSection(section) + 1;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Always reports section 0, whatever the position.
            return 0;
        }

        public final int getAccountTypeIndex() {
            return mIdxAccountType;
        }

    }

    /**
     * View holder kept as each row's tag. Its separable-type logic draws a divider between
     * neighbouring rows whose primary text starts with a different letter, ignoring case; the
     * indicator callbacks are empty in this class.
     */
    protected static class ContactListItemCache extends HtcListItemSeparableType implements
            IndicatorResultListener {

        public TextView primaryTextView;
        public TextView secondaryTextView;
        public TextView contactSourceView;
        public ImageView photoView;
        public QuickContactBadge quickBadgePhotoView;

        /**
         * Reused for each bind so names are copied without allocating; 128 is only the initial
         * size.
         */
        public CharArrayBuffer primaryBuffer = new CharArrayBuffer(128);
        public CharArrayBuffer sourceBuffer = new CharArrayBuffer(32);
        public CharArrayBuffer secondaryBuffer = new CharArrayBuffer(128);

        public PersonIndicatorRequest indicatorRequest;
        public long contactId;

        public ContactListItemCache() {
            super(false, false);
        }

        /**
         * GONE gives the primary text the single-line item height; any other state uses the taller
         * height for two lines of text. The secondary view then takes the given visibility.
         */
        public void set2ndaryVisibility(int state) {
            if (state == View.GONE){
                // Single-line height when the secondary text is hidden
                primaryTextView.getLayoutParams().height = (int) primaryTextView.getResources().getDimension(com.htc.R.dimen.htc_list_item_height);
            }else{
                // Two-line layout when the secondary text is shown
                primaryTextView.getLayoutParams().height = (int) primaryTextView.getResources().getDimension(com.htc.R.dimen.htc_list_item_layout_exclude_image_ball_height);
            }
            secondaryTextView.setVisibility(state);
        }

        public void setIndicatorViewVisiblity(int state) {
        }

        public void setIndicatorCount(int count) {
        }

        @Override
        public void onIndicatorResult(IndicatorResult result) {
        }

        @Override
        public void onPublishResult(IndicatorResult result) {
        }

        public boolean shouldDrawOnThis() {
            return true;
        }

        /**
         * Separates from a missing or non-cache neighbour, never between two empty names, always
         * between an empty and a non-empty one, and otherwise only when the first letters differ
         * ignoring case, as in Anna then Bob.
         */
        public boolean shouldSeparate(Object listitem) {
            if (listitem == null) {
                return true;
            } else {
                if (listitem instanceof ContactListItemCache) {
                    ContactListItemCache nextTag = (ContactListItemCache) listitem;
                    if (primaryTextView == null && nextTag.primaryTextView == null) {
                        return false;
                    } else if (primaryTextView == null && nextTag.primaryTextView != null
                            || primaryTextView != null && nextTag.primaryTextView == null) {
                        return true;
                    } else {
                        CharSequence listItemText = nextTag.primaryTextView.getText();
                        CharSequence thisText = primaryTextView.getText();
                        if (TextUtils.isEmpty(listItemText) && TextUtils.isEmpty(thisText)) {
                            return false;
                        } else if (TextUtils.isEmpty(listItemText)
                                && !TextUtils.isEmpty(thisText) || !TextUtils.isEmpty(listItemText)
                                && TextUtils.isEmpty(thisText)) {
                            return true;
                        } else {
                            char listItemChar = listItemText.charAt(0);
                            char thisChar = thisText.charAt(0);
                            return Character.toLowerCase(listItemChar) != Character
                                    .toLowerCase(thisChar);
                        }
                    }
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * AsyncQueryHandler runs queries on a worker thread and delivers onQueryComplete on the thread
     * that created the handler. The activity is held weakly so a late result does not keep it
     * alive.
     */
    protected static class QueryHandler extends AsyncQueryHandler {
        protected final WeakReference<ContactsListActivity> mActivity;
        protected boolean mLoadingJoinSuggestions = false;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            mActivity = new WeakReference<ContactsListActivity>((ContactsListActivity) context);
        }

        /**
         * startQuery sets this only for join mode, so the next result is treated as join
         * suggestions.
         */
        public void setLoadingJoinSuggestions(boolean loadingJoinSuggestions) {
            this.mLoadingJoinSuggestions = loadingJoinSuggestions;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final ContactsListActivity activity = mActivity.get();
            if ( activity != null && !activity.isFinishing()){
                activity.mIsDirty = false;
            } else if (cursor != null) {
                cursor.close();
            }

            if ((token == QUERY_TOKEN || token == FAST_QUERY_TOKEN || token == FULL_QUERY_TOKEN) && cursor != null) {
                if ( activity == null || activity.isFinishing()){
                    cursor.close();
                    return ;
                }
                if (mLoadingJoinSuggestions) {
                    mLoadingJoinSuggestions = false;

                    if (cursor.getCount() > 0) {
                    }
                    // Cursor is ignored here
                    // Perform the real query
                    cursor.close();
                    startQuery(QUERY_TOKEN, null, activity.getContactFilterUri(activity.mQuery),
                            CONTACTS_SUMMARY_PROJECTION, "_id != "
                                    + activity.mQueryAggregateId, null,
                            getSortOrder(CONTACTS_SUMMARY_PROJECTION));
                } else {
                    if (FAST_QUERY_TOKEN == token) {
                        // 57 rows means the whole list fit and loading is complete; exactly 100
                        // means more may exist, so the full query below follows.
                        if (cursor.getCount() < 100 && activity != null && !activity.isFinishing()) {
                            activity.mHasFirstQueryCompleted = true;
                        }
                    } else if (activity != null && !activity.isFinishing()) {
                        activity.mHasFirstQueryCompleted = true;
                    }
                    activity.setContactsItemListAdapterCursor(cursor);

                    if (cursor != null) {
                        activity.onQueryAndAdapterFinish();
                    }

                    // The fast query was truncated, so load the full list
                    if (FAST_QUERY_TOKEN == token && cursor.getCount() >= 100) {
                        String[] projection;
                        Uri uri;
                        projection = activity.getProjectionForQuery();
                        uri = activity.getUriToQuery();
                        // Cancels any earlier full query before the new one is started.
                        cancelOperation(FULL_QUERY_TOKEN);
                        startQuery(FULL_QUERY_TOKEN, null, uri, projection,
                                activity.getContactSelection(), null,
                                getSortOrder(projection));
                    }
                }
            }
        }
    }

    /**
     * Holds the activity weakly and returns false, so the first query runs once when the queue
     * goes idle, and only if the activity is not finishing.
     */
    private static class FirstResumeIdleHandler implements MessageQueue.IdleHandler {
        WeakReference<ContactsListActivity> activityRef;

        public FirstResumeIdleHandler(ContactsListActivity activity) {
            activityRef = new WeakReference<ContactsListActivity>(activity);
        }

        @Override
        public boolean queueIdle() {
            ContactsListActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.startQuery();
            }
            return false;
        }
    }

    static {
        // NO_MATCH is returned for any URI not added here; only contacts/<number> paths map to
        // CONTACTS_ID.
        sContactsIdMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sContactsIdMatcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACTS_ID);
    }
}
