package com.android.htccontacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListAdapter;

import com.android.htccontacts.widget.ContactsListItem;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.widget.HtcListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactPhoneMailPickerTest {

    private static long insert(ContentResolver cr, long raw, String mimetype, String key, String value) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, mimetype);
        v.put(key, value);
        return ContentUris.parseId(cr.insert(Data.CONTENT_URI, v));
    }

    private static void idle() throws InterruptedException {
        // queries and the result run on threads of their own
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static ContactPhoneMailPicker open() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/phone_v2-and-email_v2");
        ContactPhoneMailPicker picker = Robolectric.buildActivity(ContactPhoneMailPicker.class, intent).setup().get();
        idle();
        return picker;
    }

    private static void ok(Activity picker) throws InterruptedException {
        ((HtcButtonFrameLayout) picker.findViewById(R.id.toolbar)).getButton1View().performClick();
        idle();
    }

    @Test
    public void returnsTheCheckedNumberAndEmail() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(RawContacts.ACCOUNT_NAME, "phone");
        v.put(RawContacts.ACCOUNT_TYPE, "com.htc.android.pcsc");
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
        insert(cr, raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Anna Smith");
        long phone = insert(cr, raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-1234");
        long email = insert(cr, raw, Email.CONTENT_ITEM_TYPE, Email.DATA, "anna@example.com");

        ContactPhoneMailPicker picker = open();
        HtcListView list = picker.getListView();
        ListAdapter adapter = list.getAdapter();
        int rows = 0;
        for (int position = 0; position < adapter.getCount(); position++) {
            View row = adapter.getView(position, null, list);
            if (row instanceof ContactsListItem) {
                list.performItemClick(row, position, adapter.getItemId(position));
                rows++;
            }
        }
        assertEquals(2, rows);
        ok(picker);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Arrays.asList((int) phone), result.getIntegerArrayListExtra("phone_pickmId"));
        assertEquals(Arrays.asList((int) email), result.getIntegerArrayListExtra("mail_pickmId"));
    }

    @Test
    public void nothingCheckedCancels() throws Exception {
        ContactPhoneMailPicker picker = open();
        ok(picker);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
