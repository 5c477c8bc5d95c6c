package com.android.htccontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListAdapter;

import com.android.htccontacts.widget.HtcButtonFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SaveToContactTest {

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A phone contact with its name and a home number; returns its contact id. */
    private static long contact() {
        ContentResolver cr = resolver();
        ContentValues v = new ContentValues();
        v.put(RawContacts.ACCOUNT_NAME, "phone");
        v.put(RawContacts.ACCOUNT_TYPE, "com.htc.android.pcsc");
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
        v.clear();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, "Anna Smith");
        cr.insert(Data.CONTENT_URI, v);
        v.clear();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, "555-1234");
        v.put(Phone.TYPE, Phone.TYPE_HOME);
        cr.insert(Data.CONTENT_URI, v);
        Cursor c = cr.query(RawContacts.CONTENT_URI, new String[] {RawContacts.CONTACT_ID},
                RawContacts._ID + "=?", new String[] {String.valueOf(raw)}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private static void idle() throws InterruptedException {
        // the contact loads and saves on threads of their own
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void theNumberIsAddedToTheContactWithTheChosenType() throws Exception {
        long id = contact();
        Intent intent = new Intent("com.android.htccontacts.ACTION_SAVE_DATA_TO_EXIST_CONTACT",
                ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
        intent.putExtra(Intent.EXTRA_PHONE_NUMBER, "555-9876");
        SaveNumberToExistContactActivity activity =
                Robolectric.buildActivity(SaveNumberToExistContactActivity.class, intent).setup().get();
        idle();

        activity.findViewById(R.id.data).performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = types.getListView().getAdapter();
        int mobile = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItem(i)).startsWith("Mobile")) {
                mobile = i;
            }
        }
        shadowOf(types).clickOnItem(mobile);
        ((HtcButtonFrameLayout) activity.findViewById(R.id.ButtonLayout)).getButton1View().performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Cursor c = resolver().query(Data.CONTENT_URI, new String[] {Phone.TYPE},
                Data.CONTACT_ID + "=? AND " + Phone.NUMBER + "=?", new String[] {String.valueOf(id), "555-9876"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(Phone.TYPE_MOBILE, c.getInt(0));
        c.close();
    }

    @Test
    public void theDefaultActionChosenIsSaved() throws Exception {
        long id = contact();
        Intent intent = new Intent();
        intent.setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
        ContactGlanceSelectDefaultActionActivity activity =
                Robolectric.buildActivity(ContactGlanceSelectDefaultActionActivity.class, intent).setup().get();
        idle();

        // the rows: view contact, call the number, send a message
        android.widget.ListView list = activity.getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Cursor c = resolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, id),
                new String[] {"default_action", Contacts.STARRED}, null, null, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getString(0), c.getString(0).startsWith("PhoneHome|android.intent.action.CALL_PRIVILEGED|"));
        assertEquals(1, c.getInt(1));
        c.close();
    }

    @Test
    public void thePhotoTakenWithTheCameraBecomesTheContactsPhoto() throws Exception {
        long id = contact();
        Intent intent = new Intent();
        intent.setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
        ContactGlanceSelectContactPhotoActivity activity =
                Robolectric.buildActivity(ContactGlanceSelectContactPhotoActivity.class, intent).setup().get();
        android.widget.ListView list = activity.getListView();
        String camera = activity.getString(R.string.htc_select_contact_photo_camera);
        for (int i = 0; i < list.getCount(); i++) {
            if (camera.equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("which"))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        shot.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("jpeg_data", jpeg.toByteArray()));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Cursor c = resolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, id),
                new String[] {Contacts.PHOTO_ID}, null, null, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getLong(0) > 0);
        c.close();
    }
}
