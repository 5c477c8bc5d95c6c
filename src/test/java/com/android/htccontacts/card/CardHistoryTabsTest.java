/*
 * Robolectric tests of the contact card's call history, messages, mail, events and album tabs, run
 * with the RealAsyncQueryHandler shadow. Each test seeds data and opens the card on Ann through
 * CardTestData. It then switches tabs with showTab and polls the tab's rows until they load. The
 * list tests seed Bob's items alongside Ann's and check that only Ann's show. Rows come from
 * ScreenSteps.rows as strings with their fields joined by "|". Messages and mail go straight into
 * their providers through sms and mail, dated a minute before NOW.
 */
package com.android.htccontacts.card;

import static com.android.htccontacts.card.CardTestData.insertContact;
import static com.android.htccontacts.card.CardTestData.openCard;
import static com.android.htccontacts.ProviderTestData.insertCall;
import static com.android.htccontacts.ProviderTestData.insertData;
import static com.android.htccontacts.ProviderTestData.rawContactIds;
import static com.android.htccontacts.ProviderTestData.resolver;
import static com.android.htccontacts.ScreenSteps.optionsMenu;
import static com.android.htccontacts.ScreenSteps.rows;
import static com.android.htccontacts.ScreenSteps.tabRows;
import static com.android.htccontacts.ScreenSteps.waitUntil;
import static com.android.htccontacts.card.CardTestData.showTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.Settings;

import com.android.htccontacts.ContactDetailTabActivity;
import com.android.htccontacts.R;
import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.shadows.RealAsyncQueryHandler;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The card's history tabs and its events: each lists what the phone holds with this contact, and nothing of another. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandler.class)
public class CardHistoryTabsTest {

    /**
     * Read once when the class loads, so every seeded call, message and event date is an offset
     * from the same instant.
     */
    private static final long NOW = System.currentTimeMillis();

    @Test
    public void callHistoryListsThatContactsCallsOnly() {
        long ann = insertContact("Ann Lee", "0611223344", null);
        insertContact("Bob Ray", "0622334455", null);
        // Ann has an incoming and a missed call and Bob one outgoing call, so the tab must list
        // exactly Ann's two.
        insertCall("0611223344", Calls.INCOMING_TYPE, NOW - 60000, 75);
        insertCall("0622334455", Calls.OUTGOING_TYPE, NOW - 60000, 30);
        insertCall("0611223344", Calls.MISSED_TYPE, NOW - 60000, 0);

        final BaseListActivity calls = (BaseListActivity) showTab(openCard(ann), ContactDetailTabActivity.TAB_TAG_CALL_HISTORY);
        waitUntil("Ann's two calls", () -> rows(calls.getListView()).size() == 2);
        for (String row : rows(calls.getListView())) {
            // The pipe is escaped because split takes a regex, and field 0 is the call's number.
            assertEquals("0611223344", row.split("\\|")[0]);
        }
    }

    @Test
    public void messagesListThatContactsMessagesOnly() {
        long ann = insertContact("Ann Lee", "0611223344", null);
        insertContact("Bob Ray", "0622334455", null);
        sms("0611223344", "See you at noon");
        sms("0622334455", "Bob's news");

        final BaseListActivity messages = (BaseListActivity) showTab(openCard(ann), ContactDetailTabActivity.TAB_TAG_MESSAGES);
        // Ann's one message gives two rows, with the message text as the first field of the second
        // row.
        waitUntil("Ann's message", () -> rows(messages.getListView()).size() == 2);
        List<String> rows = rows(messages.getListView());
        assertEquals("See you at noon", rows.get(1).split("\\|")[0]);
    }

