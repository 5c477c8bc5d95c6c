/*
 * Lets the user pick phone numbers, email addresses or both, and returns the picks to the caller
 * in the result Intent. The picks can come from local contacts, from contact groups, or from a
 * directory search run through a bound IEASService. Local lists load through QueryHandler. Each
 * accepted cursor goes to SelfHandler on mHandlerThread, which runs checkHasGroup, then to
 * mHandler on the main thread, which calls setupView. All tabs share the selection state in sb,
 * phonesb, cdsb, groupcontactsMap, nameList and mailaddressList. collectData, run on a
 * CollectDataThreadPool worker, turns that state into result extras and finishes the activity.
 */
package com.android.htccontacts;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.EmptyService;
import com.android.htccontacts.util.WeakAsyncTask;
import com.android.htccontacts.widget.CompanyAdapter;
import com.android.htccontacts.widget.ContactsListItem;
import com.android.htccontacts.widget.GroupContactsPickerListItem;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.android.htccontacts.widget.PhotoPeopleCursorAdapter;
import com.htc.android.pim.eas.EASGalElement;
import com.htc.android.pim.eas.EASGalSearchResult;
import com.htc.android.pim.eas.EASLoginConfig;
import com.htc.android.pim.eas.IEASService;
import com.htc.util.contacts.BuildUtils;
import com.htc.util.contacts.ContactsUtility;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcHeaderViewListAdapter;
import com.htc.widget.HtcListItemSeparable;
import com.htc.widget.HtcListView;
import com.htc.widget.SearchBoxView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tab state lives in mList_Mode, and the kind of data shown lives in mlist_data_kind; most methods
 * branch on both. List rows and switcher headers carry a ListItemTagData tag that onListItemClick
 * uses to route clicks.
 */
public final class ContactPhoneMailPicker extends BaseListActivity {
    /**
     * Column positions follow the order of PEOPLE_PHONES_MAILS_GROUP_PROJECTION.
     * ContactsListAdapter.bindView reads the cursor by these fixed indexes (data 6, mimetype 5,
     * account type 3, contact id 10), so any cursor it binds must have its columns in this order.
     */
    public static final int QUERY_PHOTO_ID_INDEX = 1;
    public static final int QUERY_DATA_INDEX = 6;
    public static final int QUERY_DATA_MIMETYPE_INDEX = 5;
    public static final int QUERY_DATA_ID_INDEX = 4;
    public static final int QUERY_RAW_CONTACT_ID_INDEX = 2;
    public static final int QUERY_TYPE_INDEX = 7;
    public static final int QUERY_LABEL_INDEX = 8;
    public static final int QUERY_DISPALY_NAME_INDEX = 0;
    public static final int QUERY_ACCOUNT_TYP_INDEX = 3;
    public static final int QUERY_EXT_PHOTO_URL_INDEX = 9;
    public static final int QUERY_CONTACT_ID =  10;

	private static final boolean DUMP_UI_QUEUE = false;
	
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     * Starting at 4096 keeps them apart from codes the base activity might use.
     */
    private static final int ACTIVITY_REQUEST_BASE = 4096;
    private static final int ACTIVITY_REQUEST_SELECTED_LIST = ACTIVITY_REQUEST_BASE + 1;
    private static final int ACTIVITY_REQUEST_NEW_CONTACT = ACTIVITY_REQUEST_BASE + 2;    
    /**
     * Set from the "Protocol" intent extra, defaulting to -1, and overridden from saved state.
     * Only the value 4 binds the IEASService, adds the company-directory switcher header, and adds
     * company picks to the result.
     */
    private int mProtocol = -1;  
    final static String CONTACTKIND = "contactkind";
    final static String ISSIM = "isSIM";   
    /**
     * _searchResult holds the latest searchGAL result and drives the directory list.
     * _backupSearchResult points to the same object, so that saveCpToArray and collectCpData can
     * still match picked rows to full elements after _searchResult is cleared.
     */
    private EASGalSearchResult _searchResult;
    private EASGalSearchResult _backupSearchResult;
    private String _SearchName;
    /**
     * Both objects are replaced when the service connects; query() and runNetworkQuery read their
     * codes.
     */
    private ErrorHandler _ErrorHandler = new ErrorHandler();
    private Status _Status = new Status();
    /**
     * Raw phone status from the service. onServiceConnected maps 1 to the airplane-mode code and 2
     * to the roaming code.
     */
    private int _PhoneStatus;        
    private static final boolean TRACEDEBUG = false;
    private final boolean SPEW = true;    
    private static final String TAG = "ContactPhoneMailPicker";
       
    //EAS_Data related
    private EASLoginConfig      mEASConfig;
    private IEASService         mEASSvc;  
    
    private final boolean USE_NETWORK_SEARCH_BUTTON = true;
    private final boolean ENABLE_AUTO_SAVE_COLLEAGE_DETAIL = true;
    
    /**
     * Checked state of email data rows, keyed by data _id. A toggle keeps false entries instead of
     * removing them, so every counting loop has to test the value and not just the size.
     */
    public SparseBooleanArray sb = new SparseBooleanArray();      
    /**
     * Checked state of phone data rows, keyed by data _id. SIM rows are stored with SIM_ID_MASK
     * ORed into the key, so a SIM row and a device row with the same _id stay separate.
     */
    public SparseBooleanArray phonesb = new SparseBooleanArray(); 
    public HashMap<Integer, String> groupNameMapping = new HashMap<Integer, String>();
    /**
     * Group title to checked state. addCheckedGroupContactToContactList expands the checked titles
     * into member data rows in sb or phonesb.
     */
    public HashMap<String, Boolean> groupcontactsMap = new HashMap<String, Boolean>();
    private boolean companydirectoryMode = false;
    /**
     * Email address to full directory element, for colleagues that should later be saved as
     * contacts. Keying by address stores each colleague once. InsertColleageAllDetailToContactTask
     * reads this map and clears it in onPostExecute.
     */
    private HashMap<String, EASGalElement>  mSearchColleageMapping = new HashMap<String, EASGalElement> ();
    /**
     * Rows of the directory list. Each row is a HashMap with display name, label, and a phone or
     * an email value, and its index is the key used in cdsb.
     */
    private List<HashMap> mCompanyDirectoryDataMapList = new ArrayList<HashMap>();
    /**
     * Checked state of directory rows, keyed by position in mCompanyDirectoryDataMapList. It only
     * means something against the list currently shown, so saveCpToArray moves checked rows out
     * before that list is replaced.
     */
    public SparseBooleanArray cdsb = new SparseBooleanArray();    
    private final int TITLE_ERROR = R.string.htc_company_directory_title_error;

    /**
     * Names and values of directory picks already moved out of cdsb, kept in parallel by index. In
     * phone mode, mailaddressList holds phone numbers.
     */
    public ArrayList<String> nameList = new ArrayList<String>();
	public ArrayList<String> mailaddressList = new ArrayList<String>();   
	public ArrayList<AddressEntryData> OutputEntryList = new ArrayList<AddressEntryData>();

    String MailLabel = null;
    String PhoneLabel = null;

    /**
     * Tab modes: mList_Mode is the current tab, and mPreListMode the one before the last switch.
     * Every value is nonzero, and onCreate depends on that when it reads saved state.
     */
    static final int LIST_MODE_NONE = 4352;
    static final int LIST_MODE_ALL_CONTACTS = LIST_MODE_NONE + 1;
    static final int LIST_MODE_COMPANY_DIRECTORY = LIST_MODE_NONE + 2;
    static final int LIST_MODE_GROUPCONTACTS = LIST_MODE_NONE + 3;
    /**
     * Data kinds picked from the intent type in onCreate. They are saved and restored as
     * "list_data_kind" and decide both the query URI and the result extras.
     */
    static final int LIST_DATA_BASE = 0x0F000000;
    static final int LIST_MAIL_DATA = LIST_DATA_BASE + 1;
    static final int LIST_PHONE_DATA = LIST_DATA_BASE + 2;
    static final int LIST_PHONE_MAIL_DATA = LIST_DATA_BASE + 3;

    private int mList_Mode = LIST_MODE_ALL_CONTACTS;
    private int mPreListMode = LIST_MODE_NONE;
    private int mlist_data_kind = LIST_MAIL_DATA;
    final static String KEY_PRE_TAB = "tab_mode";
    final static String PRE_TAB_COMPANY = "company";
    final static String PRE_TAB_GROUPS = "groups";
    final static String PRE_TAB_CONTACTS = "contacts";    
    /**
     * Its looper backs mSelfHandler, so checkHasGroup and handleShowPickContactOption run off the
     * main thread. It is started in onCreate and its looper is quit in onDestroy.
     */
    private HandlerThread mHandlerThread = new HandlerThread("HandlerThread");
    /**
     * Compared with the intent type in onCreate to choose LIST_PHONE_MAIL_DATA.
     */
    final String PhoneAndMail_Type = "vnd.android.cursor.dir/phone_v2-and-email_v2";
    /**
     * Used only as a monitor. Both adapters' runQueryOnBackgroundThread methods synchronize on it,
     * so filter queries and the cache handoff never run at the same time.
     */
    private Object[] mCursorLock = new Object[0];

	protected InputMethodManager mInputManager;
    final static String[] GROUPCONTACTS_PROJECTION = new String[] {
        Groups._ID,                 // 0
        Groups.TITLE,  // 1
        Groups.SUMMARY_COUNT
    };
	/**
	 * ORed into phone keys for SIM rows. For example, SIM row 5 is stored as 0xF0000005.
	 * collectData masks that back to 5 and sends -5, while collectDataToEntryList sends rowid 5
	 * with isSIM true.
	 */
	public static int SIM_ID_MASK = 0xF0000000;
    
    /**
     * Projection passed by doFilter in all-contacts mode; the QUERY_* index constants above follow
     * its order.
     */
    static final String[] PEOPLE_PHONES_MAILS_GROUP_PROJECTION = new String[] {
        "display_name",               // 0
        "photo_id",                   // 1
        Data.RAW_CONTACT_ID,          // 2
        RawContacts.ACCOUNT_TYPE,     // 3
        Data._ID,                     // 4
        Data.MIMETYPE,                // 5   
        Data.DATA1,                   // 6   
        Data.DATA2,                   // 7
        Data.DATA3,                   // 8
        "ext_photo_url",              // 9    
        Data.CONTACT_ID               // 10
    };

	/**
	 * mQueryProgressDialog covers local queries and result collection, and mSearchProgressDialog
	 * covers directory searches. Each is created lazily and set back to null when dismissed.
	 */
	private ProgressDialog mQueryProgressDialog;
    private ProgressDialog mSearchProgressDialog;

    private NetworkSearchProcessor mNetWorkSearcher;

    /**
     * Total number of picks, computed by setCountTitle. onPrepareOptionsMenu enables the "show
     * picked" item only when it is above 0.
     */
    private int mTitleCount;
    
	/**
	 * Row types stored in ListItemTagData.itemType. Address rows toggle a selection, and the three
	 * tab values mark switcher headers whose tag listener handles the click.
	 */
	public static int LIST_ITEM_TYPE_BASE = 0;
	public static int LIST_ITEM_TYPE_ADDRESS = LIST_ITEM_TYPE_BASE;
	public static int LIST_ITEM_TYPE_LOCAL_TAB = LIST_ITEM_TYPE_BASE+1;
	public static int LIST_ITEM_TYPE_GROUP_TAB = LIST_ITEM_TYPE_BASE+2;
	public static int LIST_ITEM_TYPE_COMPANY_TAB = LIST_ITEM_TYPE_BASE+3;
	/**
	 * Number of switcher headers currently on the list, from 0 to 2; setupSwitcherAndClearAdapter
	 * and removeSwitcherHeader keep it in step.
	 */
	private int mSwitchOffset;
	/**
	 * Set by checkHasGroup and read when choosing whether the all-contacts list gets a group
	 * switcher header.
	 */
	private boolean mHasGroup;
	private Drawable mSIMDrawable;
    private Drawable mDeviceDrawable;
    private ViewGroup mLocalContactSwitcher;
    private ViewGroup mGroupSwitcher;
    private ViewGroup mCompanyDirectorySwitcher;
    private static final String KEY_EMAILADDRESS = "email_address";
    private static final String KEY_PHONENUMBER = "phone_number";
    private static final String KEY_LABEL = "label";
    private static final String KEY_DISPLAYNAME = "display_name";
    /**
     * Volatile because NetworkSearchProcessor threads and posted runnables read it to stop work
     * once onDestroy has started.
     */
    public volatile boolean mIsDestroy;
    boolean mIsPause;
	/**
	 * True while the switcher headers are off the list, during a local text filter or a directory
	 * search. The HIND and SHOW messages check it so that repeated requests do nothing.
	 */
	private volatile boolean isHidingSwitcher;
	/**
	 * Blocks double tab switches. The switcher listeners set it, and layoutCompanyMode or
	 * setupView clear it when the new layout is in place.
	 */
	private volatile boolean mIsSwitching;
	/**
	 * Created in a field initializer, so it is bound to the main thread and every case below runs
	 * on the UI thread. Most cases check isFinishing and mIsDestroy, because messages can arrive
	 * after the activity has begun to close.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case HANDLER_EVENT_NETWORK_QUERY_500ERROR:
				if(!isFinishing() && !mIsDestroy)
					showMessage(R.string.htc_company_directory_title_error, _ErrorHandler.getDetailErrorMsg(_ErrorHandler.ERROR_500_SERVER_ERROR));
				break;
			case HANDLER_EVENT_NETWORK_QUERY_SYSTEMERROR:	
				if(!isFinishing() && !mIsDestroy)
					showMessage(R.string.htc_company_directory_title_error, _ErrorHandler.getDetailErrorMsg(_ErrorHandler.ERROR_SYSTEM_SERVICE_ERROR));
				break;
			case HANDLER_EVENT_RESETUP_VIEW:
				if(!isFinishing() && !mIsDestroy){
					// msg.obj is the mCursor that SelfHandler captured when it built this message.
					// If mCursor has changed since then, the captured cursor wins and the newer
					// one is closed.
					Cursor c = (Cursor)msg.obj;
					if(c != null && !c.isClosed()){
						if(mCursor != c){
							if(mCursor != null && !mCursor.isClosed())
								mCursor.close();
							mCursor = c;
						}

						setupView();
						// mSetupingView stays true for 200 ms after setup. startQuery calls made
						// during that window are dropped, not queued.
						postDelayed(new Runnable() {
							@Override
							public void run() {
								mSetupingView = false;
							}
						}, 200);
					}else{
						if(mCursor != null)
							setupView();
					}                  
					// The query progress dialog is dismissed on every path through this case,
					// including when no cursor exists.
					mHandler.sendEmptyMessage(HANDLER_EVENT_DISMISS_PROGRESS_BAR);
				}
				break;
			case HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY:
				if(!isFinishing() && !mIsDestroy)
					runNetworkQuery();
				break;	
				
			case HANDLER_EVENT_SHOW_PROGRESS_BAR:
				if(!isFinishing() && !mIsDestroy)
					showQueryProgress();
				break;
			case HANDLER_EVENT_DISMISS_PROGRESS_BAR:
				if(!isFinishing() && !mIsDestroy)
					dismissQueryProgress();
				break;
			// HIND and SHOW are sent from query() on a worker thread, so header changes happen
			// here on the UI thread. The flag check keeps a second HIND or SHOW from redoing the
			// work.
			case HANDLER_EVENT_HIND_SWITCHER:
				if(!isHidingSwitcher){
					isHidingSwitcher = true;
					removeSwitcherHeader();
				}
				break;
			case HANDLER_EVENT_SHOW_SWITCHER:
				if(isHidingSwitcher){
					isHidingSwitcher = false;
					setupSwitcherAndClearAdapter();
				}
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Message codes for mHandler; CHECK_GROUP_AND_SETUPVIEW and HANDLE_SHOW_PICKED_CONTACTS go to
	 * mSelfHandler.
	 */
	static final int HANDLER_EVENT_BASE = 0x5000;
	static final int HANDLER_EVENT_NETWORK_QUERY_500ERROR = HANDLER_EVENT_BASE +0x01;
	static final int HANDLER_EVENT_NETWORK_QUERY_SYSTEMERROR = HANDLER_EVENT_BASE +0x02;
	static final int HANDLER_EVENT_RESETUP_VIEW = HANDLER_EVENT_BASE +0x03;
	static final int HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY = HANDLER_EVENT_BASE +0x04;
	static final int HANDLER_EVENT_SHOW_PROGRESS_BAR = HANDLER_EVENT_BASE +0x05;
	static final int HANDLER_EVENT_DISMISS_PROGRESS_BAR = HANDLER_EVENT_BASE +0x06;
	static final int HANDLER_EVENT_HIND_SWITCHER = HANDLER_EVENT_BASE +0x07;
	static final int HANDLER_EVENT_SHOW_SWITCHER = HANDLER_EVENT_BASE +0x08;
	
	/**
	 * Debounce delay for typed directory searches. Each change removes the pending message and
	 * posts it again, so the search starts 1500 ms after the last keystroke.
	 */
	static final long delayTextWatcherQueryTIme = 1500;//ms
	private static final int DIALOG_ID_BASE = 0;
	/**
	 * Dialog id handled by onCreateDialog.
	 */
	private static final int DIALOG_ID_SAVE_COMPANY_CONTACT  = DIALOG_ID_BASE +0x1;
	
	
	/**
	 * Runs the local list queries; results come back in QueryHandler.onQueryComplete.
	 */
	QueryHandler mQueryHandler;
	private ResourceCursorAdapter mAdapter;
	/**
	 * mQuerying is true from startQuery until a result is accepted or discarded. mSetupingView is
	 * true from the moment a setup is requested until 200 ms after setupView. Both block
	 * startQuery.
	 */
	private volatile boolean mQuerying;
	private volatile boolean mSetupingView;
	/**
	 * isUsingLimitTempQuery is true while the 100-row result is shown and the full one has not
	 * arrived. bReplaceLimitCursor tells setupView to swap the full cursor into the existing
	 * adapter instead of rebuilding the list.
	 */
	private boolean isUsingLimitTempQuery;
	private boolean bReplaceLimitCursor;
    private final boolean USE_CACHECUSOR = true;
    private final boolean USE_LIMIT_QUERY = true;
	/**
	 * Cursor behind the local list. onQueryComplete queues the previous one in mCarbageCursorCan
	 * rather than closing it, because the adapter may still be reading it. flushGarbageCursurCan
	 * closes those after a new adapter is installed.
	 */
	private Cursor mCursor;
	/**
	 * Memo flag for checkHasGroup; onStop resets it, so the group check runs again after the
	 * activity returns.
	 */
	private boolean isCheckHasGroup;
    /**
     * Handler on mHandlerThread's looper that runs the CHECK_GROUP_AND_SETUPVIEW and
     * HANDLE_SHOW_PICKED_CONTACTS work.
     */
    private SelfHandler mSelfHandler;
    private ContactListItemPool mContactListItemPool = new ContactListItemPool();
    private ArrayList<Cursor> mCarbageCursorCan = new ArrayList<Cursor>();// The cursor which has been change by others 
    protected final String SQL_ESCAPE_CHARACTER = "~";
    /**
     * Full, non-limited all-contacts result. startQuery reuses it while mIsPeopleDirty is false,
     * and ContactsListAdapter returns it for an empty filter instead of querying.
     */
    protected Cursor mCacheDeviceContactCursor;// cache of the device contact cursor
	/**
	 * Set when an adapter sees a content change or a new contact is saved, which forces a fresh
	 * query instead of the cache. onQueryComplete clears it when a full all-contacts result
	 * becomes the cache.
	 */
	protected boolean mIsPeopleDirty = false;
	private InsertColleageToContactTask mInsertColleageToContactTask;
	private InsertColleageAllDetailToContactTask mInsertColleageAllDetailToContactTask;   
	private CollectDataThreadPool mThreadPool;
    private IMECloseOnScrollListener mIMECloseOnScrollListener;    
    EditText mFilterText;
    private View mSearchBoxLayout;
    protected SearchBoxView mSearchBox;
    boolean mHasScrollListener;
    View mToolBar;
    boolean[] markforRemain;
    /**
     * Selection passed with the group-mode query; onCreate sets it to null.
     */
    private String mGroupSelection = null;
    /**
     * Group title to member count, read from SUMMARY_COUNT when the group row is clicked and
     * summed by getGroupSelectionCount.
     */
    private HashMap<String,Integer> mGroupSelectionCounts = new HashMap<String,Integer>();
    /**
     * Codes for mSelfHandler, whose work runs on mHandlerThread.
     */
    static final int CHECK_GROUP_AND_SETUPVIEW = 0xf001;
    /**
     * True when the group tab was chosen at launch; checkHasGroup then reports groups even if none
     * have members.
     */
    private boolean mIsPreLaunchGroupTab= false;
    static final int HANDLE_SHOW_PICKED_CONTACTS = 0xf002;
    private static final int MENU_ITEM_SHOW_PICKED_CONTACTS = android.view.Menu.FIRST + 2;
    private static final int MENU_ITEM_NEW_CONTACT = android.view.Menu.FIRST + 3;
    static final int DIALOG_ADDRESS = 1;
	private static final boolean bIsEnableYomiganaPorting = false;

