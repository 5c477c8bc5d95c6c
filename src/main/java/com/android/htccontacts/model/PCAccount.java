/*
 * Manages one fixed local account, making sure the contacts Settings table has a row for it and
 * building a matching source description. getInstance hands out a single lazily created instance.
 * ensurePCAccount inserts the row only when a query finds none. The static title and icon ids feed
 * getOutlookSource.
 */
package com.android.htccontacts.model;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Settings;

import com.android.htccontacts.R;
import com.android.htccontacts.util.ContactsUtils;

public class PCAccount {
	private static PCAccount mInstance;
	public static int mTitleId = R.string.contact_type_pc;
	public static int mIconId = -1;
	
	/**
	 * The first call's context is kept, and later calls return that same instance whatever context
	 * they pass.
	 */
	public static PCAccount getInstance(Context c) {
		if (mInstance == null) {
			mInstance = new PCAccount(c);
		}
		
		return mInstance;
	}
	
	Context mContext;
	public PCAccount(Context c) {
		mContext = c;
	}
	
	public Account getPCAccount() {
		Account pcAccount = new Account(accountName, accountType);
		
		return pcAccount;
	}
	
	public void ensurePCAccount() {
		insertAccountToSetting();
	}
	
    final private static String accountType = "com.htc.android.pcsc";
    final private static String accountName = "pcsc";
	/**
	 * Builds a non-syncing source whose resources come from the calling package. The title and
	 * icon are read from the static fields at call time, so later changes to them affect only
	 * sources built afterwards.
	 */
	protected OutlookSource getOutlookSource(Context context) {
        final String packageName = context.getPackageName();
        
        OutlookSource source = new OutlookSource(null);
        source.canSync = false;
        source.titleRes = mTitleId;
        source.iconRes = mIconId;
        source.summaryResPackageName = packageName;
        source.resPackageName = packageName;
        
        return source;
	}
	
    private void insertAccountToSetting() {
        final ContentResolver resolver = mContext.getContentResolver();

        final String[] projection = {
                Settings.ACCOUNT_NAME,
                Settings.ACCOUNT_TYPE,
        };

        final String selection = ContactsUtils.getEqualWhereString(Settings.ACCOUNT_NAME, accountName) + 
        						"   AND " + ContactsUtils.getEqualWhereString(Settings.ACCOUNT_TYPE, accountType) ;
        

        Cursor cursor = resolver.query(Settings.CONTENT_URI,
                projection,
                selection,
                null, null);
        
        // The flag stays false when the query returns null or no rows, and in both cases the row
        // is inserted below.
        boolean isInsert = false;
        if (cursor != null) {
            try {
                if(cursor.moveToFirst())
                    isInsert = true;
            } finally {
                cursor.close();
            }
        }
        
        // The new row makes ungrouped contacts visible and turns syncing off for this account.
        final ContentValues cv = new ContentValues();
        cv.put(Settings.ACCOUNT_NAME,accountName);
        cv.put(Settings.ACCOUNT_TYPE,accountType);
        cv.put(Settings.UNGROUPED_VISIBLE,true);
        cv.put(Settings.SHOULD_SYNC,false);
        
        // Inserting only when no matching row exists keeps repeated calls from adding duplicates.
        if(!isInsert) resolver.insert(Settings.CONTENT_URI, cv);
    }
}
