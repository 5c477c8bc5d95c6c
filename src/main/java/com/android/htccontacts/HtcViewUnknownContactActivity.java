/*
 * Shows a short action list for a phone number that is not a saved contact: a call row and a
 * text-message row, plus a "Save to contacts" options item. The contact info comes from the parent
 * tab activity when there is one; otherwise an empty info object is created. A handler registered
 * on that info turns change notifications into list rebuilds. Both onResume and the handler go
 * through dataChanged, which refills mSections via buildEntries and then creates or refreshes the
 * adapter. The CALL key is swallowed on key down and acted on at key up.
 */
package com.android.htccontacts;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.htccontacts.util.ContactsUtils;
import com.android.internal.telephony.cdma.HtcCdmaModifier;
import com.htc.util.contacts.ContactsUtility;
import com.htc.util.contacts.PhoneUtils;
import com.htc.widget.HtcListView;

/** Displays the call and message actions for a number that is not a saved contact. */
public class HtcViewUnknownContactActivity extends HtcViewContactDetail{
    
    private static final int CONTEXT_MENU_VT_CALL = 0;
    private static final int CONTACTS_CHANGED_MESSAGE = 1;
    private static final int MENU_SAVE_TO_CONTACTS = 3;// options menu
    private static final String TAG = "HtcViewUnknownContactActivity";
    private ContactDetailTabActivity mParent;    
    private HtcContactInfoUnknown mContactInfo;
    
    /**
     * Starts true, is set true by every change notification, and is cleared once the list has been
     * rebuilt. onResume rebuilds only while it is true, so a change that arrives while the
     * activity is in the background is applied when it returns.
     */
    public boolean mIsDirty = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        dLog("onCreate()...");
    	
