/*
 * Shows a list of phone, email, SIM or company entries received under the "addresslist" extra and
 * returns it with each entry's isChecked flag. On each onResume an InitUIThread fills the entries
 * from the SIM or the contacts provider while a progress dialog shows. Messages to mHandler then
 * close the dialog and build the adapter on the UI thread, copying check states into the ListView.
 * mEntryDataList is shared by both threads; the fill methods and row binding are synchronized on
 * the Activity, and the volatile isPause stops a load when the Activity pauses. OK returns the
 * whole list, and Cancel returns RESULT_CANCELED.
 */
package com.android.htccontacts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.widget.HtcListView;
import com.htc.widget.Title1;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lists the addresses picked by ContactPhoneMailPicker, lets the user check or
 * uncheck them and returns the list to the calling Activity as result.
 * OK and Cancel end this Activity with the associated result code.
 */
public class ContactPhoneMailSelectionListActivity extends BaseListActivity {
    /**
     * Intent extra giving the data kind of the listed entries.
     */
    public static final String TARGET_TYPE = "TARGET_TYPE";
    
    private HtcListView mListView;
    private LayoutInflater mInflater;
    private Intent mIntent;
    /**
     * Entries shown and returned. The Intent extra replaces this list in resolveIntent and saved
     * state replaces it in onRestoreInstanceState. Both the UI thread and InitUIThread read and
     * fill it.
     */
    private ArrayList<ContactPhoneMailPicker.AddressEntryData> mEntryDataList;
    private ContentResolver mResolver;
    
    private String TAG = "HtcContactListScreenContactListActivity";
    
    /**
     * Written on the UI thread in onPause and onResume and read by InitUIThread between entries;
     * volatile so the loader sees the change.
     */
    private volatile boolean isPause;
    
    /**
     * Message codes for mHandler. They equal 4370 and 4371 and must differ from
     * HANDLER_MSG_UILIST_UPDATE, which is 4369.
     */
    static final int HANDLER_EVENT_SHOW_PROGRESS_BAR = 4369+1;
    static final int HANDLER_EVENT_DISMISS_PROGRESS_BAR = 4369+2;
    
    Handler mHandler;
    
    private final int HANDLER_MSG_UILIST_UPDATE = 4369;
	private ProgressDialog mQueryProgressDialog;
	
