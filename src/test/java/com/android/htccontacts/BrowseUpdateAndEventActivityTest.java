/*
 * Drives the Updates and Events tab of ContactsTabActivity against a seeded contacts provider and
 * fake social-network rows, reading the list back as text rows through tabRows. The contact helper
 * builds a local contact in one batch and returns its aggregate id. birthdayTomorrow gives an
 * event date that falls on the next day, and start opens the tab through a URI query parameter.
 * The tests check the section order, the event dialog, the sync requests from the update-now menu,
 * and the sign-in row shown without a social account.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ProviderTestData.addAccount;
import static com.android.htccontacts.ProviderTestData.insertSocialRow;
import static com.android.htccontacts.ScreenSteps.tabRows;
import static com.android.htccontacts.ScreenSteps.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Updates and Events tab: friends' updates from the social network, contacts' events from the provider. */
@RunWith(RobolectricTestRunner.class)
public class BrowseUpdateAndEventActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private BrowseUpdateAndEventActivity start() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ContactsContract.Contacts.CONTENT_URI.buildUpon().appendQueryParameter("tab", "UnE").build());
        intent.setClass(mApp, ContactsTabActivity.class);
        ContactsTabActivity tabs = Robolectric.buildActivity(ContactsTabActivity.class, intent).setup().get();
        // Idling runs the work posted during setup before the current tab activity is read.
        ShadowLooper.idleMainLooper();
        return (BrowseUpdateAndEventActivity) tabs.getLocalActivityManager().getCurrentActivity();
    }

    /** A contact with its name and, if given, a birthday on that date; returns its id. */
    private long contact(String name, String eventDate) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // A null account name and type make a local raw contact, not tied to any account.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.ACCOUNT_TYPE, null).build());
        // The back reference to result 0 fills RAW_CONTACT_ID with the id of the raw contact
        // inserted by the first operation, so the data rows need no separate lookup.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        if (eventDate != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                    .withValue(Event.START_DATE, eventDate).withValue(Event.TYPE, Event.TYPE_BIRTHDAY).build());
        }
        // Result 0 is the raw contact's URI; the aggregate contact id is then read from it through
        // CONTACT_ID.
        Uri raw = mApp.getContentResolver().applyBatch("com.android.contacts", ops)[0].uri;
        Cursor c = mApp.getContentResolver().query(raw, new String[] {RawContacts.CONTACT_ID}, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            // The finally block closes the cursor even when reading the first row throws.
            c.close();
        }
    }

    /**
     * Formats now plus 86,400,000 ms as yyyy-MM-dd in the default time zone and drops the first
     * four characters, leaving "-MM-dd". It then puts 1990 in front, so the birth year is fixed
     * while the month and day are tomorrow's.
     */
    private static String birthdayTomorrow() {
        return "1990" + new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(System.currentTimeMillis() + 24 * 3600 * 1000L).substring(4);
    }

    @Test
    public void listsMyNewsTheEventsAndTheFriendsUpdatesAndAnEventOpensItsActions() throws Exception {
        addAccount(new Account("me", "com.htc.socialnetwork.facebook"));
        contact("Alice Archer", birthdayTomorrow());
        long bob = contact("Bob Brown", null);
        // me (row 1) with two unread messages; friend Bobby (row 2) is the contact Bob, with a status
        insertSocialRow("user", "sid", 1, "user_id", "100", "active_account", "Y");
        // contact_id ties this social user to the local contact Bob, and the status time is set
        // one hour back.
        insertSocialRow("user", "sid", 1, "user_id", "200", "full_name", "Bobby B", "contact_id", bob,
                "status_update_time", System.currentTimeMillis() - 3600 * 1000L);
        // uid 2 refers to the friend row above, and the extra text becomes the text of the update
        // row.
        insertSocialRow("profile_update", "uid", 2, "type", "status", "extra", "At the beach");
        insertSocialRow("msg_update", "uid", 1, "type", "messages", "count", 2, "last_check_time", System.currentTimeMillis());

        BrowseUpdateAndEventActivity tab = start();

        // Bob's update row shows the contact name "Bob Brown", not the social full name "Bobby B".
        assertEquals("[Me / Today, Events, Alice Archer / Birthday / Tomorrow, Updates, Bob Brown / At the beach / Today]",
                tabRows(tab).toString());
        ListView list = (ListView) tab.findViewById(android.R.id.list);
        // Position 2 is Alice's birthday row, after "Me / Today" and the Events header.
        list.performItemClick(list.getChildAt(2), 2, 0);
        // The dialog's visible texts are joined with " / ". Only the start and end are fixed
        // below, so the text between them is not checked.
        String dialog = visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), " / ");
        assertTrue(dialog, dialog.startsWith("Birthday / Alice Archer / "));
        assertTrue(dialog, dialog.endsWith(" / View contact / Cancel"));
    }

    @Test
    public void updateNowRequestsASyncOfEachSocialNetworkAccount() {
        Account facebook = new Account("me", "com.htc.socialnetwork.facebook");
        Account flickr = new Account("me@flickr", "com.htc.socialnetwork.flickr");
        Account google = new Account("me@gmail.com", "com.google");
        for (Account account : new Account[] {facebook, flickr, google}) {
            addAccount(account);
        }
        BrowseUpdateAndEventActivity tab = start();

        // Menu.FIRST + 2 is the item id this test clicks as update now.
        assertTrue(shadowOf(tab).clickMenuItem(android.view.Menu.FIRST + 2));

        assertEquals(1, ShadowContentResolver.getStatus(facebook, (String) null).syncRequests);
        assertTrue(ShadowContentResolver.getStatus(facebook, (String) null).syncExtras
                .getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        assertEquals(1, ShadowContentResolver.getStatus(flickr, (String) null).syncRequests);
        // The true argument makes the shadow return a new status instead of null for an account
        // that never got a request, so zero can be read for the Google account.
        assertEquals(0, ShadowContentResolver.getStatus(google, (String) null, true).syncRequests);
    }

    @Test
    public void withoutASocialAccountUpdatesOfferTheSignInAndEventsStillShow() throws Exception {
        contact("Alice Archer", birthdayTomorrow());
        BrowseUpdateAndEventActivity tab = start();

        assertEquals("[Events, Alice Archer / Birthday / Tomorrow, Updates, "
                + "Facebook / Sign in to see your friends' updates and events]", tabRows(tab).toString());
        ListView list = (ListView) tab.findViewById(android.R.id.list);
        // Child 3 is the sign-in row, after the Events header, Alice's row and the Updates header.
        list.getChildAt(3).performClick();
        assertEquals("android.settings.ADD_ACCOUNT_SETTINGS", shadowOf(mApp).getNextStartedActivity().getAction());
    }
}
