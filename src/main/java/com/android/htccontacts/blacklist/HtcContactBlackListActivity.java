/*
 * Shows the phone's block list and adds or removes its entries. A QueryHandler reads the blacklist
 * content URI off the UI thread and hands the cursor to setAdapter. setAdapter shows the rows
 * through BlackListItemAdapter, wrapped in an InsertNewListAdapter that puts an "add" row on top.
 * A contact is blocked by setting Data.SEND_TO_VOICEMAIL to 1, and a SIM contact also gets a row
 * in BLOCKED_SIM. A bare number is a row in BLOCKED_NUMBER, deleted by number or by _id. Picker,
 * editor and password screens are started for a result, onActivityResult dispatches on the request
 * code, and bulk writes run on plain threads behind a progress dialog.
 */
package com.android.htccontacts.blacklist;

import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.HtcContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.htccontacts.BackgroundWorkerHandler;
import com.android.htccontacts.R;
import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.widget.PhotoPeopleCursorAdapter;
import com.htc.util.contacts.ContactsUtility;
import com.htc.util.contacts.PhoneUtils;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.InsertNewListAdapter;
import com.htc.widget.InsertNewListAdapterInterface;
import com.htc.widget.Title1;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The list is queried again on every resume, so changes made in the screens started for a result
 * show up when this activity returns to the front.
 */
public class HtcContactBlackListActivity extends BaseListActivity {
	static final String TAG = "HtcContactBlackListActivity";
	/**
	 * Table of bare blocked numbers that belong to no contact; removeBlackNumber deletes its rows
	 * either by the number column or by _id.
	 */
	static final Uri BLACK_NUMBER_URI = HtcContactsContract.BLOCKED_NUMBER.CONTENT_URI;
	static final int MENU_HOME = Menu.FIRST ;

	/**
	 * Context-menu ids and options-menu ids share the Menu.FIRST range, and some are equal
	 * (MENU_ITEM_VIEW_CONTACT and MENU_HOME are both Menu.FIRST). They don't collide because
	 * onContextItemSelected and onOptionsItemSelected each dispatch only their own menu.
	 */
	static final int MENU_ITEM_VIEW_CONTACT = Menu.FIRST;
	static final int MENU_ITEM_SEND_SMS = Menu.FIRST + 1;
	static final int MENU_ITEM_SEND_EMAIL = Menu.FIRST + 2;
	static final int MENU_ITEM_EDIT_BEFORE_CALL = Menu.FIRST + 3;

