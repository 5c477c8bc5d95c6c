// Stand-in for the phone vendor's SIM phonebook contract (com.android.internal.telephony.IccContract).
package com.android.internal.telephony;

import android.net.Uri;

public final class IccContract {
    public static final String AUTHORITY = "icc";

    private IccContract() {
    }

    /** The SIM's phonebook (ADN records). Inserts return a record's URI, or ADN_FULL_URI / ERROR_URI of HtcUnionContact.SimContacts. */
    public static final class IccPhonebook {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/phonebook");
        /** Positions 0 name, 1 number, 3 record number, 4 number1, 5 emails are read by position. */
        public static final String[] COLUMN_NAMES = new String[] {
            "name", "number", "_id", "record_number", "number1", "emails", "number2"
        };
    }
}
