// Stand-in for the vendor framework's dialling helpers (com.htc.util.phone.DialUtils).
package com.htc.util.phone;

import android.app.ActivityThread;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.HtcUnionContact;
import android.util.Log;

public class DialUtils {
    private static final String TAG = "DialUtils";

    public static Uri makeDialUri(String number) {
        return Uri.fromParts("tel", number, null);
    }

    /** Opens the dialer with the number typed in, for the user to change it before calling. */
    public static Intent createEditBeforeCallIntent(String number) {
        return new Intent(Intent.ACTION_DIAL, makeDialUri(number));
    }

    /** The contact's details that the call screen shows with the call. */
    public static void copyDialExtra(Intent intent, HtcUnionContact.SimpleContactInfo info) {
        intent.putExtra("personId", String.valueOf(info.personId));
        intent.putExtra("name", info.name);
        intent.putExtra("hasPhoto", info.bHasPhoto);
        intent.putExtra("numberType", info.numberType);
    }

    /** Starts the call of the intent, from the program's own process; false if nothing takes it. */
    public static boolean callDirectly(Intent intent) {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return false;
        }
        Intent call = new Intent(intent);
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            app.startActivity(call);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity for " + intent, e);
            return false;
        }
    }
}
