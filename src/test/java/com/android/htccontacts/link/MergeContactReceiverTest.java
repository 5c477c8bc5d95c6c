/*
 * Checks that the provider's merge-complete broadcast, when two contacts share a display name,
 * leads the app to post notification 1, whose intent opens DisplaySuggestionActvity with the
 * matching contact ids. The helpers insert contacts and send the broadcast, then drain the main
 * looper so the receiver and its background work finish before the test reads the notification.
 */
package com.android.htccontacts.link;

import static com.android.htccontacts.ProviderTestData.contact;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.htccontacts.ProviderTestData;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The provider's merge-complete broadcast and the suggestion notification it leads to. */
@RunWith(RobolectricTestRunner.class)
public class MergeContactReceiverTest {

    @Test
    public void twoContactsOfTheSameNamePostTheSuggestion() {
        long ann = insertContact("Ann Lee", "com.google");
        long annAtWork = insertContact("Ann Lee", "com.android.exchange");
        insertContact("Bob Roe", "com.google");

        Notification n = mergeComplete();

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DisplaySuggestionActvity.class.getName(), open.getComponent().getClassName());
        // The extra holds ints, so the long ids are cast. Only the two Ann Lee ids appear,
        // followed by a 0; Bob Roe is left out.
        assertEquals(Arrays.asList((int) ann, (int) annAtWork, 0),
                open.getIntegerArrayListExtra("contacts_has_suggest"));
    }

    /** Sends the broadcast as the contacts provider does; returns the notification posted (id 1), or null. */
    static Notification mergeComplete() {
        Context app = RuntimeEnvironment.getApplication();
        // AsyncTask work runs inline on the calling thread, so it has finished by the time the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.sendBroadcast(new Intent("android.intent.action.CONTACT_MERGE_COMPLETE"));
        ShadowLooper.idleMainLooper();
        // The main looper is idled a second time so that anything the first pass posted back to it
        // also runs.
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // If nothing was posted under id 1 this is null, and the caller fails when it reads
        // contentIntent.
        return shadowOf(nm).getNotification(1);
    }

    /** A contact with one raw contact of the account type, named; returns its contact id. */
    static long insertContact(String name, String accountType) {
        // Every contact gets the same account name and only the type varies, so the two Ann Lee
        // contacts sit in different accounts.
        return contact(name).inAccount(ProviderTestData.GOOGLE_ACCOUNT_NAME, accountType).insert();
    }
}
