/*
 * Inflates two list-row views once and returns the same instances on later calls: an add-new row
 * and a row for the user's own contact card. Each view is built lazily with double-checked locking
 * on its own lock object and is held in a volatile field, so threads racing on first use inflate
 * it only once. initAll builds both views ahead of time, and destroy drops the inflater and both
 * views.
 */
package com.android.htccontacts.util;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.android.htccontacts.widget.SimpleHtcListItemSeparable;
import com.htc.R;

public class ContactsAppLayoutUtility {

	private static final String TAG = "ContactsAppLayoutUtility";
	
    /**
     * Private so that every instance gets an inflater, which both getters dereference on first
     * build.
     */
    private ContactsAppLayoutUtility(){
    	//to disable this constructor.
    };
	
	public ContactsAppLayoutUtility(LayoutInflater inflater) {
		mLayoutInflater = inflater;
	}
	
	public void initAll() {
		getListItemAddLayout();
		getListItemMyContactCardLayout();
	}
	
	public void destroy() {
		mLayoutInflater = null;
		mListItemAddLayout = null;
		mListItemMyContactCardLayout = null;
	}
	
	/**
	 * Returns the cached row and inflates it on the first call. Any exception is logged, and the
	 * field's current value is returned, which may be null.
	 */
	public View getListItemAddLayout() {
		try {
			if (mListItemAddLayout == null) {
				synchronized (mListItemAddLayoutInitLock) {
					if (mListItemAddLayout == null) {
						mListItemAddLayout = mLayoutInflater.
								inflate(R.layout.htc_list_item_add_new, null, false);
						mListItemAddLayout.setTag(new SimpleHtcListItemSeparable("add_new_contact"));
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getListItemAddLayout", e);
		}
		return mListItemAddLayout;
	}
	
	public View getListItemMyContactCardLayout() {
		
		try {
			if (mListItemMyContactCardLayout == null) {
				
				synchronized (mListItemMyContactCardLayoutInitLock) {
					if (mListItemMyContactCardLayout == null) {
						// Sets up the card row once, at inflation: the default photo is shown and
						// the top and bottom round pieces are hidden. Any of these views that is
						// absent is skipped.
						View view = null;
						mListItemMyContactCardLayout = mLayoutInflater.inflate(
								com.android.htccontacts.R.layout.contact_list_item, null, false);
						mListItemMyContactCardLayout.setTag(new SimpleHtcListItemSeparable("my_contact_card"));
						view = mListItemMyContactCardLayout.findViewById(com.android.htccontacts.R.id.default_type_photo);
						if (view != null) { 
							view.setVisibility(View.VISIBLE);
						}
						view = mListItemMyContactCardLayout.findViewById(com.android.htccontacts.R.id.list_item_top_round);
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						view = mListItemMyContactCardLayout.findViewById(com.android.htccontacts.R.id.list_item_bottom_round);
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
			}	            
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		return mListItemMyContactCardLayout;
	}
	
	private LayoutInflater mLayoutInflater;
	
	private final Object mListItemAddLayoutInitLock = new Object();
	private volatile View mListItemAddLayout;
	
	private final Object mListItemMyContactCardLayoutInitLock = new Object();
	private volatile View mListItemMyContactCardLayout;
	
}