	/**
	 * Each fillDataEntry call on a company entry appends one name and one address, so the two
	 * lists stay the same length.
	 */
	private ArrayList<String> mCompanyDorectoryNamelist = new ArrayList<String>();
    private ArrayList<String> mCompanyDorectoryAddresslist = new ArrayList<String>();
	/**
	 * Data kind of the listed entries, taken from the TARGET_TYPE extra in resolveIntent; this
	 * value is kept when the extra is missing.
	 */
	private int mlist_data_kind = 251658243;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // resolveIntent below replaces this empty list with the list from the Intent.
        mEntryDataList = new ArrayList<ContactPhoneMailPicker.AddressEntryData>();
        // Created on the UI thread in onCreate, so messages sent by InitUIThread run their dialog
        // and list work on the UI thread.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
            	switch (msg.what) {
                case HANDLER_MSG_UILIST_UPDATE:
                    if (mEntryDataList != null) {
                        initList();
                    }
                    break;
                case HANDLER_EVENT_SHOW_PROGRESS_BAR:
	                showQueryProgress();
	                break;
	            case HANDLER_EVENT_DISMISS_PROGRESS_BAR:
	                dismissQueryProgress();
	                break;
                }
            }
        };
		setContentView(R.layout.htc_listscreen_contactlist);
		mListView = getListView();
		Title1 titleLayout = (Title1) findViewById(com.htc.R.id.title_1);
		
		if (titleLayout != null) {		    
		    titleLayout.setTitle1(R.string.htc_selected_contacts);
		}
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Check state lives both in each entry's isChecked and in the ListView; initList copies
		// the first into the second.
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		mResolver = getContentResolver();
		// Runs before the first onResume, so the loader started there sees the Intent's list.
		resolveIntent();
		
		HtcButtonFrameLayout buttonLayout;
        buttonLayout = (HtcButtonFrameLayout)findViewById(R.id.ButtonLayout);
        // Button 1 ends with the list as the result; button 2 ends as cancelled.
        buttonLayout.getButton1View().setOnClickListener (new View.OnClickListener() {
            public void onClick(View v) {
                doOK();
            }
        });
        buttonLayout.getButton2View().setOnClickListener (new View.OnClickListener() {
            public void onClick(View v) {
                doCancel();
            }
        });
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isPause = false;
		
		// A new loader starts on every resume and works on whatever list the field holds at that
		// moment. After a restore this is the saved list, because onRestoreInstanceState runs
		// before onResume.
		InitUIThread t = new InitUIThread(mHandler, mEntryDataList);
		t.start();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The saved entries keep isChecked and their loaded fields, so checks survive a
		// recreation.
		outState.putParcelableArrayList("addresslist", mEntryDataList);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mEntryDataList = savedInstanceState.getParcelableArrayList("addresslist");
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
        setListAdapter(null);
        // mEntryDataList is nulled here. A load thread still running afterwards could post an
        // update, which the handler skips once the list is null.
        mEntryDataList.clear();
        mEntryDataList = null;
    }

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The running loader stops before its next entry. It still posts the dismiss message but
		// posts no list update, and the next onResume loads again from the start.
		isPause = true;
	}

	@Override
	protected void onStop() {
		// The dialog is closed before the Activity stops. The loader's own dismiss message may
		// arrive later and then finds nothing to close.
		dismissQueryProgress();
		super.onStop();
	}
	
	/**
     * Show a progress dialog while the entries are being loaded.
     */
    protected void showQueryProgress() {
        // At most one dialog exists, so a second show request does nothing. The dialog is
        // indeterminate and cancelable, and cancelling it does not stop the loader.
        if (mQueryProgressDialog == null) {
            String displayStr = getString(R.string.msg_progress_dialog_msg);
            mQueryProgressDialog = ProgressDialog.show(ContactPhoneMailSelectionListActivity.this,
                    null, displayStr, true, true);
        }
    }
    
    /**
     * Dismiss the progress dialog. Called when loading is done and from onStop.
     */
    protected void dismissQueryProgress() {
        if (mQueryProgressDialog != null) {
            if (mQueryProgressDialog.isShowing()) {
                mQueryProgressDialog.dismiss();
            }
            // The field is cleared even when the user already dismissed the dialog, so a new one
            // can be shown on the next load.
            mQueryProgressDialog = null;
        }
    }
    
    @Override
    protected void onListItemClick(HtcListView l, View v, int position, long id) {
    	toggleCheck(v, position);
    }
    
    private void resolveIntent() {
    	mIntent = getIntent();
    	// The list from the extra becomes the one shown, edited and returned.
    	mEntryDataList = mIntent.getParcelableArrayListExtra("addresslist");
    	mlist_data_kind = mIntent.getIntExtra(TARGET_TYPE, 251658243);
    	spew();
    }
    
    /**
     * Redo all necessary UI update after fetching worker thread.
     */
    private void initList() {
        // The adapter reads mEntryDataList live, so the loop can index the list by adapter
        // position.
        final EntryAdapter adapter = new EntryAdapter();
        setListAdapter(adapter);
        for (int i = 0; i < adapter.getCount(); i++) {
            ContactPhoneMailPicker.AddressEntryData data = mEntryDataList.get(i);
            mListView.setItemChecked(i, data.isChecked);
        }
    }
    
    private void doOK() {
    	// The whole list goes back, unchecked entries included; the caller tells them apart by
    	// isChecked.
    	Intent dataintent = new Intent();
    	
    	dataintent.putParcelableArrayListExtra("addresslist", mEntryDataList);
    	this.setResult(Activity.RESULT_OK, dataintent);
    	this.finish();
    }
    
    private void doCancel() {
    	this.setResult(Activity.RESULT_CANCELED);
    	this.finish();
    }
    
    // datatype / type: 0 is a phone entry, 1 is an email entry
    @SuppressWarnings("deprecation")
	private synchronized View genertateEntryView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;
    	if (view == null) {
    	    view = mInflater.inflate(R.layout.htc_listscreen_contactlist_item, parent, false);
    	}
    	
    	ContactPhoneMailPicker.AddressEntryData data = mEntryDataList.get(position);
    	TextView primaryText = (TextView) view.findViewById(R.id.primaryText);
    	TextView hint = (TextView) view.findViewById(R.id.hint);
    	TextView secondaryText = (TextView) view.findViewById(R.id.secondaryText);
    	ImageView selectedIcon = (ImageView) view.findViewById(R.id.selectedIcon);
    	
    	boolean isCheck = data.isChecked;
    	setCheckedView(selectedIcon, isCheck);
    	
    	if (data.isCompany) {
    		hint.setVisibility(View.GONE);
    		primaryText.setText(data.peopleName);
    		secondaryText.setText(data.data_address);
    		
    		// A company entry is marked as a custom type once its row is bound.
    		data.addressType = CommonDataKinds.BaseTypes.TYPE_CUSTOM;
    	} else if (data.datatype == 0) {
    		if (data.addressType < 0)
    			fillDataEntry(data, data.data_rowId, 0);
    		
			primaryText.setText(data.peopleName);
        	secondaryText.setText(data.data_address);
		} else if (data.datatype == 1) {
			if (data.addressType < 0 && data.addressType < 0)
				fillDataEntry(data, data.data_rowId, 1);
			
			primaryText.setText(data.peopleName);
        	secondaryText.setText(data.data_address);
		}
    	
    	return view;
	}
    
    public synchronized void fillSIMPhoneEntry(ContactPhoneMailPicker.AddressEntryData data) {
    	if (data.datatype == 0 && data.isSIM) {
    		int rowId = data.data_rowId;
    		Uri uri = Uri.parse("content://contacts/sim");
            uri = ContentUris.withAppendedId(uri, rowId);
            
            Cursor c = mResolver.query(uri, null, null, null, null);
            if (c.moveToFirst()) {
            	data.data_address = c.getString(c.getColumnIndexOrThrow("number"));
            	data.peopleName = c.getString(c.getColumnIndexOrThrow("name"));
            	if (TextUtils.isEmpty(data.peopleName))
            		data.peopleName = data.data_address;
            }
            c.close();
            
            data.addressType = 0;
    	}
    }
    
	/**
	 * Loads the number or email for one data row by id into data. type is 0 for phone and 1 for
	 * email; any other value leaves data unchanged. Company entries are only appended to the
	 * directory name and address lists. This runs on the loader thread and the UI thread, so it
	 * is synchronized with the row binding.
	 */
	public synchronized void fillDataEntry(ContactPhoneMailPicker.AddressEntryData data, int address_id, int type) {
		if (data.isCompany) {
			mCompanyDorectoryNamelist.add(data.peopleName);
        	mCompanyDorectoryAddresslist.add(data.data_address);
		} else {
			if (type == 0) {
				// Looks up the row by id; for example, id 12 queries Phone.CONTENT_URI with "/12"
				// appended. A cursor with no row leaves data as it was.
				Uri uri = ContentUris.withAppendedId(CommonDataKinds.Phone.CONTENT_URI, address_id);
				
				Cursor c = mResolver.query(uri, null, null, null, null);
	            if (c.moveToFirst()) {
	            	data.data_address = c.getString(c.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER));
	            	data.addressType = c.getInt(c.getColumnIndexOrThrow(CommonDataKinds.Phone.TYPE));
	            	c.getInt(c.getColumnIndexOrThrow(CommonDataKinds.Phone.RAW_CONTACT_ID));
	            	data.peopleName = c.getString(c.getColumnIndexOrThrow(CommonDataKinds.Phone.DISPLAY_NAME));
	            }
	            c.close();
			} else if (type == 1) {
				Uri uri = ContentUris.withAppendedId(CommonDataKinds.Email.CONTENT_URI, address_id);
				
				Cursor c = mResolver.query(uri, null, null, null, null);
	            if (c.moveToFirst()) {
	            	data.data_address = c.getString(c.getColumnIndexOrThrow(CommonDataKinds.Email.DATA));
	            	data.addressType = c.getInt(c.getColumnIndexOrThrow(CommonDataKinds.Email.TYPE));
	            	c.getInt(c.getColumnIndexOrThrow(CommonDataKinds.Email.RAW_CONTACT_ID));
	            	data.peopleName = c.getString(c.getColumnIndexOrThrow(CommonDataKinds.Email.DISPLAY_NAME));
	            }
	            c.close();
			}
		}
	}
    
    /**
     * Flips both the icon in the clicked row and the entry's isChecked, so doOK returns what the
     * user sees. The ListView's own check state is not changed here.
     */
    private void toggleCheck(View view, int position) {
    	ContactPhoneMailPicker.AddressEntryData data = mEntryDataList.get(position);
    	boolean isCheck = data.isChecked;
    	setCheckedView(view, !isCheck);
    	data.isChecked = !isCheck;
    }
    
    /**
     * view may be the row or the icon itself. findViewById returns the view when its own id
     * matches, so both callers reach the same ImageView.
     */
    private void setCheckedView(View view, boolean checked) {
    	ImageView checkbox = (ImageView) view.findViewById(R.id.selectedIcon);
		if (checked){
			checkbox.setImageResource(com.htc.R.drawable.common_checkbox_on);
			checkbox.invalidate();
		} else {
			checkbox.setImageResource(com.htc.R.drawable.common_checkbox_off);
			checkbox.invalidate();
		}
    }
    
    /**
     * Adapter over mEntryDataList; item ids come from each entry's keyId.
     */
    public class EntryAdapter extends BaseAdapter {         
        public EntryAdapter() {
                    
        }
                
        public int getCount() {
            return mEntryDataList.size();
        }
        
        public Object getItem(int position) {
            return mEntryDataList.get(position);
        }
        
        public long getItemId(int position) {
            ContactPhoneMailPicker.AddressEntryData data = mEntryDataList.get(position);
            return data.keyId;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	return genertateEntryView(position, convertView, parent);
        }
    }
    
    /**
     * Fills every entry from the SIM or the contacts provider off the UI thread, between a show
     * message and a dismiss message. The dismiss message is sent even after a pause, but the list
     * update is sent only when every entry was filled.
     */
    private class InitUIThread extends Thread {
		ArrayList<ContactPhoneMailPicker.AddressEntryData> list;
		Handler handler;
		public InitUIThread(Handler h, ArrayList<ContactPhoneMailPicker.AddressEntryData> l) {
		    handler = h;
		    list = l;
		}
		public void run() {
		    boolean bBreak = false;
		    // Dialog messages go through mHandler and the update through the handler passed in;
		    // onResume passes mHandler, so both reach the same handler.
		    mHandler.sendEmptyMessage(HANDLER_EVENT_SHOW_PROGRESS_BAR);
		    Iterator<ContactPhoneMailPicker.AddressEntryData> iter = list.iterator();
		    while (iter.hasNext()) {
		    	if (ContactPhoneMailSelectionListActivity.this.isPause) {
		    	    bBreak = true;
		            break;
		    	}
		    	ContactPhoneMailPicker.AddressEntryData data = iter.next();
		    	if (data.isSIM) {
		    		fillSIMPhoneEntry(data);
		    	} else {
			    	fillDataEntry(data, data.data_rowId, data.datatype);
		    	}
		    }
		    mHandler.sendEmptyMessage(HANDLER_EVENT_DISMISS_PROGRESS_BAR);
		    if (!bBreak) {
		        handler.sendEmptyMessage(HANDLER_MSG_UILIST_UPDATE);
		    }
		}
	}
    
    /**
     * Logs every entry at verbose level between two marker lines.
     */
    private void spew() {
        Log.v(TAG, "spew #################### BEGIN");
        
        for (ContactPhoneMailPicker.AddressEntryData data : mEntryDataList) {
            Log.v(TAG, "AddressEntryData: " + data.toString());
        }
        
        Log.v(TAG, "spew #################### END");
    }
}
