/*
 * Drives EditContactActivity through insert and edit intents: the test types into the header's
 * name view and the phone rows, presses save, and then reads the contacts provider to check what
 * was written. The helpers locate the phone section by PHONE_SECTION, a given row inside it, and
 * that row's first edit field. The cases are a new contact with two numbers, an edited number
 * replacing the old one without adding a raw contact, and an empty new contact that saves nothing
 * and keeps the editor open.
 */
package com.android.htccontacts.ui;

import static com.android.htccontacts.ScreenSteps.pressButton1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.htccontacts.R;
import com.android.htccontacts.ui.widget.PhoneNameEditableHeaderView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The contact editor writes what the user typed into the contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class EditContactActivityTest {
    /** The phone kind's section has the kind's weight as its id. */
    private static final int PHONE_SECTION = 10;

    /**
     * The app's resolver reaches the same provider the activity writes to.
     */
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static Activity start(Intent intent) {
        Activity activity = Robolectric.buildActivity(EditContactActivity.class, intent).setup().get();
        // Anything the activity posted while starting runs before the test reads its views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static ViewGroup phoneEditors(Activity activity) {
        // kind_editors holds one child per phone row.
        return (ViewGroup) activity.findViewById(PHONE_SECTION).findViewById(R.id.kind_editors);
    }

    private static EditText phoneField(Activity activity, int row) {
        ViewGroup editor = (ViewGroup) phoneEditors(activity).getChildAt(row);
        // The first child of edit_fields is the number's text field.
        return (EditText) ((ViewGroup) editor.findViewById(R.id.edit_fields)).getChildAt(0);
    }

    private static void save(Activity activity) {
        pressButton1(activity, R.id.ButtonLayout);
    }

    private List<String> numbersOf(long contactId) {
        List<String> numbers = new ArrayList<String>();
        // Phone rows of the contact are sorted by number, so two saved numbers compare as
        // ["5550101", "5550102"].
        Cursor c = mResolver.query(Data.CONTENT_URI, new String[] { Phone.NUMBER },
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] { String.valueOf(contactId), Phone.CONTENT_ITEM_TYPE }, Phone.NUMBER);
        while (c.moveToNext()) {
            numbers.add(c.getString(0));
        }
        c.close();
        return numbers;
    }

    private int rawContactCount() {
        Cursor c = mResolver.query(RawContacts.CONTENT_URI, null, null, null, null);
        // This counts every raw contact in the provider, not only those of one contact.
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void newContactWithNameAndTwoNumbersIsSaved() {
        Activity activity = start(new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI));
        PhoneNameEditableHeaderView header =
                (PhoneNameEditableHeaderView) activity.findViewById(R.id.photo_name_editable_header);
        header.getNameView().setText("Ann Lee");
        phoneField(activity, 0).setText("5550101");
        // Clicking the phone kind's header adds a second, empty phone row.
        activity.findViewById(PHONE_SECTION).findViewById(R.id.kind_header).performClick();
        assertEquals(2, phoneEditors(activity).getChildCount());
        phoneField(activity, 1).setText("5550102");

        save(activity);

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Saving sets a result whose URI ends in the new contact's id.
        long contactId = ContentUris.parseId(result.getData());
        Cursor c = mResolver.query(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
                new String[] { Contacts.DISPLAY_NAME }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Ann Lee", c.getString(0));
        c.close();
        assertEquals(List.of("5550101", "5550102"), numbersOf(contactId));
    }

    @Test
    public void editedNumberReplacesTheOldOne() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The raw contact and its two data rows go in as one batch; each data row takes
        // RAW_CONTACT_ID from result 0.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, "pcsc")
                .withValue(RawContacts.ACCOUNT_TYPE, "com.htc.android.pcsc").build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, "Bo Chen").build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, "5550199").withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        Uri rawContact = mResolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri;
        // The editor is opened with a contact URI, so the contact id is looked up from the raw
        // contact.
        Cursor c = mResolver.query(rawContact, new String[] { RawContacts.CONTACT_ID }, null, null, null);
        c.moveToFirst();
        long contactId = c.getLong(0);
        c.close();

        Activity activity = start(new Intent(Intent.ACTION_EDIT,
                ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)));
        assertEquals("5550199", phoneField(activity, 0).getText().toString());
        phoneField(activity, 0).setText("5550200");
        save(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(List.of("5550200"), numbersOf(contactId));
        // A single raw contact shows that the edit changed the existing row rather than inserting
        // a new contact.
        assertEquals(1, rawContactCount());
    }

    @Test
    public void emptyContactIsNotSaved() {
        Activity activity = start(new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI));

        save(activity);

        // With nothing typed, save leaves the activity open, writes no raw contact and keeps the
        // phone section on screen.
        assertFalse(activity.isFinishing());
        assertEquals(0, rawContactCount());
        assertNotNull(activity.findViewById(PHONE_SECTION));
    }
}
