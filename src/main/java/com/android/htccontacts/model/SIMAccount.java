/*
 * Holds the title and icon resource ids used for SIM contacts.
 */
package com.android.htccontacts.model;

import com.android.htccontacts.R;

public class SIMAccount {
	public static int sTitleId = R.string.contact_type_sim;
	public static int sIconId = -1;
}
