/*
 * Checks how Sources, built from the accounts in AccountManager and the contacts sync adapters,
 * decides which accounts it lists and which ContactsSource serves each account type. Listing with
 * true drops the accounts the code treats as read only, listing without SIM also drops the SIM
 * account, and an unknown type with no source of its own gets a fallback source. getKindOrFallback
 * falls back to that source's kind when a source lacks one.
 */
package com.android.htccontacts.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SourcesTest {

    @Test
    public void sourcesAndAccountsFollowTheAccountType() {
        final Application app = RuntimeEnvironment.getApplication();
        final Account facebook = new Account("facebook", FacebookSource.ACCOUNT_TYPE);
        final Account phonebook = new Account("myphonebook", MyPhonebookSource.ACCOUNT_TYPE);
        final Account sim = new Account("sim", SIMSource.ACCOUNT_TYPE);
        final Account notes = new Account("me", "com.example.notes");
        final Account feed = new Account("me", "com.example.feed");
        final Account mail = new Account("me", "com.example.mail");
        // Six accounts are added; the mail type has no contacts sync adapter at all.
        for (Account account : new Account[] { facebook, phonebook, sim, notes, feed, mail }) {
            shadowOf(AccountManager.get(app)).addAccount(account);
        }
        // Unknown types hold contacts only through a contacts sync adapter; one that uploads
        // nothing makes them read only.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType(ContactsContract.AUTHORITY, "com.example.notes", true, true),
                new SyncAdapterType(ContactsContract.AUTHORITY, "com.example.feed", true, false),
        });
        // Sources is obtained only after the accounts and adapters exist, so it sees all of them.
        final Sources sources = Sources.getInstance(app);

        // Mail appears in neither list, having no contacts adapter; facebook and feed, the
        // non-uploading one, drop out when true is passed.
        assertEquals(Arrays.asList(phonebook, sim, notes), sources.getAccounts(true));
        assertEquals(Arrays.asList(facebook, phonebook, sim, notes, feed), sources.getAccounts(false));
        // This is the true list without the SIM account.
        assertEquals(Arrays.asList(phonebook, notes), sources.getAccountsWithoutSim(true));

        assertTrue(sources.getInflatedSource(FacebookSource.ACCOUNT_TYPE, 3) instanceof FacebookSource);
        assertTrue(sources.getInflatedSource(SIMSource.ACCOUNT_TYPE, 3) instanceof SIMSource);
        final ContactsSource fallback = sources.getInflatedSource("com.example.mail", 3);
        // Mail has no source of its own and gets the fallback, whose accountType is null.
        assertNull(fallback.accountType);

        // Flickr holds no phones, so its phone kind is the fallback's.
        final ContactsSource.DataKind phone = sources.getKindOrFallback(FlickrSource.ACCOUNT_TYPE,
                Phone.CONTENT_ITEM_TYPE, app, 2);
        assertNotNull(phone);
        // The kind returned is the fallback's own object, not an equal copy.
        assertSame(fallback.getKindForMimetype(Phone.CONTENT_ITEM_TYPE), phone);
    }
}
