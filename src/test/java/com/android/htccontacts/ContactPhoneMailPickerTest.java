/*
 * Opens ContactPhoneMailPicker for the combined phone-and-email pick type, checks rows in its list
 * and presses the toolbar's first button. The result lists the picked phone data ids and email
 * data ids under separate extras. The picker queries and builds its result on threads of its own,
 * so open and ok each wait for background work after acting. With nothing checked, OK must cancel.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ProviderTestData.insertData;
import static com.android.htccontacts.ProviderTestData.insertRawContact;
import static com.android.htccontacts.ScreenSteps.letBackgroundWorkRun;
import static com.android.htccontacts.ScreenSteps.pressButton1;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.ListAdapter;

import com.android.htccontacts.widget.ContactsListItem;
import com.htc.widget.HtcListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactPhoneMailPickerTest {

    private static ContactPhoneMailPicker open() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/phone_v2-and-email_v2");
        ContactPhoneMailPicker picker = Robolectric.buildActivity(ContactPhoneMailPicker.class, intent).setup().get();
        letBackgroundWorkRun(); // queries and the result run on threads of their own
        return picker;
    }

    private static void ok(Activity picker) throws InterruptedException {
        // Button 1 of the toolbar acts as OK, and the wait after it lets the result be set before
        // it is read.
        pressButton1(picker, R.id.toolbar);
        letBackgroundWorkRun();
    }

    @Test
    public void returnsTheCheckedNumberAndEmail() throws Exception {
        // A raw contact in the phone account gets a name, one number and one email. insertData
        // returns each data row's id, and the result is checked against those ids.
        long raw = insertRawContact(ProviderTestData.PHONE_ACCOUNT_NAME, ProviderTestData.PHONE_ACCOUNT_TYPE);
        insertData(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Anna Smith");
        long phone = insertData(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-1234");
        long email = insertData(raw, Email.CONTENT_ITEM_TYPE, Email.DATA, "anna@example.com");

        ContactPhoneMailPicker picker = open();
        HtcListView list = picker.getListView();
        ListAdapter adapter = list.getAdapter();
        int rows = 0;
        // Views are built straight from the adapter. Only ContactsListItem views are clicked, and
        // other views are skipped. Exactly two such rows, the number and the email, must be found.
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
        // Each id is narrowed from long to int, since the extras are Integer lists.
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
