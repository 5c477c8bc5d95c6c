/*
 * Opens the manual link screen for a contact the way the contact card does, with a contact_id
 * extra and the contact URI as data. Each test taps one row of a given kind, presses save, waits
 * for the screen to finish, and then reads the aggregation state from the provider. The cases
 * cover linking a suggested contact, unlinking a member, and unlinking a member that had been
 * chained by keep-together exceptions. Contacts come from MergeContactReceiverTest.insertContact,
 * which takes a name and an account type.
 */
package com.android.htccontacts.link;

import static com.android.htccontacts.ProviderTestData.count;
import static com.android.htccontacts.ProviderTestData.rawContactIds;
import static com.android.htccontacts.ProviderTestData.resolver;
import static com.android.htccontacts.link.MergeContactReceiverTest.insertContact;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.Contacts;

import com.android.htccontacts.R;
import com.android.htccontacts.ScreenSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Linking by hand, opened as the contact card's Link opens it, and what Save leaves in the provider. */
@RunWith(RobolectricTestRunner.class)
public class ContactLinkActivityTest {

    @Test
    public void linkingTheSuggestedContactMakesOneContact() {
        long ann = insertContact("Ann Lee", "com.google");
        long annAtWork = insertContact("Ann Lee", "com.android.exchange");
        // Bob Roe has a different name and stays a separate contact, so 2 contacts after linking
        // means only the Ann pair merged.
        insertContact("Bob Roe", "com.google");

        ContactLinkActivity link = open(ann);
        // Type 1 is matched at position 0: the first row of that kind.
        tapRow(link, 1);
        ScreenSteps.pressButton1(link, R.id.ButtonLayout);
        ScreenSteps.waitUntilFinished(link);

        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
        // The result's data URI names the linked contact, and parseId takes its trailing id.
        long linked = ContentUris.parseId(shadowOf(link).getResultIntent().getData());
        assertEquals(2, rawContactIds(linked).size());
        assertEquals(2, count(Contacts.CONTENT_URI, null));
        // The merged contact may keep either original id, so the check looks at whichever of the
        // two did not survive and expects no raw contacts there.
        assertEquals(0, rawContactIds(ann == linked ? annAtWork : ann).size());
    }

    @Test
    public void unlinkingAnEntrySplitsItOff() {
        long ann = insertContact("Ann Lee", "com.google");
        long other = insertContact("Ann Smith", "com.android.exchange");
        long otherRaw = rawContactIds(other).get(0);
        ContentValues v = new ContentValues();
        // Keep-together joins two contacts with different names; the count of 1 confirms the join
        // before the screen opens.
        v.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
        v.put(AggregationExceptions.RAW_CONTACT_ID1, rawContactIds(ann).get(0));
        v.put(AggregationExceptions.RAW_CONTACT_ID2, otherRaw);
        resolver().update(AggregationExceptions.CONTENT_URI, v, null, null);
        assertEquals(1, count(Contacts.CONTENT_URI, null));

        ContactLinkActivity link = open(ann);
        // Type 2 is matched at position 1, the second row of that kind.
        tapRow(link, 2);
        ScreenSteps.pressButton1(link, R.id.ButtonLayout);
        ScreenSteps.waitUntilFinished(link);

        assertEquals(2, count(Contacts.CONTENT_URI, null));
        // After the unlink, Ann's contact is back to its own single raw contact.
        assertEquals(1, rawContactIds(ann).size());
    }

    @Test
    public void unlinkingAnEntryKeepsItApartFromTheEntryItWasKeptTogetherWith() {
        long ann = insertContact("Ann Lee", "com.google");
        long unlinked = rawContactIds(insertContact("Ann Smith", "com.android.exchange")).get(0);
        long kept = rawContactIds(insertContact("Ann Lee", "com.android.exchange")).get(0);
        // Ann is kept together with unlinked, and unlinked with kept, so all three raw contacts
        // form one contact, as the next line asserts.
        setAggregationException(rawContactIds(ann).get(0), unlinked, AggregationExceptions.TYPE_KEEP_TOGETHER);
        setAggregationException(unlinked, kept, AggregationExceptions.TYPE_KEEP_TOGETHER);
        assertEquals(3, rawContactIds(ann).size());

        ContactLinkActivity link = open(ann);
        tapRow(link, 2);
        ScreenSteps.pressButton1(link, R.id.ButtonLayout);
        ScreenSteps.waitUntilFinished(link);

        // The same IN pair is applied to both raw-id columns, so the exception row matches in
        // either order.
        String pair = " IN (" + kept + "," + unlinked + ")";
        // Exactly one keep-separate row must link kept and unlinked, the entry that had held
        // unlinked in the contact.
        assertEquals(1, count(AggregationExceptions.CONTENT_URI, AggregationExceptions.TYPE + "="
                + AggregationExceptions.TYPE_KEEP_SEPARATE + " AND " + AggregationExceptions.RAW_CONTACT_ID1 + pair
                + " AND " + AggregationExceptions.RAW_CONTACT_ID2 + pair));
    }

    private static void setAggregationException(long raw1, long raw2, int type) {
        // The exception is written as an update with no selection; the values alone name the pair
        // and its type.
        ContentValues v = new ContentValues();
        v.put(AggregationExceptions.TYPE, type);
        v.put(AggregationExceptions.RAW_CONTACT_ID1, raw1);
        v.put(AggregationExceptions.RAW_CONTACT_ID2, raw2);
        resolver().update(AggregationExceptions.CONTENT_URI, v, null, null);
    }

    private static ContactLinkActivity open(long contactId) {
        Intent intent = new Intent();
        // The screen receives the id twice: as an extra and as the contact URI in the data.
        intent.putExtra("contact_id", contactId);
        intent.setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
        return Robolectric.buildActivity(ContactLinkActivity.class, intent).setup().get();
    }

    /** Taps the first row of the given kind (ListItemCache.mType). */
    private static void tapRow(ContactLinkActivity link, int type) {
        // Rows are picked by their ListItemCache tag: the kind must equal type, and the position
        // must be 1 for type 2 and 0 otherwise.
        ScreenSteps.tapRow(link.getListView(), row -> row.getTag() instanceof ContactLinkActivity.ListItemCache
                && ((ContactLinkActivity.ListItemCache) row.getTag()).mType == type
                && ((ContactLinkActivity.ListItemCache) row.getTag()).mPos == (type == 2 ? 1 : 0), "row of type " + type);
    }
}
