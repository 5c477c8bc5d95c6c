// Stand-in for the vendor framework's store of the contacts' default actions (com.htc.util.contacts.DefaultActionUtils),
// which the home screen's people widgets read.
package com.htc.util.contacts;

import android.app.Activity;
import android.content.Context;

public class DefaultActionUtils {
    /** Name of the store: one entry per contact id, its default action as the caller wrote it. */
    static final String STORE = "contacts_default_action";

    public static void setDafaultAction(Activity activity, String action, long contactId) {
        activity.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                .putString(String.valueOf(contactId), action).apply();
    }
}
