// Stand-in for the vendor framework's phone number helpers (com.htc.util.contacts.PhoneUtils).
package com.htc.util.contacts;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

public class PhoneUtils {
    /** Kinds of number getType tells apart; all but TYPE_NORMAL are special: not saved, messaged or called back. */
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_VOICEMAIL = 2;
    private static final int TYPE_EMERGENCY = 3;
    private static final int TYPE_UNKNOWN = 4;
    private static final int TYPE_PRIVATE = 5;
    private static final int TYPE_PAYPHONE = 6;

    /** The call log writes these for a caller without number. */
    private static final String UNKNOWN_NUMBER = "-1";
    private static final String PRIVATE_NUMBER = "-2";
    private static final String PAYPHONE_NUMBER = "-3";

    /** The card of a number that belongs to no contact. */
    public static Intent getViewUnknownCardIntent(String number) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("tel", number, null));
        intent.setClassName("com.android.htccontacts", "com.android.htccontacts.ContactDetailTabActivity");
        return intent;
    }

    /** The emergency numbers of the network and SIM, as the radio lists them. */
    public static String[] getEmergencyNumbers() {
        String list = SystemProperties.get("ril.ecclist");
        if (TextUtils.isEmpty(list)) {
            list = SystemProperties.get("ro.ril.ecclist");
        }
        if (TextUtils.isEmpty(list)) {
            list = "112,911";
        }
        return list.split(",");
    }

    public static boolean isEmergency(String number, String[] emergencyNumbers) {
        if (TextUtils.isEmpty(number) || emergencyNumbers == null) {
            return false;
        }
        String dialed = PhoneNumberUtils.extractNetworkPortion(number);
        for (String emergency : emergencyNumbers) {
            if (emergency.trim().equals(dialed)) {
                return true;
            }
        }
        return false;
    }

    public static int getType(String number, String voiceMailNumber, String[] emergencyNumbers) {
        if (TextUtils.isEmpty(number) || UNKNOWN_NUMBER.equals(number)) {
            return TYPE_UNKNOWN;
        }
        if (PRIVATE_NUMBER.equals(number)) {
            return TYPE_PRIVATE;
        }
        if (PAYPHONE_NUMBER.equals(number)) {
            return TYPE_PAYPHONE;
        }
        if (!TextUtils.isEmpty(voiceMailNumber) && PhoneNumberUtils.compare(number, voiceMailNumber)) {
            return TYPE_VOICEMAIL;
        }
        if (isEmergency(number, emergencyNumbers)) {
            return TYPE_EMERGENCY;
        }
        return TYPE_NORMAL;
    }

    public static boolean isSpecialType(int type) {
        return type != TYPE_NORMAL;
    }
}
