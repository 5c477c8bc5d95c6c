/*
 * Shows a hint screen before a group text message or email is sent. The caller extra chooses
 * between message and mail wording, and the namelist extra of contact ids becomes an "_id IN
 * (...)" query on Contacts. The static QueryHandler joins the returned display names with commas
 * and posts the result to mHandler, which shows it in the name list view. OK and Cancel finish the
 * activity with RESULT_OK or RESULT_CANCELED.
 */
package com.android.htccontacts.group;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.widget.Title1;

import java.util.ArrayList;

public class SendGroupMessageHint extends Activity { 
	private final String TAG = "HtcSendGroupMessageHint";
	private static final boolean DEBUG = true;
	public static final String LAUNCH_KEY_SENDMESSAGE = "message";
	public static final String LAUNCH_KEY_SENDMAIL = "mail";
	
	//===========================================
    // for query (start)
    //===========================================
	static final int QUERY_TOKEN = 0;
	
	QueryHandler mQueryHandler;
	/**
	 * Message code the query handler uses to post the joined name string to mHandler.
	 */
	public static final int HANDLER_EVENT_REFRESH_NALELIST = 17;
	//===========================================
    // for query (end)
    //===========================================
	
	ArrayList<Integer> mNameIdList;
	TextView mHintView;
    TextView mNameListView;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);   
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_group_message_hint);
		
		mHintView = (TextView) findViewById(R.id.hint);
		mNameListView = (TextView) findViewById(R.id.namelist);
		
		// The handler must exist before resolveIntent runs, because resolveIntent ends by calling
		// startQuery.
		mQueryHandler = new QueryHandler(getContentResolver(), mHandler);
		resolveIntent();
	}
	
	private void resolveIntent() {
        Intent intent = getIntent();
        final String caller = intent.getStringExtra("caller");

        int hintResTextId = R.string.htc_sendgroup_message_hint;
        int titleResTextId = R.string.sendGroupTxtMsgs;
        
		// A missing caller or "message" keeps the text-message wording; any other value switches
		// to the email wording.
		if (caller == null || caller.equals(LAUNCH_KEY_SENDMESSAGE)) {
			// defaulted to send group message
			hintResTextId = R.string.htc_sendgroup_message_hint;
			titleResTextId = R.string.sendGroupTxtMsgs;
		} else {
			hintResTextId = R.string.htc_sendgroup_mail_hint;
			titleResTextId = R.string.sendGroupEmails;
		}
        
        Title1 title = (Title1) (Object) findViewById(com.htc.R.id.title_1);
        if (title != null) {
        	title.setTitle1(titleResTextId);
        }

        mHintView.setText(hintResTextId);
        
        //get namelist content display id
        mNameIdList = intent.getIntegerArrayListExtra("namelist");
        if (DEBUG) {
        	Log.v(TAG, "caller: " + caller + "  namelist: " + mNameIdList);
        }

        HtcButtonFrameLayout buttonsPanel = (HtcButtonFrameLayout)findViewById(R.id.toolbar);
        buttonsPanel.getButton1View().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doOk();				
			}
		});
        
        buttonsPanel.getButton2View().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doCancel();				
			}
		});
        
        startQuery();
		
	}
	
	private void doCancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void doOk() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Builds the id filter; for example, ids 3 and 7 give "_id IN ( 3 , 7 )", with separators only
	 * between ids.
	 */
	private void startQuery() {
		StringBuffer buf = new StringBuffer();
		buf.append("_id IN ( ");
		
		int size = mNameIdList.size();
		for (int index = 0; index < size; index++) {
			int id = mNameIdList.get(index);
			buf.append(id);
			
			if (index < size - 1) {
				buf.append(" , ");
			}
		}
		
		buf.append(" )");
		
		String selection = buf.toString();
		if (DEBUG) {
			Log.v(TAG, "select: " + selection);
		}

		// Cancels any query still in flight before starting the new one.
		mQueryHandler.cancelOperation(QUERY_TOKEN);
		
        mQueryHandler.startQuery(QUERY_TOKEN, null, ContactsContract.Contacts.CONTENT_URI, 
        		new String[] {"display_name"}, selection,
        		null, null);
		
	}

	/**
	 * Runs on the thread that created the activity, so the posted name string can be set on the
	 * TextView directly.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int event = msg.what;
			
			switch (event) {
				case HANDLER_EVENT_REFRESH_NALELIST:
					String showstring = (String)msg.obj;
					mNameListView.setText(showstring);
					
					if (DEBUG) {
						Log.v(TAG, "showstring: " + showstring);
					}
					
					break;
			}
		}
	};
	
	 /**
	  * Static and holding only a Handler, so it keeps no reference to the activity itself.
	  */
	 static class QueryHandler extends AsyncQueryHandler {
    	
        public QueryHandler(ContentResolver cr, Handler handler) {
            super(cr);
            mHandler = handler;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        	StringBuffer buf = new StringBuffer();

            // Appends each name followed by ", " and then removes the final separator; for
            // example, "Ann" and "Bob" give "Ann, Bob". A null or empty cursor posts an empty
            // string.
            while (cursor != null && cursor.moveToNext()) {
            	String name = cursor.getString(0);
            	buf.append(name);
            	buf.append(", ");
            }
            
            int size = buf.length();
            if (size >= 2) {
            	buf = buf.delete(size - 2, size);
            }
            
            if (cursor != null) {
            	cursor.close();
            }
            
            Message msg = mHandler.obtainMessage(HANDLER_EVENT_REFRESH_NALELIST, buf.toString());
            mHandler.sendMessage(msg);
            return;
        }

        /**
         * Target handler set by the constructor; each completed query posts its joined names here.
         */
        Handler mHandler;
    }	 

}
