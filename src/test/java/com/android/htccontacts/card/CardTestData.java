package com.android.htccontacts.card;

import static com.android.htccontacts.ProviderTestData.addAccount;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.android.htccontacts.ContactDetailTabActivity;
import com.android.htccontacts.ProviderTestData;
import com.android.htccontacts.util.ContactsUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** What the card tests share: contacts of the phone's Google account, the card opened as the app opens it. */
final class CardTestData {

    private CardTestData() {
    }

    /**
     * A contact of the phone's Google account with its name, a mobile number and, if given, an email;
     * returns its id.
     */
    static long insertContact(String name, String number, String email) {
        Account google = new Account(ProviderTestData.GOOGLE_ACCOUNT_NAME, ProviderTestData.GOOGLE_ACCOUNT_TYPE);
        addAccount(google);
        ProviderTestData.NewContact contact = ProviderTestData.contact(name).phone(number, Phone.TYPE_MOBILE);
        if (email != null) {
            contact.email(email, Email.TYPE_HOME);
        }
        return contact.insert();
    }

    /** The card of the contact, opened as the app opens it. */
    static ContactDetailTabActivity openCard(long contactId) {
        Intent intent = ContactsUtils.getViewContactCardIntent(ProviderTestData.resolver(), contactId);
        return Robolectric.buildActivity(ContactDetailTabActivity.class, intent).setup().get();
    }

    /** The card of the tab with this tag, made current. */
    static Activity showTab(ContactDetailTabActivity card, String tag) {
        card.getTabHost().setCurrentTabByTag(tag);
        ShadowLooper.idleMainLooper();
        return card.getCurrentActivity();
    }
}
