/*
 * Opens the suggestion review exactly as its notification would, from the intent saved in the
 * merge-complete notification. Same-named contacts are inserted first so that
 * MergeContactReceiverTest.mergeComplete has a notification to return. OK links the suggestions
 * still ticked; the second button dismisses every suggestion, ticked or not. Saving runs off the
 * test thread, so the checks poll row counts until the provider reaches the expected state.
 */
package com.android.htccontacts.link;

import static com.android.htccontacts.ProviderTestData.count;
import static com.android.htccontacts.link.MergeContactReceiverTest.insertContact;
import static com.android.htccontacts.link.MergeContactReceiverTest.mergeComplete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.provider.HtcContactsContract;

import com.android.htccontacts.R;
import com.android.htccontacts.ScreenSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The review of the suggestions that the merge notification opens: OK links them, Dismiss all rejects them. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySuggestionActvityTest {

    @Test
    public void okLinksTheCheckedSuggestionsOnly() {
        insertContact("Ann Lee", "com.google");
        insertContact("Ann Lee", "com.android.exchange");
        // Three same-named contacts in three account types: one parent and two suggestions.
        insertContact("Ann Lee", "com.htc.android.mail");

        DisplaySuggestionActvity screen = openFromNotification().get();
        // The first id under contacts_has_suggest is the parent whose section is shown.
        long parent = screen.getIntent().getIntegerArrayListExtra("contacts_has_suggest").get(0);
        // the section: the contact, then the two others; the second of them is unticked
        assertEquals(3, screen.getListView().getAdapter().getCount());
        // Tapping the suggestion at mPos 1 unticks it, so OK links only the parent and suggestion
        // 0: 3 contacts become 2, and the parent holds 2 raw contacts.
        tapChild(screen, 1);
        ScreenSteps.pressButton1(screen, R.id.ButtonLayout);

        waitFor(2, Contacts.CONTENT_URI);
        assertEquals(2, count(Contacts.CONTENT_URI, null));
        assertEquals(2, count(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + "=" + parent));
    }

    @Test
    public void dismissingLeavesThemApartAndUnsuggestedEvenOneUnticked() {
        insertContact("Ann Lee", "com.google");
        insertContact("Ann Lee", "com.android.exchange");

        ActivityController<DisplaySuggestionActvity> controller = openFromNotification();
        DisplaySuggestionActvity screen = controller.get();
        tapChild(screen, 0);
        controller.pause().resume(); // left and come back to: the unticked one is still offered
        // After resume the list reloads; waiting for its 2 rows keeps button 2 from acting on an
        // empty list.
        ScreenSteps.waitForRowCount(screen.getListView(), 2);
        // The second button is Dismiss all.
        ScreenSteps.pressButton2(screen, R.id.ButtonLayout);

        // One suggest exception row records the pair as rejected, although the suggestion was
        // unticked.
        waitFor(1, HtcContactsContract.SuggestException.CONTENT_URI);
        assertEquals(2, count(Contacts.CONTENT_URI, null));
        // Dismissing also removes the merge notification.
        assertNull(mergeComplete());
    }

    private static ActivityController<DisplaySuggestionActvity> openFromNotification() {
        android.app.Notification n = mergeComplete();
        assertNotNull(n);
        ActivityController<DisplaySuggestionActvity> controller = Robolectric.buildActivity(DisplaySuggestionActvity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup();
        // The adapter stays null until the suggestions have loaded.
        ScreenSteps.waitUntil("the suggestions", () -> controller.get().getListView().getAdapter() != null);
        return controller;
    }

    /** Taps the n-th suggestion row of the section. */
    private static void tapChild(DisplaySuggestionActvity screen, int n) {
        ScreenSteps.tapRow(screen.getListView(), row -> row.getTag() instanceof ContactLinkActivity.ListItemCache
                && ((ContactLinkActivity.ListItemCache) row.getTag()).mPos == n, "suggestion row " + n);
    }

    /** Waits for the screen's save thread until the table holds the expected count of rows. */
    private static void waitFor(int expected, Uri table) {
        // A null selection counts every row of the table.
        ScreenSteps.waitUntil(expected + " rows in " + table, () -> count(table, null) == expected);
    }
}
