package com.android.htccontacts;

import android.app.ResourcesManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.android.providers.contacts.CallLogProviderStandIn;
import com.android.providers.contacts.ContactsProviderStandIn;
import com.android.providers.telephony.AllMessagesProviderStandIn;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * Robolectric runs this in place of PeopleApp. It does what the phone did before the app ran: the
 * vendor framework's resources (com.htc.R) are there, and the device's providers and services are
 * installed (their stand-ins from stubs/).
 */
public class TestPeopleApp extends PeopleApp {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        String apk = new File("target/htc-res.apk").getAbsolutePath();
        ApplicationInfo ai = getApplicationInfo();
        ai.sharedLibraryFiles = new String[] {apk};
        ResourcesManager.getInstance().appendLibAssetForMainAssetPath(ai.getBaseResourcePath(), apk);
    }

    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsProviderStandIn.AUTHORITIES);
        Robolectric.setupContentProvider(CallLogProviderStandIn.class, CallLogProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(AllMessagesProviderStandIn.class, AllMessagesProviderStandIn.AUTHORITY);
        super.onCreate();
    }
}