        // getParent is null when the activity is not embedded. When it is embedded, the parent
        // must be a ContactDetailTabActivity whose mInfo is an HtcContactInfoUnknown, or the casts
        // throw.
        mParent = (ContactDetailTabActivity) getParent();
        if(mParent != null)
        {
        	mContactInfo = (HtcContactInfoUnknown) mParent.mInfo; 
        }
        else
        {
        	mContactInfo = new HtcContactInfoUnknown("", mAppContext);
        }
        // Paired with the unregister call in onDestroy; from here on, changes to the info reach
        // mHandler as CONTACTS_CHANGED_MESSAGE.
        mContactInfo.registerForChangedNotification(mHandler, CONTACTS_CHANGED_MESSAGE,  null);
    }

    @Override
    protected void onResume(){
        super.onResume();
        dLog("onResume()...");
        if (mContactInfo == null){
            error("no contact information");
        }
        else{
            if (mIsDirty){
            	// When embedded, the rebuild waits until the parent reports the info as loaded,
            	// and mIsDirty stays true until then. The title is refreshed either way.
            	if(mParent == null || mParent.isContactInfoLoaded())
            	{
            		dataChanged();
                	mIsDirty = false;
            	}
            	ContactsUtils.updateContactCardTitle(this,mContactInfo,getString(R.string.contact_label_information));
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (mContactInfo != null){
            mContactInfo.unregisterForChangedNotification(mHandler);
            mContactInfo = null;
            mParent = null;
        }
    }
    
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONTACTS_CHANGED_MESSAGE:
                    // The flag is set before the foreground check, so a notification received in
                    // the background leaves the list dirty for onResume to rebuild.
                    mIsDirty = true;
                	if (mIsForegroundActivity){
                        AsyncResult result = (AsyncResult) msg.obj;
                        if(result != null && result.result instanceof String)
                        {
                            // Only these two statuses rebuild the list, and CONTACT_INFO_COMPLETED
                            // also refreshes the title. SUGGESTION_COMPLETED only refreshes the
                            // card link. Any String result clears the dirty flag, including one
                            // that rebuilt nothing.
                            if("ENTITY_QUERY_COMPLETED".equals(result.result) || "CONTACT_INFO_COMPLETED".equals(result.result))
                            {
                                dataChanged();
                            }
                            if("CONTACT_INFO_COMPLETED".equals(result.result)){
                                ContactsUtils.updateContactCardTitle(HtcViewUnknownContactActivity.this,mContactInfo,getString(R.string.contact_label_information));
                            }
                            if("SUGGESTION_COMPLETED".equals(result.result)){
                                ContactsUtils.updateContactCardLink(HtcViewUnknownContactActivity.this,mContactInfo);
                            }
                            mIsDirty = false;
                        }
                    }
                    break;
            }
        }
    };
    
    @Override
    protected void buildEntries(){
        // Cleared first so that a rebuild never duplicates rows. When the number is empty or
        // hidden, the list stays empty.
        mSections.clear();
        String number = null;
        boolean isSection = true;
        number = mContactInfo.mNumber;
        // "-1" and "-2" stand for hidden or unavailable caller numbers
        if ("-1".equals(number) || "-2".equals(number)){
        	number = "";
        	isSection = false;
        }

        // Example: a number of "-2" becomes "" above and returns here with no rows. isSection is
        // false only in that case, so this check already covers it.
        if(number == null || number.length() < 1)
        	return;
        
        if(isSection){
            //add Number
	        ViewEntry entry = new ViewEntry();
			String label = getString(R.string.call);
			entry = new ViewEntry();
			entry.leftIconId = com.htc.R.drawable.common_icon_action_mobile;
			entry.text1 = label;
			entry.text2 = number;
			entry.kind = 5;
			// The call intent is kept out of recent tasks. The SMS intent below only starts a new
			// task.
			Intent intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.fromParts("tel", number, null));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			entry.intent = intent;
			mSections.add(entry);
			
			entry = new ViewEntry();
			label = getString(R.string.menu_sendMessage);
			entry.leftIconId = com.htc.R.drawable.common_icon_action_sms;
			entry.text1 = label;
			entry.text2 = number;
			entry.kind = 4;
			intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", number, null));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			entry.intent = intent;
			mSections.add(entry);
        }
    }
    
    @Override
    protected void dataChanged(){

        buildEntries();

        // The first call creates the adapter and attaches it to the list. Later calls give the
        // existing adapter the rebuilt sections.
        if(mAdapter == null){
            mAdapter = new ViewAdapter(mAppContext, mSections);
            setListAdapter(mAdapter);
        } else {
            mAdapter.setSections(mSections);
        }
    }
    
    @Override
    public void onListItemClick(HtcListView l, View v, int position, long id) {
        // getEntry maps the clicked position into mSections. A position with no entry, or an entry
        // without an intent, does nothing.
        HtcViewContactDetail.ViewEntry entry = HtcViewContactDetail.ViewAdapter.getEntry(mSections, position);
        if (entry != null) {
            Intent i = entry.intent;
            if (i != null) {
                startActivity(i);
            }
        }
    }

    /**
     * Left empty, so a long press adds no items, and onContextItemSelected below handles none.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;
        
        switch(keyCode) {
            case KeyEvent.KEYCODE_CALL:
            {
                // Position 0 is the call row, so pressing CALL there dials the unknown number
                // directly. Any other position opens the empty dialer; this includes no selection,
                // where AdapterView reports -1.
                int selItem = getSelectedItemPosition();
                if(0 == selItem)
                {
                    consumed = callDefaultNumber();
                }
                else
                {
                    Intent intent = new Intent("android.intent.action.DIAL");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    consumed = true;
                }
            }
            break;
        
        }
        return consumed ? true : super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // Consuming CALL on key down keeps the superclass from acting on the press, so the only
        // action happens in onKeyUp.
        switch (keyCode) {
        case KeyEvent.KEYCODE_CALL:
            consumed = true;
            break;
        }

        return consumed ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (MENU_SAVE_TO_CONTACTS == i)
        {
        	// The item counts as handled even when no add-to-contact intent is returned.
        	Intent smartAddIntent = ContactsUtility.getAddToContactIntent(mContactInfo.mNumber);
        	if (smartAddIntent != null)
        	{
        		startActivity(smartAddIntent);
        	}
        	
        	return true;    		
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected boolean callDefaultNumber(){
        // Uses mContactInfo.mNumber exactly as stored, without the "-1"/"-2" mapping that
        // buildEntries applies.
        Intent intent = new Intent(Intent.ACTION_CALL_PRIVILEGED,Uri.fromParts("tel", mContactInfo.mNumber, null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        return true;
    }
    
    @Override
    protected Intent getEditIntent(){
        return null;
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu){
    	super.onCreateOptionsMenu(menu);
		
		MenuItem menuItem;
		// Menu item "Save to contacts"
		menuItem = menu.add(Menu.NONE, MENU_SAVE_TO_CONTACTS, 0, R.string.htc_menu_save_to_contacts);
		menuItem.setIcon(R.drawable.icon_menu_save_to_contacts);
		
    	return true;
    }
    
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu){
		MenuItem menuItem;
		menuItem = menu.findItem(MENU_SAVE_TO_CONTACTS);
		// Hidden by default. The item becomes visible once any entry in mNumberList has non-null
		// mData and the number is neither an N11 number nor a special type. Those two checks use
		// mContactInfo's own number rather than the entry's, so the loop really only asks whether
		// any entry has data.
		menuItem.setVisible(false);
		
		boolean isVisible = false;
		if (mContactInfo != null && mContactInfo.mNumberList != null)
		{
			HtcContactInfo.ContactInfoEntry contactinfo = null;
			for(int i = 0; i < mContactInfo.mNumberList.size(); i ++)
			{
				contactinfo = mContactInfo.mNumberList.get(i);
				if (contactinfo.mData != null)
				{
					if (!HtcCdmaModifier.isN11Number(mContactInfo.mNumber) && !PhoneUtils.isSpecialType(mContactInfo.getNumberType()))
					{
						isVisible = true;
						menu.findItem(MENU_SAVE_TO_CONTACTS).setVisible(isVisible);
						break;
					}
				}
			}
		}
		return true;
    }
}