    /**
     * Bound in onCreate only when mProtocol is 4. The connect callback fetches the phone status
     * and login config that directory searches and contact saving rely on.
     */
    private ServiceConnection mEASSvcConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mEASSvc = IEASService.Stub.asInterface(service);
            try {
                // _ErrorHandler and _Status are renewed once the service has connected, and the
                // directory search paths use them.
                _ErrorHandler = new ErrorHandler();
                _Status = new Status();
                _PhoneStatus = mEASSvc.getPhoneStatus();
                mEASConfig = mEASSvc.getLoginConfig();
                // Status 1 maps to the airplane-mode code, 2 to the roaming code, and anything
                // else to STATUS_OK. runNetworkQuery later overwrites _Status.Code with the input
                // check result.
                if(_PhoneStatus == 1) {
                    _Status.Code = _ErrorHandler.ERROR_PHONE_STATUS_AIRPLANEMODE;
                } else if(_PhoneStatus == 2) {
                    _Status.Code = _ErrorHandler.ERROR_PHONE_STATUS_ROAMING;
                } else {
                    _Status.Code = _Status.STATUS_OK;
                }
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // query() reports a system error while mEASSvc is null.
            mEASSvc = null;
        }
    };

    /**
     * The null check keeps at most one dialog on screen; dismissQueryProgress sets the field back
     * to null, so the next call creates a new one.
     */
    protected void showQueryProgress(){
        if(mQueryProgressDialog == null){
            final String displayStr = getString(R.string.msg_progress_dialog_msg);
            mQueryProgressDialog = ProgressDialog.show(ContactPhoneMailPicker.this, null, displayStr, true, true);
        }
    }

    protected void dismissQueryProgress(){
        if(mQueryProgressDialog != null){
                if(mQueryProgressDialog.isShowing())
                    mQueryProgressDialog.dismiss();
                mQueryProgressDialog = null;
        }
    }
       
	/**
	 * Shorthand for a query that starts with the 100-row limited pass.
	 */
	protected void startQuery(){
		startQuery(false);
	}
	protected void startQuery(boolean immediatelyQuery){
	    // Only one query runs at a time. While a query is in flight or a setup is pending, the
	    // call is dropped, and mQuerying is cleared again in onQueryComplete or
	    // reuseCacheDeviceContactCursor.
	    if(!mQuerying && !mSetupingView){
	        mQuerying = true;
	        // Cancels any pending full (token 0) and limited (token 1) queries. A result that
	        // still arrives for another tab is discarded in onQueryComplete by comparing the
	        // cookie's tabMode.
	        mQueryHandler.cancelOperation(0);
	        mQueryHandler.cancelOperation(1);// cancel limit query token
	        Uri queryuri = null;
	        String selection =  null;
	        Uri limit_query_uri = null;
	        // The cookie carries the tab and data kind, so onQueryComplete can tell which tab a
	        // result belongs to and whether it is the limited pass.
	        QueryCookie cookie = new QueryCookie();
	        cookie.isLimit = false;
	        if(mList_Mode == LIST_MODE_ALL_CONTACTS){
	        	cookie.tabMode = LIST_MODE_ALL_CONTACTS;
	        	cookie.queryMode = this.mlist_data_kind;
	            if(mlist_data_kind == LIST_MAIL_DATA){
	                queryuri = Uri.parse("content://com.android.contacts/contacts/allmail");
	            }else if(mlist_data_kind == LIST_PHONE_DATA){
	                queryuri = Uri.parse("content://com.android.contacts/contacts/allphone");
	            }else if(mlist_data_kind ==  LIST_PHONE_MAIL_DATA){
	                queryuri = Uri.parse("content://com.android.contacts/contacts/allmessage");
	            }
	            
	            final boolean bDelayedQuery= USE_LIMIT_QUERY?true:false;
	            if(bDelayedQuery) {
	                limit_query_uri = queryuri.buildUpon().appendQueryParameter("limit", "100").build();
	            }
	            
	            // When the data is not dirty and the cache is open, the cached cursor is shown and
	            // the method returns without querying or showing progress.
	            if(!mIsPeopleDirty){
	                if(reuseCacheDeviceContactCursor())
	                    return;
	            }
	            
	            // otherwise, we must query database
	            
                if(bDelayedQuery && !immediatelyQuery) {
                    QueryCookie co = new QueryCookie();
                    co.isLimit = true;
                    co.tabMode = cookie.tabMode;
                    co.queryMode = cookie.queryMode;
                    mQueryHandler.startQuery(1, co, limit_query_uri, null, selection, null, null);
                }
	            
	        }else if(mList_Mode == LIST_MODE_GROUPCONTACTS){
	        	cookie.tabMode = LIST_MODE_GROUPCONTACTS;
	        	cookie.queryMode = this.mlist_data_kind;
	            queryuri = Uri.parse("content://com.android.contacts/GGroupMemberList/message");
	            if(mlist_data_kind==LIST_MAIL_DATA){
	                queryuri = Uri.parse("content://com.android.contacts/GGroupMemberList/mail");
	            }else if(mlist_data_kind ==  LIST_PHONE_DATA){
	                queryuri = Uri.parse("content://com.android.contacts/GGroupMemberList/phone");
	            }else if(mlist_data_kind ==  LIST_PHONE_MAIL_DATA){
                    queryuri = Uri.parse("content://com.android.contacts/GGroupMemberList/message");
                }
	            selection = mGroupSelection;   
	        }
	        // Token 0 is the full query, whose result replaces the limited one.
	        mQueryHandler.startQuery(0, cookie, queryuri, null, selection, null, null);
	        // The progress dialog is dismissed by the HANDLER_EVENT_RESETUP_VIEW case once the
	        // result is shown.
	        mHandler.sendEmptyMessage(HANDLER_EVENT_SHOW_PROGRESS_BAR);
	    }
	}
	
	/**
	 * Replace {@link #mCursor} with the cache cursor.
	 * @return true if success, false if not.
	 */
	private boolean reuseCacheDeviceContactCursor() {
	    boolean isSuccess = false;

	    // Query from Cache
        if(!mIsPeopleDirty && mCacheDeviceContactCursor!= null && !mCacheDeviceContactCursor.isClosed()) {
            if(mCursor != mCacheDeviceContactCursor) {
                if(mCursor != null) {
                    mCursor.close();
                    mCursor = null;
                }
                mCursor = mCacheDeviceContactCursor;
            }
            
            // reset up view, like an async_query_complete_runnable 
            mHandler.removeMessages(HANDLER_EVENT_RESETUP_VIEW);
            mSetupingView = true;
            mSelfHandler.removeMessages(CHECK_GROUP_AND_SETUPVIEW);
            mSelfHandler.sendEmptyMessage(CHECK_GROUP_AND_SETUPVIEW);
            mQuerying = false;
            isSuccess = true;
        }
        return isSuccess;
	}
	
	Cursor doFilter(final String filterKey){
		Uri queryuri=null;
        String[] projection =  null;
        String selection =  null;
        StringBuilder builder = new StringBuilder();
        if(mList_Mode == LIST_MODE_ALL_CONTACTS){
            if(mlist_data_kind == LIST_MAIL_DATA){
                queryuri = Uri.parse("content://com.android.contacts/contacts/allmail");
                projection = PEOPLE_PHONES_MAILS_GROUP_PROJECTION;
            }else if(mlist_data_kind == LIST_PHONE_DATA){
                queryuri = Uri.parse("content://com.android.contacts/contacts/allphone");
                projection = PEOPLE_PHONES_MAILS_GROUP_PROJECTION;
            }else if(mlist_data_kind ==  LIST_PHONE_MAIL_DATA){
              queryuri = Uri.parse("content://com.android.contacts/contacts/allmessage");
              projection = PEOPLE_PHONES_MAILS_GROUP_PROJECTION;
            }   
            if(queryuri!=null && !TextUtils.isEmpty(filterKey))
                queryuri = queryuri.buildUpon().appendPath(filterKey).build();
            selection = null;
            if(!TextUtils.isEmpty(selection))
                selection = " ( "+ selection + "  ) " + "  ";
        }else if(mList_Mode == LIST_MODE_GROUPCONTACTS){
            queryuri = Uri.parse("content://com.android.contacts/GGroupMemberList/message");
            if(mlist_data_kind==LIST_MAIL_DATA){
                queryuri = Uri.parse("content://com.android.contacts/GGroupMemberList/mail");
            }else if(mlist_data_kind ==  LIST_PHONE_DATA){
                queryuri = Uri.parse("content://com.android.contacts/GGroupMemberList/phone");
            }else if(mlist_data_kind ==  LIST_PHONE_MAIL_DATA){
                queryuri = Uri.parse("content://com.android.contacts/GGroupMemberList/message");
            }
            // Group mode projects the group id, title and SUMMARY_COUNT that
            // GroupContactsListAdapter binds.
            projection = GROUPCONTACTS_PROJECTION;
            
            if(!TextUtils.isEmpty(filterKey))
                queryuri = queryuri.buildUpon().appendPath(filterKey).build();
            
            selection = null;
        }
        
		return getContentResolver().query(queryuri, projection, selection, null, null);
	}
	
    /**
     * Removes the three switcher headers and re-sets the inner adapter, so the list stops wrapping
     * it in a header adapter. The hiding flag is set whenever an adapter exists, even if there
     * were no headers to remove.
     */
    private void removeSwitcherHeader(){
        final HtcListView listView = getListView();
        if(listView != null){
            ListAdapter adapter = listView.getAdapter();
            if(adapter != null){
                // Headers are removed only when some are present, so calling this again leaves the
                // adapter as it is.
                if(listView.getHeaderViewsCount() > 0){
                    if(adapter instanceof HtcHeaderViewListAdapter)
                        adapter = ((HtcHeaderViewListAdapter)adapter).getWrappedAdapter(); 
    
                    listView.removeHeaderView(mLocalContactSwitcher);
                    listView.removeHeaderView(mGroupSwitcher);
                    listView.removeHeaderView(mCompanyDirectorySwitcher);

                    setListAdapter(adapter);
                    mSwitchOffset = 0;
                }
                isHidingSwitcher = true;
            }
        }
    }
	
    @Override protected final void onDestroy() {
        // Set first so that worker threads and pending handler messages stop touching the UI while
        // teardown runs.
        mIsDestroy = true;    

	    super.onDestroy();  
	    
    	clearSwitcherView();	
    	// The cursor is detached from the adapter before mCursor and the cache are closed, so the
    	// adapter never reads a closed cursor.
    	if(mAdapter != null && mAdapter instanceof ResourceCursorAdapter){
    		mAdapter.changeCursor(null);
    	}
    	if(mCursor != null && !mCursor.isClosed()){
    		closeCursor(mCursor);
    		mCursor = null;
    	}
        if(mCacheDeviceContactCursor != null && !mCacheDeviceContactCursor.isClosed()){
            closeCursor(mCacheDeviceContactCursor);
            mCacheDeviceContactCursor = null;
        }
		HtcListView listView = getListView();
	    
		// Selection maps are emptied; the result, if any, was already set by collectData.
		sb.clear();
		phonesb.clear();
		cdsb.clear();
		mCompanyDirectoryDataMapList.clear();
		try{
			if(mProtocol == 4 && mEASSvcConn != null){ 
				// Protocol 4 bound the service in onCreate, connected or not, and clearing the
				// connection keeps this from running twice.
				unbindService(mEASSvcConn);
				mEASSvcConn = null;     
				mEASSvc = null; 
			}
		}catch (Exception e) {
			Log.e(TAG, e.toString());
		}		
	  
	    mSelfHandler.removeMessages(CHECK_GROUP_AND_SETUPVIEW);
		mHandler.removeMessages(HANDLER_EVENT_NETWORK_QUERY_500ERROR);
	    mHandler.removeMessages(HANDLER_EVENT_NETWORK_QUERY_SYSTEMERROR);
	    mHandler.removeMessages(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY);
    	mHandler.removeMessages(HANDLER_EVENT_RESETUP_VIEW);
        mHandler.removeMessages(HANDLER_EVENT_HIND_SWITCHER);
    	mHandler.removeMessages(HANDLER_EVENT_SHOW_SWITCHER);	    
		// Quitting the looper stops mSelfHandler; any later message sent to it is dropped.
		Looper  lopper = mHandlerThread.getLooper();
		lopper.quit();
		
		if(mFilterText!=null){
		    mFilterText.setOnFocusChangeListener(null);
		}
		
		// Headers and adapter are dropped so the list no longer holds the header views or the
		// closed cursor.
		if(listView != null)
		{
			listView.setOnScrollListener(null);
			listView.removeHeaderView(mLocalContactSwitcher);
			listView.removeHeaderView(mGroupSwitcher);
			listView.removeHeaderView(mCompanyDirectorySwitcher);
			listView.setAdapter(null);
		}

		mContactListItemPool.clearItems();
        dismissQueryProgress();
        dismissSearchProgressDialog();
        flushGarbageCursurCan();
	}

	/**
	 * Switcher headers forward the click to their tag listener. Address rows toggle a pick in the
	 * map that fits the current tab, then the count and the OK button are refreshed.
	 */
	@Override
	protected void onListItemClick(HtcListView l, View v, int position, long idL) {
		// The data row _id is narrowed to int because the selection maps use int keys.
		int id = (int)idL;
		ListItemTagData tag = (ListItemTagData) v.getTag();
		if(tag != null){						
			if(tag.itemType == LIST_ITEM_TYPE_LOCAL_TAB ||tag.itemType==LIST_ITEM_TYPE_GROUP_TAB
					||tag.itemType == LIST_ITEM_TYPE_COMPANY_TAB){
	
				View.OnClickListener listener = tag.listener;
				if(listener != null){
					listener.onClick(v);
				}
			}else if(tag.itemType == LIST_ITEM_TYPE_ADDRESS){
				// Position without the switcher headers; group and directory rows are read at this
				// index.
				int i = position - getListView().getHeaderViewsCount();
                if(!companydirectoryMode) {
    				if(mList_Mode == LIST_MODE_ALL_CONTACTS){
    					boolean isCheck;
    					ContactsListItem item = null;
    					// The row view is either a ContactsListItem itself or holds one whose view
    					// id is the class hash code.
    					if(v instanceof ContactsListItem)
    					    item = (ContactsListItem)v;
    					else{
                            int hashCodeId = ContactsListItem.class.hashCode();
                            View temp = v.findViewById(hashCodeId);
                            if(temp!=null)
                                item = (ContactsListItem)temp;
    					}	
    					
    					SparseBooleanArray array;

                        // isPhoneOrMail() of 0 marks a phone row, which goes to phonesb with
                        // SIM_ID_MASK added for SIM rows. Any other value goes to sb.
                        if(item.isPhoneOrMail() == 0) { 
                            array = phonesb;
                            if(item.isSIMData()){
                                id=id|SIM_ID_MASK;
                            }
                        } else {
                            array = sb;
                        
                        }
	
                        // An existing key flips and a missing key becomes true. For example, two
                        // clicks on id 12 leave {12: false}, and that entry stays in the map.
                        if (array.indexOfKey(id)>=0) {
                            isCheck = !array.get(id);
                            array.put(id, isCheck);
                        }else {
                            array.put(id, true);
                        }
    				}else{
						// Group mode: the clicked group's title (null becomes "") is toggled in
						// groupcontactsMap, and its member count is stored for the title count.
						Cursor c = (Cursor)getListAdapter().getItem(i);
						String title = c.getString(c.getColumnIndex(Groups.TITLE));
						
						if(title==null)
							title="";
						int counts = c.getInt(c.getColumnIndexOrThrow(Groups.SUMMARY_COUNT));
						mGroupSelectionCounts.put(title, counts);
						boolean checked =groupcontactsMap.get(title)==null?false:groupcontactsMap.get(title);
						groupcontactsMap.put(title, !checked);
					}
    			}else{      				
    				// Directory mode: the click toggles the row's position in cdsb and updates its
    				// checkbox directly, because this adapter is not rebuilt on click.
    				HashMap map = mCompanyDirectoryDataMapList.get(i);
    				String name = (String)map.get(KEY_DISPLAYNAME); 
    				String phone = (String)map.get(KEY_PHONENUMBER);
    				String address = (String)map.get(KEY_EMAILADDRESS);
    				String temp =  String.format(" ( %s , %s, %s)", name, phone, address);
                    
        			if(cdsb.indexOfKey(i)>=0) {
        				boolean z = !cdsb.get(i);
        				cdsb.put(i, z);
        			}else {
        				cdsb.put(i, true);
        			}
        			//update check box
        			CheckBox ch = (CheckBox)v.findViewById(com.htc.R.id.chk_1x1);
        			ch.setChecked(cdsb.get(i));
    			}	
                // The count is refreshed through runOnUiThread; both refreshes run after every
                // kind of toggle.
                runOnUiThread(mSetCountTitleRunnable);
                enableOrNotSaveOKButton();
			}
		}
	}

    	/**
    	 * Adds two items: one starts a new-contact insert, the other opens the picked-contacts
    	 * review screen.
    	 */
    	@Override public final boolean onCreateOptionsMenu(android.view.Menu menu)  
             {  
        super.onCreateOptionsMenu(menu);  
        menu.add(0, MENU_ITEM_NEW_CONTACT, 0, R.string.htc_ListItemAddPerson).setIcon(com.htc.R.drawable.icon_menu_add);
        menu.add(0, MENU_ITEM_SHOW_PICKED_CONTACTS, 0, getText(R.string.htc_view_selected_contacts))
                .setIcon(com.htc.R.drawable.icon_menu_selected_contacts);
        return true;  
    }  
    
    /**
     * The review item is enabled only when setCountTitle last counted at least one pick.
     */
    @Override public final boolean onPrepareOptionsMenu(android.view.Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(MENU_ITEM_SHOW_PICKED_CONTACTS);
        if(item != null) {
            item.setEnabled(mTitleCount > 0);
        }

        return true;
    }
    
    @Override public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch(item.getItemId()){
        case MENU_ITEM_SHOW_PICKED_CONTACTS:
            // Sent to mSelfHandler, so collectDataToEntryList's group queries run on
            // mHandlerThread.
            mSelfHandler.sendEmptyMessage(HANDLE_SHOW_PICKED_CONTACTS);
            break;
            
        case MENU_ITEM_NEW_CONTACT:         
            // Starts the platform contact editor; onActivityResult marks the local list dirty when
            // a contact was saved.
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(Contacts.CONTENT_TYPE);
            intent.setData(Contacts.CONTENT_URI);
            startActivityForResult(intent, ACTIVITY_REQUEST_NEW_CONTACT);
            break;
            
        }
        return true;  
    }
    
    /**
     * Runs on mHandlerThread. It takes a non-destructive snapshot of every pick and opens
     * ContactPhoneMailSelectionListActivity, which returns the edited list. The progress dialog it
     * raises is dismissed in onStop once the new screen covers this one.
     */
    public void handleShowPickContactOption() {
        mHandler.sendEmptyMessage(HANDLER_EVENT_SHOW_PROGRESS_BAR); // reuse the LoadingProgressDialog 
    	ArrayList<AddressEntryData> list = collectDataToEntryList();
    	
    	Intent intent = new Intent();
    	intent.setClass(mAppContext, ContactPhoneMailSelectionListActivity.class);
    	intent.putParcelableArrayListExtra("addresslist", list);
    	intent.putExtra("TARGET_TYPE", mlist_data_kind);
    	startActivityForResult(intent, ACTIVITY_REQUEST_SELECTED_LIST);
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // New contact: the list is marked dirty. If this activity is in front and on the
	    // all-contacts tab it queries at once; otherwise onResume sees the dirty flag and switches
	    // back to the contact list.
	    switch(requestCode) {
        case ACTIVITY_REQUEST_NEW_CONTACT:
            if(resultCode == RESULT_OK) {
                if(null != data) {
                    if(!mIsForegroundActivity && !mIsPeopleDirty) {
                        mIsPeopleDirty = true;
                    }else if(mIsForegroundActivity && !mIsPeopleDirty) {
                            mIsPeopleDirty = true;
                        if(mList_Mode == LIST_MODE_ALL_CONTACTS){
                            initListThread();
                        }
                   } 
                }
            }
            break;
        // Review result: directory entries still checked are recorded for saving, the directory
        // list is reset to its empty state, and every selection map is rebuilt from the returned
        // list.
        case ACTIVITY_REQUEST_SELECTED_LIST:
            if(RESULT_OK == resultCode) {
                ArrayList<AddressEntryData> list = data.getParcelableArrayListExtra("addresslist");
                
                if(mList_Mode == LIST_MODE_COMPANY_DIRECTORY) {
                    collectCpData(list);
                    refreshCompanyDirectoryList(false);
                }
                
                updateCollectedData(list);
                
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                   enableOrNotSaveOKButton();                        
                    }
                };

                // The pool thread runs collectData(true), which sets the result and finishes the
                // activity. It then posts the button refresh only if the activity is not yet
                // finishing.
                Thread thread = mThreadPool.getThread(r, true);
                if(thread != null) {
                    thread.start();
                }
            }
            break;
        }

        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up, in this order: data kind from the intent type, starting tab from the "tab_mode"
     * extra, saved state, views, the service binding, the query handlers, and then the layout for
     * the chosen tab. That layout is what starts the first query.
     */
    @Override public final void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		sb.clear();
		phonesb.clear();
		cdsb.clear();
		mCompanyDirectoryDataMapList.clear();
		
		Intent intent = getIntent();
		// -1 when absent; only 4 turns on the directory features.
		mProtocol = intent.getIntExtra("Protocol", -1);
		
	    mIsDestroy = false;
	    
        StringBuffer query = new StringBuffer();	
		mGroupSelection = null;
		
        if(mInputManager == null)//InputManager
            mInputManager = (InputMethodManager) getSystemService(  
                    INPUT_METHOD_SERVICE);
        // An unknown non-null type keeps the field default, LIST_MAIL_DATA, just like a null type.
        String type = getIntent().getType();
        if(type!=null){
            if( CommonDataKinds.Phone.CONTENT_TYPE.equals(type)){
            	mlist_data_kind=LIST_PHONE_DATA;
            }else if(CommonDataKinds.Email.CONTENT_TYPE.equals(type)){
            	mlist_data_kind=LIST_MAIL_DATA;
            }else if(PhoneAndMail_Type.equals(type)){
            	mlist_data_kind=LIST_PHONE_MAIL_DATA;
            	
			}
        }else{
	    	mlist_data_kind=LIST_MAIL_DATA;
        }
        
        Intent data = getIntent();
        // The "contacts", "groups" and "company" values choose the starting tab; any other value
        // means all contacts.
        String pre_tab = data.getStringExtra(KEY_PRE_TAB);
    	if (pre_tab != null) {	    	
    		int mode  = LIST_MODE_ALL_CONTACTS;
    		if(pre_tab.equals(PRE_TAB_CONTACTS))
    			mode = LIST_MODE_ALL_CONTACTS;
    		else if(pre_tab.equals(PRE_TAB_GROUPS))
    			mode = LIST_MODE_GROUPCONTACTS;
    		else if(pre_tab.equals(PRE_TAB_COMPANY)){  
    			mode = LIST_MODE_COMPANY_DIRECTORY;  			
    			companydirectoryMode = (mList_Mode == LIST_MODE_COMPANY_DIRECTORY);
    		}			    			
    		mList_Mode = mode;
    		
    		if(mode == LIST_MODE_GROUPCONTACTS)
    			mIsPreLaunchGroupTab = true;
    	}

        // Zero counts as "not saved", because every mode and kind constant is nonzero (for example
        // LIST_MODE_NONE is 4352 and LIST_MAIL_DATA is 0x0F000001). A saved protocol replaces the
        // one from the intent.
        if(icicle!=null){
        	int none = 0;
        	 int kind = icicle.getInt("list_data_kind");
        	 if(kind!=none){
        		mlist_data_kind=kind;
        	 }
        	 int protocel = icicle.getInt("mprotocol",mProtocol);
        	 if(protocel!=none){
        		  mProtocol=protocel;
        	 }
        	 int listmode=icicle.getInt("list_mode");
        	 if(listmode!=none){
        		 mPreListMode=mList_Mode;
        		 mList_Mode=listmode;
            	 companydirectoryMode = (mList_Mode == LIST_MODE_COMPANY_DIRECTORY);
        	 }
        	 
        	 if(listmode==LIST_MODE_GROUPCONTACTS){
        		 mIsPreLaunchGroupTab = true;
        	 }
        }
		
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.htc_multiple_picker);

        mToolBar = findViewById(R.id.toolbar);
        
        mSearchBoxLayout =  findViewById(com.htc.R.id.search_box_layout);

        mSearchBox = (SearchBoxView) findViewById(com.htc.R.id.title_15_searchboxview_1x1);
        if(mSearchBox != null){
            mFilterText = mSearchBox.getTextField();
        }
       
        if(mFilterText != null) {
            mFilterText.setHint(getString(R.string.menu_searchContact));
        }
        ImageView iconView = (ImageView) findViewById(com.htc.R.id.title_15_img_1x1);
        if(iconView != null) {
			iconView.setImageResource(R.drawable.people);
			iconView.setVisibility(View.VISIBLE);
        }
    	// The search box's first child loses its background and has its content aligned to the
    	// top; a child that is not a RelativeLayout only gets a warning.
    	View innerView = mSearchBox.getChildAt(0);//RelativeLayout
    	if(innerView != null){
    		innerView.setBackgroundColor(Color.TRANSPARENT);
    		
			try{
				innerView = (RelativeLayout)innerView;
				((RelativeLayout)innerView).setGravity(Gravity.TOP);
			}catch(Exception e){
				Log.w("ContactPhoneMailPicker", "htc common search box doesn't contain the RelativeLaytout");
			}
    	}
	    	
        String baseTitle = getString(R.string.ContactsPickerTitle);
        setTitleText(baseTitle);

        // The service is bound only for protocol 4. On failure mEASSvc stays null, so directory
        // searches report the system error message.
        if(mProtocol == 4 && !bindService( new Intent("com.htc.android.mail.eassvc.EASAppSvc"), mEASSvcConn, BIND_AUTO_CREATE))
            Log.e(TAG, "Fail to bind EAS AppSvc!");
	    
        // Both handlers must exist before the layout calls below, because layoutContactListMode
        // starts a query whose result goes through mSelfHandler.
        mQueryHandler = new QueryHandler(mAppContext);
	    mHandlerThread.start();
	    Looper  lopper = mHandlerThread.getLooper();
        mSelfHandler = new SelfHandler(lopper);
        
        // The switcher views must exist before any layout call, because
        // setupSwitcherAndClearAdapter adds them as headers.
        initSwitcherView();
        switch(mList_Mode)
        {
        case LIST_MODE_COMPANY_DIRECTORY:
        	layoutCompanyMode();
            break;
        case LIST_MODE_GROUPCONTACTS:
        	layoutGroupListMode();  
            break; 
        default:
        	layoutContactListMode();   
        	break;
        }
        
        if (mFilterText != null) {
            mFilterText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_FILTER);
        }
        HtcListView lv = getListView();
		lv.setFastScrollEnabled(true);

        // Labels shown on directory rows by addItemDataItem and getPhoneMailResultList.
        PhoneLabel = getString(R.string.number) + ":";
        MailLabel  = getString(R.string.emailLabelsGroup) + ":";
        
	    mSIMDrawable = getResources().getDrawable(com.htc.R.drawable.common_icon_default_sim);
	    mDeviceDrawable = getResources().getDrawable(com.htc.R.drawable.common_icon_default_avatar);
	    initSpanColor();
        View.OnFocusChangeListener linstener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && mFilterText != null) {
                    mInputManager.hideSoftInputFromWindow(mFilterText.getWindowToken(), 0);    // close inputManager
                }
            }
        };
        if(mFilterText != null) {
            mFilterText.setOnFocusChangeListener(linstener);
        }
        
        // OK runs collectDataThread; it starts disabled, and enableOrNotSaveOKButton turns it on
        // once anything is picked.
        HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout)findViewById(R.id.toolbar);
        buttonLayout.getButton1View().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectDataThread();
            }
        });
        buttonLayout.getButton1View().setEnabled(false);

        // Cancel returns RESULT_CANCELED and drops the directory picks already moved into nameList
        // and mailaddressList.
        buttonLayout.getButton2View().setOnClickListener(new View.OnClickListener() {//cancel
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
        	    setResult(RESULT_CANCELED, intent);
	    	    nameList.clear();
	    	    mailaddressList.clear();
	    	    finish();
            }
        });
               
        
		Button networkSearchButton = (Button) findViewById(com.htc.R.id.search_go_btn);
		if(networkSearchButton != null) {
			networkSearchButton.setOnClickListener(mSearchClickListener); 
		}
		// Hidden at first; setupSwitcherAndClearAdapter shows it only in directory mode.
		networkSearchButton.setVisibility(View.GONE);
		mInputManager = (android.view.inputmethod.InputMethodManager) getSystemService(  
	            INPUT_METHOD_SERVICE);
	     
	    // These helpers hold only a weak reference to the activity, so a thread that is still
	    // running does not keep a destroyed activity in memory.
	    mIMECloseOnScrollListener = new IMECloseOnScrollListener(this);
	    
	    mInsertColleageToContactTask = new InsertColleageToContactTask(this);
	    mInsertColleageAllDetailToContactTask = new InsertColleageAllDetailToContactTask(this);
	    mThreadPool = new CollectDataThreadPool(this);
	}
	
	/**
	 * Attaches the keyboard-hiding scroll listener once; the mHasScrollListener flag prevents
	 * attaching it twice.
	 */
	protected void initOnScrollListener() {
	    if(getListView() != null && !mHasScrollListener) {
	        mHasScrollListener = true;
	        getListView().setOnScrollListener(mIMECloseOnScrollListener);
	    }
	}
	InputMethodManager getInputMethodManaer() {
		return mInputManager;
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
	
	@Override protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * These keys are read back in onCreate. companydirectoryMode is saved as 1 or 0, but onCreate
	 * derives it from "list_mode".
	 */
	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("list_data_kind", mlist_data_kind);
		outState.putInt("mprotocol", mProtocol);
		outState.putInt("companydirectoryMode", companydirectoryMode?1:0);
		outState.putInt("list_mode", mList_Mode);		
    }

	/**
	 * Builds the three switcher header rows from one shared layout. Each tag carries its tab type,
	 * so onListItemClick sends clicks to tag.listener. The local switcher's listener is set later,
	 * depending on the mode.
	 */
	private void initSwitcherView(){
		LayoutInflater factory = LayoutInflater.from(mAppContext);
		
		mLocalContactSwitcher = (ViewGroup)factory.inflate(com.htc.R.layout.htc_list_item_image_text, null);
		{
			ListItemTagData tag  = new ListItemTagData();
			tag.itemType = LIST_ITEM_TYPE_LOCAL_TAB;
			mLocalContactSwitcher.setTag(tag);
			TextView title = (TextView)mLocalContactSwitcher.findViewById(com.htc.R.id.txt_1x1);
			title.setText(R.string.htc_local_contacts);
			((ImageView)mLocalContactSwitcher.findViewById(com.htc.R.id.img_1x1)).setImageResource(com.htc.R.drawable.common_icon_default_devicecontact);
            title.getLayoutParams().height = (int)getResources().getDimension(com.htc.R.dimen.htc_list_item_height);
		}
		
		mGroupSwitcher = (ViewGroup)factory.inflate(com.htc.R.layout.htc_list_item_image_text, null);
		{
			ListItemTagData tag  = new ListItemTagData();
			tag.itemType = LIST_ITEM_TYPE_GROUP_TAB;
			mGroupSwitcher.setTag(tag);
			TextView title = (TextView)mGroupSwitcher.findViewById(com.htc.R.id.txt_1x1);
			title.setText(R.string.htc_contact_picker_group_switch);
			((ImageView)mGroupSwitcher.findViewById(com.htc.R.id.img_1x1)).setImageResource(com.htc.R.drawable.common_icon_default_group);
			title.getLayoutParams().height = (int)getResources().getDimension(com.htc.R.dimen.htc_list_item_height);
			tag.listener = groupContactListerner;
		}
		
		mCompanyDirectorySwitcher = (ViewGroup)factory.inflate(com.htc.R.layout.htc_list_item_image_text, null);
		{
			ListItemTagData tag  = new ListItemTagData();
			tag.itemType = LIST_ITEM_TYPE_COMPANY_TAB;
			mCompanyDirectorySwitcher.setTag(tag);
			TextView title = (TextView)mCompanyDirectorySwitcher.findViewById(com.htc.R.id.txt_1x1);
			title.setText(R.string.htc_company_directory_switcher);
			((ImageView)mCompanyDirectorySwitcher.findViewById(com.htc.R.id.img_1x1)).setImageResource(com.htc.R.drawable.common_icon_default_companydirectory);
			title.getLayoutParams().height = (int)getResources().getDimension(com.htc.R.dimen.htc_list_item_height);
			tag.listener = cdListerner;
		}
	}
	/**
	 * Tags are set to null during onDestroy, so a late click on a header finds no tag and does
	 * nothing.
	 */
	private void clearSwitcherView(){
		if(mLocalContactSwitcher != null)
			mLocalContactSwitcher.setTag(null);
		if(mGroupSwitcher != null)
			mGroupSwitcher.setTag(null);
		if(mCompanyDirectorySwitcher != null)
			mCompanyDirectorySwitcher.setTag(null);
	}
	
	/**
	 * Re-adds the switcher headers that fit the current list mode and re-attaches the current adapter.
	 */
	private void setupSwitcherAndClearAdapter(){
	    HtcListView listview = getListView();
	    if(listview!=null && (mCursor != null || mList_Mode == LIST_MODE_COMPANY_DIRECTORY)) {
    		ListAdapter adapter = listview.getAdapter();
            listview.removeHeaderView(mLocalContactSwitcher);
            listview.removeHeaderView(mGroupSwitcher);
            listview.removeHeaderView(mCompanyDirectorySwitcher);
    		if(adapter != null){
    			setListAdapter(null);    // Let it removes FooterView and HeaderView.
    			if(adapter instanceof HtcHeaderViewListAdapter)
    				adapter = ((HtcHeaderViewListAdapter)adapter).getWrappedAdapter(); 
    		}

			mSwitchOffset = 0;
			// Group tab: the local switcher comes first, plus the directory switcher for protocol
			// 4. The local switcher's listener expands the checked groups before leaving the tab,
			// and the toolbar hides when there are no groups.
			if(mList_Mode == LIST_MODE_GROUPCONTACTS){
			    if(mProtocol != 4) {
			        listview.addHeaderView(mLocalContactSwitcher);
			        mSwitchOffset = 1;
			    } else {
			        listview.addHeaderView(mLocalContactSwitcher);
			        listview.addHeaderView(mCompanyDirectorySwitcher);
			        mSwitchOffset = 2;
                }
				ListItemTagData tag = (ListItemTagData) mLocalContactSwitcher.getTag();
				if (tag != null) {
					tag.listener = toContactListFromGroupModeListerner;
				}
				if(mCursor.getCount() == 0){
				    mToolBar.setVisibility(View.GONE);
				}else{
				    mToolBar.setVisibility(View.VISIBLE);
				}
			}else if(mList_Mode == LIST_MODE_COMPANY_DIRECTORY) {
			    listview.addHeaderView(mLocalContactSwitcher);
			    mSwitchOffset = 1;
			    ListItemTagData tag = (ListItemTagData) mLocalContactSwitcher.getTag();
                if (tag != null) {
                    tag.listener = localContactListerner;
                }
			}else{
			    if(mProtocol != 4) {
			        if(mCursor.getCount() > 0 && mHasGroup){
					    listview.addHeaderView(mGroupSwitcher);
					    mSwitchOffset = 1;
			        }
			    }else {
					listview.addHeaderView(mCompanyDirectorySwitcher);
					mSwitchOffset++;
                    if(mCursor.getCount() > 0 && mHasGroup){
                        listview.addHeaderView(mGroupSwitcher);
                        mSwitchOffset++;
                    }
			    }
			    
			    if(mCursor.getCount() > 0) {
			        listview.setVisibility(View.VISIBLE);
                    mToolBar.setVisibility(View.VISIBLE);
                }
			}
			
			// The unwrapped adapter is set again, so the list wraps it with the headers just
			// added.
			if(adapter != null)
				setListAdapter(adapter);                     
			else
				setListAdapter(null);
    		
            // The network search button is visible only in directory mode.
            Button networkSearchButton = (Button) findViewById(com.htc.R.id.search_go_btn);
            if(networkSearchButton != null){
                if(!companydirectoryMode) {
                    networkSearchButton.setVisibility(View.GONE);                
                }else {
                    networkSearchButton.setVisibility(View.VISIBLE);
                } //end of if(!companydirectoryMode) 
            }
    		
            // The OK state and keyboard are refreshed after each relayout, and the headers count
            // as shown again.
            enableOrNotSaveOKButton();
            if(mFilterText != null) {
                launchIME(mFilterText);
            }
    		isHidingSwitcher = false;
	    } // end of check if listview or cursor exist.
	}

    /**
     * Switches to the directory tab with an empty CompanyAdapter until a search runs. Nothing
     * happens if the list view is missing, and mIsSwitching is cleared only at the end of the
     * branch.
     */
    private void layoutCompanyMode()
    {
    	companydirectoryMode = true;
    	mPreListMode = mList_Mode;
    	mList_Mode = LIST_MODE_COMPANY_DIRECTORY;
    	if(getListView()!=null){
    		getListView().setTextFilterEnabled(false);
    		CompanyAdapter.AppendDataAfterBindView runner = new CompanyAdapter.AppendDataAfterBindView() {
    			@Override public void appendData(View c){
    				ViewGroup v = (ViewGroup)c;
    				ListItemTagData tag = new ListItemTagData();
    				tag.itemType = LIST_ITEM_TYPE_ADDRESS ;
    				v.setTag(tag);
    				TextView primarytext = (TextView)v.findViewById(com.htc.R.id.txt_1x1);
    				tag.primaryTextView = primarytext;
    			}
    		};

    		// The adapter shares cdsb, so rows show their checked state when bound.
    		CompanyAdapter emptyAdapter = new CompanyAdapter(mAppContext, new ArrayList<HashMap>(), 
    		        com.htc.R.layout.htc_list_item_2text_2stamp_checkbox_flatten, new String[]{}, 
    		        new int[]{}, runner, cdsb);

    		isHidingSwitcher = false;
    		setupSwitcherAndClearAdapter();
    		setListAdapter(emptyAdapter);
    		
    		if(mFilterText != null) {
    	        // The local filter watcher is removed before the text is cleared, so clearing does
    	        // not set off a local filter. Typing then runs through buttonSearchWatcher, which
    	        // never searches by itself; the search button starts it.
    	        mFilterText.removeTextChangedListener(localSearchWatch);//contact behavior
    	        mFilterText.setText("");
                mFilterText.addTextChangedListener(buttonSearchWatcher);
    		    mFilterText.requestFocus();
    	    }
    		setCountTitle();

            // Sets the same OK and cancel handlers as onCreate.
            HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout)findViewById(R.id.toolbar);
            buttonLayout.getButton1View().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collectDataThread();
                }
            });
            buttonLayout.getButton2View().setOnClickListener(new View.OnClickListener() {//cancel
                @Override
                public void onClick(View v) {
                    Intent intent = getIntent();
                    setResult(RESULT_CANCELED, intent);
                    nameList.clear();
                    mailaddressList.clear();
                    finish();
                }
            });
            mIsSwitching = false;
    	}
    }
	    
	// Switch back to Local Contact Mode
    private void layoutContactListMode()
    {
    	companydirectoryMode = false;
    	getListView().setTextFilterEnabled(false);
    	mPreListMode = mList_Mode;
    	mList_Mode = LIST_MODE_ALL_CONTACTS;
    	
    	setCountTitle();
	
    	if(mFilterText != null) {
    	    // The watchers are swapped in the same order as in layoutCompanyMode: the old one
    	    // comes off before the text is cleared.
    	    mFilterText.removeTextChangedListener(buttonSearchWatcher);
    	    mFilterText.setText("");
     	    mFilterText.addTextChangedListener(localSearchWatch);
    	    mFilterText.requestFocus();
    	}
    	
    	initListThread();    	
        hindEmptyMessage();
    }
    // Switch back to Local Group list Mode
    private void layoutGroupListMode()
    {
    	companydirectoryMode = false;
    	mPreListMode = mList_Mode;
    	mList_Mode = LIST_MODE_GROUPCONTACTS;
    	getListView().setTextFilterEnabled(false);
    	
    	setCountTitle();
    	
  	
    	if(mFilterText != null) {
    	    mFilterText.removeTextChangedListener(buttonSearchWatcher);
    	    mFilterText.setText("");
     	    mFilterText.addTextChangedListener(localSearchWatch);
    	    mFilterText.requestFocus();
    	}
    	initListThread();    	
        hindEmptyMessage();
    }
    
   
    /**
     * Token 0 is the full query and token 1 the 100-row limited pass; startQuery uses only these
     * two.
     */
    protected static final int QUERY_TOKEN_LIST = 0;
    protected static final int QUERY_TOKEN_LIMIT_LIST = 1;
    protected static final int QUERY_TOKEN_MAIN_CONTACT_LIST = 2;

	private void initListThread(){
	    startQuery();
	}
	
	/**
	 * Called on the UI thread from HANDLER_EVENT_RESETUP_VIEW. It sets visibility from the row
	 * count, then either swaps the full cursor into the current adapter or rebuilds the headers
	 * and the adapter.
	 */
	void setupView() {
		if(mCursor!=null && !mCursor.isClosed()) {
			if(mList_Mode == LIST_MODE_GROUPCONTACTS){
			    if(mCursor.getCount() == 0)
				    mToolBar.setVisibility(View.GONE);
			    else
			    	mToolBar.setVisibility(View.VISIBLE);
			}else{
			    // An empty list is hidden except under protocol 4, where the directory header has
			    // to stay reachable.
			    if(mCursor.getCount() == 0) {
			        if(mProtocol != 4) {
			            mToolBar.setVisibility(View.GONE);
			            getListView().setVisibility(View.GONE);
			        } else {
			            mToolBar.setVisibility(View.VISIBLE);
			            getListView().setVisibility(View.VISIBLE);
			        }
			    }else{
			        getListView().setVisibility(View.VISIBLE);
			        mToolBar.setVisibility(View.VISIBLE);
			    }
			    	
			}
            // When the full result follows the 100-row one, the cursor is swapped in place, so the
            // list keeps its adapter and headers instead of being rebuilt.
            if(mAdapter != null && bReplaceLimitCursor && mAdapter instanceof ContactsListAdapter) {
                mAdapter.changeCursor(mCursor);
                bReplaceLimitCursor = false;
                setCountTitle();
                mIsSwitching = false;
            } else {
    	    	isHidingSwitcher = false;
    	    	setupSwitcherAndClearAdapter();
                HtcListView list = getListView();
                list.setTextFilterEnabled(true);
                list.setFastScrollEnabled(true);
                list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                
    	    	if(mList_Mode == LIST_MODE_ALL_CONTACTS){
    	    		// A new adapter is created on every rebuild, over the current mCursor.
    	    		mAdapter = new ContactsListAdapter(mAppContext, R.layout.contact_picker_list, mCursor);
    	    		setListAdapter(mAdapter);    		
    	    	}else if(mList_Mode == LIST_MODE_GROUPCONTACTS){
    	    		mAdapter = new GroupContactsListAdapter(mAppContext, R.layout.contact_picker_list, mCursor);
    	    		setListAdapter(mAdapter);
    	    	}
    	    	setCountTitle();
    	    	mIsSwitching = false;
    	    	// The new adapter no longer uses the queued old cursors, so they can be closed
    	    	// now.
    	    	flushGarbageCursurCan();
            }	    	    		    	    	    		    		    	    	
		}
	}

	/**
	 * Closes every queued cursor that is still open, then empties the queue.
	 */
	private synchronized void flushGarbageCursurCan() {
	    for(Cursor c : mCarbageCursorCan) {
    	    if(c!=null && !c.isClosed()) {
                closeCursor(c);
    	    }
	    }
	    mCarbageCursorCan.clear();
    }
    public void collectData() {
		collectData(true);
	}
    /**
     * Runs on a pool worker thread. Checked groups are first expanded into sb and phonesb, then
     * every true entry is counted and turned into an id list. Directory picks are added for
     * protocol 4. Extras follow the data kind. With no picks the result is RESULT_CANCELED,
     * otherwise RESULT_OK.
     */
    public void collectData(boolean isFinish) {
        if(mList_Mode == LIST_MODE_GROUPCONTACTS)
            addCheckedGroupContactToContactList();

        int count = 0;
        ArrayList<Integer> methodIdList = new  ArrayList<Integer>();
        ArrayList<Integer> phoneIdList = new ArrayList<Integer>();
        for(int i=0;i<sb.size();i++){
            if(sb.get(sb.keyAt(i))){
                methodIdList.add(sb.keyAt(i));              
                count++; 
            }
        }
        
        for(int i=0;i<phonesb.size();i++){
            if(phonesb.get(phonesb.keyAt(i))){
                int id = phonesb.keyAt(i);
                // SIM keys are sent as negative row ids. For example, 0xF0000005 is masked to 5
                // and sent as -5. A masked id of 0 stays 0.
                if((SIM_ID_MASK&id)==SIM_ID_MASK){ //get real row _id if sim card type
                    id&=~SIM_ID_MASK;
                    if(id>0){
                        id = -id;
                    }
                } 
                phoneIdList.add(id);              
                count++;
            }
        }          
             
        Intent intent = getIntent();
        if(mProtocol == 4) {
            // Moves the checked directory rows into nameList and mailaddressList, so they are
            // counted and sent together with the earlier ones.
            saveCpToArray();
            if(nameList.size()>0)
            	count += nameList.size();
        }
            
        intent.putStringArrayListExtra("cd_pickname", nameList);         
        if(mlist_data_kind == LIST_PHONE_DATA) {
            intent.putIntegerArrayListExtra("phone_pickmId",  phoneIdList);
        } else if( LIST_PHONE_MAIL_DATA == mlist_data_kind) {
            intent.putIntegerArrayListExtra("phone_pickmId",  phoneIdList);
            intent.putIntegerArrayListExtra("mail_pickmId",  methodIdList);
            intent.putStringArrayListExtra("cd_pickmailaddress", mailaddressList);
        } else if(LIST_MAIL_DATA == mlist_data_kind) {
            intent.putIntegerArrayListExtra("mail_pickmId",  methodIdList);
            intent.putStringArrayListExtra("cd_pickmailaddress", mailaddressList);
        }
        
        if(count == 0) {
            setResult( RESULT_CANCELED, intent);
            finish();
        } else {
            // "mail_pickmId" is written again here, so every RESULT_OK carries it whatever the
            // data kind.
            intent.putIntegerArrayListExtra("mail_pickmId",  methodIdList);
            setResult( RESULT_OK, intent);
            if(isFinish)
                finish();
        }    
	}
    /**
     * For each checked directory entry in the returned list, finds the element in
     * _backupSearchResult with the same name and email and records it once per address. Both
     * search results are cleared afterwards.
     */
    private void collectCpData(ArrayList<AddressEntryData> list) {
        for(AddressEntryData data : list) {
            if(data.isCompany && data.isChecked && _backupSearchResult != null && _backupSearchResult.elements != null) {
                for(EASGalElement elem : _backupSearchResult.elements) {
                    if(data.peopleName != null && data.data_address != null
                            && elem.DisplayName != null  && elem.EmailAddress != null
                            && data.peopleName.equals(elem.DisplayName)
                            && data.data_address.equals(elem.EmailAddress) 
                            && !mSearchColleageMapping.containsKey(elem.EmailAddress)) {
                        
                        mSearchColleageMapping.put(elem.EmailAddress, elem);
                    }
                }
            }
        }
        _backupSearchResult = null;
        _searchResult = null;
    }
    /**
     * Non-destructive form, used by collectDataToEntryList: it appends the checked rows to the
     * given lists and leaves cdsb intact. In phone-and-mail mode a row's phone number is used, or
     * its email when it has no phone.
     */
    private void saveCpToArray(ArrayList<String> outNameList, ArrayList<String> outDataList) {
    	for(int i =0;i < cdsb.size();i++){
			if(cdsb.get(cdsb.keyAt(i))){            
				int index = cdsb.keyAt(i);
				HashMap map = mCompanyDirectoryDataMapList.get(index);
				String name = (String)map.get(KEY_DISPLAYNAME);
				outNameList.add(name);
				String address = "";
                if(mlist_data_kind == LIST_PHONE_DATA) {
                	address = (String)map.get(KEY_PHONENUMBER);
                	outDataList.add(address);
				} else if( LIST_PHONE_MAIL_DATA == mlist_data_kind) {
					address = (String)map.get(KEY_PHONENUMBER);
					if(address == null)
						address = (String)map.get(KEY_EMAILADDRESS);
					outDataList.add(address);
				} else if(LIST_MAIL_DATA == mlist_data_kind) {
					address = (String)map.get(KEY_EMAILADDRESS);
					outDataList.add(address);
				}
    		}
    	}  
    }
    /**
     * Destructive form: moves the checked rows into nameList and mailaddressList and records
     * matching elements for saving as contacts. It then clears cdsb and the row list, because cdsb
     * keys are positions into that list.
     */
    private void saveCpToArray() {
    	boolean isTrow = false;
    	String address = null;
    	for(int i =0;i < cdsb.size();i++){
			if(cdsb.get(cdsb.keyAt(i))){            
				int index = cdsb.keyAt(i);
				HashMap map = mCompanyDirectoryDataMapList.get(index);
				String name = (String)map.get(KEY_DISPLAYNAME);
				nameList.add(name);
                if(mlist_data_kind==LIST_PHONE_DATA) {
                	address = (String)map.get(KEY_PHONENUMBER);
                	mailaddressList.add(address);
				} else if( LIST_PHONE_MAIL_DATA == mlist_data_kind) {
					address = (String)map.get(KEY_PHONENUMBER);
					if(address == null)
						address = (String)map.get(KEY_EMAILADDRESS);
					mailaddressList.add(address);
				} else if(LIST_MAIL_DATA == mlist_data_kind) {
					address = (String)map.get(KEY_EMAILADDRESS);
					mailaddressList.add(address);
				}
				
				// An element matches when its display name and email equal this row's name and
				// value. The first match is recorded, unless its address is already in the map.
				if(_backupSearchResult != null && _backupSearchResult.elements != null){
						EASGalElement element=null;
						for(EASGalElement elem : _backupSearchResult.elements) {
						if(elem.DisplayName !=null && elem.DisplayName.equals(name) && elem.EmailAddress!=null && elem.EmailAddress.equals(address)) {
							element = elem;
							break;
						}
					}
					if(element != null && element.EmailAddress != null) {
						if(!mSearchColleageMapping.containsKey(element.EmailAddress)) {
							mSearchColleageMapping.put(element.EmailAddress, element);
						}
					}
				}
				isTrow = true;
			}
		}
		_searchResult = null;
    	cdsb.clear();
    	mCompanyDirectoryDataMapList.clear();
		// The backup result is dropped only when a row was moved; otherwise a later call can still
		// match against it.
		if(isTrow) {
			_backupSearchResult = null;
		}
    }
    
    /**
     * The progress dialog shows on the UI thread and collectData(true) runs on a pool thread. The
     * dismiss is posted only if the activity is not finishing by then; otherwise onDestroy
     * dismisses the dialog.
     */
    public void collectDataThread() {
        showQueryProgress();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                dismissQueryProgress();
            }
        };
        Thread thread = mThreadPool.getThread(r, true);
        if(thread != null) {
            thread.start();
        }
    }

	void addCheckedGroupContactToContactList() {
		addCheckedGroupContactToContactList(true, null);
	}
	
	/**
	 * Expands checked groups into member phone and email rows, at most one row per contact. With
	 * saveToSB true the rows are checked in phonesb or sb and the group selection is cleared. With
	 * false they are appended to out_list and the group maps are left alone.
	 */
	void addCheckedGroupContactToContactList(boolean saveToSB, ArrayList<AddressEntryData> out_list ) {
		Set<Integer> mGroupContactSet = new HashSet<Integer>();
		int groupselectionSize = groupcontactsMap.size();
		String selection=null;
		StringBuffer buffer6 = new StringBuffer();
		buffer6.append(" (  ");
		buffer6.append(Data.MIMETYPE);
		buffer6.append("    =  ");
		buffer6.append(DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/group"));
		buffer6.append("  ) ");
		Set<String> keySet = groupcontactsMap.keySet();
		
		for(String title : keySet){
	    	boolean checked = groupcontactsMap.get(title)==null?false:groupcontactsMap.get(title);
	    	if(checked){
	    		// Each checked title is looked up through the group_with_favorite path with the
	    		// title appended.
	    		Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI, "group_with_favorite");
	    		uri = uri.buildUpon().appendPath(title).build();
	    		Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
	    		int counts = cursor.getCount();
	    		int idIdx =cursor.getColumnIndex(Groups._ID);
	    		final int ContactIdIdx = cursor.getColumnIndex(Contacts._ID);
	    		
				if (cursor != null && cursor.moveToFirst()) {
					synchronized (cursor) {
						int index = 0;
						while (index < counts) {
							cursor.moveToPosition(index);
							// Values from this cursor's _id column are collected in a set, so a
							// contact in two checked groups is listed once. They are then used as
							// contact ids in the IN clause below.
							mGroupContactSet.add(cursor.getInt(idIdx));
							index++;
						}
					}
				}
	    		
	    		if(cursor!=null)
	    			closeCursor(cursor);
	    	}
    	}
		
		int size = mGroupContactSet.size();
		Integer[] mGroupContactList =  new Integer[size];
		mGroupContactList = mGroupContactSet.toArray(mGroupContactList);
		// With no members, nothing is added and the group maps are not cleared.
		if(size!=0){
			buffer6 = new StringBuffer();
			
			// Builds a clause such as "contact_id IN ( 3 , 7 ) AND (mimetype = phone OR email) AND
			// is_super_primary = 1", so only each contact's default phone or email row is
			// returned.
			buffer6.append(Data.CONTACT_ID );
			buffer6.append(" IN" + " (");
			for(int i =0;i<size;i++){
				buffer6.append(" ");
				buffer6.append(mGroupContactList[i]);
				if(i<(size-1)){
					buffer6.append(",");
				}
				buffer6.append(" ");
			}
			buffer6.append(" ) ");
			buffer6.append(" AND " + "( "+Data.MIMETYPE +" =  '" +CommonDataKinds.Phone.CONTENT_ITEM_TYPE 
					+ "' "+" OR "+Data.MIMETYPE +" =  '" +CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' "+") ");
			buffer6.append("  AND "+Data.IS_SUPER_PRIMARY+" = 1" );
	        String sortOrder = null;
        	// Sorting mimetype in descending order puts the phone_v2 rows before the email_v2
        	// rows, because 'p' sorts after 'e'. In phone-and-mail mode the first row seen per
        	// contact wins, so a contact's phone is chosen over its email.
        	sortOrder =  "mimetype DESC "; 
        	
			selection = buffer6.toString();
			Log.v(TAG, "group list selection: " + selection);
			Cursor data_cur = getContentResolver().query(Data.CONTENT_URI, null, selection, null, sortOrder );
			
			
			if(data_cur!=null){					
				int IdIdx = data_cur.getColumnIndex(Data._ID);
				final int mimeTypeIdx = data_cur.getColumnIndex(ContactsContract.Data.MIMETYPE);
				final int contactIdx = data_cur.getColumnIndex(Data.CONTACT_ID);
				final int nameIdx = data_cur.getColumnIndex("display_name");
				final int dataIdx = data_cur.getColumnIndex(Data.DATA1); 
				// Tracks the contacts already used, so each contact adds only one row within this
				// call.
				HashSet<Integer> mContactsAlreadyInAdapter =  new HashSet<Integer>();
				while (data_cur.moveToNext()) {
					final String mimetype = data_cur.getString(mimeTypeIdx);
					final int dataId = data_cur.getInt(IdIdx);
					final int contact_id = data_cur.getInt(contactIdx);
					final String contact_name = data_cur.getString(nameIdx);
					final String dataValue = data_cur.getString(dataIdx);
					if(mlist_data_kind == LIST_PHONE_DATA) {
						if(!mContactsAlreadyInAdapter.contains(contact_id) && mimetype.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE) ){
							if(saveToSB) {
							    phonesb.put(dataId,true);
							} else if(out_list != null) {
								// data type 0: phone
								AddressEntryData data = new AddressEntryData(null, null, 0, dataId, dataId, false, false);
								out_list.add(data);
							}
							mContactsAlreadyInAdapter.add(contact_id);
							// Records the chosen value per contact. ContactsListAdapter.bindView
							// checks the row with the same value when the contact list is bound,
							// then removes the entry.
							groupContactMapping.put(contact_id, dataValue);
						}
					} else if( LIST_PHONE_MAIL_DATA == mlist_data_kind) {
						if(!mContactsAlreadyInAdapter.contains(contact_id) && mimetype.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)){
								if(saveToSB) {
								    phonesb.put(dataId,true);
								} else if(out_list != null) {
									AddressEntryData data = new AddressEntryData(null, null, 0, dataId, dataId, false, false);
									out_list.add(data);
								}
								mContactsAlreadyInAdapter.add(contact_id);
	                            groupContactMapping.put(contact_id, dataValue);
						}
						if(!mContactsAlreadyInAdapter.contains(contact_id) && mimetype.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)){
                                if(saveToSB) {
                                    sb.put(dataId, true);
                                } else if(out_list != null) {
                                	// data type 1: mail
                                	AddressEntryData data = new AddressEntryData(null, null, 1, dataId, dataId, false, false);
                                	out_list.add(data);
                                }
                                mContactsAlreadyInAdapter.add(contact_id);
                                groupContactMapping.put(contact_id, dataValue);
                        }
					} else if(LIST_MAIL_DATA == mlist_data_kind) {
						if(!mContactsAlreadyInAdapter.contains(contact_id) && mimetype.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
								if(saveToSB) {
								    sb.put(dataId,true);
								} else if(out_list != null) {
									AddressEntryData data = new AddressEntryData(null, null, 1,dataId, dataId, false, false);
									out_list.add(data);
								}
								mContactsAlreadyInAdapter.add(contact_id);
								groupContactMapping.put(contact_id, dataValue);
						}
					}
				}
    			closeCursor(data_cur);
			}
			if(saveToSB) {
			    groupcontactsMap.clear();
			    mGroupSelectionCounts.clear();
			}
		}
	}
	
	/**
	 * With clean data and an open cursor, the current list is set up again through SelfHandler,
	 * which re-runs the group check. With dirty data the activity switches to the all-contacts tab
	 * and queries, whichever tab it was on.
	 */
	@Override protected void onResume() {
	    super.onResume();
	    mIsPause = false;

        if(!mIsPeopleDirty && mCursor != null && !mCursor.isClosed()){
            mHandler.removeMessages(HANDLER_EVENT_RESETUP_VIEW);
            mSetupingView = true;
            mSelfHandler.removeMessages(CHECK_GROUP_AND_SETUPVIEW);
            mSelfHandler.sendEmptyMessage(CHECK_GROUP_AND_SETUPVIEW);
        }else if(mIsPeopleDirty){
            layoutContactListMode();
        }
	}
	
	@Override protected void onPause() {
	    super.onPause();
	    mIsPause = true;
	}
	
	/**
	 * Resetting the memo makes checkHasGroup query the provider again on the next setup.
	 */
	@Override protected void onStop() {
	    dismissQueryProgress();
	    super.onStop();
        isCheckHasGroup = false;
	}
	
	void closeCursor(Cursor c){
		if(c != null && !c.isClosed())
			c.close();
	}
	
	/**
	 * Back sets RESULT_OK without an Intent and finishes; all other keys go to the base class.
	 */
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isSuccess = false;
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	setResult(RESULT_OK);
    		finish();
    		isSuccess = true;
        }else{
        	isSuccess = super.onKeyDown(keyCode, event); 
        }
        return isSuccess;
    }
	
	
    private LaunchIMEReceiver mResultReceiver;
	/**
	 * Clears both local selection maps in either case; only the toolbar visibility depends on
	 * whether the cursor has rows.
	 */
	void updateRicipient(){
		if(mCursor != null){
			if(mCursor.getCount() == 0){
	    		findViewById(R.id.toolbar).setVisibility(View.GONE);
	    		sb.clear();
	    		phonesb.clear();
			}else{
				sb.clear();
				phonesb.clear();
				findViewById(R.id.toolbar).setVisibility(View.VISIBLE);               
			}
		}
	}
	
	void updateGroupContacts(){
	    if(mCursor != null){
			if(mCursor.getCount() == 0){
	    		findViewById(R.id.toolbar).setVisibility(View.GONE);
	    		sb.clear();
	    		phonesb.clear();
			}else{
				findViewById(R.id.toolbar).setVisibility(View.VISIBLE);				
			}
		}
	}

	/**
	 * Each observer posts its update to a Handler on the thread that calls onChanged or onChange,
	 * so the update runs after the current callback returns.
	 */
	private class MyDataSetObserver extends DataSetObserver {
        @Override public void onChanged() {
            new Handler().post(new Runnable() {
                @Override public void run() {
                	updateRicipient();
                }
            });
        }
    }
    private class GroupDataSetObserver extends DataSetObserver {
        @Override public void onChanged() {
            new Handler().post(new Runnable() {
                @Override public void run() {                      		
                	updateGroupContacts();
                	
                }
            });
        }
    }
    private class FormatChangeObserver extends ContentObserver {
        public FormatChangeObserver() {
            super(new Handler());
        }

        @Override public void onChange(boolean selfChange) {
            new Handler().post(new Runnable() {
                @Override public void run() {
                	updateRicipient();
                }
            });
        }
    }
        
    /**
     * From the group tab, the checked groups are expanded on a new thread, because that step runs
     * provider queries, and the directory layout then runs on the UI thread. From any other tab
     * the layout switches directly.
     */
    private View.OnClickListener cdListerner = new View.OnClickListener() {			
		@Override public void onClick(View v) {
			if(!mIsSwitching){
				mIsSwitching = true;

    			if(mList_Mode == LIST_MODE_GROUPCONTACTS){
    				Thread thread = new Thread(mCompanyDirectoryFromGroupModeRunner);
    				thread.start();
    				
    			}else{
					layoutCompanyMode();
				}
			}
		}
	};
	private Runnable mCompanyDirectoryFromGroupModeRunner = new Runnable() {
		@Override
		public void run() {		// this is in worker thread			
			addCheckedGroupContactToContactList();
			runOnUiThread(mLayoutCompanyDirectoryModeRunner);
		}
	};
	private Runnable mLayoutCompanyDirectoryModeRunner = new Runnable() {
		@Override
		public void run() {		// this is in UI thread
			layoutCompanyMode();
		}
	};
	/**
	 * Switches to the group tab; mIsSwitching is cleared when the group list's setupView
	 * completes.
	 */
	private View.OnClickListener groupContactListerner = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if(!mIsSwitching){
				mIsSwitching = true;
			    layoutGroupListMode();
			}
	    }
	};
	
    /**
     * In this class, localSearchWatch is attached on the contact and group tabs and
     * buttonSearchWatcher on the directory tab; the layout methods swap between them.
     */
    private TextWatcher localSearchWatch = new FilterTextWatcher();
    private TextWatcher edtSearchWatcher = new NetWorkQueryTextWatcher();
    private TextWatcher buttonSearchWatcher = new NetWorkButtonQueryTextWatcher();

    /**
     * Compares the text length before and after each change. Going from empty to non-empty removes
     * the headers and starts a list filter. Going from non-empty to empty restores the headers and
     * clears the filter. A non-empty to non-empty change only updates the filter. For example,
     * typing "a" and then deleting it runs the first path and then the second.
     */
    public class FilterTextWatcher implements TextWatcher {  
        int beforeLen = 0;
        int currentLen = 0;
        @Override
        public void afterTextChanged(Editable s) {
            HtcListView listview = getListView();
            if(listview!=null){
                if(beforeLen == 0 && currentLen > 0) {
                    isHidingSwitcher = true;
                    removeSwitcherHeader();
                    if(listview != null)
                        listview.setFilterText(s.toString());
                } else if(beforeLen > 0 && currentLen == 0) {
                    setupSwitcherAndClearAdapter();
                    isHidingSwitcher = false;
                    if(listview != null)
                        listview.setFilterText(s.toString());
                } else if(beforeLen > 0 && currentLen > 0) {
                    isHidingSwitcher = true;
                    if(listview != null)
                        listview.setFilterText(s.toString());                
                }              
            }  
        }  
  
        @Override
        public void beforeTextChanged(CharSequence buffer, int start, int olen, int nlen) {  
            // Both lengths are recorded before afterTextChanged runs and are compared there.
            beforeLen = buffer.length();
        }  
  
        @Override
        public void onTextChanged(CharSequence buffer, int start, int olen, int nlen) {  
            currentLen = buffer.length();
        }   
    }
    
    /**
     * Debounced directory search. Empty text cancels any pending search and resets the list; other
     * text posts the search message again, so the search runs 1500 ms after the last change.
     */
    public class NetWorkQueryTextWatcher implements TextWatcher { 
        int beforeLen = 0;
        int currentLen = 0;
        public NetWorkQueryTextWatcher(){

        }
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            beforeLen = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            _SearchName = mFilterText.getText().toString().trim();
            if(TextUtils.isEmpty(_SearchName)){
                mHandler.removeMessages(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY);
            	refreshCompanyDirectoryList(false);
            }else{          
	            if(beforeLen>0 && currentLen == 0 && isHidingSwitcher) {
	                setupSwitcherAndClearAdapter();    
	                isHidingSwitcher = false;
	            }
	            
                mHandler.removeMessages(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY);
                mHandler.sendEmptyMessageDelayed(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY, delayTextWatcherQueryTIme);
	            // currentLen changes only for non-empty text.
	            currentLen = s.length();
            }
        }
    }
    /**
     * Watcher for the directory tab. Clearing the text cancels any pending search, resets the list
     * to its empty state and reopens the keyboard. Non-empty text starts nothing; the search
     * button does.
     */
    public class NetWorkButtonQueryTextWatcher implements TextWatcher { 
        int beforeLen = 0;
        int currentLen = 0;
        public NetWorkButtonQueryTextWatcher(){
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            beforeLen = s.length();
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            String text = mFilterText.getText().toString().trim();
            if(TextUtils.isEmpty(text)) {
            	mHandler.removeMessages(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY);
            	refreshCompanyDirectoryList(false);
            	if(mResultReceiver == null) {
                    mResultReceiver = new LaunchIMEReceiver(mFilterText);
                }
            	launchIME(mFilterText);
            } else {
                currentLen = s.length();
            }
        }   
    }
    
    /**
     * Retries showing the soft keyboard. A "hidden" result waits 100 ms, refocuses the editor and
     * tries again, and a failed try sends RESULT_HIDDEN to itself again. retryCount is reset by a
     * "shown" result and only gates the warning log.
     */
    class LaunchIMEReceiver extends ResultReceiver {

        private int retryCount;
        private EditText mURLEdit;

        LaunchIMEReceiver(EditText editor) {
            super(new Handler());
            mURLEdit = editor;
            retryCount = 0;
        }

        @Override
        protected void onReceiveResult(final int resultCode, Bundle resultData) {
            switch (resultCode) {
            case InputMethodManager.RESULT_SHOWN:
            case InputMethodManager.RESULT_UNCHANGED_SHOWN:
                retryCount = 0;
                break;

            case InputMethodManager.RESULT_HIDDEN:
            case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
                if (retryCount < 5)
                    Log.w("IMELOG", "Launch IME failed, retryCount="+retryCount);
                relaunchIME();
                break;
            }
        }
        
        private void relaunchIME() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mURLEdit.requestFocus();
                    retryCount++;
                    if(mInputManager == null) {
                        //InputManager
                        mInputManager = (InputMethodManager) getSystemService(  
                                INPUT_METHOD_SERVICE);                        
                    }
                    if (!mInputManager.showSoftInput(mURLEdit, 0, null)) {
                        if (mResultReceiver == null) {
                            mResultReceiver = new LaunchIMEReceiver(mFilterText);  
                        }
                        mResultReceiver.send(InputMethodManager.RESULT_HIDDEN, null);
                    }
                }
            }, 100);
        }
    }
    
    /**
     * showSoftInput returns false when the keyboard could not be requested; the retry loop in
     * LaunchIMEReceiver then takes over.
     */
    public void launchIME(EditText editor) {
        if(mInputManager == null) {
            //InputManager
            mInputManager = (InputMethodManager) getSystemService(  
                    INPUT_METHOD_SERVICE);                        
        }
        editor.requestFocus();
        if (!mInputManager.showSoftInput(editor, 0, null)) { 
            if(mResultReceiver == null) {
                mResultReceiver = new LaunchIMEReceiver(mFilterText);
            }
            mResultReceiver.send(InputMethodManager.RESULT_HIDDEN, null);
        }
    }
    /**
     * Leaving the directory tab moves the checked rows into nameList first, because cdsb keys are
     * positions into the list that is about to go away.
     */
    private View.OnClickListener localContactListerner = new View.OnClickListener() {
    	
		@Override public void onClick(View v) {
			if(!mIsSwitching){
				mIsSwitching = true;
				saveCpToArray();
				layoutContactListMode();
			}
		}
	};

    /**
     * The checked groups are expanded on a worker thread, and the contact list layout follows on
     * the UI thread.
     */
    private View.OnClickListener toContactListFromGroupModeListerner = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if(!mIsSwitching){
				mIsSwitching = true;
				Thread thread = new Thread(mContactListFromGroupModeRunner);
				thread.start();
			}
		}
	};
	Runnable mContactListFromGroupModeRunner = new Runnable() {
		@Override
		public void run() {		// this is in worker thread
			addCheckedGroupContactToContactList();
			runOnUiThread(mLayoutContactListModeRunner);
		}
	};
	private Runnable mLayoutContactListModeRunner = new Runnable() {
		@Override
		public void run() {		// this is in UI thread
			layoutContactListMode();
		}
	};
	
	/**
	 * Tag set on every row and header. It carries the row type, the header click listener, and the
	 * views that shouldSeparate and the photo binding use.
	 */
	public static final class ListItemTagData implements HtcListItemSeparable{
		public int itemType = LIST_ITEM_TYPE_ADDRESS;				
		public View.OnClickListener listener;
		public TextView primaryTextView;
        public ImageView imageView;
		//-------------------implements HtcListItemSeparable-------------------
        @Override
        public boolean shouldSeparate(Object listitem) {
            boolean bIsSeparated = true;
            if(true == BuildUtils.Customization.isEspresso()) { // no separator lines for espresso
                bIsSeparated = false;
                
            } else {
                
                if(listitem == null){                
                    bIsSeparated = true;
                    
                } else if(!(listitem instanceof ListItemTagData)) { //check the tag is correct                
                    bIsSeparated = true;
                    
                } else {
                    ListItemTagData nextTag = (ListItemTagData)listitem;
                    if(this.itemType != nextTag.itemType) {                
                        bIsSeparated = true;
                        
                    } else {
                        if(this.primaryTextView == null || nextTag.primaryTextView == null) { 
                            bIsSeparated = true;
                        } else { 
                            //normal action
                            CharSequence listItemText = nextTag.primaryTextView.getText();
                            CharSequence thisText = this.primaryTextView.getText();
                            if(TextUtils.isEmpty(listItemText) && TextUtils.isEmpty(thisText)) 
                                bIsSeparated = false;
                            else if((TextUtils.isEmpty(listItemText) && !TextUtils.isEmpty(thisText))
                                    ||(!TextUtils.isEmpty(listItemText) && TextUtils.isEmpty(thisText)))
                                bIsSeparated = true;
                            else {
                                char listItemChar = listItemText.charAt(0);
                                char thisChar = thisText.charAt(0);
                                bIsSeparated = (listItemChar != thisChar);
                            }    
    
                        }                
                    }                
                }            
                
            }
            return bIsSeparated;
        }

        @Override
        public boolean shouldDrawOnThis() {
            return true;
        }
        //-------------------end implements HtcListItemSeparable-------------------
	}
	
	/**
	 * Adapter for the all-contacts tab. It binds rows with their checked state and a photo,
	 * highlights the filter text, and provides fast-scroll sections by display name. Filtering
	 * swaps in a new cursor through runQueryOnBackgroundThread.
	 */
	private final class ContactsListAdapter extends PhotoPeopleCursorAdapter implements SectionIndexer {
		protected boolean mLoading = true;
        AlphabetIndexer mIndexer;
        private String mAlphabet;
        protected String searchKey;
        int name_column_index;
        
		public ContactsListAdapter(Context context,
		        int view, Cursor c) {
		    super(context, view, c, false);
		    getAlphabet(context);
		    if(c != null) {
                mIndexer = new AlphabetIndexer(c, getKeyNameIndex(), mAlphabet);
            }
		    
		    // Turns off the adapter's own requery; content changes mark the data dirty instead,
		    // and the next startQuery queries again.
		    mAutoRequery = false; // Do not auto-requery.
            initColumnIndex(c);
		}
		
	    @Override protected void onContentChanged() {
	    	mIsPeopleDirty = true;
			super.onContentChanged();
		}
	    
        /**
         * A CursorAdapter closes its old cursor in changeCursor. When the old cursor is the cache,
         * the observers are removed and the adapter's own field is set to null first, so the cache
         * stays open for reuse.
         */
        @Override public void changeCursor(Cursor cursor) {
            if(mCursor == mCacheDeviceContactCursor) {
                mCacheDeviceContactCursor.unregisterContentObserver(mChangeObserver);
                mCacheDeviceContactCursor.unregisterDataSetObserver(mDataSetObserver);
                mCursor = null;
            }
            super.changeCursor(cursor);
            updateIndexer(cursor);
            initColumnIndex(cursor);
        }

        @Override public Object[] getSections() {
            return mIndexer != null ? mIndexer.getSections() : new Object[0];
        }
        
        /**
         * Photo column indexes are re-read for each new cursor, because a filtered cursor can
         * order its columns differently.
         */
        private void initColumnIndex(Cursor cursor) {
            if(cursor != null) {
                mIdxPhotoId = cursor.getColumnIndex("photo_id");
                mIdxPhotoUrl = cursor.getColumnIndex("ext_photo_url");
            }
        }
        
        /**
         * Creates the indexer on the first non-null cursor, or points the existing one at the new
         * cursor.
         */
        void updateIndexer(Cursor cursor) {
            if (mIndexer == null) {
                if(cursor != null) {
                    mIndexer = new AlphabetIndexer(cursor, getKeyNameIndex(), mAlphabet);
                }
            } else {
                mIndexer.setCursor(cursor);
            }
        }
        
        /**
         * The indexer is built lazily from mAdapter's cursor; with no cursor, section 0 maps to
         * position 0.
         */
        @Override public int getPositionForSection(int sectionIndex) {
            // Get adapter's cursor, not picker list mode's cursor, to be compatible with multiple list.
            if(mIndexer == null){
                Cursor cursor =  mAdapter.getCursor();
                if(cursor == null){
                    return 0;
                }
                mIndexer = new AlphabetIndexer(cursor, getKeyNameIndex(), mAlphabet);
            }
            return mIndexer.getPositionForSection(sectionIndex);
        }

        @Override public int getSectionForPosition(int position) {
            return 0;
        }

        @Override public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * isEmpty reports false while mLoading is true, so no empty view shows during loading.
         */
        @Override public boolean isEmpty() {
            return mLoading ? false : super.isEmpty();
        }

        @Override public boolean isEnabled(int position) {
            return true;
        }

        protected void getAlphabet(Context context) {
            // framework alphabet string used by the section indexer
            mAlphabet = context.getString(com.android.internal.R.string.fast_scroll_alphabet);
        }
        
		/**
		 * Binds the row with its state from sb and phonesb. If a group expansion chose this
		 * contact and this row holds the chosen value, the row is checked and the mapping entry
		 * removed, so this happens once. Then the search key is highlighted and the photo bound.
		 */
		@Override 
		public final void bindView(View view, Context context, Cursor cursor) {			
			((ContactsListItem)view).bindForData(cursor, mPhotoUtility, sb, phonesb);			
			int id = cursor.getInt(cursor.getColumnIndex(Data._ID));
			int contactId = cursor.getInt(QUERY_CONTACT_ID);
			String dataKey = groupContactMapping.get(contactId);
			String _data = cursor.getString(QUERY_DATA_INDEX);
			String mimetype = cursor.getString(QUERY_DATA_MIMETYPE_INDEX);
			if(dataKey != null && dataKey.equals(_data)){
			    groupContactMapping.remove(contactId);
			    if(CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)){
			        sb.put(id, true);
				    ((ContactsListItem)view).mCheck.setChecked(sb.get(id, false));
			    }else{
			        phonesb.put(id, true);
	                ((ContactsListItem)view).mCheck.setChecked(phonesb.get(id, false));
			    }
			}
			ListItemTagData tag = (ListItemTagData)view.getTag();
			markSearchNameText(tag.primaryTextView);
			String accountType = cursor.getString(QUERY_ACCOUNT_TYP_INDEX);
			super.bindPhoto(mAppContext, cursor, tag.imageView, accountType);
		}
		
		/**
		 * Each row gets a fresh ContactsListItem with a visible checkbox and a tag that points at
		 * its name and photo views.
		 */
		@Override public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			ContactsListItem view = new ContactsListItem(context);
			ListItemTagData tag = new ListItemTagData();
			tag.primaryTextView = view.mName;
			tag.imageView = view.mPhoto;
			view.mCheck.setVisibility(View.VISIBLE);
			view.setTag(tag);
			view.mSIMDrawable = null;
			view.mDeviceDrawable = null;
			return view;
		}
	
		protected int getNameTextViewId(){
			return com.htc.R.id.txt_1x1;
		}

	    /**
	     * An empty filter returns the cached full cursor without querying. Any other filter runs
	     * doFilter and keeps the key for highlighting. Both paths hold mCursorLock.
	     */
	    @Override public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            synchronized(mCursorLock){                
                Cursor c;
                if(TextUtils.isEmpty(constraint) && mCacheDeviceContactCursor != null) {
                    searchKey = "";
                    c = mCacheDeviceContactCursor;
                } else {
                    c = doFilter(constraint.toString());
                    searchKey = constraint.toString();
                }
                return c;
            }
	    }
		
        /**
         * Reads the activity's mCursor, not the adapter's, and returns -1 after logging if
         * display_name is missing.
         */
        protected int getKeyNameIndex() {
            int result = -1;
            try{
                result = mCursor.getColumnIndexOrThrow("display_name");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString(), e);
            }
            
            return result;
        }
        protected int getPhoneticNameIndex() {
            int result = -1;            
            try{
                result = mCursor.getColumnIndex("phonetic_name");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString(), e);
            }
            
            return result;
        }
        
        protected int getKeyIDIndex() {
            int result = -1;
            try{
                result = mCursor.getColumnIndexOrThrow("_id");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            }
            
            return result;
        }
        
        /**
         * Highlights only when the text is at least as long as the key; the spans come from
         * generateMarkedCharSequence.
         */
        public void markSearchNameText(TextView textview){
        	if(!TextUtils.isEmpty(searchKey) && textview != null){
        		String text;
        		CharSequence seq = textview.getText();
        		if(seq != null)
        			text = seq.toString();
        		else
        			text = null;
        		
        		if(!TextUtils.isEmpty(text) && text.length() >= searchKey.length()){
        			CharSequence charseq = generateMarkedCharSequence(text, searchKey);
        			if(charseq!=null)
        				textview.setText(charseq);
        		}
        	}
        }
	}
    
    /**
     * Adapter for the group list. Each row shows "title (member count)" and is checked from
     * groupcontactsMap, which is keyed by the raw title even though the label uses the display
     * form from getDisplayGroupName.
     */
    private final class GroupContactsListAdapter extends PickerItemListAdapter {
        int mCountIdx = -1;
        
        public GroupContactsListAdapter(Context context,
                int view, Cursor c) {
            super(context, view, c);
        }
        
        @Override protected int getKeyNameIndex() {
            int result = -1;
            try{
                result = mCursor.getColumnIndexOrThrow(Groups.TITLE);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            }
            
            return result;
        }
        
        @Override protected int getKeyIDIndex() {
            int result = -1;
            try{
                result = mCursor.getColumnIndexOrThrow(Groups._ID);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            }
            
            return result;
        }
        
        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            GroupContactsPickerListItem v = (GroupContactsPickerListItem) view;
            v.bind(cursor);
            String groupname = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
            // mCountIdx is set in newView, which runs before the first bindView.
            int count = cursor.getInt(mCountIdx);
            if(groupname!=null)
            	v.toogle(groupcontactsMap.get(groupname)==null?false:groupcontactsMap.get(groupname));
            ListItemTagData tag = (ListItemTagData)view.getTag();
    		TextView  textview = tag.primaryTextView;
    		StringBuilder builder = new StringBuilder();
    		groupname = ContactsUtility.getDisplayGroupName(mAppContext, groupname);
    		textview.setText(groupname);
    		if (groupname != null) {
    			builder.append(groupname);
                builder.append(" (");
                builder.append(new Integer(count).toString());
                builder.append(")");
                textview.setText(builder.toString());
            } else {
                textview.setText(getText(R.string.unknown).toString());
            }
    		markSearchNameText(textview);
        }
        
        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            
            View view = new GroupContactsPickerListItem(context);
            TextView primarytext =(TextView)(((GroupContactsPickerListItem)view).findViewById(getNameTextViewId()));
            ListItemTagData tag = new ListItemTagData();				
            tag.primaryTextView = primarytext;
            ((ViewGroup)view).setTag(tag);
            mCountIdx = cursor.getColumnIndex(Groups.SUMMARY_COUNT);            
            return view;
        }
        
        @Override
        protected int getNameTextViewId(){
            return com.htc.R.id.txt_1x1;
        }

        /**
         * Unlike ContactsListAdapter, every filter, empty ones included, runs doFilter.
         */
        @Override public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            synchronized(mCursorLock){
                Cursor c;
                c = doFilter(constraint.toString());
                searchKey = constraint.toString();            
                return c;
            }
        }
        
        @Override protected void onContentChanged() {
            mIsPeopleDirty = true;
            
            super.onContentChanged();
        }
        
    }
        
    /**
     * Base adapter for the group list, with the same indexer, loading and highlight logic as
     * ContactsListAdapter.
     */
    private abstract class PickerItemListAdapter extends ResourceCursorAdapter implements SectionIndexer {

        protected boolean mLoading = true;
        AlphabetIndexer mIndexer;
        private String mAlphabet;
        protected String searchKey;

        public PickerItemListAdapter(Context context,
                int view, Cursor c) {
            super(context, view, c);
            getAlphabet(context);
            if(c != null) {
                mIndexer = new AlphabetIndexer(c, getKeyNameIndex(), mAlphabet);
            }
        }

        @Override public boolean areAllItemsEnabled() {
            return true;
        }

        @Override public boolean isEmpty() {
            return mLoading ? false : super.isEmpty();
        }

        @Override public boolean isEnabled(int position) {
            return true;
        }
        
        protected abstract int getKeyNameIndex();
        protected abstract int getNameTextViewId();

        protected abstract int getKeyIDIndex();
        protected void getAlphabet(Context context) {
            // framework alphabet string used by the section indexer
            mAlphabet = context.getString(com.android.internal.R.string.fast_scroll_alphabet);
        }
        
        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            updateIndexer(cursor);
        }
        
        /**
         * Creates the indexer on the first non-null cursor, or points the existing one at the new
         * cursor.
         */
        void updateIndexer(Cursor cursor) {
            if (mIndexer == null) {
                if(cursor != null) {
                    //instance AlphabetIndexer will need null check
                    //which AlphabetIndexer's constructor cound not help
                    mIndexer = new AlphabetIndexer(cursor, getKeyNameIndex(), mAlphabet);
                }
            } else {
                mIndexer.setCursor(cursor);
            }
        }
        
        @Override public Object[] getSections() {
            return mIndexer != null ? mIndexer.getSections() : new Object[0];
        }

        @Override public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            CharSequence s = constraint;
            return super.runQueryOnBackgroundThread(s);
        }

        @Override public int getPositionForSection(int sectionIndex) {
            // Get adapter's cursor, not picker list mode's cursor, to be compatible with multiple list.
            if(mIndexer == null){
                Cursor cursor =  mAdapter.getCursor();
                if(cursor == null){
                    return 0;
                }
                mIndexer = new AlphabetIndexer(cursor, getKeyNameIndex(), mAlphabet);
            }
            return mIndexer.getPositionForSection(sectionIndex);
        }

        @Override public int getSectionForPosition(int position) {
            return 0;
        }
        
        public void markSearchNameText(TextView mName){
        	if(!TextUtils.isEmpty(searchKey) && mName != null){
        		String text;
        		CharSequence seq = mName.getText();
        		if(seq != null)
        			text = seq.toString();
        		else
        			text = null;
        		
        		if(!TextUtils.isEmpty(text) && text.length() >= searchKey.length()){
        			CharSequence charseq = generateMarkedCharSequence(text, searchKey);
        			if(charseq!=null)
        				mName.setText(charseq);
        		}
        	}
       }
    }
    
	/**
	 * Works on copies of the lists and does nothing when the address list is empty. saveColleage
	 * builds the task input from mSearchColleageMapping and the account address, not from these
	 * lists.
	 */
	public void saveColleageToContacts(Context context, ContentResolver mResolver,
			final ArrayList<String> namelist, final ArrayList<String> addresslist) {
		ArrayList<String> cloneNameList = new ArrayList<String>(namelist);
		ArrayList<String> cloneAddrList = new ArrayList<String>(addresslist);
        if(cloneAddrList.size() > 0) {
            saveColleage(cloneNameList, cloneAddrList);            
        }
    }

    private void saveColleage(ArrayList<String> names, ArrayList<String> mails) {
        // The task is started only when it is not already running; its input pairs the account's
        // email address with the collected directory elements.
        if(mInsertColleageAllDetailToContactTask != null
                && mInsertColleageAllDetailToContactTask.getStatus() != AsyncTask.Status.RUNNING) {
            SearchResultCollection data = new SearchResultCollection();
            data.accountName = mEASConfig.emailAddress;
            data.mapping = mSearchColleageMapping;
            mInsertColleageAllDetailToContactTask.execute(new SearchResultCollection[]{data});
        }
    }
	
    private void showMessage(int title, String message) {
        new HtcAlertDialog.Builder(this).setTitle(title)
                                        .setMessage(message)
                                        .setPositiveButton(R.string.yesButton, null)
                                        .show();
    }  
    
    /**
     * Single-instance dialog for directory searches; dismissSearchProgressDialog sets the field
     * back to null.
     */
    private void showSearchProgressDialog(){
        if(mSearchProgressDialog == null){
            final String displayStr = getString(R.string.htc_company_directory_empty_loading);
            mSearchProgressDialog = ProgressDialog.show(ContactPhoneMailPicker.this, null, displayStr, true, true);
        }
    }
    private void dismissSearchProgressDialog(){
        if(mSearchProgressDialog != null){
            mSearchProgressDialog.dismiss();
            mSearchProgressDialog = null;
        }
    }    
	/**
	 * Runs on the NetworkSearchProcessor thread and reaches the UI only through mHandler. An
	 * nStatus of -2 is shown as the server error message. On an exception the headers come back
	 * and the search dialog is dismissed, but the list is not refreshed.
	 */
	private void query() {
		try{
			if (mEASSvc!=null) {	   
				// Header changes are sent through mHandler because this runs on a
				// NetworkSearchProcessor thread.
				mHandler.sendEmptyMessage(HANDLER_EVENT_HIND_SWITCHER);
				_searchResult = mEASSvc.searchGAL(_SearchName);
				// Kept so picks can still be matched to full elements after _searchResult is
				// cleared.
				_backupSearchResult = _searchResult;
				
				if(_searchResult.nStatus == -2){
					mHandler.sendEmptyMessage(HANDLER_EVENT_NETWORK_QUERY_500ERROR);
				}
			}else{
				mHandler.sendEmptyMessage(HANDLER_EVENT_NETWORK_QUERY_SYSTEMERROR);
			}
		}catch(Exception e){
			Log.e(TAG, "Exception: Search:'" + _SearchName + "'",e);
			mHandler.sendEmptyMessage(HANDLER_EVENT_SHOW_SWITCHER);
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					if(!mIsDestroy)
						dismissSearchProgressDialog();
				}
			});
			return;
		}
		
		// The list refresh is posted to the UI thread and checks again that the activity is still
		// alive when it runs.
		if(!isFinishing() && !mIsDestroy){
			Runnable r = new Runnable(){
				@Override
				public void run() {
					if(!mIsDestroy && !isFinishing())
						refreshCompanyDirectoryList(true);
				}
			};
			
			mHandler.post(r);
		}
	}
	
    /**
     * One row per element, with display name and email.
     */
    private List<HashMap> getResultList(EASGalSearchResult result)
    {
    	List<HashMap> myData = new ArrayList<HashMap>();
        if(result.elements!=null){
        	for(EASGalElement element : result.elements){
        		addItem(myData, element.DisplayName, element.EmailAddress);
			}
        }
        return myData;
    }
    
    /**
     * One row per element that has a mobile number, labelled with PhoneLabel.
     */
    private List<HashMap> getPhoneResultList(EASGalSearchResult result)
    {
    	List<HashMap> myData = new ArrayList<HashMap>();
        if(result != null && result.elements!=null){
        	for(EASGalElement element : result.elements){
        		if(element.MobilePhone != null)
        			addItemDataItem(myData, element.DisplayName, KEY_PHONENUMBER, element.MobilePhone);
			}
        }
        return myData;
    }
    
    /**
     * One row per element that has an email address, labelled with MailLabel.
     */
    private List<HashMap> getMailResultList(EASGalSearchResult result)
    {
        List<HashMap> myData = new ArrayList<HashMap>();
        if(result != null && result.elements!=null){
            for(EASGalElement element : result.elements){
                if(element.EmailAddress != null)
                    addItemDataItem(myData, element.DisplayName, KEY_EMAILADDRESS, element.EmailAddress);
            }
        }
        return myData;
    }
    
    /**
     * Up to two rows per element: one for the mobile number and one for the email. For example, an
     * element with both gives two rows with the same name and different labels.
     */
    private List<HashMap> getPhoneMailResultList(EASGalSearchResult result)
    {
    	List<HashMap> myData = new ArrayList<HashMap>();
    	HashMap map;
        if(result != null && result.elements!=null){
        	for(EASGalElement element : result.elements){
        		if(element.MobilePhone != null){
        			map = new HashMap<String, String>();
        			map.put(KEY_DISPLAYNAME, element.DisplayName);
        			map.put(KEY_PHONENUMBER, element.MobilePhone);
        			map.put(KEY_LABEL, PhoneLabel);
        			myData.add(map);
        		}
        		if(element.EmailAddress != null){
        			map = new HashMap<String, String>();
        			map.put(KEY_DISPLAYNAME, element.DisplayName);
        			map.put(KEY_EMAILADDRESS, element.EmailAddress);
        			map.put(KEY_LABEL, MailLabel);
        			myData.add(map);
        		}
        	}
        }
        return myData;
    }
    
    private void addItem(List<HashMap> myData, String displayName, String emailAddress)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_DISPLAYNAME, displayName);
        map.put(KEY_EMAILADDRESS, emailAddress);
        myData.add(map);
    }
    /**
     * Builds one row; the label follows the data key, and any other key gets no label.
     */
    private void addItemDataItem(List<HashMap> myData, String displayName, String dataKey, String data){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_DISPLAYNAME, displayName);
        map.put(dataKey, data);
        if(KEY_EMAILADDRESS.equals(dataKey))
        	map.put(KEY_LABEL, MailLabel);
        else if(KEY_PHONENUMBER.equals(dataKey))
        	map.put(KEY_LABEL, PhoneLabel);
        myData.add(map);
    }

	private void displayProgress(boolean flag){
	}

	/**
	 * Returns 6, ERROR_USER_INPUT_EMPTY, for empty text and 1, STATUS_OK, otherwise. The text is
	 * not trimmed here.
	 */
	private int checkUserInput() {
		_SearchName = mFilterText.getText().toString();
		if (_SearchName==null||_SearchName.equals(""))
			return _ErrorHandler.ERROR_USER_INPUT_EMPTY;
		return _Status.STATUS_OK;			
	}
	
	/**
	 * Rebuilds the directory list. With queryResult false it shows an empty list with the headers
	 * back. With true it shows rows from _searchResult for the current data kind, or the empty
	 * message when there are none. Checked rows from the old list are moved into nameList first.
	 */
	private void refreshCompanyDirectoryList(boolean queryResult){
		List<HashMap> datalist = null;
		String[] keys = null;
		int[] views = null;
		if(_searchResult!=null){
		}
		if(mlist_data_kind == LIST_MAIL_DATA){
		    if(queryResult)
		        datalist = getMailResultList(_searchResult);
		    else
		        datalist = null;
			keys = new String[]{ KEY_DISPLAYNAME, KEY_LABEL ,KEY_EMAILADDRESS};
			views = new int[]{com.htc.R.id.txt_1x1, com.htc.R.id.txt_2x1, com.htc.R.id.txt_2x2};
		}else if(mlist_data_kind == LIST_PHONE_DATA){
		    if(queryResult)
		        datalist = getPhoneResultList(_searchResult);
		    else
		        datalist = null;
			keys = new String[]{ KEY_DISPLAYNAME, KEY_LABEL ,KEY_PHONENUMBER};
			views = new int[]{com.htc.R.id.txt_1x1, com.htc.R.id.txt_2x1, com.htc.R.id.txt_2x2};
		}else if(mlist_data_kind ==  LIST_PHONE_MAIL_DATA){
		    if(queryResult)
		        datalist = getPhoneMailResultList(_searchResult);
		    else
		        datalist = null;
			// Phone-and-mail rows hold either a phone number or an email, so both keys map to the
			// same txt_2x2 view.
			keys = new String[]{ KEY_DISPLAYNAME,KEY_LABEL, KEY_PHONENUMBER, KEY_EMAILADDRESS};
			views = new int[]{com.htc.R.id.txt_1x1, com.htc.R.id.txt_2x1, com.htc.R.id.txt_2x2, com.htc.R.id.txt_2x2};
		}

        if (datalist == null) {
            datalist = new ArrayList<HashMap>();
        }
        // Must run before the row list is replaced, because cdsb positions refer to the old list.
        saveCpToArray();
        
        if((datalist!=null && datalist.size()!=0 )||!queryResult){
            hindEmptyMessage(); // get the companyDirectory listView layout back
            if(getListView()!=null){
                getListView().setVisibility(View.VISIBLE);
            }
            mCompanyDirectoryDataMapList.clear();
            mCompanyDirectoryDataMapList.addAll(datalist);
        }else{
        	showEmptyMessage(false);
        	// An empty search result gets a new empty list rather than a cleared one.
        	mCompanyDirectoryDataMapList = new ArrayList<HashMap>();
        }
		if(queryResult)
			dismissSearchProgressDialog();
		
		// The headers stay off while search results are shown, and come back only when the list is
		// reset.
		if(queryResult && (datalist == null || datalist!=null && datalist.size()==0)){
		    removeSwitcherHeader();
		}
		else if(!queryResult)
		    setupSwitcherAndClearAdapter();
		else
		    removeSwitcherHeader();
				
		// Each bound row gets a tag for click routing, and the searched name is highlighted in its
		// primary text.
		CompanyAdapter.AppendDataAfterBindView runner = new CompanyAdapter.AppendDataAfterBindView() {
			@Override public void appendData(View c){
				ViewGroup v = (ViewGroup)c;
				ListItemTagData tag = new ListItemTagData();
				tag.itemType = LIST_ITEM_TYPE_ADDRESS ;
				v.setTag(tag);
				TextView primarytext = (TextView)v.findViewById(com.htc.R.id.txt_1x1);
				tag.primaryTextView = primarytext;
				String text = primarytext.getText().toString();
				if(!TextUtils.isEmpty(_SearchName)){
					CharSequence seq = generateMarkedCharSequence(text, _SearchName);
					if(seq != null)
						primarytext.setText(seq);
				}
			}
		};
		   

		int companylistitemResId = com.htc.R.layout.htc_list_item_2text_2stamp_checkbox_flatten;
		setListAdapter(new CompanyAdapter(mAppContext, datalist, companylistitemResId, keys, views, runner, cdsb));
	}
		
	private Runnable mSetCountTitleRunnable = new Runnable() {
		@Override public void run() {
			setCountTitle();
		}
	};
	
	/**
	 * Counts the true entries in sb, phonesb and cdsb, adds the moved directory names and the
	 * member counts of checked groups, and passes the title on with the total. For example, 2
	 * emails, 1 phone, 1 pending directory row, 2 moved names and one checked group of 5 give
	 * "(11)".
	 */
	private void setCountTitle(){
		int count = 0;
		for(int i=0;i<sb.size();i++){
			if(sb.get(sb.keyAt(i))){
				count++;
			}
		}
		for(int i=0;i<phonesb.size();i++){
			if(phonesb.get(phonesb.keyAt(i))){
				count++;
			}
		}
		for(int i =0;i<cdsb.size();i++){
			if(cdsb.get(cdsb.keyAt(i))){
				count++;
			}
		}
		if(nameList.size()>0)
		    count +=nameList.size();
		int groupMemberCounts = getGroupSelectionCount();
		if(groupMemberCounts!=0){
			count+=groupMemberCounts;
		}
		if(!companydirectoryMode){
			String baseString = getString(R.string.ContactsPickerTitle);
			if(count>0){
	        	setTitleText(baseString + " (" + count + ")");
	        }else{
	        	setTitleText(baseString);
	        }
		}else{
			String baseString = getString(R.string.htc_company_directory);
			if(count>0){
				setTitleText(baseString + " (" + count + ")");
			}else{
				setTitleText(baseString);
			}
		}
		mTitleCount = count;
	}
	/**
	 * Member counts are added only on the group tab; a checked title with no stored count adds 0.
	 */
	private int getGroupSelectionCount() {
		int counts = 0;
		if(mList_Mode != LIST_MODE_GROUPCONTACTS){
			return counts;
		}

    	StringBuffer query = new StringBuffer(); 
		int groupselectionSize = groupcontactsMap.size();
		Set<String> keySet = groupcontactsMap.keySet();
		
		for(String title : keySet){
	    	boolean checked = groupcontactsMap.get(title)==null?false:groupcontactsMap.get(title);
	    	if(checked){
	    		Integer value = mGroupSelectionCounts.get(title);
				counts += value==null?0:value;
	    	}
    	}
		
		return counts;
	}

    /**
     * Collapses the list's layout weight to 0 so the hint area can show. isSearching chooses
     * between the loading text with a spinner and the "empty" text without one.
     */
    private void showEmptyMessage(boolean isSearching){
    	HtcListView list = getListView();
    	LinearLayout hintLayout = (LinearLayout)findViewById(R.id.HintBody);
    	TextView view = (TextView)findViewById(R.id.emptyText);
    	ProgressBar Progress = (ProgressBar) findViewById(android.R.id.progress);
    	
    	if(list != null && view != null){
    		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,0);
    		list.setLayoutParams(param);		
    		view.setText(isSearching?R.string.htc_company_directory_empty_loading:R.string.htc_company_directory_empty);
    		hintLayout.setVisibility(View.VISIBLE);
    		list.invalidate();
    	}
    	
        if(Progress != null){
            if(isSearching){
                Progress.setVisibility(View.VISIBLE);
                Progress.setIndeterminate(true);
            }
            else{
                Progress.setVisibility(View.GONE);
            }
        }
    }
    
	/**
	 * Gives the list its weight of 1 back and hides the hint area.
	 */
	private void hindEmptyMessage(){
	    HtcListView list = getListView();
	    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1);
		if(list != null){
			list.setLayoutParams(param);
			list.invalidate();
		}
		LinearLayout hintLayout = (LinearLayout)findViewById(R.id.HintBody);
		hintLayout.setVisibility(View.GONE);
	}

    /**
     * OK is enabled when any local, directory or group pick exists; moved directory picks count
     * through mailaddressList.
     */
    private void enableOrNotSaveOKButton() {
        HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout)findViewById(R.id.toolbar);
        View okButton = buttonLayout.getButton1View();
        boolean hasPhoneSelected = hasTrueInSparseBooleanArray(phonesb);
        boolean hasMailSelected = hasTrueInSparseBooleanArray(sb);
        boolean hasCompanySelected = hasTrueInSparseBooleanArray(cdsb) || mailaddressList.size() > 0;
        boolean hasGroupSelected = hasTrueInSparseBooleanArray(groupcontactsMap);
        boolean enable = hasPhoneSelected || hasMailSelected || hasCompanySelected || hasGroupSelected;
        okButton.setEnabled(enable);
        okButton.setFocusable(enable);
    }

    /**
     * Returns true at the first true value; false entries left behind by toggles do not count.
     */
    protected static final boolean hasTrueInSparseBooleanArray(SparseBooleanArray array) {
        int size = array.size();
        boolean result = false;
        for(int i = 0; i < size; i++) {
            if(array.get(array.keyAt(i))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A null value counts as false.
     */
    protected static final boolean hasTrueInSparseBooleanArray(HashMap<String, Boolean> array) {
        boolean result = false;
        for(String key : array.keySet()) {
            if(array.get(key) == null ? false : array.get(key)) {
                result = true;
                break;
            }
        }
        return result;
    }
	

	/**
	 * Codes are numbered 1 to 7 in declaration order from the instance counter; for example,
	 * ERROR_USER_INPUT_EMPTY is 6 and ERROR_500_SERVER_ERROR is 7. Every instance gets the same
	 * numbers, so replacing _ErrorHandler keeps the codes stable.
	 */
	private static final class ErrorHandler{
		public int nCountOfErrorHandler = 0;
		public final int ERROR_SYSTEM_FATAL_ERROR = ++nCountOfErrorHandler;
		public final int ERROR_SYSTEM_SERVICE_ERROR = ++nCountOfErrorHandler;
		public final int ERROR_PHONE_STATUS_EXCHANGE_NOT_SETUP_YET = ++nCountOfErrorHandler;
		public final int ERROR_PHONE_STATUS_AIRPLANEMODE = ++nCountOfErrorHandler;
		public final int ERROR_PHONE_STATUS_ROAMING = ++nCountOfErrorHandler;
		public final int ERROR_USER_INPUT_EMPTY = ++nCountOfErrorHandler;		
		public final int ERROR_500_SERVER_ERROR = ++nCountOfErrorHandler;
		public ErrorHandler(){
			
		}
		
		/**
		 * Any unknown code returns "None define!".
		 */
		public String getDetailErrorMsg(int code){
			String msg = "None define!";
			if(code == ERROR_SYSTEM_FATAL_ERROR){
				msg = "System error";
			}else if(code == ERROR_SYSTEM_SERVICE_ERROR){
				msg = "Can't get system service";
			}else if(code == ERROR_PHONE_STATUS_EXCHANGE_NOT_SETUP_YET ){
				msg = "You need setup exchange server first";
			}else if(code == ERROR_PHONE_STATUS_AIRPLANEMODE){
				msg = "Phone status: Airplane mode";
			}else if(code == ERROR_PHONE_STATUS_ROAMING){
				msg = "Phone status: Roaming";
			}else if(code == ERROR_USER_INPUT_EMPTY){
				msg = "Empty input";
			}else if(code == ERROR_500_SERVER_ERROR){
				msg = "The search could not be completed. Please try again later.";
			}
			return msg;
		}
	}
	
	/**
	 * Code starts at -1; STATUS_OK is 1 and STATUS_ERROR is 2, counted the same way as the error
	 * codes.
	 */
	private static final class Status{
		
		public Status(){}
		public int Code = -1;
		public int nCountOfStatus = 0;
		public final int STATUS_OK = ++nCountOfStatus;
		public final int STATUS_ERROR = ++nCountOfStatus;
		
	}

    /**
     * Logs every pick extra in the given Intent, one line per value.
     */
    private void printResult(Intent intent) {
        ArrayList<String> names = intent.getStringArrayListExtra("cd_pickname");
        ArrayList<String> addresses = intent.getStringArrayListExtra("cd_pickmailaddress");
        ArrayList<String> numbers = intent.getStringArrayListExtra("pick_numbers");
        ArrayList<Integer> phoneIds = intent.getIntegerArrayListExtra("phone_pickmId");
        ArrayList<Integer> methods = intent.getIntegerArrayListExtra("mail_pickmId");
        Log.v(TAG, "set result #######################:   ");
        if(names != null) {
            for(String name : names) {
                Log.v(TAG, "result pickname:   " + name);
            }
        }
        if(addresses != null) {
            for(String address : addresses) {
                Log.v(TAG, "result pick address:   " + address);
            }
        }
        if(methods != null) {
            for(Integer method : methods) {
                Log.v(TAG, "result method id:   " + method.intValue());
            }
        }
        if(phoneIds != null) {
            for(Integer integer : phoneIds) {
                int phone = integer;
                Log.v(TAG, "result phoneIds id:   " + phone);
            }
        }
        if(numbers != null) {
            for(String number : numbers) {
                Log.v(TAG, "result pickname:   " + number);
            }
        }
        Log.v(TAG, "set result #######################:   ");
    }

	private void printSb(SparseBooleanArray array, String arrayName){
    }
    /**
     * Memoized until onStop. It reads the first column of the has_member query as a count. Groups
     * count as present when members exist or the group tab was chosen at launch, and only while
     * isSupportGroupTab() is true.
     */
    private boolean checkHasGroup() {
        if(isCheckHasGroup)
            return mHasGroup;
        mHasGroup = false;
        boolean hasGroup = false;
        ContentResolver resolver = getContentResolver();
        Cursor c;
        Uri checkMemberExistUri = Uri.parse("content://com.android.contacts/GGroupMemberList/has_member");
        c = resolver.query(checkMemberExistUri, null, null, null, null);
        if(c!=null){
        	if(c.moveToFirst())
        		hasGroup = c.getInt(0) > 0;
        	c.close();
        }
        mHasGroup = (hasGroup && isSupportGroupTab()) || (mIsPreLaunchGroupTab && isSupportGroupTab());
        isCheckHasGroup = true;
        return mHasGroup;
    }
    
    /**
     * Created on the main thread in onCreate, so onQueryComplete runs there too. It decides
     * whether a result is kept, cached or discarded before handing it to the setup path.
     */
    private final class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A finishing activity just closes the cursor; mQuerying is left as it is.
            if (isFinishing()) {
                closeCursor(cursor);

            } else {
            	QueryCookie co = (QueryCookie)cookie;
        		int tabMode = co.tabMode;
        		// A result for a tab that is no longer shown is closed, and the current tab is
        		// queried again unless it is the directory tab.
        		if (mList_Mode != tabMode) { // Discard the query to be called back when the tab is changed
					closeCursor(cursor);
					mQuerying = false;
					if (mList_Mode != LIST_MODE_COMPANY_DIRECTORY)
						ContactPhoneMailPicker.this.startQuery();
				} else {
                    if (cursor != null) {
                        if (cookie != null) {
                            // cache device cursor
                            if (tabMode == LIST_MODE_ALL_CONTACTS && !co.isLimit) {
                                mCarbageCursorCan.add(mCacheDeviceContactCursor);
                                mCacheDeviceContactCursor = cursor;
                                // The full result is the fresh cache, so it clears the dirty flag.
                                mIsPeopleDirty = false;
                            
                            } else if (tabMode == LIST_MODE_ALL_CONTACTS) {
                                // A 100-row result leaves the dirty flag set until the full result arrives.
                            }
                        } 
                        
                        // flush garbage cursor, the cache cursor has been handled above.
                        if (mCacheDeviceContactCursor != mCursor && mCursor != null) { 
                            if (mCursor != null) 
                            {
                                mCarbageCursorCan.add(mCursor);
                            }
                        }
                        
                        // set up is limit query or not. 
                        if(co.isLimit) {
                            isUsingLimitTempQuery = true;
                        }
                        
                        // whether use query cursor to replace the limit-query cursor
                        bReplaceLimitCursor = false;
                        if(!co.isLimit && isUsingLimitTempQuery &&(mList_Mode == LIST_MODE_ALL_CONTACTS)) {
                            bReplaceLimitCursor = true;
                        }
                        if(!co.isLimit)
                        {
                            isUsingLimitTempQuery = false;
                        }
                        
                        // change cursor
                        mCursor = cursor;

                        // re-setup the view
                        mHandler.removeMessages(HANDLER_EVENT_RESETUP_VIEW);
                        mSetupingView = true;
                        mSelfHandler.removeMessages(CHECK_GROUP_AND_SETUPVIEW);
                        mSelfHandler.sendEmptyMessage(CHECK_GROUP_AND_SETUPVIEW);
                    }
                    // Cleared after every accepted result, including the 100-row one, so a new
                    // startQuery is allowed while the full query is still pending.
                    mQuerying = false;
				}	
            }
        }
    }

    
    
    /**
     * Keeps every item it hands out, so clearItems can drop their tags and photo drawables in
     * onDestroy.
     */
    private static class ContactListItemPool{
    	ArrayList<ContactsListItem> pool = new ArrayList<ContactsListItem>();
    	public ContactListItemPool(){
    		
    	}
    	public ContactsListItem getItem(Context c){
    		ContactsListItem item = new ContactsListItem(c);
    		pool.add(item);
    		return item;
    	}
    	public void clearItems(){
    		for(ContactsListItem item : pool){
    			item.setTag(null);
    			if(item.mPhoto!=null)
    				item.mPhoto.setImageDrawable(null);
    		}
    		pool.clear();
    	}
    }
    /**
     * The group tab is offered unless BuildUtils.Customization.isEspresso() is true.
     */
    protected boolean isSupportGroupTab(){
    	return !BuildUtils.Customization.isEspresso();
    }
    /**
     * Contact id to the phone or email value chosen by group expansion;
     * ContactsListAdapter.bindView removes entries as it checks the matching rows.
     */
    HashMap<Integer, String> groupContactMapping = new HashMap<Integer, String>();
    /**
     * Hands out a new, unstarted Thread on each call, and the caller starts it. The thread runs
     * collectData and then posts the after runnable to the UI thread only while the activity is
     * alive and not finishing.
     */
    private static class CollectDataThreadPool {
        final int MAX = 1;
        private WeakReference<ContactPhoneMailPicker> activityRef;
        protected CollectDataThreadPool(ContactPhoneMailPicker activity) {
           activityRef = new WeakReference<ContactPhoneMailPicker>(activity);
        }
        public Thread getThread(final Runnable after, final boolean isFinish) {
            Runnable basicRunnable = new Runnable() {
                @Override
                public void run() {
                    ContactPhoneMailPicker activity = activityRef.get();
                    if(activity != null) {
                    	activity.collectData(isFinish);
                        if(activity.mHandler!=null && !activity.isFinishing() && after!=null){
                            activity.runOnUiThread(after);
                        }                            
                    }
                }
            };
            Thread thread = new Thread(basicRunnable);
            return thread;
        }
    }
    /**
     * Inserts one eas-account contact per email address not already stored. Each contact takes
     * three operations: raw contact, name, then email. For example, two new addresses give
     * operations 0 to 5, and the second pair refers back to index 3.
     */
    private static class InsertColleageToContactTask extends WeakAsyncTask<ColleagesCollection, Void, Integer, ContactPhoneMailPicker> {
        static final int RESULT_FAIL = 1;
        static final int RESULT_SUCCESS = 0;
        
        String account_name;
        String account_type;

        public InsertColleageToContactTask (ContactPhoneMailPicker target) {
            super(target);
        }
        @Override
        protected void onPreExecute(ContactPhoneMailPicker target) {
            // EmptyService runs for the length of the task and is stopped in onPostExecute.
            target.startService(new Intent(target, EmptyService.class));
        }

        @Override
        protected Integer doInBackground(ContactPhoneMailPicker target, ColleagesCollection... params) {
            if(params.length<1) {
                return RESULT_FAIL;
            }
            
            String accountType = "com.htc.android.mail.eas";
            String accountName = target.mEASConfig.emailAddress;
            
            if(TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountType)) {
                return RESULT_FAIL;
            }
            
            this.account_name = accountName;
            this.account_type = accountType;
            ColleagesCollection data = params[0];
            ArrayList<String> nameList = data.nameList;
            ArrayList<String> emailList = data.mailList;
            ContentResolver resolver = target.getContentResolver();
            ArrayList<ContentProviderOperation> operationList = generateInsertOption(target.getContentResolver(), nameList, emailList);
            try{
                resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
            } catch (RemoteException e) {
                Log.e(TAG,"InsertColleageToContactTask: ", e);
            } catch (OperationApplicationException e) {
                Log.e(TAG,"InsertColleageToContactTask: ", e);
            }
            return InsertColleageToContactTask.RESULT_SUCCESS;
        }

        /**
         * Existing email values are read first, so that addresses already stored are skipped. When
         * the name list is shorter than the address list, the address is used as the name.
         */
        private ArrayList<ContentProviderOperation> generateInsertOption(ContentResolver resolver,
                final ArrayList<String> nameList,
                final ArrayList<String> emailList)
        {
            Cursor cursor = resolver.query(CommonDataKinds.Email.CONTENT_URI,
                                           new String[] {
                                               ContactsContract.CommonDataKinds.Email.DATA 
                                           },
                                           null,
                                           null,
                                           null);
            String address=null;
            HashSet<String> existaddresses = new HashSet<String>();
            if(cursor!=null){
                while(cursor.moveToNext()) {
                    address = cursor.getString(0);
                    existaddresses.add(address);
                }
                cursor.close();
            }
            
            ArrayList<ContentProviderOperation> operations =new ArrayList<ContentProviderOperation>();
            
            ContentValues value = new ContentValues(1);
            int operationCountsIdx = 0;
            int size1 = nameList.size();
            int size = emailList.size();
            String accountName = account_name;
            String accountType = account_type;
            String name = null;
            for(int i = 0; i < size; i++){
                address = emailList.get(i);
                if(i>=size1) {
                    name = address;
                } else {
                    name = nameList.get(i);

                }
                if(!existaddresses.contains(address)) {
                    value.clear();
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
                    value.put(RawContacts.ACCOUNT_NAME, accountName);
                    value.put(RawContacts.ACCOUNT_TYPE, accountType);
                    builder.withValues(value);
                    ContentProviderOperation op = builder.build();
                    operations.add(op); // add RawContact operation.
                    
                    // add name
                    value.clear();
                    builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                    // The name goes in DATA2, which the StructuredName kind uses for the given
                    // name.
                    value.put(Data.DATA2, name);
                    value.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                    builder.withValues(value);
                    builder.withValueBackReference(Data.RAW_CONTACT_ID, operationCountsIdx);
                    op = builder.build();
                    operations.add(op); // add Name operation
                    
                    builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                    value.clear();
                    value.put(Data.DATA1, address);
                    value.put(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    builder.withValues(value);
                    builder.withValueBackReference(Data.RAW_CONTACT_ID, operationCountsIdx);
                    op = builder.build();
                    operations.add(op); // add email operation
                    // Each inserted contact adds three operations, so the next back reference
                    // points three entries further on.
                    operationCountsIdx += 3;
                }
            }
            return operations;
        }
        
        @Override
        protected void onPostExecute(ContactPhoneMailPicker target, Integer result) {
            target.stopService(new Intent(target, EmptyService.class));
            Integer feedbackCode = result == null?RESULT_FAIL:result;
            if(feedbackCode == RESULT_SUCCESS) {
                // On success the mail package's sync service is asked to sync contacts.
                Intent intent = new Intent("com.htc.android.eas.syncContacts");
                intent.setClassName("com.htc.android.mail", "com.htc.android.mail.eassvc.EASAppSvc");                              
                target.startService(intent);
            }
        }
    }
    
    /**
     * Saves each collected directory element as a full eas-account contact, one batch per element,
     * then clears mSearchColleageMapping in onPostExecute.
     */
    private static class InsertColleageAllDetailToContactTask extends WeakAsyncTask<SearchResultCollection, Void, Integer, ContactPhoneMailPicker> {
        static final int RESULT_FAIL = 1;
        static final int RESULT_SUCCESS = 0;
        String account_name;

        public InsertColleageAllDetailToContactTask (ContactPhoneMailPicker target) {
            super(target);
        }
        
        @Override
        protected void onPreExecute(ContactPhoneMailPicker target) {
            target.startService(new Intent(target, EmptyService.class));
        }

        @Override
        protected void onPostExecute(ContactPhoneMailPicker target, Integer result) {
            target.stopService(new Intent(target, EmptyService.class));
            Integer feedbackCode = result == null?RESULT_FAIL:result;
            if(feedbackCode == RESULT_SUCCESS) {
                Intent intent = new Intent("com.htc.android.eas.syncContacts");
                intent.setClassName("com.htc.android.mail", "com.htc.android.mail.eassvc.EASAppSvc");                              
                target.startService(intent);
            }
            target.mSearchColleageMapping.clear();
        }


        @Override
        protected Integer doInBackground(ContactPhoneMailPicker target, SearchResultCollection... params) {
            SearchResultCollection data = params[0];
            String accountName = data.accountName;
            HashMap<String, EASGalElement> contactMapping = data.mapping;            
            Collection<EASGalElement> values = contactMapping.values();
            for(EASGalElement element : values) {
                createNewContactFromCompanyDirectory(target, accountName, element);
            }
            return InsertColleageToContactTask.RESULT_SUCCESS;
        }
        
        /**
         * Treats null and "N/A" (in any letter case) as no number.
         */
        private boolean isInvalid(String testNumber){
        	String[] invalidNumberText = new String[]{"N/A"};
        	boolean result = false;        	        	
        	if(testNumber==null)
        		return true;
        	for(String invalid : invalidNumberText){
        		result = invalid.equalsIgnoreCase(testNumber);
        		
        		if(result)
        			break;
        	}
        	return result;        	
        }
        
        
        private long createNewContactFromCompanyDirectory(ContactPhoneMailPicker activity, String accountName,EASGalElement element){    
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();

            // name and phones
            String name = null, workPhone = null, homePhone = null, mobilePhone = null, mail = null;        
    	   name = element.DisplayName;
    	   
    	   if(!isInvalid(element.Phone))
    		   workPhone = element.Phone;
    	   
    	   String office = element.Office;
    	   String title = element.Title;
    	   String company = element.Company;
    	   String firstname = element.FirstName;
    	   String lastname = element.LastName;
    	   
    	   if(!isInvalid(element.HomePhone))
    		   homePhone = element.HomePhone;
    	   if(!isInvalid(element.MobilePhone))
    		   mobilePhone = element.MobilePhone;
    	   
           mail = element.EmailAddress;
           String number = mobilePhone;
           // An element without a display name is named after its mobile, work or home number, in
           // that order.
           if(TextUtils.isEmpty(name)){
        	   if(!TextUtils.isEmpty(number))
        		   name = number;             	   
        	   else if(!TextUtils.isEmpty(workPhone))
        		   name = workPhone;
        	   else if(!TextUtils.isEmpty(homePhone))
        		   name = homePhone;
           }
            
            ArrayList<ContentProviderOperation> operations =new ArrayList<ContentProviderOperation>();
            ContentProviderOperation operation;
            int operationCountsIdx = 0;
            // The assert operation fails the batch when a row with this email already exists. The
            // contact is then skipped, and the OperationApplicationException is logged as "already
            // stored".
            if(!TextUtils.isEmpty(mail)) {
                // abort the batch if the mail address is already stored
                operation = ContentProviderOperation.newAssertQuery(CommonDataKinds.Email.CONTENT_URI)
                                                           .withSelection(ContactsContract.CommonDataKinds.Email.DATA + "=?", new String[]{mail})
                                                           .withExpectedCount(0)
                                                           .build();
                operations.add(operation);
                // With the assert in position 0, the raw contact is at index 1, and every later
                // row refers back to that index.
                operationCountsIdx = 1;
            }
            
            values.clear();            
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
            values.put(RawContacts.ACCOUNT_NAME, accountName);
            values.put(RawContacts.ACCOUNT_TYPE, "com.htc.android.mail.eas");
            builder.withValues(values);
            operation = builder.build();
            operations.add(operation);  // add RawContact operation
        
            values.clear();
            builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);

            // Name parts are stored only when they contain a visible character, so blank values do
            // not create empty name fields.
            if(name !=null && TextUtils.isGraphic(name))
            	values.put(StructuredName.DISPLAY_NAME, name);
            if(firstname !=null && TextUtils.isGraphic(firstname))
            	values.put(StructuredName.GIVEN_NAME, firstname);
            if(lastname !=null && TextUtils.isGraphic(lastname))
            	values.put(StructuredName.FAMILY_NAME, lastname);
            
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            builder.withValues(values);
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, operationCountsIdx);
            operation = builder.build();
            operations.add(operation); // update name

            if(!TextUtils.isEmpty(mobilePhone) && TextUtils.isGraphic(mobilePhone)){
            	values.clear();
            	values.put(Phone.DATA1, mobilePhone);
            	values.put(Phone.TYPE,Phone.TYPE_MOBILE);
            	values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            	builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
            	builder.withValues(values);
                builder.withValueBackReference(Data.RAW_CONTACT_ID, operationCountsIdx);
            	operation = builder.build();
            	operations.add(operation);
            }  
            
            if(!TextUtils.isEmpty(homePhone) && TextUtils.isGraphic(homePhone)){
            	values.clear();
            	values.put(Phone.DATA1, homePhone);
            	values.put(Phone.TYPE,Phone.TYPE_HOME);
            	values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            	builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
            	builder.withValues(values);
                builder.withValueBackReference(Data.RAW_CONTACT_ID, operationCountsIdx);
            	operation = builder.build();
            	operations.add(operation);
            }
            
            
            if(!TextUtils.isEmpty(workPhone) && TextUtils.isGraphic(workPhone)){
            	values.clear();
            	values.put(Phone.DATA1, workPhone);
            	values.put(Phone.TYPE,Phone.TYPE_WORK); 
            	values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            	builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
            	builder.withValues(values);
                builder.withValueBackReference(Data.RAW_CONTACT_ID, operationCountsIdx);
            	operation = builder.build();
            	operations.add(operation);
            } 
            
            if(!TextUtils.isEmpty(mail) && TextUtils.isGraphic(mail) ){
            	values.clear();
            	values.put(ContactsContract.CommonDataKinds.Email.DATA, mail);
            	values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                values.put(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder.withValues(values);
                builder.withValueBackReference(Data.RAW_CONTACT_ID, operationCountsIdx);
                operation = builder.build();
                operations.add(operation); // add email operation
            }  
            
            if(!TextUtils.isEmpty(company) && TextUtils.isGraphic(company)){
                values.clear();
                values.put(CommonDataKinds.Organization.COMPANY, company);
                // The job title is stored with the company; an element without a company gets no
                // organization row.
                values.put(CommonDataKinds.Organization.TITLE, title);
                values.put(ContactsContract.CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK);
                values.put(Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder.withValues(values);
                builder.withValueBackReference(Data.RAW_CONTACT_ID, operationCountsIdx);
                operation = builder.build();
                operations.add(operation);
            }
            
    		try {
                ContentProviderResult[] mResult = resolver.applyBatch(ContactsContract.AUTHORITY, operations);
                long id = 0;
                // mResult[1] is the raw contact insert when the assert comes first, and the name
                // row when there is no email.
                if(mResult != null && mResult.length > 1 && mResult[1] != null ){
                    Uri insertUri = mResult[1].uri;                    
                    if(insertUri != null)
                        id = ContentUris.parseId(insertUri);
                }
                return id;
            } catch (RemoteException e) {
                Log.e(TAG,"InsertColleageToContactTask: ", e);
            } catch (OperationApplicationException e) {
                Log.w(TAG,"The Contact has stored in people db: ", e);
            }
            return 0;
        }
    }


    /**
     * Runs one directory search at a time on a new thread. requestSearch also posts a 15-second
     * timeout that clears isProcessing, so a search that never returns does not block later
     * requests.
     */
    static class NetworkSearchProcessor{
        Handler uiHandler;
        final int reeabletimeout = 15000;
        volatile boolean isProcessing;
        WeakReference<ContactPhoneMailPicker> pickerRef;
        
        public NetworkSearchProcessor(ContactPhoneMailPicker picker, Handler handler){
        	uiHandler = handler;
        	pickerRef = new WeakReference<ContactPhoneMailPicker>(picker);
        }
        public boolean isProcess(){
            return isProcessing;
        }
        public void requestSearch(){
        	ContactPhoneMailPicker picker = pickerRef.get();
        	if(picker != null && !picker.isFinishing() && !picker.mIsDestroy && !isProcessing){
	            // The timeout is posted to the UI handler before the thread starts, and process
	            // removes it once query() returns.
	            uiHandler.postDelayed(timeout, reeabletimeout);
	            new Thread(tosearch).start();
        	}
        }
        
        private Runnable timeout = new Runnable(){
            
            @Override
            public void run() {
                isProcessing = false;
            }
            
        };
        
        Runnable tosearch = new Runnable(){
            
            @Override
            public void run() {
                process();
            }
            
        };
        
        int counts = 0;
        
        /**
         * Synchronized, so overlapping search threads run one after another; isProcessing is set
         * here, on the search thread.
         */
        public synchronized void process(){
            
            isProcessing = true;
        	Runnable r = new Runnable() {				
				@Override
				public void run() {
                	ContactPhoneMailPicker picker = pickerRef.get();
                    if(picker != null && !picker.isFinishing() && !picker.mIsDestroy)
                        picker.displayProgress(false);
				}
			};
            
            ContactPhoneMailPicker picker = pickerRef.get();
            if(picker != null && !picker.isFinishing() && !picker.mIsDestroy){	
            	picker.query();
                uiHandler.post(r);
	            uiHandler.removeCallbacks(timeout);
	            isProcessing = false;
            }
        }
    }

    /**
     * Non-destructive snapshot of every pick for the review screen. Group members, pending and
     * moved directory rows, and local ids are all turned into AddressEntryData entries while the
     * selection maps stay unchanged.
     */
    protected ArrayList<AddressEntryData> collectDataToEntryList() {
        ArrayList<AddressEntryData> list = new ArrayList<AddressEntryData>();
        if(mList_Mode == LIST_MODE_GROUPCONTACTS)
            addCheckedGroupContactToContactList(false, list);

        int count = 0;
        ArrayList<Integer> methodIdList = new  ArrayList<Integer>();
        ArrayList<Integer> phoneIdList = new ArrayList<Integer>();
        for(int i=0;i<sb.size();i++){
            if(sb.get(sb.keyAt(i))){
                methodIdList.add(sb.keyAt(i));              
                count++; 
            }
        }
        
        for(int i=0;i<phonesb.size();i++){
            if(phonesb.get(phonesb.keyAt(i))){
                int id = phonesb.keyAt(i);
                phoneIdList.add(id);              
                count++;
            }
        }          
             
        Intent intent = getIntent();
        ArrayList<String> tempNameList = new ArrayList<String>();
        ArrayList<String> tempDataList= new ArrayList<String>();

        String name, address;
        if(mProtocol == 4) {
            saveCpToArray(tempNameList, tempDataList);
            if(nameList.size()>0)
            	count += nameList.size();
        }
        
        // Pending directory rows are added until the first one with no value, at which point the
        // loop stops.
        for(int i = 0; i<tempNameList.size(); i++) {
            name = tempNameList.get(i);
            address = tempDataList.get(i);
            if(address == null) {
                break;
            }
            AddressEntryData data = new AddressEntryData(name, address, -1, 0, 0, false, true);
            list.add(data);
        }
        
        int n_size = nameList.size();
        int ad_size = mailaddressList.size();
        if(n_size>0) {
            for(int i =0;i<n_size;i++) {
                name = nameList.get(i);
                address = "";
                if(i<ad_size)
                    address = mailaddressList.get(i);
                AddressEntryData data = new AddressEntryData(name, address, -1, 0, 0, false, true);
                list.add(data);
            }
        }
        
        intent.putStringArrayListExtra("cd_pickname", nameList);         
        if(mlist_data_kind == LIST_PHONE_DATA) {
        	
        	for(int i = 0; i < phoneIdList.size(); i++) {
        	    int keyId = phoneIdList.get(i);
        	    boolean isSIM = false;
        	    if((SIM_ID_MASK&keyId)==SIM_ID_MASK){
        	    	isSIM = true;
        	    }
        	    // The masked row id and the original key are both kept. For example, key
        	    // 0xF0000005 gives rowid 5, isSIM true and keyId 0xF0000005, so
        	    // updateCollectedData can restore the exact key.
        	    int rowid = keyId & (~SIM_ID_MASK);
                // data type 0: phone
                AddressEntryData data = new AddressEntryData(null, null, 0, rowid, keyId, isSIM, false);
                list.add(data);
        	}
        } else if( LIST_PHONE_MAIL_DATA == mlist_data_kind) {
        	for(int i = 0; i < phoneIdList.size(); i++) {
        		int keyId = phoneIdList.get(i);
        		boolean isSIM = false;
        		if((SIM_ID_MASK&keyId)==SIM_ID_MASK){
        			isSIM = true;
        		}
        		int rowid = keyId & (~SIM_ID_MASK);
        		AddressEntryData data = new AddressEntryData(null, null, 0, rowid, keyId, isSIM, false);
                list.add(data);
        	}
        	for(int i = 0; i < methodIdList.size(); i++) {
        		int keyId = methodIdList.get(i);
        		boolean isSIM = false;
        		if((SIM_ID_MASK&keyId)==SIM_ID_MASK){
        			isSIM = true;
        		}
        		int rowid = keyId & (~SIM_ID_MASK);
        		// data type 1: mail
        		AddressEntryData data = new AddressEntryData(null, null, 1, rowid, keyId, isSIM, false);
                list.add(data);
        	}
        } else if(LIST_MAIL_DATA == mlist_data_kind) {
        	for(int i = 0; i < methodIdList.size(); i++) {
        		int keyId = methodIdList.get(i);
        		boolean isSIM = false;
        		if((SIM_ID_MASK&keyId)==SIM_ID_MASK){
        			isSIM = true;
        		}
        		int rowid = keyId & (~SIM_ID_MASK);
                AddressEntryData data = new AddressEntryData(null, null, 1, rowid, keyId, isSIM, false);
                list.add(data);
        	}
        }
        return list;
	}
    
	/**
	 * Rebuilds the selection from the list returned by the review screen. Checked directory
	 * entries go to nameList and mailaddressList, and checked local entries go to phonesb
	 * (datatype 0) or sb (datatype 1) under their keyId. Unchecked entries are dropped, and group
	 * and pending directory state is cleared.
	 */
	void updateCollectedData(ArrayList<AddressEntryData> list) {
		nameList.clear();
		mailaddressList.clear();
		cdsb.clear();
        
        groupcontactsMap.clear();
        mGroupSelectionCounts.clear();
        mCompanyDirectoryDataMapList.clear();

        int index = 0;
        int size = list.size();
        for(index = 0; index < size; index++) {
        	AddressEntryData data = list.get(index);
        	
        	if(data.isCompany && data.isChecked) {
            	String name = data.peopleName;
            	String address = data.data_address;
            	nameList.add(name);
            	mailaddressList.add(address);
        	}
        }

        phonesb.clear();
        sb.clear();
        
        for(index = 0; index < size; index++) {
        	AddressEntryData data = list.get(index);
        	if(!data.isCompany) {
        		int key = data.keyId;
            	if(data.datatype == 0 && data.isChecked) {
            		phonesb.put(key, true);
            	} else if(data.datatype == 1 && data.isChecked) {
            		sb.put(key, true);
            	}
        	}
        }
        
	}
    
    /**
     * Input for InsertColleageAllDetailToContactTask: the account address and the elements to
     * save.
     */
    static class SearchResultCollection{
        String accountName;
        HashMap<String, EASGalElement> mapping;
    }
    static class ColleagesCollection{
        public ArrayList<String> nameList, mailList;
    }
    /**
     * Attached to each local query so onQueryComplete can check the tab and whether this is the
     * limited pass.
     */
    private static class QueryCookie {
        int tabMode;
        int queryMode;
        Uri nextQueryUri;
        boolean isLimit;
        QueryCookie() {
            isLimit = false;
        }
    }
    /**
     * One pick, passed between this activity and the review screen as a Parcelable. readFromParcel
     * and writeToParcel must keep the same field order.
     */
    public static class AddressEntryData implements Comparable<AddressEntryData>, Parcelable {
        public String peopleName;
        public String data_address;
        public int datatype = 0;                // 0: phone, 1: mail
        public int addressType = -1;
        public int data_rowId = 0;              // we can regard it as _id, but need handle sim & company directory.
        public int keyId = 0;    // array key id.
        public boolean isSIM = false;
        public boolean isCompany;
        public boolean isChecked;
        public EASGalElement element;
        public AddressEntryData(String name, String data, int type, int rowid, int key, boolean sim, boolean company, EASGalElement elem) {
            peopleName = name;
            data_address = data;
            datatype = type;
            data_rowId = rowid;
            isSIM = sim;
            isCompany = company;
            // keyId ends up as the key argument, which is assigned on the next lines.
            keyId  =  isSIM?(SIM_ID_MASK|rowid) : rowid;
            isChecked = true;
            keyId = key;
            element = elem;
        }
        public AddressEntryData(String name, String data, int type, int rowid, int key, boolean sim, boolean company) {
            peopleName = name;
            data_address = data;
            datatype = type;
            data_rowId = rowid;
            isSIM = sim;
            isCompany = company;
            keyId  =  isSIM?(SIM_ID_MASK|rowid) : rowid;
            isChecked = true;
            keyId = key;
        }
        public AddressEntryData(Parcel source) {
            readFromParcel(source);
        }
        
        @Override
        public int compareTo(AddressEntryData entry) {
            // Orders null names first and otherwise compares names with String.compareTo.
            return peopleName == null && entry.peopleName != null ? -1
                    : peopleName != null && entry.peopleName == null ? 1
                            : peopleName == null && entry.peopleName == null ? 0
                                    : peopleName.compareTo(entry.peopleName);
        }
        @Override
        public int describeContents() {
            return 0;
        }
        private void readFromParcel(Parcel source) {
            peopleName = source.readString();
            data_address = source.readString();
            datatype = source.readInt();
            addressType = source.readInt();
            data_rowId = source.readInt();
            keyId = source.readInt();
            isSIM = source.readInt() > 0;
            isCompany = source.readInt() > 0;
            isChecked = source.readInt() > 0;
            element = (EASGalElement)source.readParcelable(EASGalElement.class.getClassLoader());

        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(peopleName);
            dest.writeString(data_address);
            dest.writeInt(datatype);
            dest.writeInt(addressType);
            dest.writeInt(data_rowId);
            dest.writeInt(keyId);
            dest.writeInt(isSIM?1:0);
            dest.writeInt(isCompany?1:0);
            dest.writeInt(isChecked?1:0);
            // The directory element is written last, matching the read order.
            dest.writeParcelable(element, PARCELABLE_WRITE_RETURN_VALUE);
            
        }
        @Override public String toString() {
            String result = String.format("(%s, %s, %d, %d, %h, %h, %b ,%b, %b)", peopleName, data_address, datatype , addressType , data_rowId, keyId, isSIM, isCompany, isChecked);
            return result;
        }
        public static final Parcelable.Creator<AddressEntryData> CREATOR
                = new Parcelable.Creator<AddressEntryData>() {
            @Override
            public AddressEntryData createFromParcel(Parcel source) {
                return new AddressEntryData(source);
            }
            @Override
            public AddressEntryData[] newArray(int size) {
                return new AddressEntryData[size];
            }
        };
    }
	
	/**
	 * Static highlight spans, set again on each onCreate by initSpanColor and used by
	 * generateMarkedCharSequence.
	 */
	private static BackgroundColorSpan BACKGROUND_SPAN;
	private static int  BACKGROUND_SPAN_COLOR;
	private static ForegroundColorSpan  FOREGROUND_SPAN;
	private static int  FOREGROUND_SPAN_COLOR;
	private void initSpanColor(){
		Resources res = getResources();
		BACKGROUND_SPAN_COLOR = res.getColor(R.color.color_search_highlight_white);
		BACKGROUND_SPAN = new BackgroundColorSpan(BACKGROUND_SPAN_COLOR);
		FOREGROUND_SPAN_COLOR = res.getColor(R.color.color_search_highlight_text);
		FOREGROUND_SPAN = new ForegroundColorSpan(FOREGROUND_SPAN_COLOR);
	}

	/**
	 * Highlights key inside text with the shared spans; callers skip setText when it returns null.
	 */
	public static SpannableString generateMarkedCharSequence(String text, String key) {
	    return ContactsUtils.generateMarkedCharSequence(text, key, BACKGROUND_SPAN, FOREGROUND_SPAN);
	}

	/**
	 * Hides the soft keyboard when the list starts a touch scroll or a fling. It holds the
	 * activity weakly and does nothing once the activity is gone.
	 */
	static class IMECloseOnScrollListener implements HtcAbsListView.OnScrollListener {
	    WeakReference<ContactPhoneMailPicker> mActivityRef;
	    public IMECloseOnScrollListener(ContactPhoneMailPicker activity) {
	        mActivityRef = new WeakReference<ContactPhoneMailPicker>(activity);
        }
        @Override
        public void onScroll(HtcAbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
            // 1: touch scroll, 2: fling
            if(scrollState == 1 || scrollState == 2) {
                ContactPhoneMailPicker activity = mActivityRef.get();
                if(activity != null) {
                    SearchBoxView box = (SearchBoxView)activity.findViewById(com.htc.R.id.title_15_searchboxview_1x1);
                    View tokenView = box.getTextField();
                    IBinder token = tokenView.getWindowToken();
                    if(token != null) {
                        activity.getInputMethodManaer().hideSoftInputFromWindow(token, 0);
                    }
                }
            }
        }
	    
	}
	
	/**
	 * Builds a non-cancelable, indeterminate progress dialog for DIALOG_ID_SAVE_COMPANY_CONTACT
	 * and returns null for any other id.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog p = null;
        
        switch (id) {
        case DIALOG_ID_SAVE_COMPANY_CONTACT:
            p = new ProgressDialog(this);
            p.setMessage(getText(R.string.msg_progress_dialog_msg));
            p.setIndeterminate(true);
            p.setCancelable(false);
            dialog = p;
            break;
        default:
            break;
        }
        
        return dialog;
    }
	
    CharSequence[] addrLists;   
    boolean[] addrListsCheck;           
    int[] localContactSelectedIndex;   
    String[] selectedContacts;
    
    private void setTitleText(String text){
    }
	
	/**
	 * Uses the trimmed search text. Empty text resets the list. Other text shows the search
	 * dialog, queues the network query through mHandler so it runs after this click returns,
	 * resets the list, hides the headers and shows the "searching" hint until results arrive.
	 */
	protected View.OnClickListener mSearchClickListener = new View.OnClickListener() {
        @Override public void onClick(final View v) {        	
            String text = "";
            if(mFilterText!= null){
                Editable editable = mFilterText.getText();
                if(editable != null && ((text = editable.toString()) != null))
                    if(!TextUtils.isEmpty(text))
                    	text = text.trim();
            }
            _SearchName = text==null?"":text;
           
            if(TextUtils.isEmpty(_SearchName)){
                mHandler.removeMessages(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY);
            	refreshCompanyDirectoryList(false);
            }else{
            	showSearchProgressDialog();
                mHandler.removeMessages(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY);   
                mHandler.sendEmptyMessageDelayed(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY, 0);
            	refreshCompanyDirectoryList(false);   
                mHandler.sendEmptyMessageDelayed(HANDLER_EVENT_HIND_SWITCHER, 0);
                showEmptyMessage(true);
            }
        }
     }; 
     
     
    /**
     * Skips the request while a search is in progress. Otherwise it stores the input check in
     * _Status.Code and, if the input is not empty, creates the processor once and requests a
     * search.
     */
    private void runNetworkQuery(){
        int code;
        if(mNetWorkSearcher == null || !mNetWorkSearcher.isProcess()){
            _Status.Code = code = checkUserInput() ;
	        if(code == _Status.STATUS_OK){
	        	displayProgress(true);
	        	if(mNetWorkSearcher == null)
	        		mNetWorkSearcher = new NetworkSearchProcessor(this, mHandler);
	        	mNetWorkSearcher.requestSearch();
	        }
        }
    }

    /**
     * Runs on mHandlerThread. CHECK_GROUP_AND_SETUPVIEW runs the group check there, then sends the
     * current mCursor to mHandler so setupView runs on the UI thread.
     */
    private class SelfHandler extends Handler {
        public SelfHandler(Looper looper) {
            super(looper);
        }
        
        @Override public void handleMessage(Message msg) {
            switch(msg.what){
                case CHECK_GROUP_AND_SETUPVIEW:
                    checkHasGroup();
                    Message newmsg = mHandler.obtainMessage(HANDLER_EVENT_RESETUP_VIEW, mCursor);        
                    mHandler.sendMessage(newmsg);
                    break;
                case HANDLE_SHOW_PICKED_CONTACTS:
                    handleShowPickContactOption();
                    break;              
            }
        }
    }
    
    /**
     * Shows or hides the search box together with its layout, closing the keyboard when hiding and
     * focusing the field when showing. The network search button is visible only in directory
     * mode.
     */
    private void switchSearchLayoutVisibility() {
        int visibility = mSearchBox.getVisibility();
        
        if(visibility == View.VISIBLE) { 
            mSearchBox.setVisibility(View.GONE);
            mSearchBoxLayout.setVisibility(View.GONE);
            if(mFilterText != null) {/* Close IME */
                mInputManager.hideSoftInputFromWindow(mFilterText.getWindowToken(), 0);
            }

        } else {
            mSearchBox.setVisibility(View.VISIBLE);
            mSearchBoxLayout.setVisibility(View.VISIBLE);
            if(mFilterText != null) {    
                mFilterText.requestFocus();
            }
        }
        Button networkSearchButton = (Button) findViewById(com.htc.R.id.search_go_btn);
        if(networkSearchButton != null){
            if(!companydirectoryMode) {
                networkSearchButton.setVisibility(View.GONE);
            }else {
                networkSearchButton.setVisibility(View.VISIBLE);
            } //end of if(!companydirectoryMode) 
        }
    }
}
