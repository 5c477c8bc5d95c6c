package com.android.htccontacts.link;

import static com.android.htccontacts.link.MergeContactReceiverTest.insertContact;
import static com.android.htccontacts.link.MergeContactReceiverTest.mergeComplete;
import static com.android.htccontacts.link.MergeContactReceiverTest.resolver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.provider.HtcContactsContract;
import android.view.View;
import android.widget.ListView;

import com.android.htccontacts.R;
import com.android.htccontacts.widget.HtcButtonFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The review of the suggestions that the merge notification opens: OK links them, Dismiss all rejects them. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySuggestionActvityTest {

    @Test
    public void okLinksTheCheckedSuggestionsOnly() {
        insertContact("Ann Lee", "com.google");
        insertContact("Ann Lee", "com.android.exchange");
        insertContact("Ann Lee", "com.htc.android.mail");

        DisplaySuggestionActvity screen = openFromNotification();
        long parent = screen.getIntent().getIntegerArrayListExtra("contacts_has_suggest").get(0);
        // the section: the contact, then the two others; the second of them is unticked
        assertEquals(3, screen.getListView().getAdapter().getCount());
        tapChild(screen, 1);
        ((HtcButtonFrameLayout) screen.findViewById(R.id.ButtonLayout)).getButton1View().performClick();

        waitFor(2, Contacts.CONTENT_URI);
        assertEquals(2, count(Contacts.CONTENT_URI));
        assertEquals(2, count(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + "=" + parent));
    }

    @Test
    public void dismissingLeavesThemApartAndUnsuggested() {
        insertContact("Ann Lee", "com.google");
        insertContact("Ann Lee", "com.android.exchange");

        DisplaySuggestionActvity screen = openFromNotification();
        ((HtcButtonFrameLayout) screen.findViewById(R.id.ButtonLayout)).getButton2View().performClick();

        waitFor(1, HtcContactsContract.SuggestException.CONTENT_URI);
        assertEquals(2, count(Contacts.CONTENT_URI));
        assertNull(mergeComplete());
    }

    private static DisplaySuggestionActvity openFromNotification() {
        android.app.Notification n = mergeComplete();
        assertNotNull(n);
        DisplaySuggestionActvity screen = Robolectric.buildActivity(DisplaySuggestionActvity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (screen.getListView().getAdapter() == null && System.currentTimeMillis() < end) {
            idle();
        }
        return screen;
    }

    /** Taps the n-th suggestion row of the section. */
    private static void tapChild(DisplaySuggestionActvity screen, int n) {
        ListView list = screen.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTag() instanceof ContactLinkActivity.ListItemCache
                    && ((ContactLinkActivity.ListItemCache) row.getTag()).mPos == n) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        fail("no suggestion row " + n);
    }

    /** Waits for the screen's save thread until the table holds the expected count of rows. */
    private static void waitFor(int expected, Uri table) {
        long end = System.currentTimeMillis() + 10000;
        while (count(table) != expected && System.currentTimeMillis() < end) {
            idle();
        }
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static int count(Uri uri) {
        return count(uri, null);
    }

    private static int count(Uri uri, String selection) {
        Cursor c = resolver().query(uri, null, selection, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
