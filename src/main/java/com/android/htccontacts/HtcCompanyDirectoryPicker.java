/*
 * Shows an activity that searches a company address list through a bound EAS service and lists the
 * matching people. Tapping the search button trims the field text, shows a progress dialog and
 * posts a message to mHandler, which calls runNetworkQuery; NetworkSearchProcessor then starts a
 * worker thread that runs query() against the service. query() stores mSearchResult and posts a
 * runnable back through mHandler, which calls refreshCompanyDirectoryList(true) to copy the
 * elements, dismiss the dialog and install a new ColleageAdapter. The worker thread and the UI
 * thread share mSearchKey, mSearchResult and the volatile mIsDestroy flag, and every step rechecks
 * isFinishing() and mIsDestroy before it touches the activity. Clearing the field empties the list
 * and keeps retrying the soft keyboard through LaunchIMEReceiver.
 */
package com.android.htccontacts;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.htc.android.pim.eas.EASGalElement;
import com.htc.android.pim.eas.EASGalSearchResult;
import com.htc.android.pim.eas.EASLoginConfig;
import com.htc.android.pim.eas.IEASService;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAbsListView.OnScrollListener;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListItemSeparable;
import com.htc.widget.HtcListView;
import com.htc.widget.SearchBoxView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class HtcCompanyDirectoryPicker extends BaseListActivity {
	/**
	 * Holds the results shown in the list, in the same order as the adapter, so onListItemClick
	 * can turn a row position into an element.
	 */
	private ArrayList<EASGalElement> mColleageContactList = new ArrayList<EASGalElement>();
	private ColleageAdapter mColleageAdapter;
	private Cursor mCursor;
	private AlphabetIndexer mIndexer = null;
	private LayoutInflater mInflaterService;
	private ProgressDialog  mSearchProgressDialog;
	
	
	/**
	 * Written on the UI thread by the click listener and checkUserInput, and read by query() on
	 * the worker thread as the text to search. getView also reads it to highlight matches.
	 */
	private String mSearchKey;
	/**
	 * Replaced in onServiceConnected, but runNetworkQuery overwrites Code with the checkUserInput
	 * result before it compares it with STATUS_OK.
	 */
	private Status mStatus = new Status();
	
	protected EditText mFilterText;
	protected SearchBoxView mSearchBox;
	protected Button mSearchButton;
	private View mSearchBoxLayout;
	protected HtcListView mListView;
	
	/**
	 * These static spans are rebuilt by initSpanColor in each onCreate and are shared by every
	 * instance through generateMarkedCharSequence.
	 */
	private static BackgroundColorSpan BACKGROUND_SPAN;
	private static int BACKGROUND_SPAN_COLOR;
	private static ForegroundColorSpan FOREGROUND_SPAN;
	private static int FOREGROUND_SPAN_COLOR;
	private LaunchIMEReceiver mResultReceiver;
	static final private String TAG = "HtcCompanyDirectoryPicker";
	private static final boolean DEBUG = true;
	private TextWatcher buttonSearchWatcher = new NetWorkButtonQueryTextWatcher();
	private EASGalSearchResult mSearchResult;
	private NetworkSearchProcessor mNetWorkSearcher;
	private int noContactFoundResTextId;
	private IEASService mEASSvc;
	/**
	 * Volatile because the search thread and the runnables it posts read this flag to decide
	 * whether the activity may still be touched. onDestroy sets it to true first.
	 */
	private volatile boolean mIsDestroy;
	
	/**
	 * Handles the search button, which is the only shown path that starts a network search. Typing
	 * into the field never starts one.
	 */
	protected  OnClickListener mSearchClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(TAG, "Click");
            // The key is trimmed here, so a field that holds only spaces takes the empty branch
            // and clears the list instead of searching.
            mSearchKey = mFilterText.getText().toString().trim();
            setListLoading();
            if (DEBUG) {
                Log.v(TAG, "mSearchClickListener:" + mSearchKey);
            }
            if (TextUtils.isEmpty(mSearchKey)) {
                if (DEBUG) {
                    Log.v(TAG, "mSearchClickListener is empty");
                }
                // Drops any query still queued, so a pending search cannot repopulate the list
                // after it has been cleared.
                mHandler.removeMessages(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY);
                refreshCompanyDirectoryList(false);
            } else {
                if (DEBUG) {
                    Log.v(TAG, "send HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY");
                }
                showSearchProgressDialog();
                // Removing before sending keeps at most one pending query message. A delay of 0
                // still defers runNetworkQuery until this click handler returns, so the progress
                // dialog is shown first.
                mHandler.removeMessages(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY);
                mHandler.sendEmptyMessageDelayed(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY, 0);
            }
        }
    };
    
	private final int TITLE_ERROR = R.string.htc_company_directory_title_error;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so these calls
        // must stay above it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.htc_company_directory_picker);
        mIsDestroy = false;
       
        mSearchBoxLayout = findViewById(com.htc.R.id.search_box_layout);
        mSearchBox = (SearchBoxView)findViewById(com.htc.R.id.title_15_searchboxview_1x1);
        mFilterText = mSearchBox.getTextField();
        mSearchButton = (Button)findViewById(com.htc.R.id.search_go_btn);
        mSearchButton.setVisibility(View.VISIBLE);
        mFilterText.setHint(getString(R.string.menu_searchContact));
        ImageView iconView =(ImageView)findViewById(com.htc.R.id.title_15_img_1x1);
        if (null != iconView) {
            iconView.setImageResource(R.drawable.people);
            iconView.setVisibility(View.VISIBLE);
        }
        
        // Assumes the search box's first child is a RelativeLayout. If the cast fails, the
        // ClassCastException is caught and logged, and the gravity is left as it was.
        View innerView = mSearchBox.getChildAt(0);
        innerView.setBackgroundColor(0);
        try {
            ((RelativeLayout)innerView).setGravity(Gravity.TOP);
          } catch (Exception e) {
            Log.w(TAG, "htc common search box doesn't contain the RelativeLaytout");
          }
        
        initSpanColor();
        mFilterText.setInputType(
                InputType.TYPE_CLASS_TEXT|
                InputType.TYPE_TEXT_VARIATION_FILTER);
        
        if (mFilterText != null) {
            mFilterText.requestFocus();
        }
    
        mListView = getListView();
        mListView.setFastScrollEnabled(true);
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard whenever the search field loses focus.
        OnFocusChangeListener linstener = new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mInputManager.hideSoftInputFromWindow(mFilterText.getWindowToken(), 0);
                }
            }
        };  
        mFilterText.setOnFocusChangeListener(linstener);
        
        mFilterText.addTextChangedListener(this.buttonSearchWatcher);
        // A touch scroll or a fling of the result list also hides the keyboard. Plain onScroll
        // callbacks are ignored.
        mListView.setOnScrollListener(new OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
                if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL 
                        || scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                    mInputManager.hideSoftInputFromWindow(mFilterText.getWindowToken(), 0);
                }
            }
            
            @Override
            public void onScroll(HtcAbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                
            }
        });

        //to bind service
        Intent intent = new Intent("com.htc.android.mail.eassvc.EASAppSvc");
        // bindService returning false is only logged. mEASSvc then stays null, and query() reports
        // a system-service error instead of searching.
        if(!bindService(intent, mEASSvcConn, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Fail to bind EAS AppSvc!");
        }
        mSearchButton.setOnClickListener(mSearchClickListener);
        mInflaterService = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setTitleText(getString(R.string.htc_company_directory));
        setEmptyText(R.string.htc_company_directory_empty);
        setLoadingText(R.string.htc_company_directory_empty_loading);
        setListEmpty();
    }

	 @Override
	    protected void onResume() {
	        super.onResume();
	        // If the list takes focus here, the search field loses it, and its focus listener
	        // hides the soft keyboard.
	        getListView().requestFocus();
	    }
	 @Override
	    protected void onPostResume() {
	        super.onPostResume();
	        // Picks the no-result text: SocialNetworkError2006 when neither mobile data nor Wi-Fi
	        // is connected, otherwise the normal empty text.
	        boolean networkStatus = checkDataConnectionStatus();
	        if(!networkStatus) {
	            noContactFoundResTextId = R.string.SocialNetworkError2006;
	        } else {
	            noContactFoundResTextId = R.string.htc_company_directory_empty;
	        }      
	    }
	 private void setTitleText(String text) {
	    }
	 protected void onPause() {
        super.onPause();
    }
	 
	 protected void onStop() {
        super.onStop();
   }
	 /**
	  * Message codes for mHandler are offset from 0x5000, so for example the query message is
	  * 0x5004. Only 0x5001, 0x5002 and 0x5004 have handling in handleMessage.
	  */
	 static final int HANDLER_EVENT_BASE = 0x5000;
	 static final int HANDLER_EVENT_NETWORK_QUERY_500ERROR = HANDLER_EVENT_BASE + 1;
	 static final int HANDLER_EVENT_NETWORK_QUERY_SYSTEMERROR = HANDLER_EVENT_BASE + 2;
	 static final int HANDLER_EVENT_RESETUP_VIEW = HANDLER_EVENT_BASE + 3;
	 static final int HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY = HANDLER_EVENT_BASE + 4;
	 static final int HANDLER_EVENT_SHOW_PROGRESS_BAR = HANDLER_EVENT_BASE + 5;
	 static final int HANDLER_EVENT_DISMISS_PROGRESS_BAR = HANDLER_EVENT_BASE + 6;
	 
	 @Override
     protected final void onDestroy() {
        if(DEBUG) {
            Log.v(TAG, "on Destroy");
        }
        // Set before anything else so a search thread still running sees the flag and stops
        // posting work to this activity.
        mIsDestroy = true;
        dismissSearchProgressDialog();
        super.onDestroy();
        // unbindService can throw, for example if the connection is no longer registered. The
        // exception is caught and logged so the rest of teardown still runs.
        try {
            if (mEASSvcConn != null) {
                // The binding is released even if the service never connected or has
                // disconnected.
                unbindService(mEASSvcConn);
                mEASSvcConn = null;
                mEASSvc = null;
            }
        } catch(Exception e) {
            Log.e(TAG, e.toString());
        }
        // A refresh runnable already posted by query() is not removed here. It checks mIsDestroy
        // itself before touching the list.
        mHandler.removeMessages(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY);        
        mHandler.removeMessages(HANDLER_EVENT_NETWORK_QUERY_500ERROR);
        mHandler.removeMessages(HANDLER_EVENT_NETWORK_QUERY_SYSTEMERROR);
        if (mFilterText != null) {
            mFilterText.setOnFocusChangeListener(null);
        }
        HtcListView listView= getListView();
        if (listView!=null) {
            listView.setOnScrollListener(null);
            listView.setAdapter(null);
        }
        // Detaches the indexer from the MatrixCursor built by the last adapter.
        if (mIndexer!=null) {
            mIndexer.setCursor(null);
        }
    }
	 @Override
	 public void onListItemClick(HtcListView l, View v, int position, long id) {
		 EASGalElement elements = null;
		 if (mColleageContactList != null)

			 try{
				 // An out-of-range position throws, and the empty catch leaves elements null, so
				 // the tap simply does nothing.
				 elements = mColleageContactList.get(position);
			 }
			 catch(Exception e){
				 
			 }
		 if(elements != null){
		   Intent intent = new Intent(Intent.ACTION_VIEW);
  		   intent.setClassName("com.android.htccontacts", "com.android.htccontacts.HtcViewCompanyContactActivity");
  			    
			intent.putExtra(HtcViewCompanyContactActivity.EXTRA_COMPANY_DIRECTORY_ELEMENT, elements);
			// pass the account name to the view contact activity, for writing the contact
			EASLoginConfig config = null;
            // A RemoteException is logged and the intent is still sent, just without the account
            // name.
            try {
                config = mEASSvc.getLoginConfig();
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
            
            // When a config is available, its emailAddress goes out as the "account_name" extra.
            if(config != null)
              intent.putExtra("account_name", config.emailAddress);
			startActivity(intent);
		 }
		
	 }
	 
	
	 /**
	  * With false, the list is cleared and an empty adapter is installed, and the progress dialog
	  * is left alone. With true, mSearchResult's elements replace mColleageContactList and the
	  * dialog is dismissed. A null result or a null element list shows an empty list.
	  */
	 private void refreshCompanyDirectoryList(boolean queryResult) { 
	        ArrayList<EASGalElement> datalist = null;  
	        if(DEBUG) {
	            Log.v(TAG, "refreshCompanyDirectoryList E");
	        }
	        if(queryResult) {
	            datalist = getColleageResultList(this.mSearchResult);
	        }
	        if(datalist == null) {
	            datalist = new ArrayList<EASGalElement>();
	        }
	        // Both branches clear first, so the old rows never mix with the new ones.
	        if(!queryResult) {
	            this.mColleageContactList.clear();
	        } else {
	            mColleageContactList.clear();
	            mColleageContactList.addAll(datalist);
	            
	        }
	        if (queryResult) {
	            dismissSearchProgressDialog();
	        }
            // Builds a new adapter on every refresh. Its constructor also replaces mCursor and
            // mIndexer for fast scrolling.
            mColleageAdapter = new ColleageAdapter(mAppContext, datalist);
			setListAdapter(mColleageAdapter);
			if (mSearchResult != null) {
			    Log.i(TAG, "Total:" + mSearchResult.nTotal);
			    Log.i(TAG, "SearchReturnCode:" + mSearchResult.nSearchReturnCode);
			    Log.i(TAG, "StoreReturnCode:" + mSearchResult.nStoreReturnCode);
			} else {
			    Log.i(TAG, "_searchResult is null");
			}
			if(DEBUG) {
                Log.v(TAG, "refreshCompanyDirectoryList X");
            }
     }
         
         
   /**
    * Returns the result's own element list, or null when there is no result.
    */
   private ArrayList<EASGalElement> getColleageResultList(EASGalSearchResult result) {
		if (result == null) {
		    return null;
		}
		ArrayList <EASGalElement> mydatalist =  result.elements;
		return mydatalist;
	}
			
	/**
	 * Drops the request while a search thread is still running. Otherwise it validates the input
	 * and starts, or reuses, the single NetworkSearchProcessor.
	 */
	private void runNetworkQuery() {
	    if(mNetWorkSearcher == null || !mNetWorkSearcher.isProcess()) {
	        // checkUserInput replaces the trimmed key set by the click listener with the raw field
	        // text, and query() sends that raw text. It returns ERROR_USER_INPUT_EMPTY (6) or
	        // STATUS_OK (1).
	        this.mStatus.Code = checkUserInput();
	        if (this.mStatus.Code == Status.STATUS_OK) {
	            if(DEBUG) {
	                Log.v(TAG, "runNetworkQuery E: ");
	            }
	            displayProgress(true);	            
	            // The processor is created lazily and kept for the life of the activity, so its
	            // isProcessing flag guards every later search.
	            if(mNetWorkSearcher == null) {
	                mNetWorkSearcher = new NetworkSearchProcessor(this, mHandler);
	            }
	            mNetWorkSearcher.requestSearch();
	        }
	      }
	    }
	 /**
	  * Runs on the search thread. An exception from the service is logged and an empty result is
	  * refreshed. A status of -2 posts the server-error dialog, and the result is still refreshed
	  * into the list afterwards.
	  */
	 private void query() {
	     // Checked again after the remote call below, because searchGAL blocks and the activity
	     // may have finished in the meantime.
	     if(!isFinishing() && !mIsDestroy) {
	         if(DEBUG) {
	             Log.v(TAG, "query E");
	         }
	         try {
	             if(mEASSvc != null) {
                     // If searchGAL returns null, the nStatus read on the next line throws, and
                     // the catch below records a null result.
                     mSearchResult = mEASSvc.searchGAL(mSearchKey);
                     if(mSearchResult.nStatus == -2) {
                         mHandler.sendEmptyMessage(HANDLER_EVENT_NETWORK_QUERY_500ERROR);
                     }
	             } else {
	                 mHandler.sendEmptyMessage(HANDLER_EVENT_NETWORK_QUERY_SYSTEMERROR);
	             }
	         } catch (Exception e) {
	             Log.e(TAG, "Exception: Search:'" + mSearchKey + "'", e);
	             mSearchResult = null;
	         }

	         // Skips posting the refresh when the activity ended during the remote call.
	         if(isFinishing() || mIsDestroy) {
	             return ;//in this case, we do not need post runnable
	         }
	         // The refresh must run on the UI thread because it changes the list adapter. It
	         // checks the flags once more, since it may run after onDestroy.
	         Runnable r = new Runnable() {
         
	             public void run() {
	                 if(isFinishing() || mIsDestroy) {
	                     return;
	                 }
	                 refreshCompanyDirectoryList(true);
	             }
	         };
	         mHandler.post(r);
	         if(DEBUG) {
	             Log.v(TAG, "query X");
	         }
	     }
	 }
         
         
     /**
      * Static and holding the activity through a WeakReference, so the worker thread does not keep
      * a destroyed activity alive. Each request starts a new Thread that runs tosearch, which
      * calls process().
      */
     static class NetworkSearchProcessor {
         final int reeabletimeout = 15000;
         int counts = 0;
         WeakReference<HtcCompanyDirectoryPicker> mPickerActivity;
         Handler uiHandler;
         boolean isCancel;
         /**
          * Volatile because requestSearch on the UI thread reads it while the worker thread clears
          * it.
          */
         volatile boolean isProcessing;
         
         public boolean isProcess() {
             return this.isProcessing;
         }
         
         public void cancel() {
             isCancel = true;
             uiHandler.post(dismissDialog);
         }
         public boolean isCancel() {
            return this.isCancel; 
         }
         Runnable tosearch = new Runnable () {

             @Override
             public void run() {
                 process();
             }
             
         };
         
         /**
          * Synchronized, so two calls cannot both see isProcessing as false and start two threads.
          * A call that comes while a search is in progress is only logged.
          */
         public synchronized void requestSearch() {
             if(DEBUG) {
                 Log.v(TAG, "requestSearch E: " + isProcessing);
             }
             HtcCompanyDirectoryPicker activity = mPickerActivity.get();
             if( activity != null && !activity.isFinishing() && !isCancel && !activity.mIsDestroy) {
                 // The flag is set here, before the thread starts, so a second request that comes
                 // in before process() runs is still rejected.
                 if (isProcessing == false) {
                     isProcessing = true;
                     new Thread(tosearch).start();
                 } else {
                     if (DEBUG) {
                         Log.v(TAG, "it is network quering, and ignore this request");
                     }
                 }
                 if(DEBUG) {
                     Log.v(TAG, "requestSearch X");
                 }
             }
         }
         
         /**
          * Runs on the worker thread. query() runs synchronously here, and isProcessing is cleared
          * only after it returns.
          */
         public void process() {
             HtcCompanyDirectoryPicker activity = mPickerActivity.get();
             if(activity != null && !activity.isFinishing() && !isCancel && !activity.mIsDestroy) {
                 if(DEBUG) {
                     Log.v(TAG, "company directory process E");
                 }
                 isProcessing = true;
                 activity.query();
                 // Posts dismissDialog to the UI handler, which calls displayProgress(false) only
                 // if the activity is still alive.
                 uiHandler.post(dismissDialog);
                 isProcessing = false;
                 if(DEBUG) {
                     Log.v(TAG, "company directory process X");
                 }
             }
         }
         
         final Runnable dismissDialog = new Runnable() {
             public void run() {
                 HtcCompanyDirectoryPicker holder = mPickerActivity.get();
                 if(holder != null && !holder.isFinishing() && !holder.mIsDestroy) {
                     holder.displayProgress(false);
                 }
             }
         };
         
         
         public NetworkSearchProcessor(HtcCompanyDirectoryPicker activity, Handler h) {
               mPickerActivity = new WeakReference<HtcCompanyDirectoryPicker>(activity);
               uiHandler = h;
         }
         
     }
         
     /**
      * Each constant takes the next value of the counter in declaration order:
      * ERROR_SYSTEM_FATAL_ERROR is 1 and ERROR_500_SERVER_ERROR is 7.
      */
     private final static class ErrorMessager {
         public static int nCountOfErrorHandler= 0;
         public final static int ERROR_SYSTEM_FATAL_ERROR = ++nCountOfErrorHandler;
         public final static int ERROR_SYSTEM_SERVICE_ERROR = ++nCountOfErrorHandler;
         public final static int ERROR_PHONE_STATUS_EXCHANGE_NOT_SETUP_YET = ++nCountOfErrorHandler;
         public final static int ERROR_PHONE_STATUS_AIRPLANEMODE = ++nCountOfErrorHandler;
         public final static int ERROR_PHONE_STATUS_ROAMING = ++nCountOfErrorHandler;
         public final static int ERROR_USER_INPUT_EMPTY = ++nCountOfErrorHandler;
         public final static int ERROR_500_SERVER_ERROR = ++nCountOfErrorHandler;

         /**
          * Maps a code to a fixed English message through nested conditionals. For example, 7
          * gives the server-error text, and any unmatched code such as 0 or 8 gives "None
          * define!".
          */
         public static  String getDetailErrorMsg(int code) { 
             return (
                      code == ERROR_SYSTEM_FATAL_ERROR ? "System error" :        
                       (
                        code == ERROR_SYSTEM_SERVICE_ERROR ? "Can't get system service" : (
                         code == ERROR_PHONE_STATUS_EXCHANGE_NOT_SETUP_YET ? "You need setup exchange server first" : (
                          code == ERROR_PHONE_STATUS_AIRPLANEMODE ? "Phone status: Airplane mode" : (
                           code == ERROR_PHONE_STATUS_ROAMING ? "Phone status: Roaming" : (
                            code == ERROR_USER_INPUT_EMPTY ? "Empty input" : (
                             code == ERROR_500_SERVER_ERROR ? "The search could not be completed. Please try again later." : "None define!"
                          )))))));       
         }
     };
         
     /**
      * This numbering restarts at 1, so STATUS_OK (1) has the same value as
      * ErrorMessager.ERROR_SYSTEM_FATAL_ERROR. Code starts at -1 until it is assigned.
      */
     private final static class Status {
         public static int nCountOfStatus = 0;
         public static final int STATUS_OK = ++nCountOfStatus;
         public static final int STATUS_ERROR = ++nCountOfStatus;
         public int Code = -1;
     }
         
         
         
	     private void displayProgress(final boolean flag) {

     }
	     
	     /**
	      * Emptiness here is tested on the untrimmed text.
	      */
	     private int checkUserInput() {
            mSearchKey = mFilterText.getText().toString();
            if(TextUtils.isEmpty(mSearchKey)) {
                return ErrorMessager.ERROR_USER_INPUT_EMPTY;
            } else {
                return Status.STATUS_OK;
            }
         }
	     /**
	      * Shows an alert with a single positive button. manageDialog receives the dialog after it
	      * is already showing.
	      */
	     private void showMessage(int title, String message) {    
             Dialog d = new HtcAlertDialog.Builder(this).
                     setTitle(title).
                     setMessage(message).
                     setPositiveButton(R.string.yesButton, null).show();
             
             manageDialog(d);
          }


	    /**
	     * Created in a field initializer while the activity is constructed, so it is bound to the
	     * main looper, and query() uses it to reach the UI thread from the worker thread.
	     */
	    private Handler mHandler = new Handler() {
	        public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Both error cases skip the dialog once the activity is finishing.
                    case HANDLER_EVENT_NETWORK_QUERY_500ERROR:
                        if (!HtcCompanyDirectoryPicker.this.isFinishing()) {
                            showMessage(R.string.htc_company_directory_title_error,
                                    ErrorMessager
                                            .getDetailErrorMsg(ErrorMessager.ERROR_500_SERVER_ERROR));
                        }
                        break;
                    case HANDLER_EVENT_NETWORK_QUERY_SYSTEMERROR:
                        if (!HtcCompanyDirectoryPicker.this.isFinishing()) {
                            showMessage(R.string.htc_company_directory_title_error,
                                    ErrorMessager
                                            .getDetailErrorMsg(ErrorMessager.ERROR_SYSTEM_SERVICE_ERROR));
                        }
                        break;
                    // Codes 0x5003, 0x5005 and 0x5006 do nothing here. The last two fall through
                    // to default.
                    case HANDLER_EVENT_RESETUP_VIEW:

                        break;
                    case HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY:
                        runNetworkQuery();
                        break;
                    default:
                        break;

                }

	        }
	    };
		
	    /**
	     * Creates the dialog only when none is showing, so repeated clicks reuse one dialog. It is
	     * indeterminate and can be cancelled.
	     */
	    private void showSearchProgressDialog(){
	        if (mSearchProgressDialog == null) {
    	        String displayStr = this.getString(R.string.htc_company_directory_empty_loading);
                mSearchProgressDialog = ProgressDialog.show(
                        this,
                        null,
                        displayStr, 
                        true,
                        true);
	        }
        }
	    
	    /**
	     * Nulls the field after dismissing, so the next search creates a fresh dialog.
	     */
	    private void dismissSearchProgressDialog(){
            if (mSearchProgressDialog!=null) {
                mSearchProgressDialog.dismiss();
                mSearchProgressDialog = null;
            }
        }
	   
    /**
     * Backs the list with the element list it is given, and uses an AlphabetIndexer over a
     * one-column MatrixCursor of display names to drive the fast-scroll sections.
     */
    private class ColleageAdapter extends ArrayAdapter<EASGalElement>
            implements SectionIndexer {     
             private String mAlphabet = null;
             public ColleageAdapter(Context context, 
                     List<EASGalElement> objects) {
                 super(context, com.htc.R.layout.htc_list_item_1text, 0, objects);
                 mAlphabet = context.getString(com.android.internal.R.string.fast_scroll_alphabet);
                 // The cursor rows follow the adapter order, so the indexer positions line up with
                 // the list positions.
                 mCursor = getMetrixCursor(objects);
                 if (mCursor!=null) {
                     mIndexer = new AlphabetIndexer(mCursor, 0, mAlphabet);
                 }
                 
             }

             @Override
             public boolean areAllItemsEnabled() {
                 return true;
             }

             /**
              * The recycled view must be the TextView root of htc_list_item_1text, because it is
              * cast directly. The ListItemTagData tag is attached only when a view is first
              * inflated, and it keeps pointing at that same TextView after reuse.
              */
             @Override
             public View getView(int position, View convertView, ViewGroup parent) {
                 final View view;
                 final TextView primarytext;
                 if (convertView == null) {
                     view = mInflaterService.inflate(com.htc.R.layout.htc_list_item_1text, parent,
                             false);
                     
                     // Set up the ViewHolder.
                     final ListItemTagData tag = new ListItemTagData();
                     primarytext = (TextView) view;
                     tag.primaryTextView = primarytext;
                     view.setTag(tag);
                 } else {
                     view = convertView;
                     primarytext = (TextView) view;
                 }   
                 
                 final EASGalElement elm = getItem(position);
                 String dispaly = elm.DisplayName;
                 // Highlights the key inside the display name. If the helper returns null, or if
                 // the key or the name is empty, the plain name is shown instead.
                 if (!TextUtils.isEmpty(mSearchKey)&&!TextUtils.isEmpty(dispaly)) {
                     CharSequence seq = generateMarkedCharSequence(dispaly, mSearchKey);
                     if (seq !=null) {
                         primarytext.setText(seq);
                     } else {
                         primarytext.setText(dispaly);
                     }
                 } else {
                     primarytext.setText(dispaly);
                 }

                 return view;
             }
             
             
             /**
              * A null DisplayName becomes a null cell in that row.
              */
             private Cursor getMetrixCursor (List<EASGalElement> objs) {
                 String [] columnName = {"displayName"};
                 MatrixCursor cursor = new MatrixCursor(columnName);
                 for (EASGalElement obj: objs) {
                     String[] row = {
                             obj.DisplayName
                     };
                     cursor.addRow(row);
                 }
                 return cursor;
             }

            /**
             * Looks up the section label only to log it, then returns the indexer's position for
             * that section.
             */
            @Override
            public int getPositionForSection(int section) {
                Object [] objs = mIndexer.getSections();
                String string = objs[section].toString();
                Log.i(TAG, "Section :" + string);
                return mIndexer.getPositionForSection(section);
            }

            @Override
            public Object[] getSections() {
                return mIndexer.getSections();
            }


            @Override
            public int getSectionForPosition(int position) {
                return mIndexer.getSectionForPosition(position);
            }
                 
         }
	  
	
	
    /**
     * Generate the Marked CharSequence by specific text and keyword
     */
    public static SpannableString generateMarkedCharSequence(String text, String key) {
       return ContactsUtils.generateMarkedCharSequence(
               text, key, BACKGROUND_SPAN, FOREGROUND_SPAN);
   }
    /**
     * Lets the HTC list decide whether to draw a divider between two rows by comparing the texts
     * of their TextViews.
     */
    public final static class ListItemTagData implements HtcListItemSeparable {
        public TextView primaryTextView;

        /**
         * Returns true, meaning separate, whenever the next item is null, of another type, or
         * missing a TextView, or whenever exactly one of the two texts is empty. Two empty texts
         * return false. Otherwise the first characters are compared exactly: "Bob" and "Bill" stay
         * together, while "Anna" and "adam" are separated because 'A' and 'a' differ.
         */
        public boolean shouldSeparate(Object listitem) {
            if (listitem == null) {
                return true;
            }
            if (!(listitem instanceof ListItemTagData)) {
                return true;
            }

            final ListItemTagData nextTag = (ListItemTagData) listitem;
            if (primaryTextView == null || nextTag.primaryTextView == null) {
                return true;
            }

            final CharSequence listItemText = nextTag.primaryTextView.getText();
            final CharSequence thisText = primaryTextView.getText();

            if (TextUtils.isEmpty(listItemText) && TextUtils.isEmpty(thisText)) {
                return false;
            } else if (TextUtils.isEmpty(listItemText) && !TextUtils.isEmpty(thisText)) {
                return true;
            } else if (!TextUtils.isEmpty(listItemText) && TextUtils.isEmpty(thisText)) {
                return true;
            } else {
                // Compare the first character
                final char listItemChar = listItemText.charAt(0);
                final char thisChar = thisText.charAt(0);
                return listItemChar != thisChar;
            }
        }

        public boolean shouldDrawOnThis() {
            return true;
        }
    }
    
    /**
     * Reacts only when the field becomes empty after trimming. Non-empty text just records lengths
     * and never starts a search.
     */
    public class NetWorkButtonQueryTextWatcher implements TextWatcher {
        int beforeLen = 0;
        int currentLen = 0;
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
                String text = mFilterText.getText().toString().trim();
                if(DEBUG) {
                    Log.v(TAG, "onTextChanged:" + text);
                }
                // Clearing the field cancels any queued query, empties the list, and creates a new
                // LaunchIMEReceiver before launchIME, which relies on mResultReceiver being set.
                if (TextUtils.isEmpty(text)) {
                    mHandler.removeMessages(HANDLER_EVENT_TEXT_WATCHER_DO_NETWORK_QUERY);
                    refreshCompanyDirectoryList(false);
                    mResultReceiver = new LaunchIMEReceiver(mFilterText);
                    launchIME(mFilterText);
                } else {
                    currentLen = s.length();
                }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            beforeLen = s.length();
        }
    }
    
    /**
     * showSoftInput is given no receiver, so a false return is turned into a manual RESULT_HIDDEN
     * sent to mResultReceiver, which starts the retry loop.
     */
    public void launchIME(final EditText editor) {
        if (mInputManager == null) {
            mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        editor.requestFocus();
        boolean launchResult = mInputManager.showSoftInput(editor,
                0, null);
        if (!launchResult) {
            mResultReceiver.send(InputMethodManager.RESULT_HIDDEN, null);
        }
    }
    
    /**
     * Retries showing the soft keyboard after it fails to appear. Its results are delivered
     * through a Handler created on the thread that builds it, which here is the UI thread from the
     * text watcher.
     */
    class LaunchIMEReceiver extends ResultReceiver {
        private EditText mURLEdit;
        private int retryCount;

        LaunchIMEReceiver(EditText editor) {
            super(new Handler());
            mURLEdit = editor;
            retryCount = 0;
        }

        /**
         * Waits 100 ms, then tries again. Another failure sends RESULT_HIDDEN to whatever receiver
         * mResultReceiver holds at that moment, which is a newer one if the field has been cleared
         * again since.
         */
        private void relaunchIME() {
            // Retry showing the IME after a short delay.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mURLEdit.requestFocus();
                    // The counter is raised before each retry, so retries stop once it reaches 5:
                    // a first failure at 0 leads to retries that raise it to 1 through 5, which is
                    // at most 5 retries, about 500 ms in total.
                    retryCount++;
                    if (mInputManager == null) {
                        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    }
                    boolean retryResult = mInputManager.showSoftInput(mURLEdit,
                            0, null);
                    if (!retryResult) {
                        mResultReceiver.send(InputMethodManager.RESULT_HIDDEN, null);
                    }
                }
            }, 100);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case InputMethodManager.RESULT_UNCHANGED_SHOWN:
                case InputMethodManager.RESULT_SHOWN:
                    // A successful show resets the counter, so a later failure gets a full 5
                    // retries again.
                    retryCount = 0;
                    break;
                case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
                case InputMethodManager.RESULT_HIDDEN:
                    if (retryCount < 5) {
                        Log.w("JuLOG", "Launch IME failed, retryCount=" + retryCount);
                        relaunchIME();
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Reads the two highlight colours from resources and wraps them in the shared static spans
     * used by generateMarkedCharSequence.
     */
    private void initSpanColor() {
        Resources res = getResources();
        
        BACKGROUND_SPAN_COLOR = res.getColor(R.color.color_search_highlight_white);
        BACKGROUND_SPAN = new BackgroundColorSpan(BACKGROUND_SPAN_COLOR);
        FOREGROUND_SPAN_COLOR = res.getColor(R.color.color_search_highlight_text);
        FOREGROUND_SPAN = new ForegroundColorSpan(FOREGROUND_SPAN_COLOR);
    }
    /**
     * Keeps mEASSvc pointing at the live service proxy. onServiceDisconnected sets it to null, and
     * query() then posts the system-error message instead of searching.
     */
    private ServiceConnection mEASSvcConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            mEASSvc = IEASService.Stub.asInterface(service);
            try {
                mStatus = new Status();
                // Phone status 1 is recorded as airplane mode (code 4), 2 as roaming (code 5), and
                // any other value as STATUS_OK. A RemoteException leaves the new Status at -1.
                int phoneSts = mEASSvc.getPhoneStatus();
                if(phoneSts == 1) {
                    mStatus.Code = ErrorMessager.ERROR_PHONE_STATUS_AIRPLANEMODE;
                }
                else if(phoneSts == 2) {
                    mStatus.Code = ErrorMessager.ERROR_PHONE_STATUS_ROAMING;
                } else {
                    mStatus.Code = Status.STATUS_OK;
                }
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "onServiceDisconnected");
            mEASSvc = null;
        }
    };
    /**
     * Returns true when either mobile data or Wi-Fi reports connected. A network type with no
     * NetworkInfo counts as off, so false is returned only when both are off or absent.
     */
    boolean checkDataConnectionStatus(){
        boolean connectionStatus = true;
        ConnectivityManager cm = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean mobileOn = mobile != null && mobile.isConnected();
        boolean wifiOn = wifi != null && wifi.isConnected();
            
        if(!mobileOn && !wifiOn){
            connectionStatus = false;
        }
        return connectionStatus;
    }
}
