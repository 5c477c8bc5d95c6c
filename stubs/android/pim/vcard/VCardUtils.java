// Stand-in for the platform's old vCard composer (android.pim.vcard, gone from SDK 35): helpers.
package android.pim.vcard;

import android.os.SystemProperties;

public class VCardUtils {
    /**
     * True on a phone built for SoftBank Mobile, whose messaging program takes no vCards; the
     * carrier is the build's ro.carrier property.
     */
    public static boolean isSBM() {
        return "SBM".equalsIgnoreCase(SystemProperties.get("ro.carrier", ""));
    }
}