	static final int MENU_ADD_BLACKLIST = Menu.FIRST + 1; 
	static final int MENU_DELETE_BLACKLIST = Menu.FIRST + 2;
	static final int MENU_MODIFY_PASSWORD = Menu.FIRST + 3; 
	static final int CONTEXT_MENU_REMOVE_FROM_BLACKLIST = Menu.FIRST + 4; //5
	static final int CONTEXT_MENU_ITEM_CALL_DEFAULT = Menu.FIRST + 6;
	static final int CONTEXT_MENU_ADD_CONTACT = Menu.FIRST + 7;
	static final int CONTEXT_MENU_DELETE_CONTACT = Menu.FIRST +8;
	static final int CONTEXT_MENU_SHARE_CONTACT = Menu.FIRST +9;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    static final int PICK_BLACKLIST_CANDIDATE = 3841;
    static final int MODIFY_BLACKLIST_PASSWORD = 3842; 
    static final int REMOVE_BLACKLIST_CANDIDATE = 3843;
    static final int ADD_NUMBER_TO_CONTACT = 3844;
	private TelephonyManager mTelephonyManager;
	/**
	 * Token for every list query; the same value is used to cancel a pending query and is checked
	 * in onQueryComplete.
	 */
	private static final int QUERY_TOKEN = 1000;
	protected InsertNewListAdapter mInsertListAdapter ;
	protected BlackListItemAdapter mCursorAdapter;
	protected static final boolean DEBUG = false ;
	private QueryHandler mQueryHandler ;
	private BackgroundWorkerHandler mWorkerHandler;
	/**
	 * Replaced by a new dialog each time a bulk add or remove starts; the worker thread advances
	 * and dismisses it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Number sent to the add-to-contact editor, kept so that onActivityResult for
	 * ADD_NUMBER_TO_CONTACT can delete that number's BLOCKED_NUMBER row afterwards.
	 */
	private String mTempNumber = null;

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.common_browse_list);
        Title1 t1 = (Title1)findViewById(com.htc.R.id.title_1);
        if(t1 != null) t1.setTitle1(R.string.htc_title_black_list);

        ((TextView)findViewById(R.id.emptyText)).setText(R.string.pressMenuToAddBlackContact);
        registerForContextMenu(getListView());

        // The handler keeps only a weak reference to this activity, so a query still in flight
        // does not keep a finished activity alive.
        mQueryHandler = new QueryHandler(this);
        // Used by QueryHandler to close cursors that arrive when the activity can no longer use
        // them.
        mWorkerHandler = new BackgroundWorkerHandler(getContentResolver());
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    }
	    
	public void onResume() {
		super.onResume();
		// The protection check runs before the query is started.
		HtcBlackListActivity.checkNeedProtection(this);
    	startQuery(true);
	}

	public void onPause() {
		super.onPause();
		
	}	

	public void onDestroy() {
		super.onDestroy();
        // Balances the registerForContextMenu call in onCreate.
        unregisterForContextMenu(getListView());
	}

	public void onListItemClick(HtcListView l, View v, int position, long id) {
		// Position 0 is the insert row added by InsertNewListAdapter, so a tap there opens the
		// blacklist picker. The lookup below still runs for that position.
		if( position == 0 ) pickBlockedContacts(); // Insert item at the top
		Object item = getListView().getItemAtPosition(position) ;
		// Blacklist rows come back as a Cursor, while the insert row comes back as a View.
		if(item != null && item instanceof Cursor){
			Cursor cursor = (Cursor) item ;
			if(cursor != null ){
				viewContactCard(position);
			}
		}
		if(item != null && item instanceof View){
			View itemView = (View)item ;
			if(itemView.isClickable())
				itemView.performClick();
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {
		HtcAdapterView.AdapterContextMenuInfo menuInfo;
		try {
			menuInfo = (HtcAdapterView.AdapterContextMenuInfo) menuInfoIn;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}
		// Header views are subtracted so the position indexes the adapter's items, not the list's
		// children.
		int position = menuInfo.position -  getListView().getHeaderViewsCount();
		if( position < 0 ) return ;
		Object item = getListView().getItemAtPosition(position) ;
		if(item != null && item instanceof View){
			return ;
		}
		Cursor c = null ;
		if(item != null && item instanceof Cursor){
			c = (Cursor)item;
		}

		if (c == null) return ;
        
        String name = c.getString(mCursorAdapter.mDisplayNameIdx);
        long personId = c.getLong(mCursorAdapter.mContactIdx);
		// mAccountIdx is -1 when the cursor has no account-type column; the type is then null and
		// the row is judged only by its id.
		final String accountType = mCursorAdapter.mAccountIdx >= 0 ? c.getString(mCursorAdapter.mAccountIdx) : null;
        boolean hasPersonId = personId > 0 ;
        
        // A row with account type "block_number" is a bare number even when its _id is positive.
        // It is offered "add to contact" instead of "view contact".
        if(accountType != null && accountType.equals("block_number")){
        		hasPersonId = false ;
        }
		if (name != null) {
			menu.setHeaderTitle(name);
		} else {
			menu.setHeaderTitle(R.string.unknown);
		}
		// The order values (view 1, remove 5, add 8) put "view contact" above "remove" and
		// "remove" above "add to contact".
		menu.add(0, CONTEXT_MENU_REMOVE_FROM_BLACKLIST, 5,
				R.string.htc_menu_popup_remove_blacklist);

		if (hasPersonId) {
			menu.add(0, MENU_ITEM_VIEW_CONTACT, 1,
					R.string.htc_menu_popup_view_contact);
		} else {
	        menu.add(0, CONTEXT_MENU_ADD_CONTACT, 8,
					R.string.htc_menu_popup_add_to_contact);
		}
		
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

        // The raw menu position is passed on, and each handler looks the row up again through
        // getCursorByposition.
        final int position = menuInfo.position;
        switch (item.getItemId()) {

        case MENU_ITEM_VIEW_CONTACT:
            viewContactCard(position);
            return true;

        case CONTEXT_MENU_REMOVE_FROM_BLACKLIST:		
	        comfirmRemoveBlackList(position);
            return true;

		case CONTEXT_MENU_ADD_CONTACT:
		    AddContact(position);
			return true ;
		}
        
        // Ids not handled above are still reported as consumed.
        return true;
    }

	/**
	 * Returns null for the insert row and for a missing item, so every caller checks for null
	 * before reading columns.
	 */
	private Cursor getCursorByposition(int index ){
		Object item = getListView().getItemAtPosition(index) ;
		Cursor c = null ;
		if(item != null && item instanceof View){
			return null ;
		}
		if(item != null && item instanceof Cursor){
			c = (Cursor)item;
		}
		return c;
		
	}
    /**
     * Builds the delete confirmation through ContactsUtils. The SIM flag is true only when the
     * row's account type equals the SIM account string exactly.
     */
    private HtcAlertDialog.Builder getDeleteConfirmDialog(Cursor c) {

		String accountType = c.getString(mCursorAdapter.mAccountIdx);
		boolean hasSIMContact = "com.anddroid.contacts.sim".equals(accountType) ? true
				: false;
		Uri itemUri = mCursorAdapter.getContactUri(c);
    	return ContactsUtils.getDeleteConfirmDialog(this, getContentResolver(), hasSIMContact, itemUri, null);
    	
	}
	
	/**
	 * For bare-number rows the display-name column holds the number itself. It is passed to the
	 * add-to-contact intent with send_to_voicemail set, so the new contact starts out blocked.
	 */
	private void AddContact(int position) {
		Cursor c = getCursorByposition(position) ;
		if( c == null  || c.isClosed()) return ;
		String number = c.getString(c.getColumnIndex(Data.DISPLAY_NAME));
		mTempNumber = number;
		Intent intent = ContactsUtility.getAddToContactIntent(number);
		intent.putExtra("send_to_voicemail", true);
        startActivityForResult(intent, ADD_NUMBER_TO_CONTACT);
	}
 
    /**
     * The picker's result arrives with PICK_BLACKLIST_CANDIDATE and is handled by
     * addBlackSelectedContacts.
     */
    private void pickBlockedContacts() {
        Intent intent = new Intent(mAppContext, HtcGroupBlackListPicker.class);
        intent.setAction("com.android.contacts.action.PICK_BLACKLIST_CANDIDATE");
        startActivityForResult(intent, PICK_BLACKLIST_CANDIDATE);
    }
    
    /**
     * The modify_password flag opens the password screen in change mode; an OK result needs no
     * further work here.
     */
    private void modifyPassword(){
    	Intent intent = new Intent(mAppContext, HtcEnterBlacklistPwActivity.class);
		intent.putExtra("modify_password", true);
		startActivityForResult(intent, MODIFY_BLACKLIST_PASSWORD);
    }
    
    /**
     * The same picker in delete mode; its OK result carries both contact URIs and bare-number ids
     * to unblock.
     */
    private void deleteBlackList(){
    	Intent intent = new Intent(mAppContext, HtcGroupBlackListPicker.class);
		intent.setAction("com.android.contacts.action.DELETE_BLACKLIST");
		intent.putExtra("DELETE_CONTACT", true);
		startActivityForResult(intent, REMOVE_BLACKLIST_CANDIDATE);
    }

    @Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Any result other than OK is dropped, including a cancelled add-to-contact. mTempNumber
		// then keeps its value until the next AddContact overwrites it.
		if (resultCode != RESULT_OK) return;

		if (requestCode == PICK_BLACKLIST_CANDIDATE) {
			addBlackSelectedContacts(data);
		} else if (requestCode == MODIFY_BLACKLIST_PASSWORD){
			
		} else if (requestCode == ADD_NUMBER_TO_CONTACT){
			// The number now belongs to a contact, so move the block onto the contact
			if (TextUtils.isEmpty(mTempNumber)) return;
			// The bare-number row is deleted before the returned data is checked, so it goes even
			// when the editor returns no contact URI.
			removeBlackNumber(mTempNumber);
			if (data == null) return;
			final Uri contactUri = data.getData();
			final boolean isSim = data.getBooleanExtra("is_sim", false);
			if (contactUri == null) return;
			// The contact's block flag is written on a separate thread, keeping the provider write
			// off the UI thread.
			Thread thread = new Thread() {

				@Override
				public void run() {
					if (isSim) modifySendToVoiceMailForSim(contactUri, true);
					else modifySendToVoiceMail(contactUri, true);
				}
			};
			thread.start();
		} else if (requestCode == REMOVE_BLACKLIST_CANDIDATE){
			// The delete picker returns two lists. One holds contact lookup URIs with a parallel
			// array of SIM flags; the other holds _id values of bare-number rows.
			Bundle bl = data.getExtras();
			if (bl == null) return;
			final ArrayList<Uri> selectedId = bl.getParcelableArrayList("SELECTED_CONTACT_LOOKUP_URI");
            final int selectedCount = selectedId == null ? 0 : selectedId.size();
            final boolean[] isSimArrays = data
					.getBooleanArrayExtra("SELECT_CONTACT_IS_SIM");
            final ArrayList<Integer> blockId = bl.getIntegerArrayList("SELECTED_BLOCKED_ID");
            final int blocksize = blockId == null ?  0 : blockId.size();
            // The dialog's maximum is the total of both lists. For example, 3 contacts plus 2
            // numbers gives a maximum of 5, and each loop step adds 1.
            if ((selectedCount + blocksize) > 0){
	            mProgressDialog = new ProgressDialog(this);
	    	    mProgressDialog.setTitle(R.string.htc_deleting_contacts_title);
	    	    mProgressDialog.setMessage(getString(R.string.htc_deleting_contacts_message));
	    	    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	    mProgressDialog.setProgress(0);
	    	    mProgressDialog.setMax(selectedCount + blocksize);
	    	    mProgressDialog.setCancelable(false);
	        	mProgressDialog.show();
	            
	            Thread thread = new Thread() {
                    @Override
                    public void run() {
                        int j = 0 ;
                        // Contacts are unblocked first and bare numbers second; j indexes the
                        // SIM-flag array in step with i.
                        for( int i = 0; i < selectedCount; i++ ) {
                        	if(isSimArrays[j])
                        		HtcContactBlackListActivity.this.modifySendToVoiceMailForSim(selectedId.get(i), false);
                        	else
                        		HtcContactBlackListActivity.this.modifySendToVoiceMail(selectedId.get(i), false);
                         	j++;
                         	mProgressDialog.incrementProgressBy(1);
                        }

                        for ( int i = 0 ; i < blocksize ; i++ ) {
                        	HtcContactBlackListActivity.this.removeBlackNumber(blockId.get(i));
                        	mProgressDialog.incrementProgressBy(1);
                        }

                        // The dialog is dismissed only after both loops finish.
                        mProgressDialog.dismiss();
                    }
				};
                thread.start();
       		
            }
		}
    }
	
    /**
     * Blocks each picked contact. SIM contacts go through modifySendToVoiceMailForSim, which also
     * inserts a BLOCKED_SIM row; the others get only the SEND_TO_VOICEMAIL flag.
     */
    protected void addBlackSelectedContacts(final Intent data) {
		Bundle bl = data.getExtras();
		if (bl == null) return;
		final ArrayList<Uri> PeopleCandidates = bl.getParcelableArrayList("SELECTED_CONTACT_LOOKUP_URI");
		boolean[] isSimArrays = data
				.getBooleanArrayExtra("SELECT_CONTACT_IS_SIM");
		// With no candidates, neither a dialog nor a thread is created.
		final int candidateCount = PeopleCandidates == null ? 0 : PeopleCandidates.size();
        if (candidateCount > 0) {
          	mProgressDialog = new ProgressDialog(this);
	    	    mProgressDialog.setTitle(R.string.htc_menu_add_to_blacklist);
	    	    mProgressDialog.setMessage(getString(R.string.msg_progress_dialog_msg));
	    	    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	    mProgressDialog.setProgress(0);
	    	    mProgressDialog.setMax(candidateCount);
	    	    mProgressDialog.setCancelable(false);
	        	mProgressDialog.show();
		        Thread thread = new Thread() {
                    @Override
                    public void run() {
                        int i = 0 ;
                        // i indexes the SIM-flag array in the same order as the candidate list.
                        for(Uri personUri:PeopleCandidates){
                        	if(isSimArrays[i]) HtcContactBlackListActivity.this.modifySendToVoiceMailForSim(personUri, true);
                        	else HtcContactBlackListActivity.this.modifySendToVoiceMail(personUri, true);
                        	i++;
                        	mProgressDialog.incrementProgressBy(1);
                        }

                        mProgressDialog.dismiss();
                    }
				};
                thread.start();
	        }
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // All three items use order 0, so they appear in the order they are added.
        menu.add(0, MENU_ADD_BLACKLIST, 0, R.string.htc_menu_add_blacklist).setIcon(
                com.htc.R.drawable.icon_menu_add);
        menu.add(0, MENU_DELETE_BLACKLIST, 0, R.string.htc_menu_delete_blacklist).setIcon(
                com.htc.R.drawable.icon_menu_delete);
        menu.add(0, MENU_MODIFY_PASSWORD, 0, R.string.htc_menu_modify_password).setIcon(
                com.htc.R.drawable.icon_menu_settings);

        return true;
		
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.setGroupVisible(Menu.FIRST + 1, true);
		// Delete is shown only when the inner cursor adapter has at least one row. Its count does
		// not include the insert row, and before the first query completes the adapter is null and
		// delete stays hidden.
		if (mCursorAdapter != null && mCursorAdapter.getCount() > 0) {
			menu.findItem(MENU_DELETE_BLACKLIST).setVisible(true);
		}else{
			menu.findItem(MENU_DELETE_BLACKLIST).setVisible(false);
		}
		menu.setGroupVisible(Menu.FIRST + 3, true);
        
        return true ;
    }
  
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result =true;
        switch (item.getItemId()) {
		case MENU_ADD_BLACKLIST:
		    pickBlockedContacts();
			break;
		case MENU_DELETE_BLACKLIST:
			deleteBlackList();
			break;
		case MENU_MODIFY_PASSWORD:
			modifyPassword();
			break;
		default: 
			// Ids not handled here are passed to the base activity, whose answer becomes the
			// return value.
			result = super.onOptionsItemSelected(item);
			break;
        }

        return result;
    }
    

    /**
     * The row is read again when "yes" is pressed, not when the menu opened. The thread picks one
     * of three cases: a SIM contact gets its flag cleared and its BLOCKED_SIM row deleted, a
     * linked contact gets its flag cleared, and anything else is deleted from BLOCKED_NUMBER by
     * the display-name value.
     */
    protected void comfirmRemoveBlackList(final int position ){
		final HtcAlertDialog.Builder b = new HtcAlertDialog.Builder(this);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setTitle(R.string.htc_title_black_list);
		b.setMessage(R.string.htc_blacklist_delete_msg);
		b.setPositiveButton(R.string.yesButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final Cursor c = getCursorByposition(position);
				if (c == null || c.isClosed()) return;
				final boolean isSim = mCursorAdapter.isSimContactItem(c);
				final Uri contactUri = mCursorAdapter.getContactUri(c);
				final String name = c.getString(mCursorAdapter.mDisplayNameIdx);
				final String accountType = mCursorAdapter.mAccountIdx >= 0 ? c.getString(mCursorAdapter.mAccountIdx) : null;
				// Same rule as the context menu: a positive id counts only when the account type
				// is not "block_number".
				final boolean hasPersonId = c.getLong(mCursorAdapter.mContactIdx) > 0 && !"block_number".equals(accountType);
				Thread  mDoOKThread = new Thread() {
                    public void run() {
                        if (isSim) modifySendToVoiceMailForSim(contactUri, false);
                        else if (hasPersonId) modifySendToVoiceMail(contactUri, false);
                        else removeBlackNumber(name);
                    }
                };
                mDoOKThread.start();
			}
		});
		b.setNegativeButton(R.string.noButton, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton) { 
                 // ignore
             }
        }) ;
		b.create().show();
	
	}
    
    /**
     * Makes the same three-way decision as comfirmRemoveBlackList, but on the calling thread and
     * without asking for confirmation.
     */
    protected void removeBlackList(int position){
    	Cursor c = getCursorByposition(position) ;
    	if( c == null ||  c.isClosed()) return ;
		if (!mCursorAdapter.isSimContactItem(c)) {
			long personId = c.getInt(c.getColumnIndex(Data._ID));
			String name = c.getString(c.getColumnIndex(Data.DISPLAY_NAME));
			final String accountType = c.getString(mCursorAdapter.mAccountIdx);

			boolean hasPersonId = personId > 0;

			if (accountType != null
					&& accountType
							.equals("block_number")) {
				hasPersonId = false;
			}
			if (hasPersonId) {
				Uri contactUri = mCursorAdapter.getContactUri(c);
				modifySendToVoiceMail(contactUri, false);
			}else{
				removeBlackNumber(name);
			}
		}else {
        	Uri contactUri = mCursorAdapter.getContactUri(c);
        	modifySendToVoiceMailForSim(contactUri, false);
        	
        }
    }
    
	/**
	 * Writes 1 to block and 0 to unblock on whatever URI it is given, and returns true whatever
	 * number of rows the update changed.
	 */
	private boolean modifySendToVoiceMail(final Uri contact_uri,
			final boolean isSetBlock) {
		final int barringOff = isSetBlock ? 1 : 0;
		ContentValues values = new ContentValues();
		values.put(Data.SEND_TO_VOICEMAIL, barringOff);
		getContentResolver().update(contact_uri, values, null, null);
		return true;
	}
	
	/**
	 * The id is the URI's last path segment, which for lookup URIs built by getContactUri is the
	 * contact id. A negative id (parseId gives -1 when there is no last segment) skips every write
	 * and returns false.
	 */
	private boolean modifySendToVoiceMailForSim(final Uri contact_uri,
			final boolean isSetBlock) {
		long contact_id = ContentUris.parseId(contact_uri);
		if (contact_id < 0) return false;
		final int barringOff = isSetBlock ? 1 : 0;
		ContentValues values = new ContentValues();
		values.put(Data.SEND_TO_VOICEMAIL, barringOff);
		getContentResolver().update(contact_uri, values, null, null);
		final Uri blockSimUri = ContentUris.withAppendedId(
				HtcContactsContract.BLOCKED_SIM.CONTENT_URI, contact_id);
		// The values are cleared so the BLOCKED_SIM insert carries no columns; the row is named
		// only by the id appended to the URI.
		values.clear();
		if (isSetBlock) {
			getContentResolver().insert(blockSimUri, values);
		}
		else {
			getContentResolver().delete(blockSimUri, null, null);
		}
		return true;

	}
	/**
	 * Deletes the rows whose number column equals the given string exactly.
	 */
	private boolean removeBlackNumber(final String number) {
		final Uri uri = BLACK_NUMBER_URI;
		final String[] selectionArgs = { number };
		getContentResolver().delete(uri, "number = ?",
				selectionArgs);
		return true;
	}
	/**
	 * Deletes by row _id; the ids come from the delete picker's SELECTED_BLOCKED_ID list.
	 */
	private boolean removeBlackNumber(final long id) {
		final Uri uri = BLACK_NUMBER_URI;
		final String[] selectionArgs = { Long.toString(id) };
		getContentResolver().delete(uri, "_id = ?",
				selectionArgs);
		return true;
	}
	
	/**
	 * Cancelling first means only the most recent query's cursor reaches setAdapter. The query
	 * asks for all columns, with no selection and no sort order.
	 */
	protected void startQuery( boolean preQuery ) {

		// Cancel any pending queries
		mQueryHandler.cancelOperation(QUERY_TOKEN);
		mQueryHandler.startQuery(QUERY_TOKEN, null,
				HtcContactsContract.BALCKLIST.BLACKLIST_CONTENT_URI, null, null, null,
				null);
	}

	/**
	 * The first cursor builds the adapter chain; later cursors are swapped in with changeCursor.
	 * Column indexes are found only in the adapter's constructor, so later cursors are expected to
	 * have the same column layout.
	 */
	protected void setAdapter(Cursor cursor) {		
		if (cursor == null ||cursor.isClosed() ) return;
		if ( mCursorAdapter == null ) {
			mCursorAdapter = new BlackListItemAdapter(mAppContext, cursor);
			mInsertListAdapter = new InsertNewListAdapter(mCursorAdapter, true);
			setListAdapter(mInsertListAdapter);
			// The cursor adapter also receives the list's scroll events.
			getListView().setOnScrollListener(mCursorAdapter);
		} else {
			mCursorAdapter.changeCursor(cursor); 
		}
	}

	/**
	 * Rows linked to a contact open the contact card, passing the SIM flag. Bare numbers open the
	 * unknown-caller card for the value in the display-name column.
	 */
	private void viewContactCard( int position ) {
		Cursor c = getCursorByposition(position);
		if (c == null || c.isClosed()) return;
		final long personId = c.getLong(mCursorAdapter.mContactIdx);
		final String accountType = mCursorAdapter.mAccountIdx >= 0 ? c.getString(mCursorAdapter.mAccountIdx) : null;
		boolean phoneBlackItem = personId > 0;
		if (accountType != null
				&& accountType.equals("block_number")) {
			phoneBlackItem = false;
		}

		if (phoneBlackItem) {
			Intent intent =
					HtcContactsContract.Contacts.getViewContactCardIntent(getContentResolver(),
							personId, mCursorAdapter.isSimContactItem(c));
			startActivity(intent);
		} else {
			final String number = c.getString(mCursorAdapter.mDisplayNameIdx);
			Intent intent = PhoneUtils.getViewUnknownCardIntent(number);
			startActivity(intent);
		}
	}
	
	/**
	 * Binds blacklist rows to image-and-text items and provides the "add" row shown by
	 * InsertNewListAdapter.
	 */
	protected  class BlackListItemAdapter extends PhotoPeopleCursorAdapter implements InsertNewListAdapterInterface{

		private LayoutInflater mInflater;
		/**
		 * Each of these is set once in the constructor. mContactIdx is the row's _id column, and
		 * only mAccountIdx may be -1. If a required column throws, the indexes after it keep the
		 * default of 0.
		 */
		int mContactIdx ;
		int mIdxLookupKey ;
		int mDisplayNameIdx ;
		int mAccountIdx ;
		
		public BlackListItemAdapter(Context context, Cursor c) {
			super(context, c);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Obtain the column index
			if (c != null) {
				try {
					mContactIdx = c.getColumnIndexOrThrow(Data._ID);
					mIdxLookupKey = c.getColumnIndexOrThrow(Data.LOOKUP_KEY);
					mDisplayNameIdx = c.getColumnIndexOrThrow(Data.DISPLAY_NAME) ;
					mAccountIdx = c.getColumnIndex("ext_account_Type") ;
				} catch (final IllegalArgumentException e) {
					Log.e(TAG, "BlackListItemAdapter - Database column not found: " + e.toString(), e);
				}
				// Looks up the photo-id column used by the base class's bindPhoto.
				updateIndex(c);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = mInflater.inflate(
					com.htc.R.layout.htc_list_item_image_text, parent, false);
			// The holder is stored in the view's tag so bindView can reach its children without
			// searching again.
			final BlackListItemCache cache = new BlackListItemCache();
			cache.mPhotoView = (ImageView) view.findViewById(com.htc.R.id.img_1x1);
			cache.mDisplayNameView = (TextView) view.findViewById(com.htc.R.id.txt_1x1);
			view.setTag(cache);
			return view;            
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			BlackListItemCache cache = (BlackListItemCache) v.getTag();
			String name = c.getString(mDisplayNameIdx);
			// Rows with an empty or null name show the "unnamed" label instead.
			if(TextUtils.isEmpty(name)) name = HtcContactBlackListActivity.this.getString(R.string.people_unnamed);
			cache.mDisplayNameView.setText(name);
			final String accountType = mAccountIdx >= 0 ? c.getString(mAccountIdx) : null;
			// The account type, null when the column is absent, is passed on to the base class's
			// photo binding.
			super.bindPhoto(context, c, cache.mPhotoView, accountType);
		}
		
		@Override
		protected void updateIndex(Cursor c) {
			try{
				mIdxPhotoId = c.getColumnIndexOrThrow(Data.PHOTO_ID);
			}catch (IllegalArgumentException e) {
				Log.e(TAG, "Failed to get column index for cursor !!", e);
			}
		}
		
		@Override
		public View getInsertView(View convertView, ViewGroup parent) {
			// The label is set only when the view is inflated; a reused convertView already
			// carries it.
			if( convertView == null ) {
				convertView = mInflater.inflate(com.htc.R.layout.htc_list_item_add_new, parent, false);
				TextView labelText = (TextView)convertView.findViewById(com.htc.R.id.txt_1x1);
				labelText.setText(R.string.htc_ListItemAddBlackContact);
			}
			return convertView;
		}
		
		/**
		 * Returns true only when the account-type column exists and its value equals the SIM
		 * account string exactly.
		 */
		public boolean isSimContactItem(Cursor cursor) {
	        if (mAccountIdx >=0 ) {
				final String accountType = cursor.getString(mAccountIdx);
	            if (TextUtils.equals("com.anddroid.contacts.sim", accountType)) {
	                return true;
	            }
	        }
	        return false;
	    }
		
		/**
		 * Builds a lookup URI from the _id and lookup-key columns, or a plain contact URI when
		 * there is no lookup-key column. Returns null when the _id column is missing. The labeled
		 * break skips the plain-URI fallback once a lookup URI is built.
		 */
		public Uri getContactUri(Cursor cursor) {
			Uri contactUri = null;
			if (mContactIdx >= 0) {
				drm: {
					final long contactId = cursor.getLong(mContactIdx);
					if (mIdxLookupKey >= 0) {
						final String lookupKey = cursor.getString(mIdxLookupKey);
						contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
						break drm;
					}
					contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
				}
			}
			return contactUri;
		}

		@Override
		public void onInsertViewClick(View v) {
			// Tapping the insert row opens the same picker as a click at list position 0.
			HtcContactBlackListActivity.this.pickBlockedContacts();
		}

		@Override
		public boolean onInsertViewTouch(View v, MotionEvent mv) {
			// Returning false leaves touch and long-click events on the insert row unconsumed.
			return false;
		}

		@Override
		public boolean onInsertViewLongClick(View v) {
			return false;
		}
		
	}
	
	//  Cache
	protected static final class BlackListItemCache {
		public ImageView mPhotoView;
		public TextView mDisplayNameView;
	}
	
	/**
	 * The constructor casts the context, so it must be given an HtcContactBlackListActivity.
	 */
	protected static class QueryHandler extends AsyncQueryHandler {
		protected final WeakReference<HtcContactBlackListActivity> mActivity;

		public QueryHandler(Context context) {
			super(context.getContentResolver());
			mActivity = new WeakReference<HtcContactBlackListActivity>((HtcContactBlackListActivity) context);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final HtcContactBlackListActivity activity = mActivity.get();
            // A cursor that can't be used (activity gone or finishing) is closed: through the
            // worker handler if the activity still exists, otherwise directly. A null cursor just
            // returns.
            if(activity == null || activity.isFinishing() ||cursor == null){
            	if(cursor!=null){
            		if(activity != null) activity.mWorkerHandler.closeCursor(cursor);
            		else cursor.close();
            	}
            	return ;
            }
			// Only QUERY_TOKEN is handled; a cursor arriving with any other token is neither used
			// nor closed here.
			switch (token) {
			case QUERY_TOKEN: {
				activity.setAdapter(cursor);
                break;
			}
			}

		}
	}
}
