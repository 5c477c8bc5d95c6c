/*
 * Forwards to contact search: it starts an ACTION_SEARCH Intent typed with the contacts directory
 * type in a new task, then finishes at once.
 */
package com.android.htccontacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;

public class ContactSearchEntryActivity extends Activity {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType(Contacts.CONTENT_TYPE);
		
		startActivity(intent);
		finish();
	}
}
