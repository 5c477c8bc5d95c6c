/*
 * Reuses the Exchange source's data kinds under a separate account type, with its own title and
 * icon. It also reports no display account name.
 */
package com.android.htccontacts.model;

import android.content.Context;

import com.android.htccontacts.R;

public class OutlookSource extends HtcExchangeSource {

    public static final String ACCOUNT_TYPE = "com.htc.android.pcsc";

    public OutlookSource(String packageName) {
        super(packageName);
        accountType = ACCOUNT_TYPE;
        summaryResPackageName = packageName;
        titleRes = R.string.contact_type_pc;
    	iconRes = R.drawable.people;
    }

	/**
	 * This source always returns null here, whatever account name is passed.
	 */
	@Override
	public CharSequence getDispalyAccountName(Context context, String accountName) {
		return null;
	}
}
