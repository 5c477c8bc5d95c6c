/*
 * Opens HtcSendContactActivity on one contact's URI, typed text/x-vCard, under a chosen action,
 * and waits for the contact to load on its own thread. With GET_VCARD the toolbar's first button
 * returns a vCard built from the checked rows as the result text. With SEND_CONTACT the same
 * button starts a message compose intent that carries the vCard as bytes. A third test uses
 * ScreenSteps to lay out the list, pick MMS and tap the photo row, then checks that no later
 * dialog appears.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ScreenSteps.layOut;
import static com.android.htccontacts.ScreenSteps.letBackgroundWorkRun;
import static com.android.htccontacts.ScreenSteps.pickDialogItem;
import static com.android.htccontacts.ScreenSteps.pressButton1;
import static com.android.htccontacts.ScreenSteps.tapRow;
import static com.android.htccontacts.ScreenSteps.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.widget.ListAdapter;

import com.htc.widget.HtcListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HtcSendContactActivityTest {

    /**
     * Inserts Anna Smith with split given and family names in the phone account, with mobile
     * 555-1234, and returns the new contact id.
     */
    private long addContact() {
        return ProviderTestData.contact("Anna Smith").givenAndFamilyName("Anna", "Smith")
                .inAccount(ProviderTestData.PHONE_ACCOUNT_NAME, ProviderTestData.PHONE_ACCOUNT_TYPE)
                .phone("555-1234", Phone.TYPE_MOBILE).insert();
    }

    /** The screen started with this action on a new contact. */
    private HtcSendContactActivity openOnTheContact(String action) throws InterruptedException {
        return openOn(action, addContact());
    }

    private HtcSendContactActivity openOn(String action, long contactId) throws InterruptedException {
        Intent intent = new Intent(action);
        // The contact URI and the vCard type together form the data the activity is opened on.
        intent.setDataAndType(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), "text/x-vCard");
        HtcSendContactActivity activity = Robolectric.buildActivity(HtcSendContactActivity.class, intent).setup().get();
        letBackgroundWorkRun(); // the contact loads on a thread of its own
        return activity;
    }

    @Test
    public void getVcardReturnsOnlyTheCheckedFields() throws Exception {
        HtcSendContactActivity activity = openOnTheContact("com.android.htccontacts.ACTION_GET_VCARD");

        // uncheck the phone number's row
        HtcListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        boolean unchecked = false;
        // Scans rows for the one whose second text shows the number and clicks it once, which
        // unchecks it; the loop stops after the first match.
        for (int position = 0; position < list.getCount() && !unchecked; position++) {
            android.view.View row = adapter.getView(position, null, list);
            android.widget.TextView text2 = row.findViewById(R.id.text2);
            if (text2 != null && "555-1234".equals(String.valueOf(text2.getText()))) {
                list.performItemClick(row, position, adapter.getItemId(position));
                unchecked = true;
            }
        }
        assertTrue(unchecked);

        // The toolbar's first button finishes the selection; idling lets the result be set before
        // it is read.
        pressButton1(activity, R.id.toolbar);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String vcard = shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(vcard, vcard.startsWith("BEGIN:VCARD"));
        assertTrue(vcard, vcard.contains("FN:Anna Smith"));
        // The unchecked number is left out while the name stays, so only checked fields reach the
        // vCard.
        assertFalse(vcard, vcard.contains("555-1234"));
    }

    @Test
    public void sendingByMessageHandsTheVcardToTheMessagingProgram() throws Exception {
        HtcSendContactActivity activity = openOnTheContact("com.android.htccontacts.ACTION_SEND_CONTACT");

        pressButton1(activity, R.id.toolbar);
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.LAUNCH_MSG_COMPOSE", sent.getAction());
        // The vCard arrives as a byte array under "result" and is decoded here with the default
        // charset.
        String vcard = new String(sent.getByteArrayExtra("result"));
        assertTrue(vcard, vcard.contains("FN:Anna Smith"));
        assertTrue(vcard, vcard.contains("555-1234"));
    }

    @Test
    public void tappingThePhotoRowWhenThePhotoHasNoPictureOpensNoPicker() throws Exception {
        long contactId = addContact();
        ContentValues photo = new ContentValues();
        photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        // A photo row whose picture is an empty byte array, so the contact has a photo entry with
        // no image.
        photo.put(Photo.PHOTO, new byte[0]);
        ProviderTestData.insertData(ProviderTestData.rawContactIds(contactId).get(0), photo);
        HtcSendContactActivity activity = openOn("com.android.htccontacts.ACTION_SEND_CONTACT", contactId);

        HtcListView list = activity.getListView();
        // A 4000-pixel height lays out every row as a child, so findViewById and row tapping can
        // reach rows lower in the list.
        layOut(list, 4000);
        list.findViewById(R.id.data).performClick(); // sending by SMS offers no photo row: pick MMS
        AlertDialog sendVia = (AlertDialog) ShadowDialog.getLatestDialog();
        pickDialogItem(sendVia, activity.getString(R.string.send_via_mms));

        // The photo row is found by its visible text, which starts with the one-photo description
        // followed by "-".
        String photoRow = activity.getString(R.string.ContactCardPnVDescriptionOnePhoto) + "-";
        tapRow(list, row -> visibleTexts(row, "").startsWith(photoRow), "photo row");
        shadowOf(Looper.getMainLooper()).idle();

        // The send-via dialog is still the latest dialog, so the tap on the photo row opened no
        // picker dialog.
        assertSame(sendVia, ShadowDialog.getLatestDialog());
    }
}