    @Test
    public void mailListsThatContactsMailOnly() {
        long ann = insertContact("Ann Lee", "0611223344", "ann@example.com");
        insertContact("Bob Ray", "0622334455", "bob@example.com");
        ContentValues v = new ContentValues();
        v.put("_name", "me@example.com");
        v.put("_provider", "POP3");
        // The account row is inserted first, because each mail names its account by the id that
        // parseId reads off the returned uri.
        long account = ContentUris.parseId(resolver().insert(Uri.parse("content://mail/accounts"), v));
        mail(account, "ann@example.com", "Trip plans");
        mail(account, "bob@example.com", "Invoice");

        final BaseListActivity mails = (BaseListActivity) showTab(openCard(ann), ContactDetailTabActivity.TAB_TAG_MAILS);
        waitUntil("Ann's mail", () -> rows(mails.getListView()).size() == 2);
        List<String> rows = rows(mails.getListView());
        assertEquals("Trip plans", rows.get(1).split("\\|")[0]);
    }

    @Test
    public void updatesAndEventsWordHowManyDaysAwayEachEventIs() {
        long ann = insertContact("Ann Lee", "0611223344", null);
        // A seven-day window, so events 1, 3 and 6 days ahead all fall inside it.
        Settings.System.putInt(resolver(), "show_events_within_days", 7);
        for (int days : new int[] {1, 3, 6}) {
            // 86400000L is one day in milliseconds, and the L keeps the sum long. For days = 3 the
            // date is NOW + 259200000 ms.
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(NOW + days * 86400000L);
            // substring(4) keeps "-MM-dd" and puts 1990 before it, giving a yearly date in 1990
            // whose next anniversary is that many days ahead.
            insertData(rawContactIds(ann).get(0), Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1990" + date.substring(4));
        }

        final Activity events = showTab(openCard(ann), ContactDetailTabActivity.TAB_TAG_UPDATES_N_EVENTS);
        // More than three rows means the Events heading and all three events are shown, and the
        // first four rows are then compared.
        waitUntil("the events", () -> tabRows(events).size() > 3);
        assertEquals("[Events, Other / Tap to send a greeting / Tomorrow, Other / Tap to send a greeting / In 3 days,"
                + " Other / Tap to send a greeting / In 6 days]", tabRows(events).subList(0, 4).toString());
    }

    @Test
    public void updateNowWithOnlyFacebookKeepsTheAlbumUpdateThreadRunning() throws Exception {
        // setProperty returns the previous value. The finally block puts it back, or clears the
        // property if there was none, so later tests see it unchanged.
        String flickr = System.setProperty("contacts.socialnetwork.flickr", "false");
        try {
            final Activity album = showTab(openCard(insertContact("Ann Lee", "0611223344", null)),
                    ContactDetailTabActivity.TAB_TAG_PICS_VIDEOS);
            waitUntil("the Facebook section", () -> tabRows(album).contains("Facebook"));
            // Picks the thread named UpdateAlbumListThread with the highest id, the one created
            // last, in case several exist. get() throws if none runs.
            Thread update = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().equals("UpdateAlbumListThread"))
                    .max(Comparator.comparingLong(Thread::getId)).get();
            optionsMenu(album, R.string.MenuUpdateNow);
            // Waits up to a second, after which the thread must still be alive following Update
            // now.
            update.join(1000);
            assertTrue("the album update thread died", update.isAlive());
        } finally {
            if (flickr == null) {
                System.clearProperty("contacts.socialnetwork.flickr");
            } else {
                System.setProperty("contacts.socialnetwork.flickr", flickr);
            }
        }
    }

    /**
     * Inserts one message row from address, with its text held in "sub" and dated a minute before
     * NOW.
     */
    private static void sms(String address, String text) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("date", NOW - 60000);
        v.put("sub", text);
        v.put("msg_type", 1);
        v.put("sms_type", 1);
        v.put("transport_type", "sms");
        resolver().insert(Uri.parse("content://allmessages/allmessages"), v);
    }

    /**
     * Inserts one mail in mailbox 1 of the account, from the given sender and dated a minute
     * before NOW.
     */
    private static void mail(long account, String from, String subject) {
        ContentValues v = new ContentValues();
        v.put("_account", account);
        v.put("_mailboxId", 1);
        v.put("_fromEmail", from);
        v.put("_subject", subject);
        v.put("_internaldate", NOW - 60000);
        resolver().insert(Uri.parse("content://mail/messages"), v);
    }
}
