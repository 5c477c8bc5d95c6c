/*
 * Seeds the SNUtils cache with one friend photo path and one album cover path, sends the contacts
 * provider's upgrade broadcast carrying old and new version extras, and checks that both cached
 * paths are gone afterwards.
 */
package com.android.htccontacts;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.android.htccontacts.util.SNUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContactsProviderFotaRecieverTest {

    @Test
    public void providerUpgradeDropsTheCachedFriendPhotosAndAlbumCovers() {
        Context app = RuntimeEnvironment.getApplication();
        // SNUtils is a singleton; start from this test's application
        ReflectionHelpers.setStaticField(SNUtils.class, "mInstance", null);
        // Initialising after the reset binds the singleton to this test's application, so the
        // paths added next go into a fresh cache.
        SNUtils.initUtils(app);
        SNUtils.addUserPhotoFilepath(7, "friend7.jpg");
        SNUtils.addUserAlbumFilepath(8, "album8.jpg");
        // The stored name comes back with a directory in front of it, so only the suffix is
        // checked; this confirms the entry exists before the broadcast.
        assertTrue(SNUtils.getUserPhotoFilepath(7).endsWith("/friend7.jpg"));

        // the contacts provider's broadcast after it upgraded its database
        app.sendBroadcast(new Intent("android.intent.action.CONTACTS_PROVIDER_FOTA")
                .putExtra("old_version", 1).putExtra("version", 2));
        // Robolectric queues the broadcast on the main looper, so idling it runs the receiver;
        // without this the asserts would run before any receiver saw the intent.
        ShadowLooper.idleMainLooper();

        assertNull(SNUtils.getUserPhotoFilepath(7));
        assertNull(SNUtils.getUserAlbumFilepath(8));
    }
}
