package com.android.htccontacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The multi-pick result: the checked contacts, their lookup URIs and SIM flags in the same order. */
@RunWith(RobolectricTestRunner.class)
public class ContactListPickerTest {

    @Test
    public void saveReturnsTheCheckedContactsWithTheirSimFlags() throws Exception {
        long ann = insertContact("Ann", "com.google");
        long sim = insertContact("Sim", "com.anddroid.contacts.sim");
        Intent intent = new Intent("com.android.htccontacts.ACTION_PICK_MULTIPLE", Contacts.CONTENT_URI);
        intent.setClassName(RuntimeEnvironment.getApplication(), ContactListPicker.class.getName());
        ContactListPicker picker = Robolectric.buildActivity(ContactListPicker.class, intent).setup().get();
        ListView list = picker.getListView();
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            list.performItemClick(null, position, list.getAdapter().getItemId(position));
        }

        picker.mSaveButton.performClick();

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<Integer> ids = result.getIntegerArrayListExtra("SELECTED_ID");
        boolean[] isSim = result.getBooleanArrayExtra("SELECT_CONTACT_IS_SIM");
        ArrayList<Uri> uris = result.getParcelableArrayListExtra("SELECTED_CONTACT_LOOKUP_URI");
        assertEquals(Arrays.asList((int) ann, (int) sim), ids);
        assertEquals(false, isSim[0]);
        assertEquals(true, isSim[1]);
        assertEquals(ann, ContentUris.parseId(uris.get(0)));
        assertEquals(sim, ContentUris.parseId(uris.get(1)));
    }

    private static long insertContact(String name, String accountType) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, name);
        values.put(RawContacts.ACCOUNT_TYPE, accountType);
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, values);
        Cursor c = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
                new String[] { RawContacts.CONTACT_ID }, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }
}
