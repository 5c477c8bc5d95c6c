package com.android.htccontacts;

import android.app.ResourcesManager;
import android.app.Service;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.android.mms.ui.ComposeMessageActivity;
import com.android.providers.contacts.CallLogProviderStandIn;
import com.android.providers.contacts.ContactsProviderStandIn;
import com.android.providers.telephony.AllMessagesProviderStandIn;
import com.android.syncml.service.ISyncMLService;
import com.android.syncml.service.SyncMLService;
import com.htc.android.mail.MailProviderStandIn;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.socialnetwork.SocialNetworkProvider;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric runs this in place of PeopleApp. It does what the phone did before the app ran: the
 * vendor framework's resources (com.htc.R) are there, the device's providers and services are
 * installed (their stand-ins from stubs/), its SIM and SD card are in and its messaging program is there.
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
        Robolectric.setupContentProvider(SocialNetworkProvider.class, SocialNetworkProvider.AUTHORITY);
        installService("com.htc.android.mail", EASAppSvc.class, new Intent("com.htc.android.mail.eassvc.EASAppSvc"));
        installService("com.android.syncml", SyncMLService.class, new Intent(ISyncMLService.class.getName()));
        Robolectric.setupContentProvider(CallLogProviderStandIn.class, CallLogProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(AllMessagesProviderStandIn.class, AllMessagesProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(MailProviderStandIn.class, MailProviderStandIn.AUTHORITY);
        // The SIM is in and ready (the telephony service answers hasIccCard); the contacts provider
        // stand-in serves its phonebook (icc).
        Shadows.shadowOf(getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        ShadowServiceManager.addBinderService(TELEPHONY_SERVICE, ITelephony.class,
                ReflectionHelpers.createDelegatingProxy(ITelephony.class, new Object() {
                    public boolean hasIccCardUsingSlotIndex(int slotIndex) {
                        return true;
                    }

                    public IBinder asBinder() {
                        return new Binder();
                    }
                }));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        installMessaging();
        super.onCreate();
    }

    /** Another program's service, bound by the intent the app uses. */
    private void installService(String program, Class<? extends Service> cls, Intent intent) {
        Service service = Robolectric.setupService(cls);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(program, cls.getName()), service.onBind(intent));
    }

    /** The messaging program's compose screen, found by the SMS and MMS intents it answers. */
    private void installMessaging() {
        ComponentName compose = new ComponentName("com.android.mms", ComposeMessageActivity.class.getName());
        Shadows.shadowOf(getPackageManager()).addActivityIfNotPresent(compose);
        for (String type : new String[] {"text/plain", "text/x-vCard"}) {
            IntentFilter filter = IntentFilter.create("android.intent.action.LAUNCH_MSG_COMPOSE", type);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            Shadows.shadowOf(getPackageManager()).addIntentFilterForActivity(compose, filter);
        }
    }
}
