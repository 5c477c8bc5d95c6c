package com.android.htccontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListAdapter;

import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.widget.HtcListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtcSendContactActivityTest {

    private long addContact(ContentResolver cr) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, "phone");
        values.put(RawContacts.ACCOUNT_TYPE, "com.htc.android.pcsc");
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, values));
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, "Anna Smith");
        values.put(StructuredName.GIVEN_NAME, "Anna");
        values.put(StructuredName.FAMILY_NAME, "Smith");
        cr.insert(Data.CONTENT_URI, values);
        values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, "555-1234");
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        cr.insert(Data.CONTENT_URI, values);
        Cursor c = cr.query(RawContacts.CONTENT_URI, new String[] {RawContacts.CONTACT_ID},
                RawContacts._ID + "=?", new String[] {String.valueOf(raw)}, null);
        c.moveToFirst();
        long contactId = c.getLong(0);
        c.close();
        return contactId;
    }

    /** The phone's messaging program, which the screen offers to send through. */
    private void installMessaging(Application app) {
        Intent compose = new Intent("android.intent.action.LAUNCH_MSG_COMPOSE");
        compose.setDataAndType(null, "text/plain");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.mms";
        info.activityInfo.name = "com.android.mms.ui.ComposeMessageActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.android.mms";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(compose, info);
    }

    private void idle() throws InterruptedException {
        // the contact loads on a thread of its own
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void getVcardReturnsOnlyTheCheckedFields() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installMessaging(app);
        long contactId = addContact(app.getContentResolver());
        Intent intent = new Intent("com.android.htccontacts.ACTION_GET_VCARD");
        intent.setDataAndType(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), "text/x-vCard");
        HtcSendContactActivity activity = Robolectric.buildActivity(HtcSendContactActivity.class, intent).setup().get();
        idle();

        // uncheck the phone number's row
        HtcListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        boolean unchecked = false;
        for (int position = 0; position < list.getCount() && !unchecked; position++) {
            android.view.View row = adapter.getView(position, null, list);
            android.widget.TextView text2 = row.findViewById(R.id.text2);
            if (text2 != null && "555-1234".equals(String.valueOf(text2.getText()))) {
                list.performItemClick(row, position, adapter.getItemId(position));
                unchecked = true;
            }
        }
        assertTrue(unchecked);

        ((HtcButtonFrameLayout) activity.findViewById(R.id.toolbar)).getButton1View().performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String vcard = shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(vcard, vcard.startsWith("BEGIN:VCARD"));
        assertTrue(vcard, vcard.contains("FN:Anna Smith"));
        assertFalse(vcard, vcard.contains("555-1234"));
    }

    @Test
    public void sendingByMessageHandsTheVcardToTheMessagingProgram() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installMessaging(app);
        long contactId = addContact(app.getContentResolver());
        Intent intent = new Intent("com.android.htccontacts.ACTION_SEND_CONTACT");
        intent.setDataAndType(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), "text/x-vCard");
        HtcSendContactActivity activity = Robolectric.buildActivity(HtcSendContactActivity.class, intent).setup().get();
        idle();

        ((HtcButtonFrameLayout) activity.findViewById(R.id.toolbar)).getButton1View().performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.LAUNCH_MSG_COMPOSE", sent.getAction());
        String vcard = new String(sent.getByteArrayExtra("result"));
        assertTrue(vcard, vcard.contains("FN:Anna Smith"));
        assertTrue(vcard, vcard.contains("555-1234"));
    }
}
