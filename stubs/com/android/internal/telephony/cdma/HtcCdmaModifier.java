// Stand-in for the phone vendor's CDMA dialing helper (com.android.internal.telephony.cdma.HtcCdmaModifier).
package com.android.internal.telephony.cdma;

import android.telephony.PhoneNumberUtils;

public final class HtcCdmaModifier {
    private HtcCdmaModifier() {
    }

    /** N11 service codes: three digits, the first 2 to 9, then "11" (211, 311 ... 911). */
    public static boolean isN11Number(String number) {
        if (number == null) {
            return false;
        }
        String digits = PhoneNumberUtils.stripSeparators(number);
        return digits != null && digits.length() == 3 && digits.charAt(0) >= '2' && digits.charAt(0) <= '9'
                && digits.charAt(1) == '1' && digits.charAt(2) == '1';
    }
}
