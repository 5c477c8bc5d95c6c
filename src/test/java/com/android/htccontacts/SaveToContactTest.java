/*
 * Exercises screens that change an existing contact from outside: adding a number to a phone or
 * SIM contact, choosing a contact's default action, and taking its photo with the camera. Contacts
 * are inserted through ProviderTestData, and each screen is built from an intent whose data is the
 * contact's URI. Loading and saving run off the main thread, so the tests either spin the looper
 * with letBackgroundWorkRun or hold AsyncTask work and run it by hand. Each result is checked by
 * reading the contacts provider or the SIM provider back.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ProviderTestData.resolver;
import static com.android.htccontacts.ScreenSteps.letBackgroundWorkRun;
import static com.android.htccontacts.ScreenSteps.pressButton1;
import static com.android.htccontacts.ScreenSteps.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SaveToContactTest {

    /** A phone contact with its name and a home number; returns its contact id. */
    private static long contact() {
        return ProviderTestData.contact("Anna Smith").inAccount(ProviderTestData.PHONE_ACCOUNT_NAME,
                ProviderTestData.PHONE_ACCOUNT_TYPE).phone("555-1234", Phone.TYPE_HOME).insert();
    }

    /** What a caller sends to add the number to the contact. */
    private static Intent saveNumber(long contactId, String number) {
        // The contact is named by its Contacts URI as the intent's data, and the number to add
        // travels in EXTRA_PHONE_NUMBER.
        return new Intent("com.android.htccontacts.ACTION_SAVE_DATA_TO_EXIST_CONTACT",
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
    }

    @Test
    public void theNumberIsAddedToTheContactWithTheChosenType() throws Exception {
        // Home is the primary number and work a second one, so the test can check that the added
        // number leaves the primary unchanged.
        long id = ProviderTestData.contact("Anna Smith").inAccount(ProviderTestData.PHONE_ACCOUNT_NAME,
                ProviderTestData.PHONE_ACCOUNT_TYPE).primaryPhone("555-1234", Phone.TYPE_HOME)
                .phone("555-4321", Phone.TYPE_WORK).insert();
        SaveNumberToExistContactActivity activity = Robolectric.buildActivity(SaveNumberToExistContactActivity.class,
                saveNumber(id, "555-9876")).setup().get();
        letBackgroundWorkRun(); // the contact loads and saves on threads of their own

        activity.findViewById(R.id.data).performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = types.getListView().getAdapter();
        // The type dialog's labels are scanned for one starting with Mobile. The last match wins,
        // and mobile stays -1 if none matches.
        int mobile = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItem(i)).startsWith("Mobile")) {
                mobile = i;
            }
        }
        shadowOf(types).clickOnItem(mobile);
        // Button 1 of the button bar saves, and the save runs off the main thread, hence the wait
        // that follows.
        pressButton1(activity, R.id.ButtonLayout);
        letBackgroundWorkRun();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Cursor c = resolver().query(Data.CONTENT_URI, new String[] {Phone.TYPE, Data.IS_PRIMARY},
                Data.CONTACT_ID + "=? AND " + Phone.NUMBER + "=?", new String[] {String.valueOf(id), "555-9876"}, null);
        assertTrue(c.moveToFirst());
        // The query filters on both contact id and the new number, so this row is the added one,
        // stored with the picked Mobile type.
        assertEquals(Phone.TYPE_MOBILE, c.getInt(0));
        assertEquals("the home number stays the primary one", 0, c.getInt(1));
        c.close();
    }

    @Test
    public void turnedBeforeTheContactLoadedTheScreenLoadsItAgain() {
        // AsyncTask work is collected instead of run, so the screen can be recreated before its
        // contact has loaded.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<SaveNumberToExistContactActivity> screen = Robolectric.buildActivity(
                SaveNumberToExistContactActivity.class, saveNumber(contact(), "555-9876")).setup();
        // recreate destroys and rebuilds the activity while the first load is still held, the case
        // this test covers.
        screen.recreate();
        // Held tasks run one at a time, oldest first, with the main looper idled after each so
        // their results reach the screen. Tasks queued during that are run too, because the list
        // is checked again each pass.
        while (!held.isEmpty()) {
            held.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }

        screen.get().findViewById(R.id.data).performClick();
        // A non-empty type list shows the rebuilt screen did get its contact.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount() > 0);
    }

    @Test
    public void okOnASimContactWritesTheNumberIntoItsRecord() throws Exception {
        // The record goes into the icc provider, which shows it as a contact named Bo, so
        // contactIdNamed can find its id.
        ContentValues record = new ContentValues();
        record.put("name", "Bo");
        record.put("number", "555-1000");
        Uri sim = Uri.parse("content://icc/phonebook");
        resolver().insert(sim, record);
        SaveNumberToExistContactActivity activity = Robolectric.buildActivity(SaveNumberToExistContactActivity.class,
                saveNumber(ProviderTestData.contactIdNamed("Bo"), "555-2000").putExtra("isSim", true)).setup().get();
        letBackgroundWorkRun();

        pressButton1(activity, R.id.ButtonLayout);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Exactly one SIM row must hold Bo with the new number.
        assertEquals(1, ProviderTestData.count(sim, "name = 'Bo' AND number = '555-2000'"));
    }

    @Test
    public void withNoContactTheScreenJustFinishes() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // what its task throws reaches the test
        // The intent carries a number but no data URI, so there is no contact to load, and the
        // screen must be finishing right after setup.
        Intent intent = new Intent("com.android.htccontacts.ACTION_SAVE_DATA_TO_EXIST_CONTACT");
        intent.putExtra(Intent.EXTRA_PHONE_NUMBER, "555-9876");
        assertTrue(Robolectric.buildActivity(SaveNumberToExistContactActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void theDefaultActionChosenIsSaved() throws Exception {
        long id = contact();
        Intent intent = new Intent();
        intent.setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
        ContactGlanceSelectDefaultActionActivity activity =
                Robolectric.buildActivity(ContactGlanceSelectDefaultActionActivity.class, intent).setup().get();
        letBackgroundWorkRun();

        // the rows: view contact, call the number (named by its type), send a message
        android.widget.ListView list = activity.getListView();
        // Row 1 is the call action for the home number, and its view is built straight from the
        // adapter.
        android.view.View call = list.getAdapter().getView(1, null, list);
        assertEquals("Call Home|555-1234", visibleTexts(call, "|"));
        // The row's id is passed as 1, matching its position.
        list.performItemClick(call, 1, 1);
        letBackgroundWorkRun();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Cursor c = resolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, id),
                new String[] {"default_action", Contacts.STARRED}, null, null, null);
        assertTrue(c.moveToFirst());
        // default_action is stored as a |-separated string, and only its first two fields are
        // checked. The actual value is the failure message, so a mismatch shows it.
        assertTrue(c.getString(0), c.getString(0).startsWith("PhoneHome|android.intent.action.CALL_PRIVILEGED|"));
        // Choosing a default action must also leave the contact starred.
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
        // Each row is a map, and the one whose which value equals the camera label is tapped,
        // which starts the capture for a result.
        for (int i = 0; i < list.getCount(); i++) {
            if (camera.equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("which"))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A 400 by 300 bitmap, compressed to JPEG at quality 90, is returned in the jpeg_data
        // extra as the camera's result.
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        shot.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("jpeg_data", jpeg.toByteArray()));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Cursor c = resolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, id),
                new String[] {Contacts.PHOTO_ID}, null, null, null);
        assertTrue(c.moveToFirst());
        // A positive PHOTO_ID means a photo row was stored and chosen as the contact's photo.
        assertTrue(c.getLong(0) > 0);
        c.close();
    }
}
