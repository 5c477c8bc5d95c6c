/*
 * Robolectric tests of the contact card's details tab, opened through CardTestData.openCard with
 * the RealAsyncQueryHandler shadow. openDetails waits for the mobile number row before handing
 * over the details activity, so each test sees loaded rows, read as "label|value". The tests cover
 * the details and events shown, the call intent a tap starts, deleting from the options menu, and
 * a card opened on a contact already gone.
 */
package com.android.htccontacts.card;

import static com.android.htccontacts.card.CardTestData.insertContact;
import static com.android.htccontacts.card.CardTestData.openCard;
import static com.android.htccontacts.ProviderTestData.resolver;
import static com.android.htccontacts.ScreenSteps.optionsMenuItem;
import static com.android.htccontacts.ScreenSteps.pressLatestDialogButton;
import static com.android.htccontacts.ScreenSteps.rows;
import static com.android.htccontacts.ScreenSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.widget.TextView;

import com.android.htccontacts.ContactDetailTabActivity;
import com.android.htccontacts.HtcViewContactDetailActivity;
import com.android.htccontacts.ProviderTestData;
import com.android.htccontacts.R;
import com.android.htccontacts.shadows.RealAsyncQueryHandler;
import com.android.htccontacts.util.ContactsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The contact card opened on a contact: its details tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandler.class)
public class ContactCardTest {

    /**
     * Casts the card's current tab to the details activity and polls until the "Call
     * mobile|0611223344" row shows, so any contact passed must hold that mobile number or the wait
     * is never met.
     */
    private HtcViewContactDetailActivity openDetails(long contactId) {
        ContactDetailTabActivity card = openCard(contactId);
        final HtcViewContactDetailActivity details = (HtcViewContactDetailActivity) card.getCurrentActivity();
        waitUntil("the details", () -> rows(details.getListView()).contains("Call mobile|0611223344"));
        return details;
    }

    @Test
    public void openingAContactShowsItsDetails() {
        long ann = insertContact("Ann Lee", "0611223344", "ann@example.com");
        HtcViewContactDetailActivity details = openDetails(ann);
        assertTrue(rows(details.getListView()).contains("Send as mail|ann@example.com"));
        // The contact's name shows in the details title view.
        assertEquals("Ann Lee", ((TextView) details.findViewById(com.htc.R.id.title_5_txt_1x1)).getText().toString());
    }

    @Test
    public void aFacebookEventShowsWithItsIndicator() {
        long ann = ProviderTestData.contact("Ann Lee").inAccount("ann", "com.htc.socialnetwork.facebook")
                .phone("0611223344", Phone.TYPE_MOBILE).insert();
        // data4 holds the event time as epoch milliseconds, written as a string.
        ProviderTestData.insertData(ProviderTestData.rawContactIds(ann).get(0),
                "vnd.android.cursor.item/htc_event_v2", "data4", "637502400000"); // noon, March 15 1990
        // The event is listed with the label Other and its date formatted.
        assertTrue(rows(openDetails(ann).getListView()).contains("Other|Mar 15, 1990"));
    }

    @Test
    public void anEventWithOnlyItsMonthStillShowsTheDetails() {
        long ann = insertContact("Ann Lee", "0611223344", null);
        ProviderTestData.insertData(ProviderTestData.rawContactIds(ann).get(0),
                "vnd.android.cursor.item/htc_event_v2", "data13", "2");
        // the details open, without a row for the incomplete event
        assertFalse(rows(openDetails(ann).getListView()).toString().contains("Other|"));
    }

    @Test
    public void tappingANumberCallsIt() {
        long ann = insertContact("Ann Lee", "0611223344", null);
        HtcViewContactDetailActivity details = openDetails(ann);
        // The number's row index serves both as child index and as item position, and the id
        // passed is 0.
        int row = rows(details.getListView()).indexOf("Call mobile|0611223344");
        details.getListView().performItemClick(details.getListView().getChildAt(row), row, 0);

        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A tap asks to call through CALL_PRIVILEGED with a tel: uri of the number.
        assertEquals("android.intent.action.CALL_PRIVILEGED", call.getAction());
        assertEquals("tel:0611223344", call.getDataString());
    }

    @Test
    public void deleteRemovesTheContact() {
        long ann = insertContact("Ann Lee", "0611223344", null);
        long bob = insertContact("Bob Ray", "0622334455", null);
        HtcViewContactDetailActivity details = openDetails(ann);

        // clickMenuItem is true only when the item was handled.
        assertTrue(shadowOf(details).clickMenuItem(optionsMenuItem(details, R.string.menu_deleteContact).getItemId()));
        pressLatestDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Only Ann goes: her contact uri yields no rows while Bob's still yields one.
        assertEquals(0, count(ann));
        assertEquals(1, count(bob));
        // the tab closes, and with it the card
        assertTrue(details.getParent().isFinishing());
    }

    @Test
    public void aContactNoLongerThereClosesTheCard() {
        long ann = insertContact("Ann Lee", "0611223344", null);
        // The intent is built while the contact exists. The contact is then deleted, so the card
        // opens on a contact no longer stored.
        Intent open = ContactsUtils.getViewContactCardIntent(resolver(), ann);
        resolver().delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, ann), null, null);

        final ContactDetailTabActivity card = Robolectric.buildActivity(ContactDetailTabActivity.class, open).setup().get();
        // The card notices the missing contact later, so the check polls for finishing.
        waitUntil("the card closed", () -> card.isFinishing());
    }

    /**
     * Counts rows under the contact's uri: 1 while stored, 0 once deleted.
     */
    private static int count(long contactId) {
        return ProviderTestData.count(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), null);
    }
}
