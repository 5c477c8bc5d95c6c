package com.android.htccontacts.card;

import static com.android.htccontacts.card.CardTestData.insertContact;
import static com.android.htccontacts.card.CardTestData.openCard;
import static com.android.htccontacts.ProviderTestData.insertCall;
import static com.android.htccontacts.ProviderTestData.resolver;
import static com.android.htccontacts.ScreenSteps.rows;
import static com.android.htccontacts.ScreenSteps.waitUntil;
import static com.android.htccontacts.card.CardTestData.showTab;
import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog.Calls;

import com.android.htccontacts.ContactDetailTabActivity;
import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.shadows.RealAsyncQueryHandler;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The card's history tabs: each lists what the phone holds with this contact, and nothing of another. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandler.class)
public class CardHistoryTabsTest {

    private static final long NOW = System.currentTimeMillis();

    @Test
    public void callHistoryListsThatContactsCallsOnly() {
        long ann = insertContact("Ann Lee", "0611223344", null);
        insertContact("Bob Ray", "0622334455", null);
        insertCall("0611223344", Calls.INCOMING_TYPE, NOW - 60000, 75);
        insertCall("0622334455", Calls.OUTGOING_TYPE, NOW - 60000, 30);
        insertCall("0611223344", Calls.MISSED_TYPE, NOW - 60000, 0);

        final BaseListActivity calls = (BaseListActivity) showTab(openCard(ann), ContactDetailTabActivity.TAB_TAG_CALL_HISTORY);
        waitUntil("Ann's two calls", () -> rows(calls.getListView()).size() == 2);
        for (String row : rows(calls.getListView())) {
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
        long account = ContentUris.parseId(resolver().insert(Uri.parse("content://mail/accounts"), v));
        mail(account, "ann@example.com", "Trip plans");
        mail(account, "bob@example.com", "Invoice");

        final BaseListActivity mails = (BaseListActivity) showTab(openCard(ann), ContactDetailTabActivity.TAB_TAG_MAILS);
        waitUntil("Ann's mail", () -> rows(mails.getListView()).size() == 2);
        List<String> rows = rows(mails.getListView());
        assertEquals("Trip plans", rows.get(1).split("\\|")[0]);
    }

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
