// Stand-in for the vendor framework's mail helpers (com.htc.util.mail.MailUtils).
package com.htc.util.mail;

import android.text.util.Rfc822Token;

public class MailUtils {
    /** An address with its display name, as a mail header writes it: "Name" &lt;address&gt;. */
    public static String getWellFormedEmailAddress(String name, String address) {
        return new Rfc822Token(name, address, null).toString();
    }
}
